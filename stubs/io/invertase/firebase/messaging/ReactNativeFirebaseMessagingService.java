// Stand-in for React Native Firebase's messaging service (not served here): hands each new token and
// received message on toward JavaScript, as the events it would emit there, kept in order until
// JavaScript reads them.
package io.invertase.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactNativeFirebaseMessagingService extends FirebaseMessagingService {
  private static final List<Map.Entry<String, Object>> EVENTS = new CopyOnWriteArrayList<>();

  /** The events handed on toward JavaScript: name and payload, oldest first. */
  public static List<Map.Entry<String, Object>> getEvents() {
    return EVENTS;
  }

  @Override
  public void onNewToken(String token) {
    EVENTS.add(new AbstractMap.SimpleEntry<>("messaging_token_refresh", token));
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    // Only messageId and data are kept; React Native Firebase sends more fields.
    Map<String, Object> payload = new LinkedHashMap<>();
    payload.put("messageId", message.getMessageId());
    payload.put("data", message.getData());
    EVENTS.add(new AbstractMap.SimpleEntry<>("messaging_message_received", payload));
  }
}
