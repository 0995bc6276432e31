/* Stand-in for the store's billing service: it answers every purchase unpaid. Only a test turns
 * it to paid; what was bought while paid is kept, can be listed and consumed. */
package billing;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BillingService {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBS = "subs";

	public static class Purchase {
		public final String productId;
		public final String orderId;
		public final String itemType;

		Purchase(String productId, String itemType) {
			this.productId = productId;
			this.orderId = UUID.randomUUID().toString();
			this.itemType = itemType;
		}
	}

	private boolean mPaid = false;
	private final List<Purchase> mOwned = new ArrayList<Purchase>();

	// The purchase, or null when the player did not pay
	public synchronized Purchase purchase(String productId, String itemType) {
		if (!mPaid) {
			return null;
		}
		Purchase purchase = new Purchase(productId, itemType);
		mOwned.add(purchase);
		return purchase;
	}

	public synchronized List<Purchase> getOwned() {
		return new ArrayList<Purchase>(mOwned);
	}

	public synchronized void consume(String productId) {
		for (int i = 0; i < mOwned.size(); i++) {
			if (mOwned.get(i).productId.equals(productId)) {
				mOwned.remove(i);
				return;
			}
		}
	}
}
