/*
 * Hosts the game: onCreate hands the activity to AppLib, starts the native side with the asset
 * manager, and puts an AppView inside a FrameLayout that later also holds the ad banner and icon
 * views. Lifecycle and touch callbacks go to AppLib's native entry points, and the public methods
 * offer display metrics, typed preferences, alerts, billing, tweeting and HTTP. Each HTTP request
 * runs on its own thread and publishes its result into shared fields. The caller starts a request
 * with a NetStart method, polls NetIsEnd until it is true, then reads the data, the status code or
 * the parsed XML. Purchases go from BillingService through purchased into mPurchase and the
 * preferences, and serverPurchase reports the held purchase to the game server.
 */
package jp.co.evvatec.mudball;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.ads.AdSize;
import com.google.ads.mediation.customevent.CustomEventBannerListener;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import billing.BillingService;
import jp.zalteren.android.ZalterenView;
import twitter.TwitterService;

/**
 * Implements CustomEventBannerListener so that the ZalteRenAdapter created in createAd reports
 * back through onReceivedAd, onFailedToReceiveAd and onClick.
 */
public class AppActivity extends Activity implements CustomEventBannerListener {
	private static final String TAG = "AppActivity";
	/**
	 * Preference key that startAuthorize writes to; isTwitter checks only whether the key is
	 * present, not its value.
	 */
	private static final String TWITTER_TOKEN = "twitter_token";

	/**
	 * Root container whose child 0 is the game view; createAd then adds the banner frame as child
	 * 1 and the icon view as child 2, and the ad test reads them by those indexes.
	 */
	private FrameLayout mLayout;
	private AppView mView;
	private ZalteRenAdapter mAdAdapter;
	private FrameLayout mAdBanner;
	private ZalterenView mAdIcons;
	private BillingService mBilling;
	/**
	 * Last purchase passed to purchased, held for serverPurchase until serverPurchaseInit clears
	 * it; both the caller's thread and the inventory thread write it.
	 */
	private BillingService.Purchase mPurchase;
	private String mTweetMessage;
	private byte[] mTweetImage;

	/**
	 * Completion flag for the one tracked request. NetStart clears it before the thread starts,
	 * and the thread sets it last, after mRecvData and mResponseCode, so a poller that reads true
	 * also sees those writes. It starts as true, so NetIsEnd reports idle before any request.
	 */
	private volatile boolean mNetEnd = true;
	/**
	 * Body of the last finished request; null when the request failed or the server answered with
	 * an error status.
	 */
	private byte[] mRecvData;
	private int mResponseCode;
	/**
	 * Set by NetParseXmlFromRecvData; null when parsing failed or nothing was received.
	 */
	private Document mRecvXml;

	/**
	 * Static wrappers over android.util.Log; LOGV also takes the throwable, and the network and
	 * XML failure paths log at verbose level through it.
	 */
	public static void LOGI(String tag, String msg) {
		Log.i(tag, msg);
	}
	public static void LOGD(String tag, String msg) {
		Log.d(tag, msg);
	}
	public static void LOGE(String tag, String msg) {
		Log.e(tag, msg);
	}
	public static void LOGW(String tag, String msg) {
		Log.w(tag, msg);
	}
	public static void LOGV(String tag, String msg, Throwable tr) {
		Log.v(tag, msg, tr);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppLib.setAppActivity(this);
		AppLib.nativeInit(getAssets());
		// PurchaseTest reaches this object by reflection through the field name mBilling, so
		// renaming the field breaks that test.
		mBilling = new BillingService();
		mView = new AppView(this);
		mLayout = new FrameLayout(this);
		mLayout.addView(mView);
		setContentView(mLayout);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The view is paused before the native suspend; onResume keeps the same order, view first
		// and then the native side.
		mView.onPause();
		AppLib.nativeSuspend();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mView.onResume();
		AppLib.nativeResume();
	}

	@Override
	protected void onDestroy() {
		// mAdAdapter is assigned only inside createAd's UI runnable, so it is still null here if
		// ads were never created.
		if (mAdAdapter != null) {
			mAdAdapter.destroy();
		}
		AppLib.nativeFinal();
		super.onDestroy();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The game view's height goes with every point; coordinates are truncated to ints in view
		// pixels.
		int height = mView.getHeight();
		// getActionIndex names the pointer that went down or up and only matters for those
		// actions, which is why MOVE and CANCEL loop over every pointer instead.
		int index = event.getActionIndex();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			AppLib.nativeTouchesBegan(event.getPointerId(index), (int) event.getX(index), (int) event.getY(index), height);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++) {
				AppLib.nativeTouchesMoved(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i), height);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			AppLib.nativeTouchesEnded(event.getPointerId(index), (int) event.getX(index), (int) event.getY(index), height);
			break;
		case MotionEvent.ACTION_CANCEL:
			for (int i = 0; i < event.getPointerCount(); i++) {
				AppLib.nativeTouchesCancelled(event.getPointerId(i), (int) event.getX(i), (int) event.getY(i), height);
			}
			break;
		}
		// Every touch is reported as handled, whatever its action.
		return true;
	}

	public void showAlert(final String title, final String msg) {
		// Posted to the UI thread so that background threads can call it, as tweet's thread does;
		// the one-argument form passes a null title.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(AppActivity.this).setTitle(title).setMessage(msg)
						.setPositiveButton(android.R.string.ok, null).show();
			}
		});
	}
	public void showAlert(String msg) {
		showAlert(null, msg);
	}

	/**
	 * A new DisplayMetrics is filled on each call, so every getter below reads the current
	 * display; after a rotation, widthPixels and heightPixels swap.
	 */
	private DisplayMetrics getDisplayMetrics() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics;
	}
	public int getDisplayWidth() {
		return getDisplayMetrics().widthPixels;
	}
	public int getDisplayHeight() {
		return getDisplayMetrics().heightPixels;
	}
	public float getDisplayDensity() {
		return getDisplayMetrics().density;
	}
	public int getDisplayDensityDpi() {
		return getDisplayMetrics().densityDpi;
	}
	public float getDisplayScaledDensity() {
		return getDisplayMetrics().scaledDensity;
	}
	public float getDisplayXdpi() {
		return getDisplayMetrics().xdpi;
	}
	public float getDisplayYdpi() {
		return getDisplayMetrics().ydpi;
	}

	public SharedPreferences getSharedPreferences() {
		// All typed setters and getters share this one private file named after the package;
		// getMultiSharedPreferences opens the same name in multi-process mode, so it sees the same
		// values.
		return getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
	}
	public SharedPreferences getMultiSharedPreferences() {
		return getSharedPreferences(getPackageName(), Context.MODE_MULTI_PROCESS);
	}
	public void setSharedPreferences(String key, String value) {
		// commit writes synchronously, so the value is stored by the time the setter returns.
		getSharedPreferences().edit().putString(key, value).commit();
	}
	public void setSharedPreferences(String key, int value) {
		getSharedPreferences().edit().putInt(key, value).commit();
	}
	public void setSharedPreferences(String key, long value) {
		getSharedPreferences().edit().putLong(key, value).commit();
	}
	public void setSharedPreferences(String key, float value) {
		getSharedPreferences().edit().putFloat(key, value).commit();
	}
	public void setSharedPreferences(String key, boolean value) {
		getSharedPreferences().edit().putBoolean(key, value).commit();
	}
	/**
	 * Each getter returns defaultValue when the key is absent; reading a key that was stored with
	 * another type throws ClassCastException.
	 */
	public String getSharedPreferencesValue(String key, String defaultValue) {
		return getSharedPreferences().getString(key, defaultValue);
	}
	public int getSharedPreferencesValue(String key, int defaultValue) {
		return getSharedPreferences().getInt(key, defaultValue);
	}
	public long getSharedPreferencesValue(String key, long defaultValue) {
		return getSharedPreferences().getLong(key, defaultValue);
	}
	public float getSharedPreferencesValue(String key, float defaultValue) {
		return getSharedPreferences().getFloat(key, defaultValue);
	}
	public boolean getSharedPreferencesValue(String key, boolean defaultValue) {
		return getSharedPreferences().getBoolean(key, defaultValue);
	}
	public void removeSharedPreferences(String key) {
		getSharedPreferences().edit().remove(key).commit();
	}
	public void removeAllSharedPreferences() {
		getSharedPreferences().edit().clear().commit();
	}
	public boolean isSharedPreferences(String key) {
		return getSharedPreferences().contains(key);
	}

	/**
	 * The address travels in the "url" extra, and AppActivityTest shows WebViewActivity loading
	 * it.
	 */
	public void startWebView(String url) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("url", url);
		startActivity(intent);
	}
	public boolean checkInternetConnection() {
		// getActiveNetworkInfo returns null when there is no active network; that counts as
		// offline, the same as a network that is present but not connected.
		NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// The ad mediation host's part: the banner at the bottom, the icon area at the top
	public void createAd() {
		// All of this runs on the UI thread because it adds views to mLayout. The banner frame is
		// added before the adapter requests an ad, so mAdBanner already exists when onReceivedAd
		// is called.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mAdBanner = new FrameLayout(AppActivity.this);
				mLayout.addView(mAdBanner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
				mAdAdapter = new ZalteRenAdapter();
				// This activity is passed as both context and listener, so the adapter's result
				// comes back to onReceivedAd or onFailedToReceiveAd below.
				mAdAdapter.requestBannerAd(AppActivity.this, AppActivity.this, null, null, AdSize.BANNER, null, null);
				mAdIcons = new ZalterenView(AppActivity.this);
				// The publisher ID comes from a string resource, and the ad test expects the
				// banner link to end with the same ID.
				mAdIcons.setPublisherID(getString(R.string.zalteren_publisher_id));
				mLayout.addView(mAdIcons, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
			}
		});
	}
	@Override
	public void onReceivedAd(View view) {
		// The received ad view becomes the banner frame's child; the ad test reads it as child 0.
		mAdBanner.addView(view);
	}
	@Override
	public void onFailedToReceiveAd() {
		LOGW(TAG, "広告の取得に失敗しました");
	}
	@Override
	public void onClick() {
		LOGI(TAG, "広告がタップされました");
	}
	public void setAdBannerVisible(boolean visible) {
		setVisible(mAdBanner, visible);
	}
	public void setAdIconsVisible(boolean visible) {
		setVisible(mAdIcons, visible);
	}
	/**
	 * Posted to the UI thread, with a null check because both views exist only after createAd's
	 * runnable has run. Hidden views use GONE, so they also give up their layout space.
	 */
	private void setVisible(final View view, final boolean visible) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (view != null) {
					view.setVisibility(visible ? View.VISIBLE : View.GONE);
				}
			}
		});
	}

	public String getItemProdID(int no) {
		// Index into the item_prod_ids resource array; a no outside the array throws
		// ArrayIndexOutOfBoundsException.
		return getResources().getStringArray(R.array.item_prod_ids)[no];
	}
	public boolean isConsumable(int no) {
		// Reads the parallel item_consumable array at the same index, where any non-zero entry
		// means consumable. For example, item 0 (coin_100) is consumable and item 2 (stage_unlock)
		// is not, as PurchaseTest checks.
		return getResources().getIntArray(R.array.item_consumable)[no] != 0;
	}
	public void ItemBuy(int no) {
		// Runs on the caller's thread; when purchase returns null, purchased logs it and changes
		// nothing.
		purchased(mBilling.purchase(getItemProdID(no), BillingService.ITEM_TYPE_INAPP));
	}
	public void subscriptionsBuy(int no) {
		purchased(mBilling.purchase(getItemProdID(no), BillingService.ITEM_TYPE_SUBS));
	}
	public void queryInventoryAsync() {
		// getOwned is read on a new thread, and each owned purchase goes through purchased as if
		// it had just been bought. This restores non-consumables into the preferences and leaves
		// mPurchase holding the last one processed.
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (BillingService.Purchase purchase : mBilling.getOwned()) {
					purchased(purchase);
				}
			}
		}).start();
	}
	// A paid purchase waits for the game server; a consumable is consumed, anything else is kept
	private void purchased(BillingService.Purchase purchase) {
		if (purchase == null) {
			LOGI(TAG, "購入されませんでした");
			return;
		}
		mPurchase = purchase;
		// Maps the product ID back to its index. An ID missing from item_prod_ids gives -1 and is
		// treated as non-consumable, so it is recorded in the preferences.
		int no = Arrays.asList(getResources().getStringArray(R.array.item_prod_ids)).indexOf(purchase.productId);
		if (no >= 0 && isConsumable(no)) {
			// Consumables are consumed instead of recorded, so they leave the owned list, which
			// PurchaseTest checks with getOwned; mPurchase still holds them for serverPurchase.
			mBilling.consume(purchase.productId);
		} else {
			// Non-consumables and subscriptions are stored as true under their product ID, for
			// example monthly_pass.
			setSharedPreferences(purchase.productId, true);
		}
	}
	public boolean serverPurchase() {
		// mPurchase is read once into a local, so a concurrent purchased call cannot change it
		// between the null check and its use. The order ID is sent as log, the cost as an empty
		// string and the item type as kbn.
		BillingService.Purchase purchase = mPurchase;
		if (purchase == null) {
			return false;
		}
		NetStartPurchase(purchase.orderId, "", purchase.productId, purchase.itemType);
		return true;
	}
	public void serverPurchaseInit() {
		// With the held purchase cleared, serverPurchase returns false until purchased runs again.
		mPurchase = null;
	}

	public void startAuthorize() {
		// Whatever authorize returns is stored under TWITTER_TOKEN, and from then on isTwitter
		// depends only on the key being present.
		setSharedPreferences(TWITTER_TOKEN, TwitterService.authorize());
	}
	public boolean isTwitter() {
		return isSharedPreferences(TWITTER_TOKEN);
	}
	public void setTweetMessage(String message) {
		mTweetMessage = message;
	}
	public void setTweetImage(byte[] image) {
		mTweetImage = image;
	}
	public void tweet() {
		// Without a stored token, this call only starts authorization; the message and image stay
		// set for a later call.
		if (!isTwitter()) {
			startAuthorize();
			return;
		}
		// Token, message and image are captured on the calling thread, so a later setTweetMessage
		// or setTweetImage does not change what this thread posts. The outcome is shown through
		// showAlert, which moves to the UI thread itself.
		final String token = getSharedPreferencesValue(TWITTER_TOKEN, "");
		final String message = mTweetMessage;
		final byte[] image = mTweetImage;
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean posted = TwitterService.post(token, message, image);
				showAlert(getString(posted ? R.string.tweet_success : R.string.tweet_failed));
			}
		}).start();
	}

	public void NetStartComCheck() {
		// Each request is a path resolved against the server_url resource; the ones without a form
		// are sent as GET.
		NetStart("comcheck", null);
	}
	public void NetStartGetID() {
		NetStart("getid", null);
	}
	public void NetStartBoot(String path) {
		NetStart(path, null);
	}
	public void NetStartDownload(String path) {
		NetStart(path, null);
	}
	public void NetStartKpi(String log, String svr, int isSession, String kbn) {
		// Each field is URL-encoded into the form body, so a value such as "stage clear&1" arrives
		// whole; isSession goes in as a plain number.
		NetStart("kpi", "log=" + encode(log) + "&svr=" + encode(svr) + "&session=" + isSession + "&kbn=" + encode(kbn));
	}
	public void NetStartPurchase(String log, String cost, String item, String kbn) {
		// If any field is null, encode throws before NetStart is called, so no request starts and
		// mNetEnd is left unchanged.
		NetStart("purchase", "log=" + encode(log) + "&cost=" + encode(cost) + "&item=" + encode(item) + "&kbn=" + encode(kbn));
	}
	private static String encode(String value) {
		try {
			// UTF-8 is a charset every Java platform must support, so the checked exception is
			// only rethrown unchecked.
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	// One request off the UI thread: GET, or POST of the form when there is one
	private void NetStart(final String path, final String form) {
		// Cleared before the thread starts, so a poll right after NetStart already sees the
		// request as running. Only one request is tracked: a second request started before the
		// first ends shares this flag and the result fields.
		mNetEnd = false;
		final String server = getString(R.string.server_url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] data = null;
				int code = -1;
				try {
					// The two-URL constructor resolves path against server_url. A relative path
					// such as "boot/missing.xml" is joined to the base's directory, while a path
					// starting with a slash would replace the base's whole path.
					HttpURLConnection connection = (HttpURLConnection) new URL(new URL(server), path).openConnection();
					if (form != null) {
						// setDoOutput makes the request a POST; without a form, the connection
						// stays a GET.
						connection.setDoOutput(true);
						OutputStream out = connection.getOutputStream();
						out.write(form.getBytes("UTF-8"));
						out.close();
					}
					// The status is read before the body. For an error status, getInputStream
					// throws and the catch logs it, so the code survives while data stays null;
					// for example, a missing path gives 404 with size 0.
					code = connection.getResponseCode();
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int readLen;
					// Copies the stream in 1024-byte chunks until end of stream, so the body
					// arrives as raw bytes of any length, zero bytes included.
					while ((readLen = in.read(buf)) != -1) {
						bos.write(buf, 0, readLen);
					}
					in.close();
					data = bos.toByteArray();
				} catch (Exception e) {
					LOGV(TAG, "通信に失敗しました:" + path, e);
				}
				// The results are written before mNetEnd, and the volatile write to mNetEnd makes
				// them visible to the polling thread.
				mRecvData = data;
				mResponseCode = code;
				mNetEnd = true;
			}
		}).start();
	}
	/**
	 * True before any request and after each request finishes; false while one runs.
	 */
	public boolean NetIsEnd() {
		return mNetEnd;
	}
	public byte[] NetGetRecvData() {
		return mRecvData;
	}
	public int NetGetRecvDataSize() {
		// Null data, from a failure or an error status, reports size 0.
		return mRecvData == null ? 0 : mRecvData.length;
	}
	public int NetGetResponseCode() {
		// -1 when no status was received; otherwise the HTTP status, even when the body could not
		// be read.
		return mResponseCode;
	}
	public void NetParseXmlFromRecvData() {
		// Cleared first, so a failed parse never leaves the previous reply's document in place.
		// With null mRecvData, the ByteArrayInputStream constructor throws, and the parse fails
		// the same way.
		mRecvXml = null;
		try {
			mRecvXml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(mRecvData));
		} catch (Exception e) {
			LOGV(TAG, "XMLの解析に失敗しました", e);
		}
	}
	public String NetGetXmlValueFromRecvData(String tagName) {
		// Returns "" both when nothing was parsed and when the tag is absent. When several
		// elements match, only the first one's text is returned, including any nested text.
		if (mRecvXml == null) {
			return "";
		}
		NodeList nodes = mRecvXml.getElementsByTagName(tagName);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
	}
}
