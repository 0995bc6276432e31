/* Stand-in for the rest of the Zalteren ad SDK and its ad server: only the members this app calls. */
package jp.zalteren.android;

public interface AdRequestNotifier {
	public void addRequestListener(AdRequestListener listener);
	public void removeRequestListener(AdRequestListener listener);
}
