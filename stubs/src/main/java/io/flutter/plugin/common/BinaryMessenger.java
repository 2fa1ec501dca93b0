// Stand-in for the Flutter engine's messenger: it carries method calls to a channel's handler.
package io.flutter.plugin.common;

public interface BinaryMessenger {

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);
}
