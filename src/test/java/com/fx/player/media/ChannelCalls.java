package com.fx.player.media;

import android.app.Activity;

/** The start command's --call: delivers a method-channel call through the Flutter stand-in. */
final class ChannelCalls {
    private ChannelCalls() {
    }

    static String deliver(Activity activity, String method, String json, Runnable idle) {
        return "(the method channel is not in the build yet)";
    }
}
