package com.privovio.zhongyaozhinu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

// The README's example: does Unity's part, sending each line "func json" of the file that
// -Dmessages names to the app, and prints the log, purchase screens and toasts. A purchase screen
// is closed unpaid.
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	@Test
	public void run() throws Exception
	{
		// Sends Log output, the Unity lines included, to the console.
		ShadowLog.stream = System.out;
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		int toasts = 0;
		for (String line : Files.readAllLines(Paths.get(System.getProperty("messages"))))
		{
			// Splits at the first space only, so the JSON may hold spaces, and a bare func gets
			// "{}".
			String[] message = line.trim().split(" ", 2);
			if (message[0].isEmpty())
				continue;
			System.out.println("Unity sends " + line);
			activity.UnityCall(message[0], message.length > 1 ? message[1] : "{}");
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
			if (screen != null)
			{
				System.out.println("Purchase screen " + screen.intent.getExtras() + " closed unpaid");
				// Cancelling frees the billing helper, which runs one operation at a time, for the
				// next recharge.
				shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
				shadowOf(Looper.getMainLooper()).idle();
			}
			// Comparing counts prints each new toast once.
			if (ShadowToast.shownToastCount() > toasts)
			{
				toasts = ShadowToast.shownToastCount();
				System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
