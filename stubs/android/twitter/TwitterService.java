/* Stand-in for the Twitter service: sign-in hands out an access token; a post with a valid token
 * is kept in memory, so that a run can see what arrived; a post without one is refused. */
package twitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class TwitterService {
	public static class Tweet {
		public final String message;
		public final byte[] image;

		Tweet(String message, byte[] image) {
			this.message = message;
			this.image = image;
		}
	}

	private static final Set<String> sTokens = new HashSet<String>();
	private static final List<Tweet> sTweets = new ArrayList<Tweet>();

	public static synchronized String authorize() {
		String token = UUID.randomUUID().toString();
		sTokens.add(token);
		return token;
	}

	public static synchronized boolean post(String token, String message, byte[] image) {
		if (!sTokens.contains(token)) {
			return false;
		}
		sTweets.add(new Tweet(message, image));
		return true;
	}

	public static synchronized List<Tweet> posted() {
		return new ArrayList<Tweet>(sTweets);
	}
}
