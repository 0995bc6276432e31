/* Stand-in for the rest of the Zalteren ad SDK and its ad server: only the members this app calls. */
package jp.zalteren.android.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AsyncImageLoader {
	public static interface ImageLoadedCallback {
		public void imageLoaded(Drawable drawable, String imageUrl);
	}

	private final Map<String, Drawable> mCache = new HashMap<String, Drawable>();

	// The cached image at once, else null: it is then loaded off the UI thread and handed to the
	// callback on the main thread (null when it can't be loaded)
	public Drawable loadDrawable(Context context, final String imageUrl, final ImageLoadedCallback callback) {
		Drawable cached = mCache.get(imageUrl);
		if (cached != null) {
			return cached;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				Drawable drawable = null;
				try {
					InputStream in = new URL(imageUrl).openStream();
					drawable = Drawable.createFromStream(in, imageUrl);
					in.close();
				} catch (Exception e) {
					Log.d("AsyncImageLoader", "load error: " + imageUrl);
				}
				final Drawable loaded = drawable;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (loaded != null) {
							mCache.put(imageUrl, loaded);
						}
						callback.imageLoaded(loaded, imageUrl);
					}
				});
			}
		}).start();
		return null;
	}
}
