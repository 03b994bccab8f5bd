/*
 * Serializable game snapshot: a 6x6 integer board plus best, score and lastGame counters, all zero
 * when constructed.
 */
package gamebox.mergenumbers;

import java.io.Serializable;

public class SGame  implements Serializable {
    public int[][] mat;
    public int best;

    public int score;

    public int lastGame;
    public SGame() {
        best = 0;
        score = 0;
       lastGame = 0;
        mat = new int[6][6];
    }

}
