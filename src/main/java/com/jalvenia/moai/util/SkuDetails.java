/*
 * Parses one product's JSON into its id, title, description and price; missing fields become empty
 * through optString, and text that isn't a JSON object throws JSONException.
 */
package com.jalvenia.moai.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, parsed from the JSON that the billing service returns.
 */
public class SkuDetails {
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
	}

	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	public String getPrice() { return mPrice; }
}
