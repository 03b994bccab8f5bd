/*
 * Drives the launched app as a player would, from the first screen through play, game over and
 * rating. Each test builds a fresh MainActivity through Play, seeds the board or the view's fields
 * by reflection, then taps or drags and draws a frame. The test then checks the view's state and
 * the texts that frame drew. Where a test launches a second Play, that launch reads the files the
 * first one saved, which is how saving and resuming are checked.
 */
package gamebox.mergenumbers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One test for each thing the player can do, through the launched app. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * These mirror the values the view's PAGE field takes on the pages the tests reach. A fresh
     * launch shows MAIN_PAGE2, while a relaunch after a saved game shows MAIN_PAGE1.
     */
    static final int MAIN_PAGE1 = 0, MAIN_PAGE2 = 1, GAME_PAGE6X6 = 2;

    /**
     * Deep-copies a six-row board, because Play.mat() returns the view's live array and a plain
     * reference would change along with later moves.
     */
    static int[][] copy(int[][] mat) {
        int[][] c = new int[6][];
        for (int i = 0; i < 6; i++)
            c[i] = mat[i].clone();
        return c;
    }

    @Test
    public void startShowsTheMainMenuWithoutResume() {
        Play p = new Play();
        // A launch with no saved game is expected on MAIN_PAGE2, with the view as the activity's
        // content child.
        assertEquals(MAIN_PAGE2, p.page());
        assertEquals(p.activity.findViewById(android.R.id.content), p.game.getParent());
    }

    @Test
    public void newGameDealsASettledBoard() {
        Play p = new Play();
        // The first menu entry starts a game on the 6x6 page with score 0 and a next tile between
        // 1 and 22.
        p.tap(p.game.rectMenu1);
        assertEquals(GAME_PAGE6X6, p.page());
        assertEquals(0, p.get("score"));
        int next = (int) p.get("next");
        assertTrue(next >= 1 && next <= 22);
        int[][] m = p.mat();
        int tiles = 0;
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 6; j++) {
                if (m[i][j] == 0)
                    continue;
                tiles++;
                // Counts the equal neighbours in the four directions, skipping board edges. Two or
                // more would form a group of three that should already have merged, such as a 3
                // with a 3 above and below.
                int same = 0;
                if (i > 0 && m[i - 1][j] == m[i][j]) same++;
                if (i < 5 && m[i + 1][j] == m[i][j]) same++;
                if (j > 0 && m[i][j - 1] == m[i][j]) same++;
                if (j < 5 && m[i][j + 1] == m[i][j]) same++;
                assertTrue("unsettled at " + i + "," + j, same < 2);
            }
        // The deal must place between 1 and 20 tiles.
        assertTrue(tiles > 0 && tiles <= 20);
    }

    @Test
    public void droppedTileMergesThreeAndAMissKeepsTheTile() {
        Play p = new Play();
        // Seeds 3s at (0,0) and (1,0) and a 7 at (4,4). With next set to 3, dropping at (2,0)
        // makes three 3s, which merge into one 4 on the drop cell and score 3 × 3 = 9.
        p.newGame(0, 0, 3, 1, 0, 3, 4, 4, 7);
        p.set("next", 3);
        p.drop(2, 0);
        int[][] m = p.mat();
        assertEquals(4, m[2][0]);
        assertEquals(0, m[0][0] + m[1][0]);
        assertEquals(9, p.get("score"));
        int next = (int) p.get("next");
        assertTrue(next >= 1 && next <= 22);

        // Snapshot before dropping onto the occupied 7: the drop is refused, so the board stays
        // unchanged and the same next tile waits.
        int[][] before = copy(m);
        p.drop(4, 4);
        assertArrayEquals(before, p.mat());
        assertEquals(next, p.get("next"));
    }

    @Test
    public void higherScoreBecomesBestWhenDrawnAndIsSaved() throws Exception {
        Play p = new Play();
        p.newGame(0, 0, 1);
        p.set("score", 500);
        // Drawing the frame is what lifts bestScore to 500 and draws it. The save to mergeit.txt
        // is then read back after a drop onto an empty cell.
        p.frame();
        assertEquals(500, p.get("bestScore"));
        assertTrue(p.texts.contains("500"));
        p.set("next", 2);
        p.drop(5, 5);
        assertEquals(500, ((SGame) p.readFile("mergeit.txt")).best);
    }

    @Test
    public void gameStartedAfterAGameOverIsSavedAndResumed() {
        Play p = new Play();
        // Plays one game to game over and dismisses it, so the game below is one started after a
        // game over.
        p.newGame();
        p.set("score", 10);
        p.frame();
        p.fillBoard();
        assertTrue((boolean) p.get("GAME_OVER"));
        p.tap(p.game.rectGameOver);

        // Three 2s merge into a 3 at (2,0), scoring 2 × 3 = 6.
        p.newGame(0, 0, 2, 1, 0, 2);
        p.set("next", 2);
        p.drop(2, 0);
        int[][] board = copy(p.mat());
        assertEquals(6, p.get("score"));

        // A second launch reads the saved game and opens on MAIN_PAGE1. There the second entry
        // resumes the same board and score instead of rating.
        Play again = new Play();
        assertEquals(MAIN_PAGE1, again.page());
        again.tap(again.game.rectMenu2);
        assertEquals(GAME_PAGE6X6, again.page());
        assertArrayEquals(board, again.mat());
        assertEquals(6, again.get("score"));
    }

    @Test
    public void inGameMenuThirdsAndTapsAwayFromIt() {
        Play p = new Play();
        // y is the height of the menu's entries, and taps below are placed at the middles of
        // horizontal thirds of w.
        double w = p.game.w, y = p.game.rectGameM.centerY();
        p.newGame(0, 0, 5);
        int[][] board = copy(p.mat());
        // A tap near the right edge at half of hi opens the in-game menu.
        p.tap(w - 10, p.game.hi / 2);
        assertTrue((boolean) p.get("SHOW_MENU"));
        // At height 345 the test expects taps in the left and middle thirds to change neither page
        // nor board.
        p.tap(w / 6, 345);
        p.tap(w / 2, 345);
        assertEquals(GAME_PAGE6X6, p.page());
        assertArrayEquals(board, p.mat());
        // The left third on the menu's row goes back to the main menu and closes it.
        p.tap(w / 6, y);
        assertEquals(MAIN_PAGE2, p.page());
        assertFalse((boolean) p.get("SHOW_MENU"));

        p.newGame(0, 0, 5);
        p.set("score", 99);
        p.tap(w - 10, p.game.hi / 2);
        // The middle third restarts the game: score 0, same page, menu closed.
        p.tap(w / 2, y);
        assertEquals(GAME_PAGE6X6, p.page());
        assertEquals(0, p.get("score"));
        assertFalse((boolean) p.get("SHOW_MENU"));

        board = copy(p.mat());
        p.tap(w - 10, p.game.hi / 2);
        // The right third only closes the menu, keeping the board as it was.
        p.tap(5 * w / 6, y);
        assertFalse((boolean) p.get("SHOW_MENU"));
        assertArrayEquals(board, p.mat());
    }

    @Test
    public void fullBoardShowsGameOverWithLeaderboardsThenTheAd() {
        Play p = new Play();
        // fillBoard drops into the last empty cell of a checkerboard of 5s and 6s, leaving no
        // merge, which must end the game.
        p.newGame();
        p.fillBoard();
        assertTrue((boolean) p.get("GAME_OVER"));
        LeaderBoard lb = (LeaderBoard) p.get("pLeaderBoard");
        // Game over draws each list's top ten as "rank - nick" with their scores, plus both
        // rankings.
        for (List<Player> list : List.of(lb.AllTimesLeaderBoard, lb.WeeklyLeaderBoard))
            for (int k = 0; k < 10; k++) {
                assertTrue(p.texts.contains((k + 1) + " - " + list.get(k).nick));
                assertTrue(p.texts.contains(Integer.toString(list.get(k).score)));
            }
        assertTrue(p.texts.contains("Your All Times Ranking :  " + lb.AllTimesRank));
        assertTrue(p.texts.contains("Your Weekly Ranking :  " + lb.WeeklyRank));

        // loadAd in MainActivity marked the ad loaded, and only show() clears that flag. So
        // isLoaded turning false after dismissing game over shows the ad was shown.
        InterstitialAd ad = (InterstitialAd) p.get("mInterstitialAd");
        assertTrue(ad.isLoaded());
        p.tap(p.game.rectGameOver);
        assertEquals(MAIN_PAGE2, p.page());
        assertFalse((boolean) p.get("GAME_OVER"));
        assertFalse(ad.isLoaded());
    }

    @Test
    public void firstLaunchBuildsLeaderboardsAndANewBestEntersThem() throws Exception {
        Play p = new Play();
        Set<String> nicks = new HashSet<>();
        // Reads the raw nick list, one name per line.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                p.activity.getResources().openRawResource(R.raw.nicks)))) {
            r.lines().forEach(nicks::add);
        }
        // The first launch must build and save both lists: ten entries each, nicks taken from that
        // list, scores not increasing, weekly top under 7000 and all-times tenth at least 4000.
        LeaderBoard saved = (LeaderBoard) p.readFile("mileaderboard.txt");
        for (List<Player> list : List.of(saved.WeeklyLeaderBoard, saved.AllTimesLeaderBoard)) {
            assertEquals(10, list.size());
            for (int k = 0; k < 10; k++) {
                assertTrue(nicks.contains(list.get(k).nick));
                assertTrue(k == 0 || list.get(k - 1).score >= list.get(k).score);
            }
        }
        assertTrue(saved.WeeklyLeaderBoard.get(0).score < 7000);
        assertTrue(saved.AllTimesLeaderBoard.get(9).score >= 4000);

        p.newGame(0, 0, 1);
        // A score of 20000, once drawn, puts "*You" first in both lists with rank 1.
        p.set("score", 20000);
        p.frame();
        LeaderBoard lb = (LeaderBoard) p.get("pLeaderBoard");
        for (List<Player> list : List.of(lb.WeeklyLeaderBoard, lb.AllTimesLeaderBoard)) {
            assertEquals("*You", list.get(0).nick);
            assertEquals(20000, list.get(0).score);
        }
        assertEquals(1, lb.AllTimesRank);
        assertEquals(1, lb.WeeklyRank);
    }

    @Test
    public void rateOpensTheStoreAppOrElseTheWebPage() {
        Play p = new Play();
        // On a fresh launch's MAIN_PAGE2 the second entry rates. With nothing resolving the market
        // URI, the store's web page is opened.
        p.tap(p.game.rectMenu2);
        Intent web = shadowOf(p.activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=gamebox.mergenumbers", web.getDataString());

        // Registers a store activity for the market URI, so the next tap must open that URI in
        // that package.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "StoreActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = store.activityInfo.packageName = "com.android.vending";
        Uri market = Uri.parse("market://details?id=gamebox.mergenumbers");
        shadowOf(p.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, market), store);
        p.tap(p.game.rectMenu2);
        Intent app = shadowOf(p.activity).getNextStartedActivity();
        assertEquals(market, app.getData());
        assertEquals("com.android.vending", app.getComponent().getPackageName());
    }
}
