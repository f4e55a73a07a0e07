package com.jalvenia.moai;

import host.PlayStore;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/** The start (not a test): launches the activity with the stand-ins and prints what they were asked. */
public class Start extends HostTestBase {
	@Test
	public void launch() throws Exception {
		ShadowLog.stream = System.out;
		PlayStore.install();
		start();
	}
}
