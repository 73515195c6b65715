// Stand-in for Algolia's Android insights library (not served here). Instances are registered by index
// name (an unregistered name fails). Each event carries the user token, is queued, and the queue is sent
// once it holds the minimum batch size; sending hands the batch to the uploader, which here is the
// insights service's stand-in: the list of sent events, for the host to read. Logged when logging is on.
package com.algolia.instantsearch.insights;

import android.content.Context;
import android.util.Log;

import com.algolia.instantsearch.insights.event.EventObjects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Insights {
  private static final String TAG = "Algolia Insights";
  private static final Map<String, Insights> INSTANCES = new ConcurrentHashMap<>();

  private final String indexName;
  private final List<Map<String, Object>> queue = new ArrayList<>();
  private final List<Map<String, Object>> sent = new ArrayList<>();
  private boolean loggingEnabled;
  private String userToken;
  private int minBatchSize = 10;

  public static class Configuration {
    final int connectTimeoutMillis;
    final int readTimeoutMillis;

    public Configuration(int connectTimeoutMillis, int readTimeoutMillis) {
      this.connectTimeoutMillis = connectTimeoutMillis;
      this.readTimeoutMillis = readTimeoutMillis;
    }
  }

  private Insights(String indexName) {
    this.indexName = indexName;
  }

  public static Insights register(Context context, String appId, String apiKey, String indexName,
                                  Configuration configuration) {
    Insights insights = new Insights(indexName);
    INSTANCES.put(indexName, insights);
    return insights;
  }

  public static Insights shared(String indexName) {
    Insights insights = INSTANCES.get(indexName);
    if (insights == null) throw new IllegalStateException("Index " + indexName + " is not registered");
    return insights;
  }

  public void setLoggingEnabled(boolean enabled) { loggingEnabled = enabled; }
  public void setUserToken(String userToken) { this.userToken = userToken; }
  public void setMinBatchSize(int size) { minBatchSize = size; }

  /** The events sent so far, oldest first. */
  public synchronized List<Map<String, Object>> getSentEvents() {
    return new ArrayList<>(sent);
  }

  public void clickedAfterSearch(String eventName, String queryId, EventObjects objects, List<Integer> positions) {
    Map<String, Object> event = event("click", eventName, objects);
    event.put("queryID", queryId);
    event.put("positions", positions);
    track(event);
  }

  public void convertedAfterSearch(String eventName, String queryId, EventObjects objects) {
    Map<String, Object> event = event("conversion", eventName, objects);
    event.put("queryID", queryId);
    track(event);
  }

  public void viewed(String eventName, EventObjects objects) { track(event("view", eventName, objects)); }
  public void clicked(String eventName, EventObjects objects) { track(event("click", eventName, objects)); }
  public void converted(String eventName, EventObjects objects) { track(event("conversion", eventName, objects)); }

  private Map<String, Object> event(String type, String eventName, EventObjects objects) {
    Map<String, Object> event = new LinkedHashMap<>();
    event.put("eventType", type);
    event.put("eventName", eventName);
    event.put("index", indexName);
    event.put("userToken", userToken);
    event.put("timestamp", System.currentTimeMillis());
    event.put(objects.key(), objects.getValues());
    return event;
  }

  private synchronized void track(Map<String, Object> event) {
    queue.add(event);
    if (loggingEnabled) Log.d(TAG, "Queued " + event);
    if (queue.size() < minBatchSize) return;
    if (loggingEnabled) Log.d(TAG, "Sending batch of " + queue.size() + " events");
    sent.addAll(queue);
    queue.clear();
  }
}
