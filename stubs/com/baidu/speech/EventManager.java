// Stand-in for the Baidu speech SDK's recognizer (a recognizer over a microphone, not served
// here). It logs each event it is sent, reads the grammar that asr.kws.load names, and listens
// from asr.start until asr.stop or asr.cancel. A phrase said to the microphone with say() reaches
// the listeners of the listening recognizer as asr.partial events: an interim result, then the
// final one.
package com.baidu.speech;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventManager {

    private static final String TAG = "EventManager";
    private static final String ASSETS = "assets://";

    /** The one microphone is heard by the recognizer that listens, if any. */
    private static EventManager listening;

    private final Context context;
    private final List<EventListener> listeners = new ArrayList<>();

    EventManager(Context context) {
        this.context = context;
    }

    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void send(String name, String params, byte[] data, int offset, int length) {
        Log.i(TAG, name + " " + params);
        if (name.equals("asr.kws.load")) {
            loadGrammar(params);
        } else if (name.equals("asr.start")) {
            listening = this;
        } else if ((name.equals("asr.stop") || name.equals("asr.cancel")) && listening == this) {
            listening = null;
        }
    }

    private void loadGrammar(String params) {
        try {
            String grammar = new JSONObject(params).getString("grammar");
            if (!grammar.startsWith(ASSETS)) {
                throw new IOException("not an asset: " + grammar);
            }
            try (InputStream in = context.getAssets().open(grammar.substring(ASSETS.length()))) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                Log.i(TAG, "grammar " + grammar + ": " + text.split("\n").length + " phrases");
            }
        } catch (JSONException | IOException e) {
            throw new IllegalStateException("asr.kws.load can't read its grammar: " + params, e);
        }
    }

    /** The user says phrase into the microphone. */
    public static void say(String phrase) {
        if (listening == null) {
            return;
        }
        for (EventListener listener : new ArrayList<>(listening.listeners)) {
            listener.onEvent("asr.partial", result(phrase, "partial_result"), null, 0, 0);
            listener.onEvent("asr.partial", result(phrase, "final_result"), null, 0, 0);
        }
    }

    private static String result(String phrase, String type) {
        String text = JSONObject.quote(phrase);
        return "{\"results_recognition\":[" + text + "],\"result_type\":\"" + type
                + "\",\"best_result\":" + text + "}";
    }
}
