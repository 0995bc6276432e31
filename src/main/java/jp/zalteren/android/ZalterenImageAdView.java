/*
 * Base view for image ads. create asks AdManager's image loader for the ad's picture. Once the
 * picture is available, the subclass builds a layout in createAdLayout, which replaces this view's
 * children before the callback hears onCreated. createAdImageView gives subclasses a tappable
 * image that dims while pressed. On release inside its bounds, the image resolves the ad's tap URL
 * through AdManager and opens the result.
 */
package jp.zalteren.android;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.zalteren.android.utils.ZalterenUtils;
import jp.zalteren.android.utils.AsyncImageLoader;

public abstract class ZalterenImageAdView extends RelativeLayout {

	private final static String LOG_TAG = "ZalterenImageAdView";
	
	/** API **/
	protected static interface ImageAdCallback {
		public void onCreated(ZalterenImageAdView adView);
		public void onClicked(ZalterenImageAdView adView);
		public void onPresentScreen(ZalterenImageAdView adView);
		public void onDismissScreen(ZalterenImageAdView adView);
	};
	
	public ZalterenImageAdView(Context context) {
		super(context);
	}

	public ZalterenImageAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	protected void countImpression(ZalterenAd ad) {
		ad.viewingStarted();
	}

	protected void create(final ZalterenAd ad, final ImageAdCallback imageAdCallback) {
		AsyncImageLoader.ImageLoadedCallback cb = new AsyncImageLoader.ImageLoadedCallback() {
			@Override
			public void imageLoaded(Drawable cached, String imageURL) {
				RelativeLayout layout = null;
				// A failure while building the layout is logged and onCreated is skipped; if it
				// happens before removeAllViews, the old children stay.
				try {
					layout = createAdLayout(ad, cached, imageAdCallback);
					removeAllViews();
					addView(layout);
				} catch (Exception e) {
					Log.d(LOG_TAG, "create ad layout error");
					return;
				}
				if (imageAdCallback != null) {
					imageAdCallback.onCreated(ZalterenImageAdView.this);
				}
			}
		};
		String imageURL = ad.imageURL(ZalterenImageAdView.this);
		loadImage(imageURL, cb);
	}

	protected ImageView createAdImageView(final ZalterenAd ad, Drawable cached, 
			ImageAdCallback callback) {
		final ImageView imageView = new ImageView(getContext());
		// CENTER shows the image at its own size without scaling.
		imageView.setScaleType(ImageView.ScaleType.CENTER);
		imageView.setImageDrawable(cached);
		
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// change color when touched
				switch (event.getAction()) {
				// Pressing multiplies each colour channel by 0x88/0xFF, about 53%, darkening the
				// image; up, cancel and outside all fall through to clear it.
				case MotionEvent.ACTION_DOWN:
					((ImageView) v).setColorFilter(new LightingColorFilter(0xFF888888, 0));
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// default color when cancelled or released
				case MotionEvent.ACTION_OUTSIDE:
					((ImageView) v).clearColorFilter();
					break;
				}
				// when released in the view
				if (event.getAction() == MotionEvent.ACTION_UP && inView(v, event)) {
					// open web page
					handleClick(ad);
					if (callback != null) {
						callback.onClicked(ZalterenImageAdView.this);
					}
				}
				// Consuming every event, ACTION_DOWN included, is what lets this view receive the
				// later ACTION_UP.
				return true;
            }
		});
		return imageView;
	}
	
	protected abstract RelativeLayout createAdLayout(ZalterenAd ad, Drawable cached, 
			ImageAdCallback adCallback);
	
	/**
	 * Ads without a tap URL ignore clicks; otherwise AdManager processes the redirect and the
	 * resulting URI is opened from this view's context.
	 */
	protected void handleClick(ZalterenAd ad) {
		if (ad.tapUrlString() == null) {
			return;
		}
		AdManager.getInstance().handleClickRequest(ad, new AdManager.AdManagerRedirectUrlProcessedCallback() {
			@Override
			public void redirectProcessed(Uri uri) {
				ZalterenUtils.openUri(getContext(), uri);
				Log.d(LOG_TAG, "openUri: " + uri.toString());
			}
		});
	}
	
	/**
	 * Bounds are inclusive: on a 320-wide view x = 320 counts as inside and x = -1 does not. Any
	 * edge flag on the event counts as outside.
	 */
	protected boolean inView(View v, MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		float height = v.getHeight();
		float width = v.getWidth();
		boolean inView = (0 <= x && x <= width) && (0 <= y && y <= height);
		if (inView) {
            boolean edgeFlag = (event.getEdgeFlags() != 0);
            inView = !edgeFlag;
        }
        return inView;
    }

	/**
	 * A drawable returned at once is delivered by posting to the main looper, so imageLoaded runs
	 * on the UI thread and only after loadImage returns.
	 */
	protected void loadImage(final String imageUrl, final AsyncImageLoader.ImageLoadedCallback callback) {
		final Drawable cached = AdManager.getInstance().asyncImageLoader().loadDrawable(
				getContext(), imageUrl, callback);
		
		if (cached != null) {
			// immediate callback
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				@Override
				public void run() {
					callback.imageLoaded(cached, imageUrl);
				}
			});
		}
    }
}
