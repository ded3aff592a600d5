/*
 * Forwards each life-cycle callback and each call from Unity to the single helper held in
 * platform. The helper runs after the superclass call in every case but destroy, where it is
 * released first while the activity is still whole.
 */
package com.privovio.zhongyaozhinu;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

// The app's start: hands the activity's life cycle and Unity's messages to the platform.
public class MainActivity extends UnityPlayerActivity
{
	/**
	 * Package-private: the tests read platform.mHelper through this field.
	 */
	PlatformHelper platform = new PlatformHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		platform.onCreate(this);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		platform.onStart(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		platform.onResume(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		platform.onPause(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		platform.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		platform.onDestroy(this);
		super.onDestroy();
	}

	public void UnityCall(String func, String json)
	{
		platform.UnityCall(func, json);
	}
}
