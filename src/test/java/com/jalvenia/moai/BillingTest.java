package com.jalvenia.moai;

import static org.junit.Assert.assertEquals;

import android.util.Base64;
import host.PlayStore;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;

public class BillingTest extends HostTestBase {
	PlayStore store;

	MoaiNativeActivity startWithStore() throws Exception {
		store = PlayStore.install();
		return start().get();
	}

	/**
	 * Waits until a line starting with call is logged, then drops lines starting with NativeGet or
	 * NativeUse, so the assertions see only the reports in order.
	 */
	List<String> engineAfter(String call) throws InterruptedException {
		await(() -> log("Engine").stream().anyMatch(l -> l.startsWith(call)));
		return log("Engine").stream().filter(l -> !l.matches("Native(Get|Use).*")).collect(Collectors.toList());
	}

	@Test
	public void productDetailsThenComplete() throws Exception {
		// "unknown" yields no NativeAddSku line; only the two listed SKUs get details before
		// completion of request 3.
		startWithStore().MoaiGetIAPDetails(3, new String[] {"coins_100", "no_adverts", "unknown"});
		assertEquals(List.of("NativeAddSku 3 coins_100 100 Coins A bag of 100 coins $0.99",
				"NativeAddSku 3 no_adverts No Adverts Turns the adverts off $1.99",
				"NativeSetIAPComplete 3 true"), engineAfter("NativeSetIAPComplete"));
	}

	@Test
	public void purchaseAnsweredUnpaidIsCancelledAndNothingIsOwned() throws Exception {
		MoaiNativeActivity activity = startWithStore();
		activity.MoaiPurchaseIAP(4, "coins_100", 1);
		// Without payNextPurchase the answer leaves the purchase unpaid, reported as status 4, and
		// nothing is owned afterwards.
		store.answerPurchase(activity);
		activity.MoaiGetIAPPurchasedItems(5);
		assertEquals(List.of("NativeSetTranactionStatus 4 4", "NativeReportPurchasedItems 5 null"), engineAfter("NativeReportPurchasedItems"));
	}

	@Test
	public void paidPurchaseIsConsumedOrOwned() throws Exception {
		MoaiNativeActivity activity = startWithStore();
		store.payNextPurchase();
		activity.MoaiPurchaseIAP(6, "coins_100", 1);
		store.answerPurchase(activity);
		await(() -> log("Engine").contains("NativeSetTranactionStatus 6 1"));
		store.payNextPurchase();
		// The first purchase had consume flag 1 and this one 0, so only no_adverts is still owned
		// when items are listed.
		activity.MoaiPurchaseIAP(7, "no_adverts", 0);
		store.answerPurchase(activity);
		activity.MoaiGetIAPPurchasedItems(8);
		assertEquals(List.of("NativeSetTranactionStatus 6 1", "NativeSetTranactionStatus 7 1", "NativeReportPurchasedItems 8 [no_adverts]"),
				engineAfter("NativeReportPurchasedItems"));
	}

	@Test
	public void purchaseSignedWithAnotherKeyFails() throws Exception {
		store = PlayStore.install();
		// The engine gets a freshly generated public key, so the store's signature fails
		// verifyPurchase: status 2 and nothing owned.
		engine("googlePlayKey", Base64.encodeToString(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded(), Base64.NO_WRAP));
		MoaiNativeActivity activity = start().get();
		store.payNextPurchase();
		activity.MoaiPurchaseIAP(9, "coins_100", 0);
		store.answerPurchase(activity);
		activity.MoaiGetIAPPurchasedItems(10);
		assertEquals(List.of("NativeSetTranactionStatus 9 2", "NativeReportPurchasedItems 10 null"), engineAfter("NativeReportPurchasedItems"));
	}
}
