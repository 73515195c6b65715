/*
 * Drives the insights module through each of its seven event methods against one index and checks,
 * through the list Insights keeps of sent events, that each event went out in call order with its
 * type, name, index, user token and payload. It then checks that a call naming an index never
 * registered throws IllegalStateException and adds no event.
 */
package com.evvalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.algolia.instantsearch.insights.Insights;
import com.facebook.react.bridge.ReactApplicationContext;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNInsightsTest {

  @Test
  public void eachEventMethodSendsItsEventWithTheUserTokenAtOnce() {
    RNInsightsModule module = (RNInsightsModule) new RNInsightsPackage()
        .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
    module.initializeSearchInsights("user-7");
    String index = "products_aggregate";

    module.clickedObjectIdsAfterSearch("Product Clicked", index, "sku-1", 3, "q-1");
    module.convertedObjectIdsAfterSearch("Product Bought", index, "sku-1", "q-1");
    module.viewedObjectIDs("Product Viewed", index, "sku-2");
    module.clickedObjectIDs("Product Clicked", index, "sku-3");
    module.convertedObjectIDs("Product Bought", index, "sku-4");
    module.viewedFilters("Filter Viewed", index, "brand:evvalia");
    module.clickedFilters("Filter Clicked", index, "size:42");

    List<Map<String, Object>> sent = Insights.shared(index).getSentEvents();
    // Insights holds events in its queue until the minimum batch size is reached, which is ten
    // unless set. Seven sent events therefore means none may be left waiting in the queue.
    assertEquals(7, sent.size());
    assertEvent(sent.get(0), "click", "Product Clicked", "objectIDs", "sku-1");
    // The position argument 3 arrives as a one-element List of Integer.
    assertEquals(Collections.singletonList(3), sent.get(0).get("positions"));
    assertEquals("q-1", sent.get(0).get("queryID"));
    assertEvent(sent.get(1), "conversion", "Product Bought", "objectIDs", "sku-1");
    assertEquals("q-1", sent.get(1).get("queryID"));
    assertEvent(sent.get(2), "view", "Product Viewed", "objectIDs", "sku-2");
    assertEvent(sent.get(3), "click", "Product Clicked", "objectIDs", "sku-3");
    assertEvent(sent.get(4), "conversion", "Product Bought", "objectIDs", "sku-4");
    assertEvent(sent.get(5), "view", "Filter Viewed", "filters", "brand:evvalia");
    assertEvent(sent.get(6), "click", "Filter Clicked", "filters", "size:42");
    // A plain click, sent.get(3), is built without search context, so it has neither a positions
    // key nor a queryID key.
    assertTrue(Arrays.asList("positions", "queryID").stream().noneMatch(sent.get(3)::containsKey));

    // Insights.shared throws for an index name that is not registered, so this call fails before
    // any event is built.
    assertThrows(IllegalStateException.class, () -> module.clickedObjectIDs("Product Clicked", "unregistered", "sku-5"));
    assertEquals(7, Insights.shared(index).getSentEvents().size());
  }

  /**
   * Checks the fields every event carries. The payload must be a one-element list under objectIDs
   * or filters. It compares equal to Arrays.asList by List.equals.
   */
  private static void assertEvent(Map<String, Object> event, String type, String name, String key, String value) {
    assertEquals(type, event.get("eventType"));
    assertEquals(name, event.get("eventName"));
    assertEquals("products_aggregate", event.get("index"));
    assertEquals("user-7", event.get("userToken"));
    assertEquals(Collections.singletonList(value), event.get(key));
  }
}
