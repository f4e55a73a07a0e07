/*
 * The first three Flurry lines come from launch, as LaunchTest shows, so subList(3, ...) keeps
 * only what the calls asked for.
 */
package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;

/** Adverts and analytics through Flurry, leaderboards through Heyzap. */
public class ServicesTest extends HostTestBase {
	@Test
	public void advertsOnlyWithAnAppIdAndWhileEnabled() throws Exception {
		MoaiNativeActivity activity = start().get();
		// Without a Flurry id this request logs nothing.
		activity.MoaiChartboostShowAdvert("menu");
		engine("flurryAppId", "flurry-1");
		activity = start().get();
		activity.MoaiChartboostShowAdvert("menu");
		activity.MoaiChartboostCacheAdvert("level");
		activity.MoaiChartboostEnableAdverts(false);
		// After adverts are disabled, showing logs nothing; the cache made before that was logged
		// as fetchAd.
		activity.MoaiChartboostShowAdvert("pause");
		// An always-true condition makes await skip its loop and idle the UI thread once, running
		// posted work before the log is read.
		await(() -> true);
		assertEquals(List.of("getAd menu FULLSCREEN", "fetchAd level FULLSCREEN"), log("Flurry").subList(3, log("Flurry").size()));
	}

	@Test
	public void analyticsEvents() {
		engine("flurryAppId", "flurry-1");
		MoaiNativeActivity activity = start().get();
		activity.MoaiFlurryLogEvent("level", new String[] {"level", "3", "mode", "hard"}, true);
		activity.MoaiFlurryLogEvent("menu", null, false);
		activity.MoaiFlurryLogEventEnd("level", null);
		assertEquals(List.of("logEvent level {level=3, mode=hard} timed=true", "logEvent menu timed=false", "endTimedEvent level"),
				log("Flurry").subList(3, log("Flurry").size()));
	}

	@Test
	public void heyzapOnlyWhenTheEngineSaysSo() throws Exception {
		// With useHeyzap false nothing is logged; only the true round gives the load line and the
		// four calls.
		for (boolean useHeyzap : new boolean[] {false, true}) {
			engine("useHeyzap", useHeyzap);
			MoaiNativeActivity activity = start().get();
			// The float is logged with six decimals, 12.5 as 12.500000, beside the display string
			// and board.
			activity.HeyzapSumbitScore(12.5f, "12.5", "board");
			activity.HeyzapSumbitAchievement(new String[] {"first", "second"});
			activity.HeyzapShowLeaderboards();
			activity.HeyzapShowAchievements();
		}
		await(() -> true);
		assertEquals(List.of("load false", "submitScore 12.500000 12.5 board", "unlockAchievement [first, second]", "showLeaderboards", "showAchievements"),
				log("Heyzap"));
	}
}
