/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: only the members this app calls. */
package com.google.ads.mediation.customevent;

import android.view.View;

public interface CustomEventBannerListener {
	public void onReceivedAd(View view);
	public void onFailedToReceiveAd();
	public void onClick();
}
