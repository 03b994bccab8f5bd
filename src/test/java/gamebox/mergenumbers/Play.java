package gamebox.mergenumbers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Plays the game as a person would: launches it, taps, drags tiles, and draws frames. */
class Play {
    final MainActivity activity;
    final GameSurface game;
    final List<String> texts = new ArrayList<>();

    Play() {
        // setup() runs the activity through create and resume, so the surface is attached and laid
        // out.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        game = (GameSurface) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Reaches GameSurface's private fields by name. A wrong name fails the test as an
     * AssertionError.
     */
    static Field field(String name) {
        try {
            Field f = GameSurface.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String name) {
        try {
            return field(name).get(game);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    void set(String name, Object value) {
        try {
            field(name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int[][] mat() {
        return (int[][]) get("mat");
    }

    int page() {
        return (int) get("PAGE");
    }

    void touch(int action, double x, double y) {
        game.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (float) x, (float) y, 0));
    }

    /** A tap, followed by the frame it asks for. */
    void tap(double x, double y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    void tap(RectF r) {
        tap(r.centerX(), r.centerY());
    }

    /** Drags the next tile from its slot so that it lands on cell (i, j), then draws a frame. */
    void drop(int i, int j) {
        // These offsets follow GameSurface's board layout from wk, qa, hqa, hi, ht and wmm. A
        // layout change there moves every drop.
        double x = game.wk + i * game.qa / 6.0 + game.wmm / 2.0;
        double y = game.hi + game.ht + j * game.hqa / 6.0 + game.wmm / 2.0 + 1.5 * game.wmm;
        // The down grabs the next tile at its slot, the move carries it, and the up drops it on
        // the cell.
        touch(MotionEvent.ACTION_DOWN, game.rectNext.centerX(), game.rectNext.centerY());
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        frame();
    }

    /** Draws the view as a frame would, keeping the texts it writes, and returns the picture. */
    Bitmap frame() {
        texts.clear();
        // createBitmap throws on a zero size, so this needs the view laid out.
        Bitmap bitmap = Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888);
        game.draw(new Canvas(bitmap) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // Trimmed, so tests compare texts without their padding.
                texts.add(text.trim());
                super.drawText(text, x, y, paint);
            }
        });
        return bitmap;
    }

    /** A new game from the main menu, on a board that is empty but for the given cells. */
    void newGame(int... cells) {
        tap(game.rectMenu1);
        board(cells);
    }

    /** Empties the board but for the given cells, each as column, row, value. */
    void board(int... cells) {
        int[][] mat = mat();
        // mat is indexed [column][row], matching the column, row, value triples.
        for (int[] column : mat)
            java.util.Arrays.fill(column, 0);
        for (int k = 0; k < cells.length; k += 3)
            mat[cells[k]][cells[k + 1]] = cells[k + 2];
    }

    /** Drops the tile that fills the board's last empty cell, with no merge left to make. */
    void fillBoard() {
        int[][] mat = mat();
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 6; j++)
                mat[i][j] = (i + j) % 2 == 0 ? 5 : 6;
        mat[0][0] = 0;
        set("next", 7);
        drop(0, 0);
    }

    Object readFile(String name) throws Exception {
        // The game's save files are read from this app-private directory.
        File dir = activity.getDir(Environment.DIRECTORY_DOCUMENTS, 0);
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dir, name)))) {
            return in.readObject();
        }
    }
}
