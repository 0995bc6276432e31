/* Stand-in for the rest of the Zalteren ad SDK and its ad server: only the members this app calls. */
package jp.zalteren.android;

import android.util.Log;
import android.view.View;

public class ZalterenAd {
	private final String mImageURL;
	private final String mTapUrl;

	ZalterenAd(String imageURL, String tapUrl) {
		mImageURL = imageURL;
		mTapUrl = tapUrl;
	}

	public String imageURL(View view) {
		return mImageURL;
	}

	public String tapUrlString() {
		return mTapUrl;
	}

	public void viewingStarted() {
		Log.d("ZalterenAd", "impression: " + mTapUrl);
	}
}
