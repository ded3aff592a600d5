/*
 * Stand-in for the in-app billing helper's inventory: the purchases owned when it was queried.
 */
package com.googleplay.inappbilling.util;

import java.util.ArrayList;
import java.util.List;

public class Inventory
{
	List<Purchase> mPurchases;

	Inventory(List<Purchase> purchases)
	{
		mPurchases = new ArrayList<Purchase>(purchases);
	}

	public List<Purchase> getAllPurchases()
	{
		return mPurchases;
	}
}
