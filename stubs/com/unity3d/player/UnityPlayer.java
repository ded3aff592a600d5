/*
 * Stand-in for the Unity engine's player, which the project can't have here. Instead of handing a
 * message to a game object, it logs it under the tag "Unity" as "gameObject.methodName: message".
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String gameObject, String methodName, String message)
	{
		Log.i("Unity", gameObject + "." + methodName + ": " + message);
	}
}
