// Stand-in for Flurry's advert service: each call writes one log line under the tag "Flurry".
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public final class FlurryAds {
  public static void initializeAds(Context context) {
    Log.i("Flurry", "initializeAds");
  }

  public static void getAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size, long timeout) {
    Log.i("Flurry", "getAd " + adSpace + " " + size);
  }

  public static void fetchAd(Context context, String adSpace, ViewGroup container, FlurryAdSize size) {
    Log.i("Flurry", "fetchAd " + adSpace + " " + size);
  }
}
