/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: only the members this app calls. */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();
}
