// Stand-in for the ad service's banner view, which no registry here serves. It shows no ad:
// GameSurface only declares a field of this type.
package com.google.android.gms.ads;

/**
 * Unlike the real AdView, not a View.
 */
public class AdView {
}
