// Stand-in for Flurry's advert sizes: the one size the activity asks for.
package com.flurry.android;

public enum FlurryAdSize {
  FULLSCREEN
}
