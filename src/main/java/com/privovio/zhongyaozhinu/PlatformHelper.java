/*
 * Bridges a Unity game to Google Play in-app billing. An "enterServer" message creates and starts
 * the billing helper. Setup then listens for purchase-update broadcasts and queries the owned
 * purchases. Each owned or newly bought purchase is recorded in boughtProducts and forwarded to
 * Unity for server verification. A later "rechargeRes" message carrying the server's verdict picks
 * the matching purchase and consumes it, one at a time through a queue, so only one consume call
 * is in flight.
 */
package com.privovio.zhongyaozhinu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.googleplay.inappbilling.util.IabBroadcastReceiver;
import com.googleplay.inappbilling.util.IabHelper;
import com.googleplay.inappbilling.util.IabResult;
import com.googleplay.inappbilling.util.Inventory;
import com.googleplay.inappbilling.util.Purchase;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformHelper extends PlatformBase implements IabBroadcastReceiver.IabBroadcastListener
{
	/**
	 * Log tag used by complain and alert.
	 */
	static final String TAG = "PlatformHelperXXXXXXXXXXX";
	
	/**
	 * Stays null until an "enterServer" message arrives and becomes null again in onDestroy; every
	 * listener checks it so callbacks arriving after disposal do nothing.
	 */
	IabHelper mHelper = null;
	/**
	 * Purchases sent to Unity and still waiting to be consumed; entries leave only when a consume
	 * with the same signature succeeds.
	 */
	List<Purchase> boughtProducts = new ArrayList<Purchase>();
	/**
	 * Purchases confirmed by the server while another consume was running; the consume listener
	 * drains it from index 0.
	 */
	List<Purchase> willBeConsumedProducts = new ArrayList<Purchase>();
	/**
	 * True from the first consume call until the queue is empty after a successful consume.
	 */
	boolean isConsumingProduct = false;
	IabBroadcastReceiver mBroadcastReceiver;
	boolean iscomplainLog=true;
	
		
	/**
	 * Writes to the error log only while iscomplainLog is true, so all diagnostic output can be
	 * silenced with one flag.
	 */
	private void complain(String message) 
	{
		if(iscomplainLog)
			Log.e(TAG, message);
	}
	
	/**
	 * Creating the helper more than once is avoided, so repeated "enterServer" messages reuse the
	 * same instance.
	 */
	private void googleplayInit()
	{
		if(mHelper == null)
		{
			complain("Creating IAB helper.");
	        mHelper = new IabHelper(ctx, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		}
		else
			complain("mHelper is not null do not need new");
	}
	
	/**
	 * Set only after a successful setup, so a failed setup leaves it false and the next
	 * "enterServer" message retries startSetup.
	 */
	boolean isStartUp = false;

	private void googleplaystartSetup() 
	{
		if(!isStartUp)
		{
			if(mHelper != null)
			{
				complain("mHelper.startSetup");
				mHelper.startSetup(iabSetupFinishedListener);		
			}
			else
			{
				complain("mHelper is null can not startSetup");
			}
		}
	}

	Purchase nowPurchase = null;
	/**
	 * Records the purchase for later consumption and sends Unity the purchase JSON and signature
	 * joined by "|", for example "{...}|sig". It always returns true, so the callers' failure
	 * branches are not reached.
	 */
	boolean SendAuthorityToServer(Purchase purchase)
	{
		complain("====================Begin Authenticate=====================");	
		boughtProducts.add(purchase);
		nowPurchase = purchase;
		complain("order_id:" + purchase.getDeveloperPayload() + ";receipt:" + purchase.getSignature());
		UnityPlayer.UnitySendMessage("platform", "PlatformCallBackNotJson", purchase.getOriginalJson()+"|"+purchase.getSignature());
		complain("====================End Authenticate=====================");
		return true;
	}
		
	/**
	 * Runs after setup and after each purchase-update broadcast; every owned purchase is re-sent,
	 * so the same purchase can sit in boughtProducts more than once.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() 
	{
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) 
        {
            complain("=================Query inventory finished=====================");
            if (mHelper == null) 
            {
            	complain("mGotInventoryListener:mHelper == null");
            	return;
            }
            if (result.isFailure()) 
            {
                complain("Failed to query inventory: " + result);
                return;
            }
            complain("===================Query inventory was successful===================");	        
            for (Purchase p : inventory.getAllPurchases())
            {
	            if (p != null)
	            {
	            	if(SendAuthorityToServer(p))
	            	{
	            		complain("=============Consume Product order_id is " + p.getDeveloperPayload() + "================");
	            	}
	            }
            }
        }
    };

    /**
     * On failure a short toast is shown on the UI thread, because this callback may not run there;
     * on success the purchase goes to Unity for verification.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() 
    {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
        {
        	complain("Purchase finished: " + result + ", purchase: " + purchase);
            if (mHelper == null) 
            {
            	complain("mPurchaseFinishedListener: mHelper == null");
            	return;
            }
            if (result.isFailure()) 
            {
                complain("Error purchasing: " + result);
                ctx.runOnUiThread(new Runnable(){
        			@Override
        			public void run() 
        			{
        				Toast.makeText(ctx, "ジェイドの購入に失敗しました", Toast.LENGTH_SHORT).show();
        			}});
                return;
            }
    		if (!SendAuthorityToServer(purchase)) 
    		{
    			complain("Error purchasing. Authenticity verification failed.");
    			return;
    		}
            complain("Purchase successful.");
        }
    };
    
    /**
     * Removes every entry whose signature matches from both lists, which clears duplicates left by
     * repeated inventory queries. It then either clears the busy flag or starts consuming the next
     * queued purchase.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() 
    {
        public void onConsumeFinished(Purchase purchase, IabResult result) 
        {
            complain("Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (mHelper == null) 
            	return;
            if (result.isSuccess())
            {
            	complain("Consumption successful. Provisioning.");
            	for (Iterator<Purchase> iter = boughtProducts.iterator(); iter.hasNext(); ) 
            	{
            		Purchase bp = iter.next();
            		// Signatures identify purchases here; for example, two copies of one purchase
            		// with signature "s" are both removed.
            		if(bp.getSignature().equals(purchase.getSignature()))
            		{
            			 iter.remove();
            		}
            	}
            	for (Iterator<Purchase> iter = willBeConsumedProducts.iterator(); iter.hasNext(); ) 
            	{
            		Purchase bp = iter.next();
            		if(bp.getSignature().equals(purchase.getSignature()))
            		{
            			 iter.remove();
            		}
            	}
            	if(willBeConsumedProducts.isEmpty())
            		isConsumingProduct = false;
            	else
            	{
					// The next consume is started on the UI thread; its own completion re-enters
					// this listener, so the queue drains one purchase per callback.
					ctx.runOnUiThread(new Runnable(){
						@Override
						public void run() 
						{
							try {
								mHelper.consumeAsync(willBeConsumedProducts.get(0), mConsumeFinishedListener);
							} catch (IabHelper.IabAsyncInProgressException e) {
								complain("mConsumeFinishedListener IabAsyncInProgressException:" + e.toString()); 
								e.printStackTrace();
							}
						}});
            	}
            }
            else
            	complain("Error while consuming: " + result);
            complain("End consumption flow.");
        }
    };
    
    /**
     * Builds a dialog with a single OK button that only dismisses it; it must be called on the UI
     * thread.
     */
    void alert(String message) 
    {
        AlertDialog.Builder bld = new AlertDialog.Builder(ctx);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

	@Override
	public boolean isGooglePlay() 
	{
		return true;
	}

	@Override
	public String getplatformName() 
	{
		return "jpgoogle";
	}

	/**
	 * Called by IabBroadcastReceiver when the store reports changed purchases; re-querying the
	 * inventory picks up purchases made outside the app.
	 */
	@Override
	public void receivedBroadcast() 
	{
    	complain("Received broadcast notification. Querying inventory.");
    	try				
    	{
    		mHelper.queryInventoryAsync(mGotInventoryListener);
    	} 
    	catch (IabHelper.IabAsyncInProgressException e) 
    	{
    		complain("Error querying inventory. Another async operation in progress.");
    	}
	}
	/**
	 * Registration of the receiver and the first inventory query are both posted to the UI thread;
	 * nothing happens if setup failed or the helper was disposed meanwhile.
	 */
	IabHelper.OnIabSetupFinishedListener iabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() 
	{
		public void onIabSetupFinished(IabResult result) 
		{
			complain("Setup finished");
			if (!result.isSuccess()) 
			{
				complain("Problem setting up in-app billing: " + result);
				return;
			}
			if (mHelper == null)
			{
				complain("OnIabSetupFinishedListener:mHelper == null");
				return;
			}
			ctx.runOnUiThread(new Runnable(){
				public void run(){
					mBroadcastReceiver = new IabBroadcastReceiver(PlatformHelper.this);
					// This is the purchase-update broadcast action sent by the Play Store app.
					IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
					ctx.registerReceiver(mBroadcastReceiver, broadcastFilter);
				}});
			complain("Setup successful. Querying inventory.");
			isStartUp = true;
			ctx.runOnUiThread(new Runnable(){
				public void run(){
					try 
					{
						mHelper.queryInventoryAsync(mGotInventoryListener);
					} 
					catch (IabHelper.IabAsyncInProgressException e) 
					{
						complain("mHelper.startSetup IabAsyncInProgressException e:" + e.toString());
						e.printStackTrace();
					}
				}});
		}
	};
	
	/**
	 * Both handlers are put into msgmap before the base onCreate runs.
	 */
	@Override
	public void onCreate(Activity activity) 
	{
		// Expects msg.obj to be a JSONObject with "receiptid" and "errorcode"; a missing key
		// throws JSONException, which is only printed.
		msgmap.put("rechargeRes", new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				JSONObject jsonobj = (JSONObject) msg.obj;
				try 
				{
					complain("====================Begin Consume=====================");
					String receiptid=jsonobj.getString("receiptid");
					complain("GooglePlay receipt:"+receiptid);
					int error = jsonobj.getInt("errorcode");
					complain("GooglePlay sign:"+error);
					// Only errorcode 0 leads to consumption; any other value leaves the purchase
					// in boughtProducts.
					if(error==0)
					{
						rechargeResPurchase=null;
						for(Purchase p:boughtProducts)	
						{
							// receiptid is matched against the store order id first and then the
							// developer payload, which unity_recharge sets to the game's "order"
							// value; the first match wins.
							if(p.getOrderId().equals(receiptid))
							{
								rechargeResPurchase=p;								
								complain("p.getOrderId().equals(orderID)");
								break;
							}
							else if(p.getDeveloperPayload().equals(receiptid))
							{
								rechargeResPurchase=p;								
								complain("p.getDeveloperPayload().equals(orderID)");
								break;
							}
						}
						if(rechargeResPurchase==null)
							complain("rechargeResPurchase==null ");
						if(rechargeResPurchase!=null)
						{
							// If a consume is already running, the purchase is queued instead,
							// because the helper allows one async operation at a time.
							if (!isConsumingProduct)
							{
								isConsumingProduct = true;
								ctx.runOnUiThread(new Runnable(){
									@Override
									public void run() 
									{
										try {
											mHelper.consumeAsync(rechargeResPurchase, mConsumeFinishedListener);
										} catch (IabHelper.IabAsyncInProgressException e) {
											e.printStackTrace();
										}
									}});
							}
							else
								willBeConsumedProducts.add(rechargeResPurchase);								
						}
						else
							complain("Bought product can't be found,order_id is " + receiptid + ";response code is " + error);
						complain("====================End Consume=====================");
					}
					else	
						complain("error != 0");				
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}			
		});
		
		msgmap.put("enterServer", new Handler(){
			@Override
			public void handleMessage(Message msg) 
			{
				googleplayInit();
				googleplaystartSetup();
			}
		});
		super.onCreate(activity);
	}

	/**
	 * Shared with the posted runnable, which reads it when it runs, not when it was posted.
	 */
	Purchase rechargeResPurchase = null;

	@Override
	public void onStart(Activity activity) 
	{
		super.onStart(activity);
	}

	@Override
	public void onResume(Activity activity)
	{
		super.onResume(activity);
	}

	@Override
	public void onPause(Activity activity) 
	{
		super.onPause(activity);
	}

	@Override
	protected void onActivityResult(Activity activity,int requestCode, int resultCode, Intent data) 
	{
		complain("onActivityResult " + requestCode + "," + resultCode + "," + data);
		super.onActivityResult(activity, requestCode, resultCode, data);
        if (mHelper == null) 
        {
        	complain("onActivityResult mHelper == null");
        	return;
        }
        // Pass on the activity result to the google play IABUtil for
        // handling. It'll figure out what to do with it.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
        {
            // The IABUtil doesn't need the event, pass it on.
        	super.onActivityResult(activity, requestCode, resultCode, data);
        }
        else
    		complain("onActivityResult handled by IABUtil.");
	}

	/**
	 * After disposal the helper is set to null so pending listeners and later recharge calls
	 * return early.
	 */
	@Override
	public void onDestroy(Activity activity) 
	{
		super.onDestroy(activity);
        if (mHelper != null)
		{

			try {
				mHelper.dispose();
			} catch (IabHelper.IabAsyncInProgressException e) {
				e.printStackTrace();
			}
		}
        mHelper = null;
	}

	/**
	 * No billing work happens here; setup waits for the "enterServer" message.
	 */
	@Override
	public void unity_init(JSONObject jsonobj) throws JSONException 
	{
		InitFinish();		
	}

	/**
	 * productid must hold comma-separated parts, and the part after the first comma is the store
	 * SKU; for example "a,b" yields "b". The "order" value becomes the developer payload, which
	 * rechargeRes later matches against receiptid.
	 */
	@Override
	public void unity_recharge(final JSONObject jsonobj) throws JSONException 
	{
		super.unity_recharge(jsonobj);
		if (null == jsonobj)
		{
			complain("unity_recharge null == jsonobj ");
			return;
		}
		if (mHelper == null) 
		{
			complain("unity_recharge mHelper==null");
			return;
		}
		complain("unity_rechargexxxxx product name:" + jsonobj.getString("desc") + " price:" + jsonobj.getDouble("rmb") + " productid:"+ jsonobj.getString("productid").split(",")[1]);
		ctx.runOnUiThread(new Runnable(){
			@Override
			public void run() 
			{
				try 
				{
					try
					{
						complain("mHelper.launchPurchaseFlow");
						// The fourth argument, 0, is the request code that handleActivityResult
						// later matches in onActivityResult.
						mHelper.launchPurchaseFlow(ctx, jsonobj.getString("productid").split(",")[1], 0, mPurchaseFinishedListener, jsonobj.getString("order"));
					} 
					catch (IabHelper.IabAsyncInProgressException e)
					{
						complain("unity_recharge IabAsyncInProgressException e: " + e.toString());
						e.printStackTrace();
					}
				} catch (JSONException e) 
				{
					complain("unity_recharge JSONException " + e.toString());
					e.printStackTrace();
				}
			}});
	}

	@Override
	public int getplatformId() 
	{
		return 600;
	}

}
