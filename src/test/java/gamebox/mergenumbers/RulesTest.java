/*
 * Checks the rules the jobs rest on directly: merge scoring, chained merges, settling the whole
 * board, player order, rank estimates and rebuilding leaderboards by age. A merge scores the tile
 * value times the number of tiles merged, so three 3s add 9 and four 4s add 16. A rank below the
 * top ten is the gap to the tenth score divided by four, plus ten, in integer arithmetic.
 */
package gamebox.mergenumbers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** The rules that the jobs rest on: merging, ordering, ranks and the leaderboards' ages. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void combineItMergesThreeOrMoreButNotAPairAndChains() {
        Play p = new Play();
        p.newGame();
        p.board(0, 0, 2, 1, 0, 2);
        p.set("score", 0);
        // CombineIt gets the placed tile's column, row and value. A pair of 2s does not merge and
        // scores nothing.
        p.game.CombineIt(1, 0, 2);
        assertEquals(2, p.mat()[0][0]);
        assertEquals(2, p.mat()[1][0]);
        assertEquals(0, p.get("score"));

        p.board(0, 0, 4, 1, 0, 4, 1, 1, 4, 1, 2, 4);
        // Four 4s merge into one 5 on the placed cell and score 4 × 4 = 16.
        p.game.CombineIt(1, 2, 4);
        assertEquals(5, p.mat()[1][2]);
        assertEquals(0, p.mat()[0][0] + p.mat()[1][0] + p.mat()[1][1]);
        assertEquals(16, p.get("score"));

        // a dropped 2 joins two 2s into a 3, which joins two 3s into a 4
        p.board(1, 2, 2, 3, 2, 2, 2, 1, 3, 2, 3, 3);
        p.set("score", 0);
        p.set("next", 2);
        p.drop(2, 2);
        int[][] chained = new int[6][6];
        chained[2][2] = 4;
        assertArrayEquals(chained, p.mat());
        // 6 comes from the three 2s and 9 from the three 3s.
        assertEquals(6 + 9, p.get("score"));
    }

    @Test
    public void computeMatMergesEveryGroupOfThreeOnTheBoard() {
        Play p = new Play();
        p.newGame();
        // Places three 5s down column 1, three 2s along row 0 and two 1s. Each group of three
        // merges into its middle cell, making (1,1) a 6 and (4,0) a 3, while the pair of 1s stays.
        p.board(1, 0, 5, 1, 1, 5, 1, 2, 5, 4, 4, 1, 4, 5, 1, 3, 0, 2, 4, 0, 2, 5, 0, 2);
        p.set("score", 0);
        p.game.ComputeMat();
        int[][] settled = new int[6][6];
        settled[1][1] = 6;
        settled[4][0] = 3;
        settled[4][4] = settled[4][5] = 1;
        assertArrayEquals(settled, p.mat());
        assertEquals(15 + 6, p.get("score"));
    }

    @Test
    public void playersSortHighestScoreFirst() {
        List<Player> players = new ArrayList<>(List.of(new Player("a", 10), new Player("b", 30), new Player("c", 20)));
        // Player's ordering puts the higher score first.
        Collections.sort(players);
        assertEquals("bca", players.get(0).nick + players.get(1).nick + players.get(2).nick);
    }

    @Test
    public void rankBelowTheTenthIsEstimatedFromTheGap() {
        Play p = new Play();
        LeaderBoard lb = (LeaderBoard) p.get("pLeaderBoard");
        // On a fresh launch with score 0, a tenth score of 4000 gives a rank of 4000 / 4 + 10 =
        // 1010.
        assertEquals(lb.WeeklyLeaderBoard.get(9).score / 4 + 10, lb.WeeklyRank);
        assertEquals(lb.AllTimesLeaderBoard.get(9).score / 4 + 10, lb.AllTimesRank);

        p.newGame(0, 0, 1);
        p.set("score", 100);
        p.frame();
        // lb was fetched before the game, so the view must update that same object. With a tenth
        // score of 4000, a score of 100 ranks (4000 - 100) / 4 + 10 = 985, and the list keeps its
        // ten entries.
        assertEquals((lb.AllTimesLeaderBoard.get(9).score - 100) / 4 + 10, lb.AllTimesRank);
        assertEquals(10, lb.AllTimesLeaderBoard.size());
    }

    @Test
    public void staleListsAreRebuiltAtLaunch() throws Exception {
        Play p = new Play();
        // All-times list 8 days old, weekly 1 hour old: the next launch rebuilds only the
        // all-times list.
        LeaderBoard lb = stale(p, 8 * 24, 1);
        LeaderBoard loaded = (LeaderBoard) new Play().get("pLeaderBoard");
        assertTrue(loaded.AllTimesLastUpdated.after(lb.AllTimesLastUpdated));
        assertTrue(loaded.AllTimesLeaderBoard.get(0).score >= 4000);
        assertEquals("Stale", loaded.WeeklyLeaderBoard.get(0).nick);

        // All-times list 24 hours old, weekly 13 hours old: only the weekly list is rebuilt.
        stale(p, 24, 13);
        loaded = (LeaderBoard) new Play().get("pLeaderBoard");
        assertTrue(loaded.WeeklyLeaderBoard.get(0).score >= 2000);
        assertEquals("Stale", loaded.AllTimesLeaderBoard.get(0).nick);
    }

    /** Stores a leaderboard of low "Stale" entries whose lists were updated so many hours ago. */
    static LeaderBoard stale(Play p, int allTimesHours, int weeklyHours) throws Exception {
        LeaderBoard lb = new LeaderBoard();
        for (int k = 0; k < 10; k++) {
            lb.AllTimesLeaderBoard.add(new Player("Stale", 1));
            lb.WeeklyLeaderBoard.add(new Player("Stale", 1));
        }
        long now = System.currentTimeMillis();
        // Multiplying by a long literal keeps the millisecond offset in long.
        lb.AllTimesLastUpdated = new Date(now - allTimesHours * 3600_000L);
        lb.WeeklyLastUpdated = new Date(now - weeklyHours * 3600_000L);
        File dir = p.activity.getDir(Environment.DIRECTORY_DOCUMENTS, 0);
        // Overwrites the file the next launch reads, in the documents directory of the Play passed
        // in.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, "mileaderboard.txt")))) {
            out.writeObject(lb);
        }
        return lb;
    }
}
