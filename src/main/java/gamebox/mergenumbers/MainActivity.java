package gamebox.mergenumbers;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.util.TypedValue;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Starts the game: the GameSurface fills the display, less the ad banner's height (50dp) that is
 * kept free at the bottom.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Point screen = new Point();
        getWindowManager().getDefaultDisplay().getSize(screen);
        // Converts 50dp to pixels for this display. At density 2 it is 100 px, the strip kept free
        // for the banner.
        float bannerHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());

        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.loadAd();

        setContentView(new GameSurface(this, screen, bannerHeight, interstitialAd));
    }
}
