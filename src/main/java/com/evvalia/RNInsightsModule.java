/*
 * Exposes search-analytics event reporting to React Native JavaScript. initializeSearchInsights
 * registers an Insights instance for the configured index and sets the user token on it. Each
 * other bridge method looks up the instance shared under the given index name and sends one view,
 * click or conversion event for object IDs or filters. The event methods rely on that
 * registration, so initializeSearchInsights has to be called first.
 */
package com.evvalia;

import com.algolia.instantsearch.insights.Insights;
import com.algolia.instantsearch.insights.event.EventObjects;
import com.algolia.search.saas.Client;
import com.algolia.search.saas.Index;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;

public class RNInsightsModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    Client client;
    Index index;
    Insights insights;
    /**
     * These values are used by both the Insights registration and the search Client, and as
     * statics they are shared by every module instance.
     */
    static String appId = "YOUR_APP_ID";
    static String appIndex = "products_aggregate";
    static String apiKey = "YOUR_API_KEY";

    public RNInsightsModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "RNInsightsModule";
    }

    @ReactMethod
    public void initializeSearchInsights(String userToken) {
        // Both timeouts are 5 * 1000 = 5000 ms and go into the Insights configuration for its
        // network requests.
        int connectTimeoutMillis = 5 * 1000;
        int readTimeoutMillis = 5 * 1000;
        Insights.Configuration configuration = new Insights.Configuration(connectTimeoutMillis, readTimeoutMillis);
        this.insights = Insights.register(this.reactContext, appId, apiKey, appIndex, configuration);
        this.insights.setLoggingEnabled(true);
        this.insights.setUserToken(userToken);
        // A minimum batch size of 1 means events are not held back waiting for more to accumulate.
        this.insights.setMinBatchSize(1);
        this.client = new Client(appId, apiKey);
        this.index = client.getIndex(appIndex);
    }

    @ReactMethod
    public void clickedObjectIdsAfterSearch(String eventName, String indexName, String objectIDs, Integer position, String queryId) {
        // The single position is wrapped into a one-element list, and objectIDs arrives as one
        // string that is wrapped as a single IDs object.
        Insights.shared(indexName).clickedAfterSearch(eventName, queryId, new EventObjects.IDs(objectIDs), Arrays.asList(position));
    }

    @ReactMethod
    public void convertedObjectIdsAfterSearch(String eventName, String indexName, String objectIDs, String queryId) {
        Insights.shared(indexName).convertedAfterSearch(eventName, queryId, new EventObjects.IDs(objectIDs));
    }

    @ReactMethod
    public void viewedObjectIDs(String eventName, String indexName, String objectIDs) {
        Insights.shared(indexName).viewed(eventName, new EventObjects.IDs(objectIDs));
    }

    @ReactMethod
    public void clickedObjectIDs(String eventName, String indexName, String objectIDs) {
        Insights.shared(indexName).clicked(eventName, new EventObjects.IDs(objectIDs));
    }

    @ReactMethod
    public void convertedObjectIDs(String eventName, String indexName, String objectIDs) {
        Insights.shared(indexName).converted(eventName, new EventObjects.IDs(objectIDs));
    }

    @ReactMethod
    public void viewedFilters(String eventName, String indexName, String filters) {
        Insights.shared(indexName).viewed(eventName, new EventObjects.Filters(filters));
    }

    @ReactMethod
    public void clickedFilters(String eventName, String indexName, String filters) {
        Insights.shared(indexName).clicked(eventName, new EventObjects.Filters(filters));
    }

}
