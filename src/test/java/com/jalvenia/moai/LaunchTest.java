/*
 * Launches with a Flurry id and Heyzap on, then stops; Flurry must log version, session start, ad
 * setup and session end in that order, and Heyzap one load.
 */
package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;

import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class LaunchTest extends HostTestBase {
	@Test
	public void launchReadsTheEngineAndOpensAndClosesTheFlurrySession() {
		engine("flurryAppId", "flurry-1");
		engine("useHeyzap", true);
		ActivityController<MoaiNativeActivity> controller = start();
		controller.stop();
		assertEquals(List.of("setVersionName 1.0", "onStartSession flurry-1", "initializeAds", "onEndSession"), log("Flurry"));
		assertEquals(List.of("load false"), log("Heyzap"));
	}
}
