package com.jalvenia.moai.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, parsed from the billing service's purchase JSON, with the token that consumes it.
 */
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;

	public Purchase(String jsonPurchaseInfo) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mOriginalJson = jsonPurchaseInfo;
	}

	public String toString() { return "Purchase: " + mOriginalJson; }
}
