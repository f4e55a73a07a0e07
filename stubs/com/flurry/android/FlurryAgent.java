// Stand-in for Flurry's analytics service: each call writes one log line under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import java.util.Map;
import java.util.TreeMap;

/**
 * Unlike Flurry's agent, nothing reaches Flurry's servers and no session or event state is kept.
 */
public final class FlurryAgent {
  public static void onStartSession(Context context, String apiKey) {
    Log.i("Flurry", "onStartSession " + apiKey);
  }

  public static void onEndSession(Context context) {
    Log.i("Flurry", "onEndSession");
  }

  public static void setVersionName(String versionName) {
    Log.i("Flurry", "setVersionName " + versionName);
  }

  public static void logEvent(String eventId, boolean timed) {
    Log.i("Flurry", "logEvent " + eventId + " timed=" + timed);
  }

  public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
    Log.i("Flurry", "logEvent " + eventId + " " + new TreeMap<>(parameters) + " timed=" + timed);
  }

  public static void endTimedEvent(String eventId) {
    Log.i("Flurry", "endTimedEvent " + eventId);
  }
}
