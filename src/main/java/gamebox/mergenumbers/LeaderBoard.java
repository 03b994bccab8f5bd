/*
 * Serializable holder for weekly and all-time leaderboard lists, each with its own rank and
 * last-update time; the constructor starts both lists empty and both ranks at zero.
 */
package gamebox.mergenumbers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LeaderBoard implements Serializable {

    public String PlayerName;
    public Date   WeeklyLastUpdated;
    public Date  AllTimesLastUpdated;
    public int AllTimesRank;
    public int WeeklyRank;
    public List<Player> WeeklyLeaderBoard;
    public List<Player> AllTimesLeaderBoard;

    public LeaderBoard(){
        this.WeeklyLeaderBoard=new ArrayList<>();
        this.AllTimesLeaderBoard=new ArrayList<>();
        // The two timestamps come from separate Calendar calls, so they can differ by a few
        // milliseconds.
        WeeklyLastUpdated= Calendar.getInstance().getTime() ;
        AllTimesLastUpdated=Calendar.getInstance().getTime();
        PlayerName= "*You";
        AllTimesRank=0;
        WeeklyRank=0;
    }

}
