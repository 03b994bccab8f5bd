/*
 * Serializable leaderboard entry pairing a nickname with a score; it is both its own Comparator
 * and Comparable, so players sort by descending score either way.
 */
package gamebox.mergenumbers;

import java.io.Serializable;
import java.util.Comparator;

public class Player implements Serializable, Comparator<Player>, Comparable<Player> {
    public int score;
    public String nick;



    public Player(){
        score = 0;
        nick = "";
    }
    Player(String nick, int score){

        this.nick=nick;
        this.score =score;
    }

    public String getPlayerName(){
        return  this.nick;
    }
    public int getPlayerScore(){
        return  this.score;
    }


    @Override
    public int compareTo(Player other) {
        return compare(this,other);
    }

    // Higher scores sort first.
    @Override
    public int compare(Player s1, Player s2) {

        // Example: s1 scores 10 and s2 scores 30, giving 20, so s1 sorts after s2.
        return s2.score - s1.score;

    }


}
