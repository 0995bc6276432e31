/*
 * Checks through AppLib that createAd adds a banner frame and an icon view to the activity's
 * layout. It also checks that the loaded banner image opens the ad link only when tapped inside
 * it, and that the visibility setters hide both views.
 */
package jp.co.evvatec.mudball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;

import java.util.concurrent.Callable;

import jp.zalteren.android.ZalterenImageAdView;

public class AdTest extends AppTestCase {

	@Test
	public void createAdShowsTheBannerThatOpensItsLink() throws Exception {
		AppLib.createAd();
		// createAd posts its work to the UI thread, so the main looper is idled before the layout
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		final ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Child 1 is the banner frame and child 2 the icon view, in the order createAd adds them
		// after the game view.
		final ViewGroup banner = (ViewGroup) layout.getChildAt(1);
		// The ad arrives asynchronously, so the test waits until the image inside it has been laid
		// out with a non-zero width.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return banner.getChildCount() > 0 && image(banner) != null && image(banner).getWidth() > 0;
			}
		});
		assertTrue(banner.getChildAt(0) instanceof ZalterenImageAdView);
		ImageView image = image(banner);
		assertTrue(image.getDrawable() != null);

		// A release 10 pixels past the image's right edge must start nothing; a release at (1, 1),
		// inside the image, opens the link.
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, image.getWidth() + 10, 1));
		assertNull(shadowOf(activity).getNextStartedActivity());
		image.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 1));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://localhost/ad/" + activity.getString(R.string.zalteren_publisher_id), intent.getDataString());

		View icons = layout.getChildAt(2);
		AppLib.setAdBannerVisible(false);
		AppLib.setAdIconsVisible(false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, banner.getVisibility());
		assertEquals(View.GONE, icons.getVisibility());
	}

	/**
	 * Walks from the banner frame to the ad view, then to its first child group, then to that
	 * group's first child; returns null while the ad view is still empty.
	 */
	private static ImageView image(ViewGroup banner) {
		ViewGroup adView = (ViewGroup) banner.getChildAt(0);
		return adView.getChildCount() == 0 ? null : (ImageView) ((ViewGroup) adView.getChildAt(0)).getChildAt(0);
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}
}
