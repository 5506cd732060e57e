/*
 * Runs a channel call the way the Dart side would. call looks up the handler on the activity's
 * engine messenger and invokes it with a MethodCall and a fresh Reply. That Reply records
 * whichever of success, error or notImplemented the handler chooses. deliver parses JSON text into
 * the Map, List and boxed types the handler expects, then runs the caller's idle step until the
 * Reply is done, so answers posted later still arrive.
 */
package com.fx.player.media;

import android.app.Activity;

import io.flutter.embedding.android.FlutterFragmentActivity;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side of com.fx.player/channel: delivers a call through the handler that MainActivity
 * registered with the Flutter stand-in's messenger and records the reply. Used by the start command's
 * --call and by the tests.
 */
final class ChannelCalls {
    /**
     * call looks the handler up under this name, so it must match the name MainActivity registers.
     */
    static final String CHANNEL = "com.fx.player/channel";

    private ChannelCalls() {
    }

    /** What the handler answered; done turns true at the first answer. */
    static final class Reply implements MethodChannel.Result {
        /**
         * volatile, so an answer written on another thread is seen by the polling loops in deliver
         * and in the tests.
         */
        volatile boolean done;
        Object value;
        String code;
        String message;
        boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            code = errorCode;
            message = errorMessage;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @Override
        public String toString() {
            // The checks run in this order: no answer, then notImplemented, then an error code,
            // and success last. For example, success with "hi" prints success "hi", and success
            // with a Map prints its JSON form.
            if (!done) return "(no reply)";
            if (notImplemented) return "notImplemented";
            if (code != null) return "error " + code + ": " + message;
            return "success " + (value == null ? "null" : value instanceof String ? JSONObject.quote((String) value) : JSONObject.wrap(value));
        }
    }

    /**
     * The activity must be a FlutterFragmentActivity with an engine. The Reply may still be empty
     * when this returns if the handler answers later, so callers poll done.
     */
    static Reply call(Activity activity, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = ((FlutterFragmentActivity) activity).getFlutterEngine()
                .getDartExecutor().getBinaryMessenger().getMethodCallHandler(CHANNEL);
        Reply reply = new Reply();
        handler.onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    /** Delivers method(json arguments) and runs idle until the reply comes (at most 1000 rounds). */
    static String deliver(Activity activity, String method, String json, Runnable idle) {
        Object arguments;
        try {
            // nextValue reads one JSON value of any kind, so the arguments can be "null", "3",
            // "[1]" or an object.
            arguments = toJava(new JSONTokener(json).nextValue());
        } catch (JSONException e) {
            // JSON that cannot be parsed becomes this message and the handler is never called.
            return "bad JSON arguments: " + e.getMessage();
        }
        Reply reply = call(activity, method, arguments);
        // The loop stops after 1000 idle rounds, and toString then reports "(no reply)".
        for (int i = 0; i < 1000 && !reply.done; i++) idle.run();
        return reply.toString();
    }

    /** JSON as the Flutter codec decodes it: Map, List, String, Integer/Long/Double, Boolean, null. */
    static Object toJava(Object json) throws JSONException {
        // JSONObject.NULL is the library's null marker; the handler should see a real Java null.
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Nested values are converted recursively, so objects inside arrays become Maps
                // too.
                map.put(key, toJava(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toJava(array.get(i)));
            return list;
        }
        // Strings, numbers and booleans are returned as JSONTokener produced them.
        return json;
    }
}
