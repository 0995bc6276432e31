/*
 * Exercises the launched AppActivity through AppLib's static calls. It covers the launch layout,
 * alerts, typed preferences, opening URLs in WebViewActivity or in an outside browser, and
 * WebViewActivity's handling of links and the back key.
 */
package jp.co.evvatec.mudball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class AppActivityTest extends AppTestCase {

	@Test
	public void launchShowsTheGameView() {
		// AppLib returns the launched activity as its context, and the game view is the first
		// child of the root FrameLayout.
		assertSame(activity, AppLib.getContext());
		ViewGroup content = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(content.getChildAt(0) instanceof AppView);
	}

	@Test
	public void showAlertShowsADialog() {
		AppLib.showAlert("title", "message");
		// showAlert posts to the UI thread, so the dialog does not exist until the main looper
		// runs.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("message", shadowOf(dialog).getMessage());
		assertEquals("title", shadowOf(dialog).getTitle());
	}

	@Test
	public void preferencesKeepEachType() {
		AppLib.setSharedPreferences("s", "mud");
		AppLib.setSharedPreferences("i", 3);
		// The 4L and 1.5f literals select the long and float overloads rather than the int one.
		AppLib.setSharedPreferences("l", 4L);
		AppLib.setSharedPreferences("f", 1.5f);
		AppLib.setSharedPreferences("b", true);
		assertEquals("mud", AppLib.getSharedPreferencesValue("s", ""));
		assertEquals(3, AppLib.getSharedPreferencesValue("i", 0));
		assertEquals(4L, AppLib.getSharedPreferencesValue("l", 0L));
		assertEquals(1.5f, AppLib.getSharedPreferencesValue("f", 0f), 0f);
		assertTrue(AppLib.getSharedPreferencesValue("b", false));
		// The multi-process accessor opens the same preference file, so it sees the string stored
		// above.
		assertEquals("mud", AppLib.getMultiSharedPreferences().getString("s", ""));

		AppLib.removeSharedPreferences("s");
		assertFalse(AppLib.isSharedPreferences("s"));
		assertTrue(AppLib.isSharedPreferences("i"));
		// Removing one key leaves the other keys in place; clearing removes them all.
		AppLib.removeAllSharedPreferences();
		assertFalse(AppLib.isSharedPreferences("i"));
	}

	@Test
	public void webViewLoadUrlOpensTheUrlInWebViewActivity() {
		AppLib.webViewLoadUrl("http://localhost/news");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// The started intent is used to build WebViewActivity, which shows that the url extra
		// reaches its WebView.
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("http://localhost/news", shadowOf(web.mWebView).getLastLoadedUrl());
	}

	@Test
	public void webBrowserLoadUrlOpensTheBrowserWhenOnline() {
		AppLib.webBrowserLoadUrl("http://localhost/");
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/", intent.getDataString());
	}

	@Test
	public void webBrowserLoadUrlAlertsWhenOffline() {
		// With no active network, the call starts nothing and shows the network_failed message in
		// an alert instead.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		AppLib.webBrowserLoadUrlSimple("http://localhost/");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.network_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void webViewActivityHandlesLinksAndBack() {
		WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class,
				new Intent().putExtra("url", "http://localhost/")).setup().get();
		WebView view = web.mWebView;
		ShadowWebView shadow = shadowOf(view);

		// http and tel links both stay in the WebView: the client returns true and loads each link
		// itself.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "http://localhost/page"));
		assertEquals("http://localhost/page", shadow.getLastLoadedUrl());
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "tel:1"));
		assertEquals("tel:1", shadow.getLastLoadedUrl());

		// market links leave the WebView as an ACTION_VIEW intent.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "market://details?id=x");
		Intent market = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=x", market.getDataString());

		// With no history to go back to, the back key starts AppActivity.
		shadow.setCanGoBack(false);
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(AppActivity.class.getName(), shadowOf(web).getNextStartedActivity().getComponent().getClassName());

		// mailto links become an ACTION_SENDTO intent; after the back key and this link, the web
		// activity is finishing.
		shadow.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:mud@localhost");
		Intent mail = shadowOf(web).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:mud@localhost", mail.getDataString());
		assertTrue(web.isFinishing());
	}
}
