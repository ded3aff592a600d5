/*
 * Stand-in for the in-app billing helper's purchase: the store's purchase JSON and its signature.
 */
package com.googleplay.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	String mOrderId;
	String mDeveloperPayload;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		// Reads only orderId and developerPayload; the library's Purchase also reads the SKU,
		// token and purchase state.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mDeveloperPayload = o.optString("developerPayload");
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getOriginalJson()
	{
		return mOriginalJson;
	}

	public String getSignature()
	{
		return mSignature;
	}

	@Override
	public String toString()
	{
		return "Purchase: " + mOriginalJson;
	}
}
