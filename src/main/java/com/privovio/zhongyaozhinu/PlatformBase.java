/*
 * Routes calls that Unity names by a string to handlers, and reports back through
 * UnityPlayer.UnitySendMessage. onCreate stores the activity and registers the "init" and
 * "recharge" handlers in msgmap. UnityCall then parses the JSON body and posts it as the message
 * object, so unity_init or unity_recharge run later on the looper of the thread that made the
 * handler (the main thread, as onCreate runs there). Subclasses supply the platform's id, name and
 * store, the init step and optionally recharge, and may add handlers of their own. The life-cycle
 * methods are empty hooks for subclasses.
 */
package com.privovio.zhongyaozhinu;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PlatformBase
{
	static final String TAG = "PlatformBase";

	Activity ctx;
	// Created with the object: a subclass fills it before it calls super.onCreate.
	HashMap<String, Handler> msgmap = new HashMap<String, Handler>();

	public void onCreate(Activity activity)
	{
		ctx = activity;
		// put overwrites, so an "init" or "recharge" handler that a subclass put before calling
		// super.onCreate is replaced here.
		msgmap.put("init", new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					unity_init((JSONObject) msg.obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
		msgmap.put("recharge", new Handler(){
			@Override
			public void handleMessage(Message msg)
			{
				try
				{
					unity_recharge((JSONObject) msg.obj);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void onStart(Activity activity)
	{
	}

	public void onResume(Activity activity)
	{
	}

	public void onPause(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
	}

	protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
	}

	public abstract void unity_init(JSONObject jsonobj) throws JSONException;

	public void unity_recharge(JSONObject jsonobj) throws JSONException
	{
	}

	public abstract boolean isGooglePlay();

	public abstract String getplatformName();

	public abstract int getplatformId();

	// Tells Unity that init is done, through the JSON twin of PlatformCallBackNotJson.
	public void InitFinish()
	{
		try
		{
			JSONObject jsonobj = new JSONObject();
			jsonobj.put("func", "init");
			jsonobj.put("platformid", getplatformId());
			jsonobj.put("platformname", getplatformName());
			jsonobj.put("isgoogleplay", isGooglePlay());
			UnityPlayer.UnitySendMessage("platform", "PlatformCallBack", jsonobj.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	// Unity's entry: hands the message's JSON body to its handler, which runs it on the main thread.
	public void UnityCall(String func, String json)
	{
		Handler handler = msgmap.get(func);
		// Before onCreate the map holds only what a subclass added, so "init" and "recharge" are
		// logged as unknown and dropped.
		if (handler == null)
		{
			Log.e(TAG, "UnityCall unknown message: " + func);
			return;
		}
		try
		{
			// obtainMessage(0, obj) sets what to 0 and obj to the parsed body, which each handler
			// casts back to JSONObject.
			handler.sendMessage(handler.obtainMessage(0, new JSONObject(json)));
		}
		catch (JSONException e)
		{
			Log.e(TAG, "UnityCall " + func + " body is not JSON: " + json);
		}
	}
}
