// Stand-in for the Flutter embedding (not rebuilt): the messenger keeps the handler that each channel
// name registered; whoever plays the Dart side takes it and calls onMethodCall.
package io.flutter.plugin.common;

import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    private final ConcurrentHashMap<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** The handler registered for the channel, or null. */
    public MethodChannel.MethodCallHandler getMethodCallHandler(String channel) {
        return handlers.get(channel);
    }
}
