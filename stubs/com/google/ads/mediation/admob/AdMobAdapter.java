/*
 * Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter class (ads are not rebuilt):
 * only named as the key of a request's extras bundle.
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
