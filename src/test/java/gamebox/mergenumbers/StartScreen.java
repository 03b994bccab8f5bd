package gamebox.mergenumbers;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches MainActivity under Robolectric and writes what its first
 * screen shows to target/start-screen.png. Not part of the test suite (no Test in its name).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {
    @Test
    public void start() throws Exception {
        Play p = new Play();
        // The path is relative to the working directory. If target is missing, FileOutputStream
        // throws.
        File png = new File("target/start-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // NATIVE graphics mode makes the bitmap hold real drawn pixels.
            p.frame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(p.game.getClass().getSimpleName() + " drawn to " + png.getAbsolutePath());
    }
}
