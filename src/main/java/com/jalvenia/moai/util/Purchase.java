package com.jalvenia.moai.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the billing service's purchase JSON, with its signature and the token
 * that consumes it.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String toString() { return "Purchase: " + mOriginalJson; }
}
