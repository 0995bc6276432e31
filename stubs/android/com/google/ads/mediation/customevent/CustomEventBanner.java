/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: only the members this app calls. */
package com.google.ads.mediation.customevent;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.mediation.MediationAdRequest;

public interface CustomEventBanner {
	public void requestBannerAd(CustomEventBannerListener listener, Activity activity, String label,
			String serverParameter, AdSize adSize, MediationAdRequest adRequest, Object customEventExtra);
	public void destroy();
}
