/*
 * Adapts a ZalterenView banner to the ad mediation custom-event interface. requestBannerAd builds
 * the view, gives it the publisher ID from resources and registers this object as its listener.
 * The view's receive, failure and touch callbacks are then relayed to the mediation listener.
 * destroy detaches the listener and drops both references.
 */
package jp.co.evvatec.mudball;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import jp.zalteren.android.AdRequestListener;
import jp.zalteren.android.AdRequestNotifier;
import jp.zalteren.android.ZalterenView;

public class ZalteRenAdapter implements CustomEventBanner, AdRequestListener {
	
	private ZalterenView adView;
	// index of this instance
	private int instanceId;
	// number of instances created
	private static int instanceCounter;
	// listener for callback
	private CustomEventBannerListener customEventBannerListener;

	/**
	 * Expects requestBannerAd to have run first, since it dereferences adView.
	 */
	@Override
	public void destroy() {
		adView.removeRequestListener(this);
		adView = null;
		customEventBannerListener = null;
	}

	@Override
	public void requestBannerAd(CustomEventBannerListener listener, 
			Activity activity, String label, String serverParameter, 
			AdSize adSize, MediationAdRequest adRequest, Object customEventExtra) {
		// instanceCounter is static, so each request in the process takes the next index, starting
		// at 0.
		instanceId = instanceCounter++;
		adView = new ZalterenView(activity);
		adView.setPublisherID(activity.getResources().getString(R.string.zalteren_publisher_id));
		adView.addRequestListener(this);
		customEventBannerListener = listener;
	}

	@Override
	public void onReceiveAd(AdRequestNotifier notifier) {
		customEventBannerListener.onReceivedAd(adView);
	}

	@Override
	public void onFailedToReceiveAd(AdRequestNotifier notifier) {
		customEventBannerListener.onFailedToReceiveAd();
	}
	
	@Override
	public void onTouchAd(AdRequestNotifier notifier) {
		customEventBannerListener.onClick();
	}

}
