/*
 * Tests the app's tweet flow against the in-memory TwitterService stub: when signed in, a message
 * and capture must arrive and raise the success dialog; when signed out, nothing may arrive, but
 * the app must end up signed in.
 */
package jp.co.evvatec.mudball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import twitter.TwitterService;

public class TwitterTest extends AppTestCase {

	@Test
	public void tweetPostsTheMessageAndCapture() throws Exception {
		AppLib.startAuthorize();
		assertTrue(AppLib.isTwitter());
		// Tweets stay in the stub's static list across tests, so the new tweet is read at this
		// index, not at zero.
		int before = TwitterService.posted().size();
		AppLib.setTweetMessage("泥団子");
		AppLib.setTweetImageCapture(0, 0, 16, 8, true, 8, 4);
		AppLib.tweet();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		TwitterService.Tweet tweet = TwitterService.posted().get(before);
		assertEquals("泥団子", tweet.message);
		Bitmap image = BitmapFactory.decodeByteArray(tweet.image, 0, tweet.image.length);
		// Expects the decoded image to be 8 by 4, the last two capture arguments, not the 16 by 8
		// area.
		assertEquals(8, image.getWidth());
		assertEquals(4, image.getHeight());
		assertEquals(activity.getString(R.string.tweet_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void tweetBeforeSignInPostsNothingAndSignsIn() {
		assertFalse(AppLib.isTwitter());
		int before = TwitterService.posted().size();
		AppLib.setTweetMessage("mud");
		AppLib.tweet();
		assertEquals(before, TwitterService.posted().size());
		assertTrue(AppLib.isTwitter());
	}
}
