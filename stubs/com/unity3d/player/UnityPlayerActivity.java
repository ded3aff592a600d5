/*
 * Stand-in for the Unity engine's activity, which the app's own activity extends: a plain Activity.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
