/*
 * Drives MainActivity under Robolectric as Unity would. send passes a call and then idles the main
 * looper so the posted handler runs, and unity() reads back what the UnityPlayer stub logged.
 * Purchases go through the IabHelper stub: recharge returns the purchase screen the helper
 * started, or null, and pay answers it with RESULT_OK and purchase data that echoes the screen's
 * developerPayload, which makes the purchase owned. purchasesUpdated fires the store broadcast,
 * after which the tests expect the app to resend owned purchases to Unity until a rechargeRes with
 * error code 0 consumes them.
 */
package com.privovio.zhongyaozhinu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.googleplay.inappbilling.util.IabHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PlatformHelperTest
{
	/**
	 * JUnit makes a new instance for each test, so each test gets a fresh activity; setup() has
	 * already run create, start and resume, so the handlers are registered.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();

	void send(String func, String json)
	{
		activity.UnityCall(func, json);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// What Unity got, a "gameObject.methodName: message" line each.
	List<String> unity()
	{
		List<String> got = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			got.add(item.msg);
		return got;
	}

	Intent recharge(String order)
	{
		send("recharge", "{\"desc\":\"gems\",\"rmb\":1.5,\"productid\":\"x,gem100\",\"order\":\"" + order + "\"}");
		// The returned screen is taken off Robolectric's list, so each screen is seen only once.
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		return screen == null ? null : screen.intent;
	}

	// Answers the purchase screen as paid; returns what Unity is to get for it.
	String pay(Intent screen, String orderId)
	{
		String json = "{\"orderId\":\"" + orderId + "\",\"developerPayload\":\"" + screen.getStringExtra("developerPayload") + "\"}";
		Intent data = new Intent().putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", "sig-" + orderId);
		shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
		// The tests expect the app to send the purchase JSON and its signature joined by "|".
		return "platform.PlatformCallBackNotJson: " + json + "|sig-" + orderId;
	}

	void purchasesUpdated()
	{
		activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void initTellsUnityThePlatform() throws Exception
	{
		send("init", "{}");
		assertEquals(1, unity().size());
		String prefix = "platform.PlatformCallBack: ";
		assertTrue(unity().get(0).startsWith(prefix));
		JSONObject got = new JSONObject(unity().get(0).substring(prefix.length()));
		assertEquals("init", got.getString("func"));
		assertEquals(600, got.getInt("platformid"));
		assertEquals("jpgoogle", got.getString("platformname"));
		assertTrue(got.getBoolean("isgoogleplay"));
	}

	@Test
	public void rechargeSendsThePaidPurchaseToUnity()
	{
		send("enterServer", "{}");
		Intent screen = recharge("ord-1");
		assertEquals("gem100", screen.getStringExtra("productId"));
		assertEquals("ord-1", screen.getStringExtra("developerPayload"));
		String paid = pay(screen, "GPA.1");
		assertEquals(List.of(paid), unity());
	}

	@Test
	public void rechargeOpensNothingBeforeEnterServerAndToastsWhenCancelled()
	{
		// Before enterServer no purchase screen opens, so recharge returns null.
		assertNull(recharge("ord-1"));
		send("enterServer", "{}");
		// A cancelled screen gives a toast and nothing for Unity.
		shadowOf(activity).receiveResult(recharge("ord-1"), Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ジェイドの購入に失敗しました", ShadowToast.getTextOfLatestToast());
		assertTrue(unity().isEmpty());
	}

	@Test
	public void rechargeResConsumesThePurchaseSoItIsNoLongerResent()
	{
		send("enterServer", "{}");
		String paid = pay(recharge("ord-1"), "GPA.1");
		purchasesUpdated();
		// The broadcast makes the app resend the purchase it still owns, so Unity gets the same
		// line twice.
		assertEquals(List.of(paid, paid), unity());
		send("rechargeRes", "{\"receiptid\":\"GPA.1\",\"errorcode\":0}");
		purchasesUpdated();
		// Once consumed, the purchase is not resent, so the count stays at 2.
		assertEquals(2, unity().size());
	}

	@Test
	public void rechargeResMatchesThePayloadConsumesInTurnAndSkipsErrors()
	{
		send("enterServer", "{}");
		pay(recharge("ord-1"), "GPA.1");
		pay(recharge("ord-2"), "GPA.2");
		// Two paid purchases give 2 lines; error code 5 consumes nothing, so the broadcast resends
		// both, making 4.
		send("rechargeRes", "{\"receiptid\":\"GPA.1\",\"errorcode\":5}");
		purchasesUpdated();
		assertEquals(4, unity().size());
		// Not idled: this handler runs at the next send's idle, ahead of it. GPA.1 matches by
		// receipt id and ord-2 by developer payload; both are consumed, so the broadcast adds
		// nothing.
		activity.UnityCall("rechargeRes", "{\"receiptid\":\"GPA.1\",\"errorcode\":0}");
		send("rechargeRes", "{\"receiptid\":\"ord-2\",\"errorcode\":0}");
		purchasesUpdated();
		assertEquals(4, unity().size());
	}

	@Test
	public void onDestroyReleasesTheBillingHelper() throws Exception
	{
		send("enterServer", "{}");
		IabHelper helper = activity.platform.mHelper;
		// Destroy must null mHelper and dispose of it; the disposed stub then throws
		// IllegalStateException on any new operation.
		controller.pause().stop().destroy();
		assertNull(activity.platform.mHelper);
		try
		{
			helper.queryInventoryAsync(null);
			fail("the helper was not disposed of");
		}
		catch (IllegalStateException released)
		{
		}
	}

	@Test
	public void unityCallIgnoresUnknownNamesAndBodiesThatAreNotJson()
	{
		// An unknown name is logged and dropped; "not json" fails to parse in UnityCall, so no
		// handler runs.
		send("nosuch", "{}");
		send("init", "not json");
		assertTrue(unity().isEmpty());
	}
}
