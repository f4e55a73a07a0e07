/*
 * Nothing works until startSetup's connection arrives, because every service call goes through
 * mService, which is null until onServiceConnected and again after dispose or a disconnect.
 * launchPurchaseFlow stores one pending flow in mRequestCode, mPurchaseListener, mPurchaseCookie
 * and mPurchaseConsume. handleActivityResult must then be given the purchase screen's activity
 * result, and it reads and clears that flow. queryInventoryAsync and consumeAsync each start a new
 * thread and post the listener call through mHandler. queryPurchases and querySkuDetails fill an
 * Inventory's two maps, and verifyPurchase gates each purchase before it is parsed.
 */
package com.jalvenia.moai.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (API 3) through the Play billing service: setup binds to the service, queries
 * and consumption run off the UI thread, and every listener is called on the UI thread with the
 * cookie (and consume flag) it was given. Purchase data is trusted only when its signature
 * verifies against the app's public key.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv, int cookie);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info, int cookie, int bConsume);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result, int cookie);
	}

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper whatever thread builds the helper, so the posted listener calls run
	 * on the UI thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	// The purchase flow in progress, answered in handleActivityResult.
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	int mPurchaseCookie;
	int mPurchaseConsume;

	public IabHelper(Context ctx, String base64PublicKey) {
		// The application context is kept, not the caller's, so later binding and package lookups
		// don't hold on to an Activity.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				// A later call then hits a null mService inside its try and ends as
				// IABHELPER_REMOTE_EXCEPTION.
				mService = null;
			}

			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					// Any nonzero answer is passed on as the result code; for example, 3 gives a
					// failure reading "Billing v3 not supported".
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Billing v3 not supported");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error checking for billing v3 support: " + e);
				}
				// On success the listener is called from this callback, not from startSetup
				// itself.
				listener.onIabSetupFinished(result);
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Naming the package is needed because bindService rejects implicit service intents on
		// Android 5 and later.
		serviceIntent.setPackage("com.android.vending");
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			// Nothing was bound, so this is cleared to make dispose skip unbindService, which
			// throws for an unknown connection.
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	public void dispose() {
		// Fields are cleared after unbinding, so a second dispose does nothing.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, int cookie, int bConsume) {
		IabResult result;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, "");
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the screen starts because its answer arrives later through
				// handleActivityResult; a second launch before that answer overwrites the first
				// flow.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				mPurchaseCookie = cookie;
				mPurchaseConsume = bConsume;
				// The listener is not called here; handleActivityResult calls it once the purchase
				// screen answers.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			// If startIntentSenderForResult throws after the flow was stored, clearing it keeps
			// handleActivityResult from calling the listener a second time.
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Failed to start the purchase flow: " + e);
		}
		// Failures reach the listener at once, on the calling thread, with no purchase and the
		// caller's own cookie and flag.
		listener.onIabPurchaseFinished(result, null, cookie, bConsume);
	}

	/**
	 * Turns the purchase screen's answer into a result; false when it isn't the flow's answer.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for another request code, or with no flow pending, is left to the caller by
		// returning false.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before anything else, so each flow is answered once and a repeated result
		// returns false.
		mPurchaseListener = null;

		IabResult result;
		Purchase purchase = null;
		// Cancel is checked first and wins whatever the data; any other non-OK code or missing
		// data gives -1006.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		} else if (resultCode != Activity.RESULT_OK || data == null) {
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		} else if (getResponseCode(data.getExtras()) != BILLING_RESPONSE_RESULT_OK) {
			// A missing RESPONSE_CODE counts as 0, so only an explicit nonzero code reaches here,
			// and it becomes the result code.
			result = new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item.");
		} else {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// A null data string or signature throws inside verifyPurchase's try and counts as
			// unverified, so this fails instead of crashing.
			if (!verifyPurchase(purchaseData, dataSignature)) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
			} else {
				try {
					purchase = new Purchase(purchaseData);
					result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
				}
			}
		}
		// Cookie and flag come from the stored fields, which hold the values of the latest launch.
		listener.onIabPurchaseFinished(result, purchase, mPurchaseCookie, mPurchaseConsume);
		return true;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final int cookie, final QueryInventoryFinishedListener listener) {
		// Service calls may block, so they run on a new thread, and only the posted runnable
		// touches the listener.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryPurchases(inv);
					// Details are fetched only when asked and after purchases succeeded; the first
					// failing code becomes the result.
					if (response == BILLING_RESPONSE_RESULT_OK && querySkuDetails) {
						response = querySkuDetails(inv, moreSkus);
					}
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						// inv is passed even on failure, holding whatever was added before the
						// error, so listeners should check the result first.
						listener.onQueryInventoryFinished(finalResult, inv, cookie);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener, final int cookie) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token is the JSON's purchaseToken, read with optString, so a purchase
					// without one sends an empty token.
					int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed " : "Error consuming ") + purchase.mSku);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming " + purchase.mSku + ": " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult, cookie);
					}
				});
			}
		}).start();
	}

	/**
	 * Pages through owned purchases, passing each page's INAPP_CONTINUATION_TOKEN to the next call
	 * until it is null or empty. A bad code stops the loop and is returned, while earlier pages
	 * stay in inv.
	 */
	int queryPurchases(Inventory inv) throws Exception {
		String continueToken = null;
		do {
			Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) return response;

			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Data and signature lists are parallel by index; a missing list throws here and ends
			// in the caller's catch.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				// A purchase whose signature does not verify is left out.
				if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
					Purchase purchase = new Purchase(purchaseDataList.get(i));
					// Keyed by SKU, so a later purchase of the same SKU replaces the earlier one.
					inv.mPurchaseMap.put(purchase.mSku, purchase);
				}
			}
			continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		} while (!TextUtils.isEmpty(continueToken));
		return BILLING_RESPONSE_RESULT_OK;
	}

	int querySkuDetails(Inventory inv, List<String> skus) throws Exception {
		// A null or empty list counts as success and leaves the detail map empty.
		if (skus == null || skus.isEmpty()) return BILLING_RESPONSE_RESULT_OK;

		Bundle querySkus = new Bundle();
		// Copied because Bundle accepts only an ArrayList here.
		querySkus.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
		Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
		int response = getResponseCode(skuDetails);
		if (response != BILLING_RESPONSE_RESULT_OK) return response;

		for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
			SkuDetails details = new SkuDetails(json);
			// Keyed by the productId in the returned JSON; a requested SKU absent from
			// DETAILS_LIST gets no entry.
			inv.mSkuMap.put(details.mSku, details);
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	// The service may send the code as an Integer or a Long, or leave it out for success.
	static int getResponseCode(Bundle b) {
		// A null bundle counts as success too, while a value that isn't a Number throws
		// ClassCastException.
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}

	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The public key is decoded and rebuilt on every call.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// Any failure, such as a bad key, null input or malformed Base64, means unverified
			// instead of an exception.
			return false;
		}
	}
}
