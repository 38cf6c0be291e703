/* Stand-in for Flutter's embedding. */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

/** Hands Dart's calls and event subscriptions to the handler set under the channel's name. */
public class BinaryMessenger {
  final Map<String, Object> handlers = new HashMap<>();

  /**
   * A channel with no handler throws NullPointerException here; in Flutter, Dart gets a
   * MissingPluginException instead.
   */
  public void invokeMethod(String channel, MethodCall call, MethodChannel.Result result) {
    ((MethodChannel.MethodCallHandler) handlers.get(channel)).onMethodCall(call, result);
  }

  public void listen(String channel, EventChannel.EventSink events) {
    ((EventChannel.StreamHandler) handlers.get(channel)).onListen(null, events);
  }
}
