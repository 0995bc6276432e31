/*
 * Checks the purchase flow through AppLib: the item table from resources, and that an unpaid store
 * records nothing. It also checks that a paid subscription is kept in the preferences and restored
 * by the inventory query, and that a paid consumable is consumed and then reported to a local
 * GameServer.
 */
package jp.co.evvatec.mudball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import billing.BillingService;
import gameserver.GameServer;

public class PurchaseTest extends AppTestCase {

	// The store answers unpaid; only a test turns it to paid
	private BillingService paidStore() {
		// mBilling is read by its field name, so renaming that field in AppActivity breaks this
		// helper.
		BillingService billing = ReflectionHelpers.getField(activity, "mBilling");
		ReflectionHelpers.setField(billing, "mPaid", true);
		return billing;
	}

	@Test
	public void itemTableIsRead() {
		assertEquals("coin_100", AppLib.getItemProdID(0));
		assertTrue(AppLib.isConsumable(0));
		assertEquals("stage_unlock", AppLib.getItemProdID(2));
		assertFalse(AppLib.isConsumable(2));
	}

	@Test
	public void unpaidPurchaseRecordsNothing() {
		// Unpaid purchases leave the preferences untouched and mPurchase null, so
		// startHttpPurchase reports false.
		AppLib.itemBuy(2);
		AppLib.subscriptionsBuy(3);
		assertFalse(AppLib.isSharedPreferences("stage_unlock"));
		assertFalse(AppLib.isSharedPreferences("monthly_pass"));
		assertFalse(AppLib.startHttpPurchase());
	}

	@Test
	public void paidItemIsKeptInThePreferences() throws Exception {
		paidStore();
		AppLib.subscriptionsBuy(3);
		assertTrue(AppLib.getSharedPreferencesValue("monthly_pass", false));

		// After the preferences are cleared, the inventory query must restore monthly_pass from
		// the owned list on a background thread.
		AppLib.removeAllSharedPreferences();
		AppLib.queryInventoryAsync();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return AppLib.isSharedPreferences("monthly_pass");
			}
		});
	}

	@Test
	public void paidConsumableIsConsumedAndSentToTheServer() throws Exception {
		BillingService billing = paidStore();
		AppLib.itemBuy(1);
		// Item 1, coin_500, is consumable, so it leaves the owned list and no preference is set
		// for it.
		assertTrue(billing.getOwned().isEmpty());
		assertFalse(AppLib.isSharedPreferences("coin_500"));

		// Serves from the current folder; only the purchase reply is needed here.
		GameServer server = new GameServer(Uri.parse(activity.getString(R.string.server_url)).getPort(), new File("."));
		try {
			assertTrue(AppLib.startHttpPurchase());
			NetTest.waitForHttpEnd();
		} finally {
			server.stop();
		}
		AppLib.parseXmlFromRecvData();
		assertEquals("coin_500", AppLib.getXmlValueFromRecvData("item"));
		// kbn carries the item type, which for an item purchase reads inapp; the order ID travels
		// as log.
		assertEquals("inapp", AppLib.getXmlValueFromRecvData("kbn"));
		assertFalse(AppLib.getXmlValueFromRecvData("log").isEmpty());

		// After the init call the held purchase is gone, so startHttpPurchase returns false again.
		AppLib.startHttpPurchaseInit();
		assertFalse(AppLib.startHttpPurchase());
	}
}
