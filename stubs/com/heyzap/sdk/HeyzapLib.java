// Stand-in for Heyzap's leaderboard service: each call writes one log line under the tag "Heyzap".
package com.heyzap.sdk;

import android.content.Context;
import android.util.Log;
import java.util.List;

/**
 * Unlike Heyzap's SDK, no screen opens and no score or achievement is stored.
 */
public final class HeyzapLib {
  public static void load(Context context, boolean showGamerPopup) {
    Log.i("Heyzap", "load " + showGamerPopup);
  }

  public static void showLeaderboards(Context context) {
    Log.i("Heyzap", "showLeaderboards");
  }

  public static void showAchievements(Context context) {
    Log.i("Heyzap", "showAchievements");
  }

  public static void submitScore(Context context, String score, String displayScore, String leaderboardId) {
    Log.i("Heyzap", "submitScore " + score + " " + displayScore + " " + leaderboardId);
  }

  public static void unlockAchievement(Context context, List<String> achievementIds) {
    Log.i("Heyzap", "unlockAchievement " + achievementIds);
  }
}
