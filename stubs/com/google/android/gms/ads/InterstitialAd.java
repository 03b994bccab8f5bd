// Stand-in for the ad service's full-screen ad, which no registry here serves. There is no ad
// server and no ad content: loadAd() marks the ad loaded, and show() shows nothing and uses the
// loaded ad up.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd() {
        // Loaded at once here; real ads load asynchronously.
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
