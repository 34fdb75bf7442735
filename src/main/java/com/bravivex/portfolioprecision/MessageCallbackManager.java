/*
 * Keeps one shared registry of message callbacks and passes each warning to every callback in it.
 * Callbacks are WeakHashMap keys with null values, so registering one twice keeps a single entry,
 * and a callback held nowhere else may drop out without being unregistered.
 */
package com.bravivex.portfolioprecision;

import java.util.WeakHashMap;

/**
 * Holds a list of clients who want to receive callbacks from Foundation.
 */
public class MessageCallbackManager {

  private WeakHashMap<MessageCallback, Object> messageCallbackMap;
  private static MessageCallbackManager instance;

  private MessageCallbackManager() {
    super();
    messageCallbackMap = new WeakHashMap<MessageCallback, Object>();
  }

  public static MessageCallbackManager getInstance() {
    if (instance == null) {
      instance = new MessageCallbackManager();
    }
    return instance;
  }

  public void registerMessageCallback(MessageCallback messageCallback) {
    messageCallbackMap.put(messageCallback, null);
  }

  public void unregisterMessageCallback(MessageCallback messageCallback) {
    messageCallbackMap.remove(messageCallback);
  }

  public void showWarning(String message) {
    // Calls follow the map's hash order, not registration order.
    for (MessageCallback messageCallback : messageCallbackMap.keySet()) {
      messageCallback.showWarning(message);
    }
  }

  /**
   * This count can fall after garbage collection even without unregister calls.
   */
  public int getMessageCallbackCount() {
    return messageCallbackMap.keySet().size();
  }

}
