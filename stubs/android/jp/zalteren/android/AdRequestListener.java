/* Stand-in for the rest of the Zalteren ad SDK and its ad server: only the members this app calls. */
package jp.zalteren.android;

public interface AdRequestListener {
	public void onReceiveAd(AdRequestNotifier notifier);
	public void onFailedToReceiveAd(AdRequestNotifier notifier);
	public void onTouchAd(AdRequestNotifier notifier);
}
