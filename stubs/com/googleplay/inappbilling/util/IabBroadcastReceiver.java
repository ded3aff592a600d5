/*
 * Stand-in for the in-app billing helper's receiver of the store's PURCHASES_UPDATED broadcast:
 * it tells its listener that a broadcast came.
 */
package com.googleplay.inappbilling.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver
{
	public interface IabBroadcastListener
	{
		void receivedBroadcast();
	}

	IabBroadcastListener mListener;

	public IabBroadcastReceiver(IabBroadcastListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// A null mListener throws here; the real receiver skips it.
		mListener.receivedBroadcast();
	}
}
