/* Stand-in for the rest of the Zalteren ad SDK and its ad server: only the members this app calls. */
package jp.zalteren.android;

import android.net.Uri;

import jp.zalteren.android.utils.AsyncImageLoader;

public class AdManager {
	public static interface AdManagerRedirectUrlProcessedCallback {
		public void redirectProcessed(Uri uri);
	}

	private static AdManager sInstance;
	private final AsyncImageLoader mImageLoader = new AsyncImageLoader();

	public static synchronized AdManager getInstance() {
		if (sInstance == null) {
			sInstance = new AdManager();
		}
		return sInstance;
	}

	public AsyncImageLoader asyncImageLoader() {
		return mImageLoader;
	}

	// The ad server: one ad for a publisher ID, its image a placeholder shipped beside this class
	public ZalterenAd requestAd(String publisherID) {
		if (publisherID == null || publisherID.length() == 0) {
			return null;
		}
		return new ZalterenAd(AdManager.class.getResource("ad.png").toString(),
				"http://localhost/ad/" + Uri.encode(publisherID));
	}

	public void handleClickRequest(ZalterenAd ad, AdManagerRedirectUrlProcessedCallback callback) {
		callback.redirectProcessed(Uri.parse(ad.tapUrlString()));
	}
}
