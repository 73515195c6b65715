// Stand-in for Firebase Cloud Messaging (not served here): a received message, read from the Bundle
// that carries it; its data are the Bundle's string entries but the message id.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public class RemoteMessage {
  private static final String MESSAGE_ID = "google.message_id";

  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public String getMessageId() {
    return bundle.getString(MESSAGE_ID);
  }

  public Map<String, String> getData() {
    Map<String, String> data = new LinkedHashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      // Firebase also leaves out its other google. and gcm. keys.
      if (!MESSAGE_ID.equals(key) && value instanceof String) data.put(key, (String) value);
    }
    return data;
  }
}
