/*
 * Stand-in for the in-app billing helper, which talks to Google Play's billing service; neither can
 * be had here. It keeps the purchases owned in memory, runs one asynchronous operation at a time and
 * answers query and consume on the main thread. It answers unpaid: a purchase becomes owned only
 * from purchase data handed back through an activity result, which only a test does.
 */
package com.googleplay.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public static class IabAsyncInProgressException extends Exception
	{
		public IabAsyncInProgressException(String message)
		{
			super(message);
		}
	}

	Handler mMainHandler = new Handler(Looper.getMainLooper());
	String mAsyncOperation = null;
	boolean mDisposed = false;
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener = null;
	List<Purchase> mOwned = new ArrayList<Purchase>();

	// The key isn't checked: there is no store here to sign purchases.
	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	/**
	 * Answers at once with success, where the library's helper binds to the billing service and
	 * answers once it connects.
	 */
	public void startSetup(OnIabSetupFinishedListener listener)
	{
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	void flagStartAsync(String operation) throws IabAsyncInProgressException
	{
		if (mDisposed)
			throw new IllegalStateException("The helper was disposed of; " + operation + " can't start.");
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException(operation + " can't start while " + mAsyncOperation + " is under way.");
		mAsyncOperation = operation;
	}

	// Frees the helper just before the answer, so that the listener can start the next operation.
	void answerLater(final Runnable answer)
	{
		mMainHandler.post(new Runnable(){
			public void run()
			{
				mAsyncOperation = null;
				answer.run();
			}});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
	{
		flagStartAsync("queryInventory");
		answerLater(new Runnable(){
			public void run()
			{
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refreshed."), new Inventory(mOwned));
			}});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException
	{
		flagStartAsync("consume");
		answerLater(new Runnable(){
			public void run()
			{
				if (mOwned.remove(purchase))
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Consumed."));
				else
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned."));
			}});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
	{
		flagStartAsync("launchPurchaseFlow");
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		Intent intent = new Intent("com.android.vending.billing.PURCHASE");
		intent.putExtra("productId", sku);
		intent.putExtra("developerPayload", extraData);
		act.startActivityForResult(intent, requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		mAsyncOperation = null;
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// No signature is checked here, and the codes differ: the library's helper verifies the
		// signature with the public key and reports a cancel or a bad result with its own negative
		// IABHELPER codes.
		if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null)
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED : BILLING_RESPONSE_RESULT_ERROR, "No purchase in the result."), null);
		else
		{
			try
			{
				Purchase purchase = new Purchase(purchaseData, signature);
				mOwned.add(purchase);
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), purchase);
			}
			catch (JSONException e)
			{
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Purchase data doesn't parse."), null);
			}
		}
		return true;
	}

	public void dispose() throws IabAsyncInProgressException
	{
		if (mAsyncOperation != null)
			throw new IabAsyncInProgressException("dispose can't run while " + mAsyncOperation + " is under way.");
		mDisposed = true;
	}
}
