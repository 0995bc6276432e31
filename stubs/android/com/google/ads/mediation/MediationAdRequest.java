/* Stand-in for the old AdMob SDK (com.google.ads), which no registry serves: only the members this app calls. */
package com.google.ads.mediation;

public class MediationAdRequest {
}
