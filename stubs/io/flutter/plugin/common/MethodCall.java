/* Stand-in for Flutter's embedding. */
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
  public final String method;
  private final Map<String, Object> arguments;

  public MethodCall(String method, Map<String, Object> arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  public <T> T argument(String key) {
    return arguments == null ? null : (T) arguments.get(key);
  }
}
