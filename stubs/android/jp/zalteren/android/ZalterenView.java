/* Stand-in for the rest of the Zalteren ad SDK and its ad server: only the members this app calls. */
package jp.zalteren.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class ZalterenView extends ZalterenImageAdView implements AdRequestNotifier {
	private final List<AdRequestListener> mListeners = new ArrayList<AdRequestListener>();

	public ZalterenView(Context context) {
		super(context);
	}

	// Starts the ad request; the listeners hear of it on the main thread
	public void setPublisherID(final String publisherID) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				final ZalterenAd ad = AdManager.getInstance().requestAd(publisherID);
				if (ad == null) {
					failed();
					return;
				}
				create(ad, new ImageAdCallback() {
					@Override
					public void onCreated(ZalterenImageAdView adView) {
						countImpression(ad);
						for (AdRequestListener listener : listeners()) {
							listener.onReceiveAd(ZalterenView.this);
						}
					}
					@Override
					public void onClicked(ZalterenImageAdView adView) {
						for (AdRequestListener listener : listeners()) {
							listener.onTouchAd(ZalterenView.this);
						}
					}
					@Override
					public void onPresentScreen(ZalterenImageAdView adView) {
					}
					@Override
					public void onDismissScreen(ZalterenImageAdView adView) {
					}
				});
			}
		});
	}

	@Override
	protected RelativeLayout createAdLayout(ZalterenAd ad, Drawable cached, ImageAdCallback adCallback) {
		if (cached == null) {
			failed();
			throw new IllegalStateException("ad image not loaded");
		}
		RelativeLayout layout = new RelativeLayout(getContext());
		layout.addView(createAdImageView(ad, cached, adCallback));
		return layout;
	}

	private void failed() {
		for (AdRequestListener listener : listeners()) {
			listener.onFailedToReceiveAd(this);
		}
	}

	private List<AdRequestListener> listeners() {
		return new ArrayList<AdRequestListener>(mListeners);
	}

	@Override
	public void addRequestListener(AdRequestListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void removeRequestListener(AdRequestListener listener) {
		mListeners.remove(listener);
	}
}
