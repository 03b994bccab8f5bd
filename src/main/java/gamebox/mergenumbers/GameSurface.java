/*
 * Runs a six-by-six number-merging game on a SurfaceView: the player drags the waiting tile onto
 * an empty cell, groups of three or more equal, orthogonally connected tiles collapse into one
 * tile of the next value, and the game ends once no cell is empty. onTouchEvent changes the shared
 * state (the page id, the board mat, the next value, the drag position and the overlay flags) and
 * calls invalidate, and draw then paints whichever page that state selects. InsertNext, CombineIt
 * and ComputeMat change mat and score, with LOCK_DRAWING raised around the changes so that draw
 * skips painting meanwhile. The game and a leaderboard are stored with Java serialization in the
 * app-private documents directory, or under external storage before KitKat. The leaderboard mixes
 * random nicknames with the player's best score.
 */
package gamebox.mergenumbers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Scanner;

/**
 * All state lives in instance fields shared by onTouchEvent and draw: the touch handler changes
 * the board and flags and calls invalidate, and the next draw reads what it left.
 */
public class GameSurface extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * Context kept for the file directories, the raw resources and starting the store activity.
     */
    private Context mcontext;

    /**
     * Tile images, one for each tile value from 0 to 22; draw and GetBitmapNext decode each one on
     * first use and reuse it after that.
     */
    private Bitmap bmpR0,bmpR1,bmpR2,bmpR3,bmpR4,bmpR5,bmpR6,bmpR7,bmpR8,bmpR9,bmpR10,bmpR11,bmpR12,bmpR13,bmpR14,bmpR15,
                    bmpR16,bmpR17,bmpR18,bmpR19,bmpR20,bmpR21,bmpR22;
    
    /**
     * Screen images, also decoded on first use; bmpNext is never decoded itself but points at the
     * tile bitmap for the current next value.
     */
    private Bitmap bmpTitle,bmpMenu1,bmpMenu2,bmpMenu3,bmpInfo,bmpNext,bmpGameOver,bmpGameMenu;

    /**
     * Page ids compared against PAGE. MAIN_PAGE1 is the menu with new game, resume and store
     * buttons, MAIN_PAGE2 is the same menu without resume, and GAME_PAGE6X6 is the board.
     */
    private int MAIN_PAGE1 = 0;
    private int MAIN_PAGE2 = 1;
    private int GAME_PAGE6X6 = 2;
    private int GAME_PAGE6X8 = 3;
    private int GAME_PAGE8X8 = 4;

    /**
     * Current page; onTouchEvent and draw both branch on it first.
     */
    private int PAGE;

    /**
     * GAME_OVER shows the result panel and blocks drags, SHOW_MENU shows the in-game menu strip,
     * and IsGameFinished decides whether SaveGame stores the game as finished. FinishControl sets
     * GAME_OVER and IsGameFinished together.
     */
    private boolean GAME_OVER,SHOW_MENU,IsGameFinished;

    /**
     * Weight table for drawing tile values, indexed by value from 0 to 22;
     * CalculatePossibilityArray fills it, and CreateRandomGame and CalculateNext turn it into a
     * lookup table.
     */
    private double[] numbers;

    /**
     * next is the value of the tile waiting to be dropped; moveX and moveY hold the last touch
     * point of a drag; bestScore is the highest score seen, loaded from the save and raised in
     * draw.
     */
    private int next,moveX,moveY,moveOffset,bestScore;
    /**
     * True between an ACTION_DOWN on the next tile and the matching ACTION_UP; while it is set,
     * moves update moveX and moveY, and draw paints the tile under the finger.
     */
    private boolean NEXT_HANDLE;

    /**
     * The board, indexed mat[column][row]; 0 marks an empty cell and any positive value is a tile.
     */
    private int[][] mat;
    /**
     * The game read from the save file at startup; LoadResumeGame copies its score and board back.
     */
    private SGame game;
    /**
     * Leaderboard lists and ranks, kept in memory and written to mileaderboard.txt by
     * SaveLeaderBoard.
     */
    private LeaderBoard pLeaderBoard;

    /**
     * recCounter counts the cells of a group for CombineIt through ComputeNeighboorCount, and
     * recCounterCC counts the cells that RecursiveCombine clears for ComputeMat; each is reset
     * before a count and read right after it.
     */
    private int score, recCounter, recCounterCC;
    private InterstitialAd mInterstitialAd;

    /**
     * While this is true, draw does nothing after super.draw, so no frame is painted from a board
     * that is halfway through a change.
     */
    private boolean LOCK_DRAWING;

    /**
     * Text paints for the score, the best score, the leaderboard rows and the two red rank lines;
     * their text sizes are set later in the constructor, once the layout is known.
     */
    private Paint pTextScore,pTextBestScore,pTextLeaderBoard,pTextLeaderBoardRed;

    AdView adView;

    /**
     * Builds the view and starts a random board, then loads the saved game and the leaderboard and
     * derives every layout size from the screen width and from the screen height minus
     * bannerHeight. The interstitial is shown later, when the player leaves the game-over panel.
     */
    public GameSurface(Context context,Point screen, float bannerHeight,InterstitialAd interstitialAd) {
        super(context);

        // Registers this view for its surface callbacks, whose bodies are empty; painting goes
        // through draw after invalidate.
        this.getHolder().addCallback(this);

        setFocusable(true);
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        this.setBackgroundColor(Color.rgb(245, 245, 230));

        mInterstitialAd = interstitialAd;

        mcontext = context;

        recCounter = 0;
        recCounterCC = 0;

        pTextScore = new Paint();
        pTextScore.setColor(Color.argb(255,128,144,160));
        pTextScore.setARGB(255, 128, 144, 160);
        pTextScore.setStyle(Paint.Style.FILL_AND_STROKE);

        pTextBestScore = new Paint();
        pTextBestScore.setColor(Color.argb(255,128,144,160));
        pTextBestScore.setARGB(255, 128, 144, 160);
        pTextBestScore.setStyle(Paint.Style.FILL_AND_STROKE);

        pTextLeaderBoard = new Paint();
        pTextLeaderBoard.setColor(Color.argb(255,128,144,160));
        pTextLeaderBoard.setARGB(255, 128, 144, 160);
        pTextLeaderBoard.setStyle(Paint.Style.FILL_AND_STROKE);

        pTextLeaderBoardRed = new Paint();
        pTextLeaderBoardRed.setColor(Color.argb(255,216,100,100));
        pTextLeaderBoardRed.setARGB(255, 216, 100, 100);
        pTextLeaderBoardRed.setStyle(Paint.Style.FILL_AND_STROKE);

        this.GAME_OVER = false;
        this.SHOW_MENU = false;
        this.IsGameFinished = false;

        // One slot for each tile value from 0 to 22, matching the tile bitmaps.
        numbers = new double[23];
        bestScore = 0;
        Log.w("bestScore In cons ", bestScore + "");

        // next must hold a valid index before CreateRandomGame runs, because
        // CalculatePossibilityArray adds weight at numbers[next].
        next = 1;
        moveOffset = 14;
        NEXT_HANDLE = false;
        // These defaults stay in use when no save file exists or reading it fails.
        game = new SGame();
        pLeaderBoard = new LeaderBoard();

        // mat is created before CreateRandomGame, since the random board is written straight into
        // it.
        mat = new int[6][6];

        CreateRandomGame();

        // Three passes resolve groups of three or more that the random fill can create, including
        // groups formed by a merge in an earlier pass.
        ComputeMat();
        ComputeMat();
        ComputeMat();

        invalidate();

        // Reset after the passes above, which add to score as they merge, so the starting board is
        // worth nothing.
        score = 0;

        // From KitKat on, the app-private documents directory is used, otherwise a Documents
        // folder on external storage; every load and save repeats this choice.
        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            dir = context.getDir(Environment.DIRECTORY_DOCUMENTS,Context.MODE_PRIVATE);
        else
            dir = new File(Environment.getExternalStorageDirectory() + "/Documents");


        // Save file for the current game, read here and written by SaveGame.
        File file = new File(dir + "/mergeit.txt");

        if (file.exists()) {
            try (FileInputStream fi = new FileInputStream(file);
                 ObjectInputStream oi = new ObjectInputStream(fi)) {

                // On any exception the stack trace is printed and the defaults above stay, so the
                // game starts as if nothing had been saved.
                game = (SGame) oi.readObject();

                // A saved best of zero or less leaves bestScore at 0.
                if (game.best > 0)
                    bestScore = game.best;

                Log.w("deserilization ", bestScore + "");

                // This page is assigned again later in the constructor from the same lastGame
                // field, so only that later assignment decides the first page.
                if(game.lastGame == 1)
                    PAGE = MAIN_PAGE2;
                else
                    PAGE = MAIN_PAGE1;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Loaded once the saved best is known, so a rebuilt leaderboard lists the player with it.
        LoadLeaderBoard();

        // h excludes the ad banner; all positions below are in pixels, measured from the view's
        // top-left corner.
        w = screen.x;
        h = screen.y - bannerHeight;

        // w1 is the horizontal margin of the title and w2 that of the menu buttons; with w = 1080
        // they are 108 and 216.
        w1 = w / 10.0;
        w2 = w / 5;

        // Heights follow from the width at fixed ratios, so the images keep their shape: for w =
        // 1080, h1 is about 165.7 and hm is 355.5.
        h1 = 1304 * w / 8500.0;
        hm = 948 * w / 2880.0;
        wtitle = 8 * w / 10.0;
        wmenu = 3 * w / 5.0;

        // k is the vertical space left after the title and the three buttons, and it is shared out
        // as the gaps below.
        k = h - (h1 + 3 * hm);

        // 30% of k sits above the title; hk2 holds the same value.
        hk1 = (3 * k / 10.0);
        hk2 = (3 * k / 10.0);
        // hx, one sixth of 40% of k, is the gap unit: four hx separate the title from the first
        // button, and one hx separates each pair of buttons.
        hx = 4 * k / 10.0 / 6.0;

        // onTouchEvent recomputes the same top edges (hk1 + h1 + 4hx, then plus hm + hx for each
        // step) for its hit tests, so these rectangles and those tests must change together.
        rectTitle = new RectF((float) w1, (float) (hk1), (float) (w - w1), (float) (hk1 + h1));
        rectMenu1 = new RectF((float) w2, (float) (hk1 + h1 + 4 * hx), (float) (w - w2), (float) (hk1 + h1 + 4 * hx + hm));
        rectMenu2 = new RectF((float) w2, (float) (hk1 + h1 + hm + 5 * hx), (float) (w - w2), (float) (hk1 + h1 + hm + 5 * hx + hm));
        rectMenu3 = new RectF((float) w2, (float) (hk1 + h1 + 2 * hm + 6 * hx), (float) (w - w2), (float) (hk1 + h1 + 2 * hm + 6 * hx + hm));

        // hi is the height of the info bar at the top of the game page; it is 193 px when w =
        // 1080.
        hi = 193 * w / 1080.0;

        // The board spans the width minus a w/20 margin on each side and is qa wide and hqa tall;
        // for w = 1080 that is 972 by about 1015.9.
        wk = w / 20.0;
        qa = (w - 2 * wk);
        hqa = 162 * qa/155.0;

        // wsim is the gap between cells and wmm is the side of one cell, so that six cells and
        // five gaps fill qa: (972 - 25) / 6 is about 157.8 for w = 1080.
        wsim = 5;
        wmm = (qa - 5 * wsim) / 6.0;
        // wz centres the next-tile slot horizontally (about 461.1 for w = 1080); hmm is the height
        // of that slot.
        wz = (w - wmm) / 2.0;
        hmm = 162 * wmm / 155.0;

        // tt is the vertical space left after the info bar, the board and the next slot, split
        // into thirds: ht above the board, hv between the board and the slot, and hb below.
        tt = h - (hi + hqa + hmm);

        ht = (tt / 3.0);
        hv = (tt / 3.0);
        hb = (tt / 3.0);

        // hmen is the height of the game-over panel and hmen2 the height of the in-game menu
        // strip, both scaled from the width.
        hmen = 608 * w / 433.0;
        hmen2 = 185 * w / 1080.0;

        // The score text is just under half the info bar height, and the best score a third of it.
        pTextScore.setTextSize((float) (hi/2.0 - 1));
        pTextBestScore.setTextSize((float) (hi/3.0));

        // The menu strip is centred vertically in h, the game-over panel starts under the info
        // bar, and rectNext is the next-tile slot below the board.
        rectGameM = new RectF(0, (float) ((h / 2.0) - hmen2 / 2.0), (float) (w), (float) ((h / 2.0) + hmen2 / 2.0));
        rectGameOver = new RectF(0, (float) hi, (float) (w), (float) (hi + hmen));
        rectInfo = new RectF(0, 0, (float) (w), (float) (hi));
        rectNext = new RectF((float) wz, (float)(hi + ht + hqa + hv),(float) (wz + wmm),(float)( hi + ht + hqa + hv + hmm));

        // lastGame 0, which SaveGame writes for a finished game, opens MAIN_PAGE2 without a resume
        // button; any other value opens MAIN_PAGE1 with one.
        if(game.lastGame == 0)
            PAGE = MAIN_PAGE2;
        else
            PAGE = MAIN_PAGE1;

        // These fractions place the all-times and weekly leaderboard lists inside the game-over
        // image, whose height hgo is the panel's height hmen.
        hgok = 0.20559210526315788;
        hgop = 0.6167763157894737;
        hgo = hmen;

        // yall and yweek are the baselines of the first rows of the two lists, placed at those
        // fractions of the panel height below the info bar.
        yall = (int) hi + (int) (hgo * hgok);
        yweek = (int) hi + (int) (hgo * hgop);
        // gox1 and gox2 are the left edges of the two columns that each list is split into, five
        // rows per column.
        gox1 = 20;
        gox2 = (int) (w / 2.0) + gox1;
        // Since hgo = 608w/433, this reduces to 32w/433: for w = 1080 it is 79, rows step by
        // lfontsize - 5 = 74, and the row text size is 39.5.
        lfontsize = (int) ((160*hgo)/608.0/5);

        pTextLeaderBoard.setTextSize(lfontsize / 2.0f);
        pTextLeaderBoardRed.setTextSize((lfontsize*2) / 3.0f);

        // Each score column sits a quarter of the usable width to the right of its name column:
        // for w = 1080, goscrx1 = 20 + 260 = 280 and goscrx2 = 40 + 520 + 260 = 820.
        goscrx1 = gox1 + (int) ((w - 2 * gox1) / 4.0);
        goscrx2 = 2 * gox1 + (int) ((w - 2 * gox1) / 2.0) + (int) ((w - 2 * gox1) / 4.0);
    }

    /**
     * Layout values computed once in the constructor and read by onTouchEvent, InsertNext and
     * draw; surfaceChanged is empty, so they do not follow later size changes.
     */
    double w,h,w1,w2,h1,hm,wtitle,wmenu,k,hk1,hk2,hx;
    RectF rectTitle,rectMenu1,rectMenu2,rectMenu3;
    double hi,wk,qa,hqa,wsim,wmm,wz,hmm,tt,ht,hv,hb;
    double hmen, hmen2;

    RectF rectGameM, rectGameOver, rectInfo,rectNext;
    double hgok,hgop,hgo;
    int yall,yweek,gox1,gox2,lfontsize,goscrx1,goscrx2;

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {


    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    public void update() {

    }

    /**
     * On a menu page only ACTION_DOWN matters, and it selects a button. On the game page,
     * ACTION_DOWN is routed in turn to the game-over panel, the in-game menu, the menu corner and
     * the next-tile handle; ACTION_MOVE drags the tile and ACTION_UP drops it. Every event returns
     * true, so the later events of the gesture keep arriving.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (PAGE == MAIN_PAGE1 || PAGE == MAIN_PAGE2) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();


                // These edges repeat the top edges of rectMenu1 to rectMenu3 from the constructor.
                int menuPosX = (int) w2;
                int newgamePosY = (int) (hk1 + h1 + 4 * hx);
                int resumePosY = (int) (newgamePosY + hm + hx);

                int storePosY = (int) (resumePosY + hm + hx);

                // New game sets PAGE to the board before the checks below, so the same tap cannot
                // also match a button tested next.
                if (x >= menuPosX && x <= (w - menuPosX) && y >= newgamePosY && y <= newgamePosY + hm) {
                    //New Game
                    CreateRandomGame();
                    ComputeMat();
                    ComputeMat();
                    ComputeMat();
                    score = 0;
                    // CreateRandomGame has already cleared IsGameFinished; GAME_OVER is cleared
                    // only when the game-over panel is tapped.
                    PAGE = GAME_PAGE6X6;
                    invalidate();
                }
                // On MAIN_PAGE1 the second button resumes and the third opens the store.
                if (PAGE == MAIN_PAGE1) {
                    if (x >= menuPosX && x <= (w - menuPosX) && y >= resumePosY && y <= resumePosY + hm) {
                        // Restores the score and the board from the save read in the constructor;
                        // next keeps its current value.
                        LoadResumeGame();
                        PAGE = GAME_PAGE6X6;
                    }
                    if (x >= menuPosX && x <= (w - menuPosX) && y >= storePosY && y <= storePosY + hm) {
                        GotoStore(mcontext);
                    }
                }
                // MAIN_PAGE2 shows the store image in the second slot, so the second button opens
                // the store there.
                if (PAGE == MAIN_PAGE2) {
                    if (x >= menuPosX && x <= (w - menuPosX) && y >= resumePosY && y <= resumePosY + hm) {
                        GotoStore(mcontext);
                    }
                }
            }
        }
        else {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                // While the panel shows, every tap is consumed; only a tap inside its vertical
                // band, from hi to hi + hmen, returns to MAIN_PAGE2 and clears the flag.
                if(GAME_OVER){
                    double my1 = (hi);
                    double my2 = (hi + hmen);
                    if(y > my1 && y < my2){
                        PAGE = MAIN_PAGE2;
                        GAME_OVER = false;
                        invalidate();

                        // The interstitial is shown only if it has finished loading; otherwise the
                        // player just returns to the menu.
                        if (mInterstitialAd.isLoaded()) {
                            mInterstitialAd.show();
                        }
                    }
                    return true;
                }
                // The strip is split into thirds of the width: the left third goes to MAIN_PAGE2,
                // the middle third starts a new board in place, and the right third closes the
                // menu. Taps outside the strip, or exactly on a third boundary, are consumed and
                // leave the menu open.
                if(SHOW_MENU){
                    double my1 = (h / 2.0 - (hmen2 / 2.0));
                    double my2 = (h / 2.0 + (hmen2 / 2.0));
                    if (y > my1 && y < my2) {
                        if (x > 0 && x < (w / 3.0)) {
                            //back to main menu
                            PAGE = MAIN_PAGE2;
                            SHOW_MENU = false;
                            invalidate();
                        }
                        if (x > (w / 3.0) && x < (2*w / 3.0)) {
                            //new Game
                            CreateRandomGame();
                            ComputeMat();
                            ComputeMat();
                            ComputeMat();
                            score = 0;
                            SHOW_MENU = false;
                            invalidate();
                        }
                        if (x > (2*w / 3.0) && x < w) {
                            SHOW_MENU = false;
                            invalidate();
                        }
                    }
                    invalidate();
                    return true;
                }

                // The menu corner is the rightmost 130/1080 of the info bar; for w = 1080 that is
                // x from 950 to 1079 and y from 0 to 193.
                int m95 = (int) (950 * w / 1080.0);

                if((x >= m95 && x < w) && (y >= 0 && y <= hi)){
                    SHOW_MENU = true;
                    invalidate();
                    return true;
                }

                // The point is stored before the handle test, so a drag that starts here is drawn
                // under the finger at once.
                moveX = x;
                moveY = y;

                int posMX = (int) wz;
                int posMY = (int)(hi + ht + hqa + hv);

                // The handle area is larger than the slot: for w = 1080, x runs from 426 to about
                // 644, and y from 15 px above the slot to 50 px below it, with wmm used for the
                // height.
                if(x >= posMX-35 && x <= (posMX + wmm + 25) && y >= posMY-15 && y <= (posMY + wmm + 50)){
                    NEXT_HANDLE = true;
                }

                invalidate();
            }

            if (event.getAction() == MotionEvent.ACTION_UP)
            {
                // Nothing is dropped while an overlay is open.
                if (GAME_OVER || SHOW_MENU) {
                    return true;
                }

                if (NEXT_HANDLE) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // InsertNext uses the last move position (moveX and moveY), not x and y. The
                    // game is saved after every drop attempt, once the end check has run, so a
                    // filled board is stored as finished.
                    InsertNext(x, y);
                    FinishControl();
                    SaveGame();
                }
                // The flag is cleared whether or not a drop happened, which ends the drag; calling
                // FinishControl again changes nothing once the flags are set.
                NEXT_HANDLE = false;
                FinishControl();
                invalidate();
            }

            // Moves only update the drag position; a move that did not start on the handle is
            // ignored.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (GAME_OVER || SHOW_MENU) {
                    return true;
                }

                int x = (int) event.getX();
                int y = (int) event.getY();

                if (NEXT_HANDLE) {
                    moveX = x;
                    moveY = y;
                    invalidate();
                }

            }
        }

        return true;
    }

    /**
     * Restores the leaderboard from mileaderboard.txt and refreshes lists that have grown stale;
     * with no file, or with an empty list afterwards, it builds both lists from scratch. Every
     * exception is swallowed.
     */
    private void LoadLeaderBoard(){
        try{
            File dir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                dir = mcontext.getDir(Environment.DIRECTORY_DOCUMENTS,Context.MODE_PRIVATE);
            else
                dir = new File(Environment.getExternalStorageDirectory() + "/Documents");

            File file = new File(dir + "/mileaderboard.txt");

            if (file.exists()) {
                try (FileInputStream fi = new FileInputStream(file);
                     ObjectInputStream oi = new ObjectInputStream(fi)) {

                    pLeaderBoard = (LeaderBoard) oi.readObject();

                    Date dt = Calendar.getInstance().getTime();

                    // Ages of the two lists in milliseconds, divided by 1000 below to compare them
                    // in seconds.
                    long diff1 = dt.getTime() - pLeaderBoard.AllTimesLastUpdated.getTime();
                    long diff2 = dt.getTime() - pLeaderBoard.WeeklyLastUpdated.getTime();

                    // Older than 604800 s (7 days): ten new random players are merged into the old
                    // all-times list, and the first ten are kept.
                    if(diff1 / 1000 > 604800)  // 7 days passed
                        CreateLeaderBoard(1,false,true);
                    // Older than 43200 s (12 hours): the same refresh for the weekly list, merging
                    // its old entries.
                    if(diff2 / 1000 > 43200) // 12 Hours Past
                        CreateLeaderBoard(0,true,true);

                    Log.w("deserilization ", "LeaderBoard");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                // No file yet: both lists are built fresh, without old entries.
                CreateLeaderBoard(2,false,false);
            }

            // A list that is still empty after loading is rebuilt, together with the other list.
            if(pLeaderBoard.WeeklyLeaderBoard.size() < 1 || pLeaderBoard.AllTimesLeaderBoard.size() < 1)
                CreateLeaderBoard(2,false,false);
        }catch (Exception e){

        }
    }

    /**
     * Writes the whole leaderboard object with Java serialization and replaces the previous file;
     * failures are logged or dropped, and the lists in memory stay as they are.
     */
    private void SaveLeaderBoard() {
        try{
            File dir;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                dir = mcontext.getDir(Environment.DIRECTORY_DOCUMENTS,Context.MODE_PRIVATE);
            else
                dir = new File(Environment.getExternalStorageDirectory() + "/Documents");

            try (FileOutputStream fo = new FileOutputStream(dir + "/mileaderboard.txt");
                 ObjectOutputStream ou = new ObjectOutputStream(fo)) {

                ou.writeObject(pLeaderBoard);
            } catch (Exception e) {
                Log.w("Exception", "" + e.toString());
                e.printStackTrace();
            }
        }catch (Exception e){

        }
    }

    /**
     * Fills one or both lists with ten players that have nicks from the raw nicks resource and
     * random scores, adds the local player with bestScore, merges the old list if asked, sorts
     * with Player's own ordering and keeps the first ten. type 0 builds the weekly list, type 1
     * the all-times list and type 2 both; the flags decide whether old entries join the merge.
     */
    private void CreateLeaderBoard(int type,Boolean updateWeekly,Boolean updateAllTimes){

        try{
            // At most 1000 nicks are kept; any further lines are read and counted but dropped.
            String[] nickArr = new String[1000];

            int counter = 0;

            Scanner s = new Scanner(this.getResources().openRawResource(R.raw.nicks));

            // One nick per line.
            s.useDelimiter("\n");

            try{
                while (s.hasNext()){
                    String nick = s.next();
                    if(counter < 1000)
                        nickArr[counter] = nick;

                    counter++;
                }
            }
            finally{
                s.close();
            }

            Random random = new Random();
            int min = 0;
            int max = 0;

            // Weekly scores fall in 2000..6999 and all-times scores in 4000..11999, because
            // nextInt(max - min) returns 0 up to max - min - 1. For type 2 the branches below set
            // both ranges.
            switch (type) {
                case 0:
                    min = 2000;
                    max = 7000;
                    break;
                case 1:
                    min = 4000;
                    max = 12000;
                    break;
            }

            // type 0: weekly, 1: all times, 2: both
            if(type == 0 || type == 2){
                if(type == 2){
                    min = 2000;
                    max = 7000;
                }

                List<Player> pWeekly = new ArrayList<Player>();

                for(int i=0;i<10;i++){
                    // nextInt(999) picks indexes 0 to 998 of nickArr.
                    int weeklyN = random.nextInt(999);
                    int weeklyS = min + random.nextInt(max-min);
                    Player p = new Player();
                    p.nick = nickArr[weeklyN];
                    p.score = weeklyS;

                    pWeekly.add(p);
                }
                // The local player's entry uses the stored name, or the placeholder nick that the
                // other leaderboard methods also match when the name is empty.
                Player ply = new Player();
                if(pLeaderBoard.PlayerName.length()<1)
                    ply.nick = "*You";
                else
                    ply.nick = pLeaderBoard.PlayerName;
                ply.score = bestScore;
                pWeekly.add(ply);

                // When merging, the old list can already hold the player, so two entries for the
                // player can take part in the sort.
                if(updateWeekly){
                    List<Player> pWeeklyOld = pLeaderBoard.WeeklyLeaderBoard;

                    for(Player p : pWeeklyOld){
                        pWeekly.add(p);
                    }
                }

                // Sorted by Player's compareTo; the list holds 11 entries, or more when old
                // entries are merged in.
                Collections.sort(pWeekly);
                counter = 0;
                List<Player> pWeeklyUpdated = new ArrayList<Player>();

                // The rank is the 1-based position of the last entry with the player's nick,
                // counted over the whole merged list and not only over the ten kept.
                for(Player p : pWeekly){
                    if(p.nick.equals(ply.nick))
                        pLeaderBoard.WeeklyRank = counter + 1;

                    if(counter<10)
                        pWeeklyUpdated.add(p);

                    counter++;
                }
                // If the tenth kept entry beats bestScore, the rank is replaced by an estimate of
                // a quarter of the gap plus 10: 2400 against 1000 gives 1400 / 4 + 10 = 360.
                Player e = pWeeklyUpdated.get(pWeeklyUpdated.size() - 1);
                if (e.score > bestScore)
                    pLeaderBoard.WeeklyRank = (Math.abs(bestScore - e.score) / 4) + 10;

                pLeaderBoard.WeeklyLeaderBoard = pWeeklyUpdated;
                // Stamps the time that LoadLeaderBoard compares against its 12-hour limit.
                pLeaderBoard.WeeklyLastUpdated = Calendar.getInstance().getTime();
            }


            // The same steps for the all-times list, with its own score range.
            if(type == 1 || type == 2){

                if(type == 2){
                    min = 4000;
                    max = 12000;
                }

                List<Player> pAllTimes = new ArrayList<Player>();

                for(int i=0;i<10;i++){
                    int allTimesN = random.nextInt(999);
                    int allTimesS = min + random.nextInt(max - min);
                    Player p = new Player();
                    p.nick = nickArr[allTimesN];
                    p.score = allTimesS;

                    pAllTimes.add(p);
                }
                Player ply = new Player();
                if(pLeaderBoard.PlayerName.length()<1)
                    ply.nick = "*You";
                else
                    ply.nick = pLeaderBoard.PlayerName;
                ply.score = bestScore;
                pAllTimes.add(ply);

                if(updateAllTimes){
                    List<Player> pAllTimesOld = pLeaderBoard.AllTimesLeaderBoard;

                    for(Player p : pAllTimesOld){
                        pAllTimes.add(p);
                    }
                }

                Collections.sort(pAllTimes);
                counter = 0;
                List<Player> pAllTimesUpdated = new ArrayList<Player>();

                for(Player p : pAllTimes){
                    if(p.nick.equals(ply.nick))
                        pLeaderBoard.AllTimesRank = counter + 1;
                    if(counter<10)
                        pAllTimesUpdated.add(p);

                    counter++;
                }
                Player e = pAllTimesUpdated.get(pAllTimesUpdated.size() - 1);
                if (e.score > bestScore)
                    pLeaderBoard.AllTimesRank = (Math.abs(bestScore - e.score) / 4) + 10;

                pLeaderBoard.AllTimesLeaderBoard = pAllTimesUpdated;
                pLeaderBoard.AllTimesLastUpdated = Calendar.getInstance().getTime();

                // Only this branch saves, so after a type 0 call the new weekly list stays in
                // memory until a later save.
                SaveLeaderBoard();
            }
        }catch (Exception e){}
    }

    /**
     * Called from draw whenever a new best score appears. It updates the local player's entry, or
     * adds one when bestScore is at least the last entry, recomputes both ranks and saves the
     * leaderboard. Any exception, such as an empty list, is swallowed.
     */
    public void InsertBestScoreToLeaderBoard(){
        try{
            Boolean IsInLeaderBoard = false;

            // Every entry named with the placeholder or with the stored name gets the new best
            // score.
            for(Player p : pLeaderBoard.AllTimesLeaderBoard ){
                if(p.nick.equals("*You") || p.nick.equals(pLeaderBoard.PlayerName))
                {
                    IsInLeaderBoard = true;
                    p.score = bestScore;
                }
            }
            // A matched entry only needs a resort and a fresh rank; the list size does not change.
            if(IsInLeaderBoard) {
                Collections.sort(pLeaderBoard.AllTimesLeaderBoard);
                int counter=0;
                for(Player m : pLeaderBoard.AllTimesLeaderBoard){
                    if(m.nick.equals("*You") || m.nick.equals(pLeaderBoard.PlayerName))
                        pLeaderBoard.AllTimesRank = counter+1;
                    counter++;
                }
            }
            else{
                // Not listed: the last entry is the threshold. For example, a last entry of 3000
                // against a best of 2200 gives rank 800 / 4 + 10 = 210, and the list is left
                // untouched.
                Player e = pLeaderBoard.AllTimesLeaderBoard.get(pLeaderBoard.AllTimesLeaderBoard.size() - 1);
                if(e.score > bestScore){
                    pLeaderBoard.AllTimesRank = (Math.abs((bestScore - e.score)/4)) + 10;
                }
                else{
                    // Otherwise the player joins under the stored name and nothing is removed, so
                    // the list can grow past ten entries; draw shows only the first ten.
                    Player p = new Player();
                    p.score = bestScore;
                    p.nick = pLeaderBoard.PlayerName;
                    pLeaderBoard.AllTimesLeaderBoard.add(p);
                    Collections.sort(pLeaderBoard.AllTimesLeaderBoard);
                    int counter=0;
                    for(Player m : pLeaderBoard.AllTimesLeaderBoard){
                        if(m.nick.equals("*You") || m.nick.equals(pLeaderBoard.PlayerName))
                            pLeaderBoard.AllTimesRank = counter+1;
                        counter++;
                    }
                }
            }

            // The weekly list goes through the same steps.
            IsInLeaderBoard = false;
            for(Player p : pLeaderBoard.WeeklyLeaderBoard ){
                if(p.nick.equals("*You") || p.nick.equals(pLeaderBoard.PlayerName))
                {
                    IsInLeaderBoard = true;
                    p.score = bestScore;
                }
            }
            if(IsInLeaderBoard) {
                Collections.sort(pLeaderBoard.WeeklyLeaderBoard);
                int counter=0;
                for(Player m : pLeaderBoard.WeeklyLeaderBoard){
                    if(m.nick.equals("*You") || m.nick.equals(pLeaderBoard.PlayerName))
                        pLeaderBoard.WeeklyRank = counter+1;
                    counter++;
                }
            }
            else{
                Player e = pLeaderBoard.WeeklyLeaderBoard.get(pLeaderBoard.WeeklyLeaderBoard.size() - 1);
                if(e.score > bestScore){
                    pLeaderBoard.WeeklyRank = (Math.abs((bestScore - e.score)/4)) + 10;
                }
                else{
                    Player p = new Player();
                    p.score = bestScore;
                    p.nick = pLeaderBoard.PlayerName;
                    pLeaderBoard.WeeklyLeaderBoard.add(p);
                    Collections.sort(pLeaderBoard.WeeklyLeaderBoard);
                    int counter=0;
                    for(Player m : pLeaderBoard.WeeklyLeaderBoard){
                        if(m.nick.equals("*You") || m.nick.equals(pLeaderBoard.PlayerName))
                            pLeaderBoard.WeeklyRank = counter+1;
                        counter++;
                    }
                }
            }
            // Both lists are saved after each new best.
            SaveLeaderBoard();
        } catch (Exception e) {}
    }

    /**
     * Opens this app's page in the Play Store app if one can handle the request, otherwise in a
     * browser.
     */
    private void GotoStore(Context context) {
        String appId = context.getPackageName();

        // The market scheme asks for the store page of this package name.
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId));
        boolean marketFound = false;

        // find all applications able to handle our rateIntent
        final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(rateIntent, 0);
        for (ResolveInfo otherApp : otherApps) {
            // look for Google Play application
            if (otherApp.activityInfo.applicationInfo.packageName
                    .equals("com.android.vending")) {

                ActivityInfo otherAppActivity = otherApp.activityInfo;
                ComponentName componentName = new ComponentName(
                        otherAppActivity.applicationInfo.packageName,
                        otherAppActivity.name
                );
                // make sure it does NOT open in the stack of your activity
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // task reparenting if needed
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                // if the Google Play was already open in a search result
                //  this make sure it still goes to the app page you requested
                rateIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // this make sure only the Google Play app is allowed to
                // intercept the intent
                rateIntent.setComponent(componentName);
                // Only the first matching store activity is started; the loop stops after it.
                context.startActivity(rateIntent);
                marketFound = true;
                break;

            }
        }

        // if GP not present on device, open web browser
        if (!marketFound) {
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appId));
            context.startActivity(webIntent);
        }
    }

    /**
     * Ends the game once all 36 cells are non-zero, without checking whether a merge is still
     * possible. It only sets the flags, so calling it again changes nothing.
     */
    public void FinishControl(){
        boolean isFinished = true;
        for (int i=0;i<6;i++) {
            for (int j=0;j<6;j++){
                if(mat[i][j] == 0){
                    isFinished = false;
                    // The break leaves only the inner loop; the outer loop keeps scanning, which
                    // does not change the result.
                    break;
                }
            }
        }

        if(isFinished){
            IsGameFinished = true;
            GAME_OVER = true;
        }
    }

    /**
     * Writes the current board, score and best score to mergeit.txt, marking whether the game has
     * finished.
     */
    public void SaveGame(){
        // Nothing is written while bestScore is below 1.
        if(bestScore < 1)
            return;

        File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            dir = mcontext.getDir(Environment.DIRECTORY_DOCUMENTS,Context.MODE_PRIVATE);
        else
            dir = new File(Environment.getExternalStorageDirectory() + "/Documents");

        try (FileOutputStream fo = new FileOutputStream(dir + "/mergeit.txt");
             ObjectOutputStream ou = new ObjectOutputStream(fo)) {

            // A new SGame is written, not the one loaded at startup; gm.mat refers to the live
            // board, whose current contents are serialized.
            SGame gm = new SGame();
            gm.score = score;
            gm.mat = mat;
            gm.best = bestScore;
            Log.w("ser score and bests ", score + " - " + bestScore);
            // 0: finished, 1: still playing
            if(IsGameFinished)
                gm.lastGame = 0;
            else
                gm.lastGame = 1;

            ou.writeObject(gm);
        } catch (Exception e) {
            Log.w("Exception", "" + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * After this call, mat and game.mat are the same array, so play and later board resets also
     * write into the loaded game object. next is not restored.
     */
    public void LoadResumeGame() {
        score = game.score;
        mat = game.mat;
    }

    /**
     * Drops the next tile on the cell under the dragged tile's centre and merges from there; it
     * draws a new next value on success, then runs two merge passes over the whole board whether
     * or not a tile landed.
     */
    public void InsertNext(int x, int y) {
        // draw paints the tile 1.5 tile heights above the finger's y, so the tile's centre, not
        // the finger, picks the cell.
        int posCenterNextX = moveX;
        int posCenterNextY = moveY - (int) (1.5 * wmm);

        boolean isInsert = false;
        int posX, posY;
        // Cell pitch: cells start every qa / 6 horizontally and every hqa / 6 vertically.
        float disX = (float) (qa / 6.0);
        float disY = (float) (hqa / 6.0);

        for (int i = 0; i <6 ; i++) {
            for (int j = 0; j < 6; j++) {

                // i is the column and j the row; for w = 1080, column 2 starts at x = 54 + 2 * 162
                // = 378.
                posX = (int) (wk + i * disX);
                posY = (int) (hi + ht + j * disY);

                // The centre must fall strictly inside the wmm square that starts at the cell's
                // top-left corner. With w = 1080, a centre at x = 375 lies between column 1 (216
                // to about 373.8) and column 2 (from 378), so nothing is placed.
                if (posCenterNextX > posX && posCenterNextX < (posX + wmm) && posCenterNextY > posY && posCenterNextY < (posY + wmm)) {
                    // An occupied cell rejects the drop, and the tile stays waiting.
                    if (mat[i][j] > 0) {
                        continue;
                    } else {
                        LOCK_DRAWING = true;
                        mat[i][j] = next; // Ekle.
                        // Up to four rounds of merging at this cell. Each round uses the value now
                        // in the cell, so a merge that raises a 2 to a 3 is followed by a check
                        // for a group of 3s around it.
                        CombineIt(i, j, next);
                        CombineIt(i, j, mat[i][j]);
                        CombineIt(i, j, mat[i][j]);
                        CombineIt(i, j, mat[i][j]);
                        LOCK_DRAWING = false;
                        isInsert = true;
                        break;
                    }
                }
            }
        }
        // A new next value is drawn only after a successful drop.
        if (isInsert)
            next = CalculateNext();

        // The two passes catch groups elsewhere on the board, such as ones formed beside the
        // merged tile.
        LOCK_DRAWING = true;
        ComputeMat();
        ComputeMat();
        LOCK_DRAWING = false;

    }


    /**
     * Merges the group of equal tiles that contains (i, j) if it has at least three cells, leaving
     * one tile of matValue + 1 at (i, j) itself. Unlike ComputeMat, one matching neighbour is
     * enough to start the check, because the group size is measured by a flood fill.
     */
    public void CombineIt(int i, int j, int matValue) {
        if (matValue > 0) { // not empty
            // Control is There neighnoor ?
            int neighboorCount = 0;
            if ((i - 1) >= 0) { // if safe.
                if (mat[i - 1][j] == matValue) {
                    neighboorCount++;
                }
            }
            if ((i + 1) < 6) { // if safe.
                if (mat[i + 1][j] == matValue) {
                    neighboorCount++;
                }
            }
            if ((j - 1) >= 0) { // if safe.
                if (mat[i][j - 1] == matValue) {
                    neighboorCount++;
                }
            }
            if ((j + 1) < 6) { // if safe.
                if (mat[i][j + 1] == matValue) {
                    neighboorCount++;
                }
            }
            // The neighbour test only filters; the flood count decides.
            if (neighboorCount > 0) {
                //combine neigboors to new one
                recCounter = 0;
                // The count runs on a copy because ComputeNeighboorCount zeroes every cell it
                // visits.
                int[][] nMat = new int[6][6];
                for(int x=0;x<6;x++)
                    for(int y=0;y<6;y++)
                        nMat[x][y] = mat[x][y];

                ComputeNeighboorCount(i,j,matValue,nMat);
                // Example: dropping a 2 at (0,0) beside 2s at (1,0) and (2,0) counts 3 cells,
                // clears all three, puts a 3 at (0,0) and adds 3 * 2 = 6 to score.
                if (recCounter > 2) {
                    LOCK_DRAWING = true;
                    RecursiveCombine(i, j, matValue);
                    // Written after RecursiveCombine, which has zeroed (i, j) together with the
                    // rest of the group.
                    mat[i][j] = matValue + 1;

                    LOCK_DRAWING = false;
                    score += recCounter * matValue;
                }
            }
        }
    }

    /**
     * Depth-first flood fill over nMat that adds one to recCounter for each cell connected
     * orthogonally to (i, j) with the value matValue; the recursion is at most 36 cells deep on
     * this board.
     */
    public void ComputeNeighboorCount(int i, int j, int matValue,int[][] nMat){
        recCounter++;
        // Zeroing the cell before recursing stops the fill from returning to it and looping
        // between neighbours.
        nMat[i][j] = 0; // previous sign
        if ((i - 1) >= 0) { // if safe.
            if (nMat[i - 1][j] == matValue) {
                ComputeNeighboorCount(i - 1, j, matValue, nMat);
            }
        }
        if ((i + 1) < 6) { // if safe.
            if (nMat[i + 1][j] == matValue) {
                ComputeNeighboorCount(i + 1, j, matValue, nMat);

            }
        }
        if ((j - 1) >= 0) { // if safe.
            if (nMat[i][j - 1] == matValue) {
                ComputeNeighboorCount(i, j - 1, matValue, nMat);

            }
        }
        if ((j + 1) < 6) { // if safe.
            if (nMat[i][j + 1] == matValue) {
                ComputeNeighboorCount(i, j + 1, matValue, nMat);
            }
        }
    }


    /**
     * Scans columns, then rows, and merges a group of equal tiles at any cell that has at least
     * two matching direct neighbours, putting the raised value at that cell. A merge can raise a
     * tile next to cells already scanned and form a new group there, which the same pass does not
     * revisit, so callers run it two or three times.
     */
    public void ComputeMat(){
        for (int i = 0; i <6 ; i++) {
            for (int j = 0; j < 6; j++) {
                int neighboorCount = 0;
                int matValue = mat[i][j];
                if(matValue > 0) { // not empty
                    // Control is There neighnoor ?
                    if((i-1) >= 0){ // if safe.
                        if(mat[i-1][j] == matValue){
                            neighboorCount++;
                        }
                    }
                    if((i+1) < 6){ // if safe.
                        if(mat[i+1][j] == matValue){
                            neighboorCount++;
                        }
                    }
                    if((j-1) >= 0){ // if safe.
                        if(mat[i][j-1] == matValue){
                            neighboorCount++;
                        }
                    }
                    if((j+1) < 6){ // if safe.
                        if(mat[i][j+1] == matValue){
                            neighboorCount++;
                        }
                    }
                    // Two matching neighbours are required here. For a row of three 2s at (0,0),
                    // (1,0) and (2,0), the scan skips (0,0), which has one neighbour, and merges
                    // at (1,0): it clears 3 cells, writes a 3 and adds 6 to score.
                    if(neighboorCount > 1){
                        //combine neigboors to new one
                        recCounterCC = 0;
                        RecursiveCombine(i,j,matValue); // render null neigboors
                        mat[i][j] = matValue + 1;
                        score += recCounterCC * matValue;
                    }
                }
            }
        }
    }

    /**
     * Flood fill on the live board: clears every cell connected to (i, j) with the value matValue
     * and counts them in recCounterCC. Callers write the merged value after it returns.
     */
    public void RecursiveCombine(int i,int j,int matValue){
        recCounterCC++;
        // Zeroing first also marks the cell as visited, so the fill ends.
        mat[i][j] = 0; // previous sign
            if((i-1) >= 0){ // if safe.
                if(mat[i-1][j] == matValue){
                    RecursiveCombine(i-1,j,matValue);
                }
            }
            if((i+1) < 6){ // if safe.
                if(mat[i+1][j] == matValue){
                    RecursiveCombine(i+1,j,matValue);

                }
            }
            if((j-1) >= 0){ // if safe.
                if(mat[i][j-1] == matValue){
                    RecursiveCombine(i,j-1,matValue);

                }
            }
        if((j+1) < 6){ // if safe.
            if(mat[i][j+1] == matValue){
                RecursiveCombine(i,j+1,matValue);
            }
        }
    }

    /**
     * Paints the page that PAGE selects. On the game page it also raises bestScore and updates the
     * leaderboard, so those changes happen only when a frame is drawn.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // While the board is being changed, nothing but the base drawing happens.
        if (!LOCK_DRAWING) {

            // Main menu with resume: the title and three buttons.
            if (PAGE == MAIN_PAGE1) {
                if (bmpTitle == null)
                    bmpTitle = BitmapFactory.decodeResource(getResources(), R.drawable.mtitle);
                if (bmpMenu1 == null)
                    bmpMenu1 = BitmapFactory.decodeResource(getResources(), R.drawable.m1);
                if (bmpMenu2 == null)
                    bmpMenu2 = BitmapFactory.decodeResource(getResources(), R.drawable.m2);
                if (bmpMenu3 == null)
                    bmpMenu3 = BitmapFactory.decodeResource(getResources(), R.drawable.m3);

                canvas.drawBitmap(bmpTitle, null, rectTitle, null);
                canvas.drawBitmap(bmpMenu1, null, rectMenu1, null);
                canvas.drawBitmap(bmpMenu2, null, rectMenu2, null);
                canvas.drawBitmap(bmpMenu3, null, rectMenu3, null);
            } else if (PAGE == MAIN_PAGE2) {
                if (bmpTitle == null)
                    bmpTitle = BitmapFactory.decodeResource(getResources(), R.drawable.mtitle);
                if (bmpMenu1 == null)
                    bmpMenu1 = BitmapFactory.decodeResource(getResources(), R.drawable.m1);
                if (bmpMenu2 == null)
                    bmpMenu2 = BitmapFactory.decodeResource(getResources(), R.drawable.m2);
                if (bmpMenu3 == null)
                    bmpMenu3 = BitmapFactory.decodeResource(getResources(), R.drawable.m3);

                canvas.drawBitmap(bmpTitle, null, rectTitle, null);
                canvas.drawBitmap(bmpMenu1, null, rectMenu1, null);
                canvas.drawBitmap(bmpMenu3, null, rectMenu2, null);

            } else if (PAGE == GAME_PAGE6X6) {
                if (bmpInfo == null)
                    bmpInfo = BitmapFactory.decodeResource(getResources(), R.drawable.ginfos);

                canvas.drawBitmap(bmpInfo, null, rectInfo, null);

                // A new best is pushed into both leaderboard lists and saved from here.
                if (score > bestScore){
                    bestScore = score;
                    InsertBestScoreToLeaderBoard();
                }

                Log.w("draw score and bests ", score + " - " + bestScore);
                String strScore = Integer.toString(score);
                float strwidth = pTextScore.measureText(strScore);
                // The score is centred horizontally; its baseline sits half a text size below the
                // bar's middle, plus 3 px.
                canvas.drawText(strScore, (float) ((w - strwidth) / 2.0), (float) (hi/2.0 + 3) + pTextScore.getTextSize() / 2, pTextScore);

                String strBestScore = Integer.toString(bestScore);
                float strwidth2 = pTextBestScore.measureText(strBestScore);
                // The best score is centred on x = 113w/1080, with its baseline measured from hi/2
                // - 3 instead of + 3.
                canvas.drawText(strBestScore, (float) (((113 * w / 1080.0)) - strwidth2/2.0f), (float) (hi/2.0 - 3) + pTextBestScore.getTextSize() / 2, pTextBestScore);

                float disX = (float) (qa / 6.0);
                float disY = (float) (hqa / 6.0);
                for (int i = 0; i < 6; i++) {
                    for (int j = 0; j < 6; j++) {
                        int posX = (int) (wk + i * disX);
                        int posY = (int) (hi + ht + j * disY);

                        // Each cell image fills its pitch minus the 5 px gap, about 157 by 164 px
                        // for w = 1080.
                        RectF rectR = new RectF(posX, posY, (float) (posX + disX - wsim), (float) (posY + disY - wsim));
                        // Each cell value selects the bitmap with the same number; 0 is the empty
                        // cell.
                        switch (mat[i][j]) {
                            case 0:
                                if (bmpR0 == null)
                                    bmpR0 = BitmapFactory.decodeResource(getResources(), R.drawable.b0);
                                canvas.drawBitmap(bmpR0, null, rectR, null);
                                break;
                            case 1:
                                if (bmpR1 == null)
                                    bmpR1 = BitmapFactory.decodeResource(getResources(), R.drawable.b1);
                                canvas.drawBitmap(bmpR1, null, rectR, null);
                                break;
                            case 2:
                                if (bmpR2 == null)
                                    bmpR2 = BitmapFactory.decodeResource(getResources(), R.drawable.b2);
                                canvas.drawBitmap(bmpR2, null, rectR, null);
                                break;
                            case 3:
                                if (bmpR3 == null)
                                    bmpR3 = BitmapFactory.decodeResource(getResources(), R.drawable.b3);
                                canvas.drawBitmap(bmpR3, null, rectR, null);
                                break;
                            case 4:
                                if (bmpR4 == null)
                                    bmpR4 = BitmapFactory.decodeResource(getResources(), R.drawable.b4);
                                canvas.drawBitmap(bmpR4, null, rectR, null);
                                break;
                            case 5:
                                if (bmpR5 == null)
                                    bmpR5 = BitmapFactory.decodeResource(getResources(), R.drawable.b5);
                                canvas.drawBitmap(bmpR5, null, rectR, null);
                                break;
                            case 6:
                                if (bmpR6 == null)
                                    bmpR6 = BitmapFactory.decodeResource(getResources(), R.drawable.b6);
                                canvas.drawBitmap(bmpR6, null, rectR, null);
                                break;
                            case 7:
                                if (bmpR7 == null)
                                    bmpR7 = BitmapFactory.decodeResource(getResources(), R.drawable.b7);
                                canvas.drawBitmap(bmpR7, null, rectR, null);
                                break;
                            case 8:
                                if (bmpR8 == null)
                                    bmpR8 = BitmapFactory.decodeResource(getResources(), R.drawable.b8);
                                canvas.drawBitmap(bmpR8, null, rectR, null);
                                break;
                            case 9:
                                if (bmpR9 == null)
                                    bmpR9 = BitmapFactory.decodeResource(getResources(), R.drawable.b9);
                                canvas.drawBitmap(bmpR9, null, rectR, null);
                                break;
                            case 10:
                                if (bmpR10 == null)
                                    bmpR10 = BitmapFactory.decodeResource(getResources(), R.drawable.b10);
                                canvas.drawBitmap(bmpR10, null, rectR, null);
                                break;
                            case 11:
                                if (bmpR11 == null)
                                    bmpR11 = BitmapFactory.decodeResource(getResources(), R.drawable.b11);
                                canvas.drawBitmap(bmpR11, null, rectR, null);
                                break;
                            case 12:
                                if (bmpR12 == null)
                                    bmpR12 = BitmapFactory.decodeResource(getResources(), R.drawable.b12);
                                canvas.drawBitmap(bmpR12, null, rectR, null);
                                break;
                            case 13:
                                if (bmpR13 == null)
                                    bmpR13 = BitmapFactory.decodeResource(getResources(), R.drawable.b13);
                                canvas.drawBitmap(bmpR13, null, rectR, null);
                                break;
                            case 14:
                                if (bmpR14 == null)
                                    bmpR14 = BitmapFactory.decodeResource(getResources(), R.drawable.b14);
                                canvas.drawBitmap(bmpR14, null, rectR, null);
                                break;
                            case 15:
                                if (bmpR15 == null)
                                    bmpR15 = BitmapFactory.decodeResource(getResources(), R.drawable.b15);
                                canvas.drawBitmap(bmpR15, null, rectR, null);
                                break;
                            case 16:
                                if (bmpR16 == null)
                                    bmpR16 = BitmapFactory.decodeResource(getResources(), R.drawable.b16);
                                canvas.drawBitmap(bmpR16, null, rectR, null);
                                break;
                            case 17:
                                if (bmpR17 == null)
                                    bmpR17 = BitmapFactory.decodeResource(getResources(), R.drawable.b17);
                                canvas.drawBitmap(bmpR17, null, rectR, null);
                                break;
                            case 18:
                                if (bmpR18 == null)
                                    bmpR18 = BitmapFactory.decodeResource(getResources(), R.drawable.b18);
                                canvas.drawBitmap(bmpR18, null, rectR, null);
                                break;
                            case 19:
                                if (bmpR19 == null)
                                    bmpR19 = BitmapFactory.decodeResource(getResources(), R.drawable.b19);
                                canvas.drawBitmap(bmpR19, null, rectR, null);
                                break;
                            case 20:
                                if (bmpR20 == null)
                                    bmpR20 = BitmapFactory.decodeResource(getResources(), R.drawable.b20);
                                canvas.drawBitmap(bmpR20, null, rectR, null);
                                break;
                            case 21:
                                if (bmpR21 == null)
                                    bmpR21 = BitmapFactory.decodeResource(getResources(), R.drawable.b21);
                                canvas.drawBitmap(bmpR21, null, rectR, null);
                                break;
                            case 22:
                                if (bmpR22 == null)
                                    bmpR22 = BitmapFactory.decodeResource(getResources(), R.drawable.b22);
                                canvas.drawBitmap(bmpR22, null, rectR, null);
                                break;
                            // Values outside 0..22 are drawn as an empty cell.
                            default:
                                if (bmpR0 == null)
                                    bmpR0 = BitmapFactory.decodeResource(getResources(), R.drawable.b0);
                                canvas.drawBitmap(bmpR0, null, rectR, null);
                                break;
                        }
                    }
                }

                // Refreshes bmpNext so the waiting tile shows the current next value.
                GetBitmapNext();

                // During a drag the slot shows an empty cell, and the tile is drawn centred on the
                // finger's x with its bottom one tile height above the finger, which gives the
                // same centre that InsertNext tests.
                if(NEXT_HANDLE){
                    if (bmpR0 == null)
                        bmpR0 = BitmapFactory.decodeResource(getResources(), R.drawable.b0);
                    canvas.drawBitmap(bmpR0, null, rectNext, null);

                    int moveOffsetX = (int)(wmm/2.0);
                    int moveOffsetY = (int)(wmm);    // In order to be inside ouf finger view

                    RectF rectR = new RectF(moveX-moveOffsetX , moveY-(moveOffsetY*2), (float) (moveX-moveOffsetX + wmm), (float) (moveY-(moveOffsetY*2) + wmm));
                    canvas.drawBitmap(bmpNext, null, rectR, null);
                }
                else{
                    canvas.drawBitmap(bmpNext, null, rectNext, null);
                }

                // Both overlay images are decoded before they are needed and drawn over the board
                // when their flags are set.
                if (bmpGameMenu == null)
                    bmpGameMenu = BitmapFactory.decodeResource(getResources(), R.drawable.gmenu);

                if(SHOW_MENU){
                    canvas.drawBitmap(bmpGameMenu, null, rectGameM, null);
                }

                if (bmpGameOver == null)
                    bmpGameOver = BitmapFactory.decodeResource(getResources(), R.drawable.gameover);

                // The panel lists the all-times entries from yall and the weekly entries from
                // yweek.
                if(GAME_OVER){
                    canvas.drawBitmap(bmpGameOver, null, rectGameOver, null);
                    int counter = 0;
                    for(Player m : pLeaderBoard.AllTimesLeaderBoard){
                        String mnick = m.nick;
                        String mscore = Integer.toString(m.score);

                        // Nicks are cut or padded with spaces to 8 characters, and scores to 6.
                        if(mnick.length() > 8){
                            mnick = mnick.substring(0,Math.min(mnick.length(), 8));
                        }
                        if(mnick.length() < 8){
                            int llen = 8 - mnick.length();
                            for(int i=0;i<llen;i++){
                                mnick = mnick + " ";
                            }
                        }

                        if(mscore.length() > 6){
                            mscore = mscore.substring(0,Math.min(mscore.length(), 6));
                        }
                        if(mscore.length() < 6){
                            int llen = 6 - mscore.length();
                            for(int i=0;i<llen;i++){
                                mscore = mscore + " ";
                            }
                        }

                        // Entries 1 to 5 go in the left column and entries 6 to 10 in the right
                        // one, one row step apart; entries past the tenth are not drawn.
                        if(counter < 5)
                        {
                            canvas.drawText(""+(counter+1) +" - "+mnick, gox1 , yall + ((lfontsize-5) * counter), pTextLeaderBoard);
                            canvas.drawText("  " + mscore, goscrx1 , yall +  ((lfontsize-5) * counter) , pTextLeaderBoard);
                        }
                        else if(counter >= 5 && counter < 10){
                            canvas.drawText(""+(counter+1)+" - " +mnick, gox2 , yall + ((counter - 5) * (lfontsize-5)) , pTextLeaderBoard);
                            canvas.drawText("  "+mscore, goscrx2 , yall + ((counter - 5) * (lfontsize-5)) , pTextLeaderBoard);
                        }
                        counter++;
                    }

                    counter = 0;
                    for(Player m : pLeaderBoard.WeeklyLeaderBoard){
                        String mnick = m.nick;
                        String mscore = Integer.toString(m.score);

                        if(mnick.length() > 8){
                            mnick = mnick.substring(0,Math.min(mnick.length(), 8));
                        }
                        if(mnick.length() < 8){
                            int llen = 8 - mnick.length();
                            for(int i=0;i<llen;i++){
                                mnick = mnick + " ";
                            }
                        }

                        if(mscore.length() > 6){
                            mscore = mscore.substring(0,Math.min(mscore.length(), 6));
                        }
                        if(mscore.length() < 6){
                            int llen = 6 - mscore.length();
                            for(int i=0;i<llen;i++){
                                mscore = mscore + " ";
                            }
                        }

                        if(counter < 5)
                        {
                            canvas.drawText(""+(counter+1) +" - "+mnick, gox1 , yweek + ((lfontsize - 5) * counter) , pTextLeaderBoard);
                            canvas.drawText("  " + mscore, goscrx1 , yweek +  ((lfontsize - 5) * counter) , pTextLeaderBoard);
                        }
                        else if(counter >= 5 && counter < 10){
                            canvas.drawText(""+(counter+1)+" - " +mnick, gox2 , yweek + ((counter - 5) * (lfontsize-5)) , pTextLeaderBoard);
                            canvas.drawText("  "+mscore, goscrx2 , yweek + ((counter - 5) * (lfontsize-5)) , pTextLeaderBoard);
                        }
                        counter++;
                    }

                    // The rank lines sit one row step below the fifth row plus 20 px, in the red
                    // paint.
                    canvas.drawText("Your All Times Ranking :  " + pLeaderBoard.AllTimesRank, gox1+30, yall + ((lfontsize - 5) * 5) + 20 , pTextLeaderBoardRed);
                    canvas.drawText("Your Weekly Ranking :  " + pLeaderBoard.WeeklyRank , gox1 + 30, yweek + ((lfontsize - 5) * 5) + 20, pTextLeaderBoardRed);
                }
            }
        }
    }

    /**
     * Points bmpNext at the tile bitmap for next, decoding it first if needed. A next value
     * outside 1..22 matches no case and leaves bmpNext as it was.
     */
    public void GetBitmapNext(){
        switch (next) {
            case 1:
                if (bmpR1 == null)
                    bmpR1 = BitmapFactory.decodeResource(getResources(), R.drawable.b1);
                bmpNext = bmpR1;
                break;
            case 2:
                if (bmpR2 == null)
                    bmpR2 = BitmapFactory.decodeResource(getResources(), R.drawable.b2);
                bmpNext = bmpR2;
                break;
            case 3:
                if (bmpR3 == null)
                    bmpR3 = BitmapFactory.decodeResource(getResources(), R.drawable.b3);
                bmpNext = bmpR3;
                break;
            case 4:
                if (bmpR4 == null)
                    bmpR4 = BitmapFactory.decodeResource(getResources(), R.drawable.b4);
                bmpNext = bmpR4;
                break;
            case 5:
                if (bmpR5 == null)
                    bmpR5 = BitmapFactory.decodeResource(getResources(), R.drawable.b5);
                bmpNext = bmpR5;
                break;
            case 6:
                if (bmpR6 == null)
                    bmpR6 = BitmapFactory.decodeResource(getResources(), R.drawable.b6);
                bmpNext = bmpR6;
                break;
            case 7:
                if (bmpR7 == null)
                    bmpR7 = BitmapFactory.decodeResource(getResources(), R.drawable.b7);
                bmpNext = bmpR7;
                break;
            case 8:
                if (bmpR8 == null)
                    bmpR8 = BitmapFactory.decodeResource(getResources(), R.drawable.b8);
                bmpNext = bmpR8;
                break;
            case 9:
                if (bmpR9 == null)
                    bmpR9 = BitmapFactory.decodeResource(getResources(), R.drawable.b9);
                bmpNext = bmpR9;
                break;
            case 10:
                if (bmpR10 == null)
                    bmpR10 = BitmapFactory.decodeResource(getResources(), R.drawable.b10);
                bmpNext = bmpR10;
                break;
            case 11:
                if (bmpR11 == null)
                    bmpR11 = BitmapFactory.decodeResource(getResources(), R.drawable.b11);
                bmpNext = bmpR11;
                break;
            case 12:
                if (bmpR12 == null)
                    bmpR12 = BitmapFactory.decodeResource(getResources(), R.drawable.b12);
                bmpNext = bmpR12;
                break;
            case 13:
                if (bmpR13 == null)
                    bmpR13 = BitmapFactory.decodeResource(getResources(), R.drawable.b13);
                bmpNext = bmpR13;
                break;
            case 14:
                if (bmpR14 == null)
                    bmpR14 = BitmapFactory.decodeResource(getResources(), R.drawable.b14);
                bmpNext = bmpR14;
                break;
            case 15:
                if (bmpR15 == null)
                    bmpR15 = BitmapFactory.decodeResource(getResources(), R.drawable.b15);
                bmpNext = bmpR15;
                break;
            case 16:
                if (bmpR16 == null)
                    bmpR16 = BitmapFactory.decodeResource(getResources(), R.drawable.b16);
                bmpNext = bmpR16;
                break;
            case 17:
                if (bmpR17 == null)
                    bmpR17 = BitmapFactory.decodeResource(getResources(), R.drawable.b17);
                bmpNext = bmpR17;
                break;
            case 18:
                if (bmpR18 == null)
                    bmpR18 = BitmapFactory.decodeResource(getResources(), R.drawable.b18);
                bmpNext = bmpR18;
                break;
            case 19:
                if (bmpR19 == null)
                    bmpR19 = BitmapFactory.decodeResource(getResources(), R.drawable.b19);
                bmpNext = bmpR19;
                break;
            case 20:
                if (bmpR20 == null)
                    bmpR20 = BitmapFactory.decodeResource(getResources(), R.drawable.b20);
                bmpNext = bmpR20;
                break;
            case 21:
                if (bmpR21 == null)
                    bmpR21 = BitmapFactory.decodeResource(getResources(), R.drawable.b21);
                bmpNext = bmpR21;
                break;
            case 22:
                if (bmpR22 == null)
                    bmpR22 = BitmapFactory.decodeResource(getResources(), R.drawable.b22);
                bmpNext = bmpR22;
                break;
        }
    }

    /**
     * Clears the board and drops 20 tiles on random empty cells, drawing each value from the
     * weight table, then draws the first next value. Callers run ComputeMat afterwards to resolve
     * groups that the fill creates.
     */
    public void CreateRandomGame(){
        score = 0;
        IsGameFinished = false;
        LOCK_DRAWING = true;
        for(int i=0;i<6;i++){
            for(int j=0;j<6;j++)
                mat[i][j] = 0;
        }

        // The board has just been cleared, so only the base weights and the bonus for the current
        // next go into numbers.
        CalculatePossibilityArray();

        double tot=0;
        for(int i=0;i<23;i++){
            tot = tot + numbers[i];
        }
        // Scaling by 100 turns weights into slot counts: value x gets (int)(numbers[x] * 100)
        // slots of ppos, so with next = 1 the 1s take about 4570 of roughly 8976 slots.
        tot = (tot * 100);

        int itot = (int)tot;
        // Slots that the loop below does not fill keep the default 1, which takes up the fractions
        // lost when each weight is truncated.
        int[] ppos = new int[itot];
        for(int i=0;i<itot;i++){
            ppos[i] = 1;
        }

        double[] possib = new double[23];
        for(int i=0;i<23;i++){
            possib[i] = numbers[i] * 100;
        }

        int tcounter = 0;
        for(int x=0;x<23;x++){
            int tc = (int)possib[x];
            if(tc > 0){
                for(int a=0;a<tc;a++){
                    ppos[tcounter] = x;
                    tcounter++;
                }
            }
        }

        int min = 0;
        int max = itot - 1;

        Random random = new Random();
        final Random rDim = new Random();

        // Only 20 of the 36 cells are filled, so the retry loop below can always find an empty
        // cell.
        for(int i=0;i<20;i++){
            int nrand = random.nextInt((max - min) + 1) + min;
            int a,b;
            a = rDim.nextInt(6);
            b = rDim.nextInt(6);
            if(mat[a][b] == 0){
                mat[a][b] = ppos[nrand];
            }
            else{
                while(true){
                    a = rDim.nextInt(6);
                    b = rDim.nextInt(6);
                    if(mat[a][b] == 0){
                        break;
                    }
                }
                mat[a][b] = ppos[nrand];
            }
        }
        // next is drawn from the same weights.
        next = CalculateNext();
        LOCK_DRAWING = false;
    }

    /**
     * Picks a tile value with probability proportional to its slot count in the table built from
     * numbers. CalculatePossibilityArray runs only from CreateRandomGame, so during a game these
     * weights stay as they were set at its start.
     */
    public int CalculateNext(){
        double tot=0;
        for(int i=0;i<23;i++){
            tot = tot + numbers[i];
        }
        tot = (tot * 100);

        int itot = (int)tot;
        int[] ppos = new int[itot];
        for(int i=0;i<itot;i++){
            ppos[i] = 1;
        }

        double[] possib = new double[23];
        for(int i=0;i<23;i++){
            possib[i] = numbers[i] * 100;
        }

        int tcounter = 0;
        for(int x=0;x<23;x++){
            int tc = (int)possib[x];
            if(tc > 0){
                for(int a=0;a<tc;a++){
                    ppos[tcounter] = x;
                    tcounter++;
                }
            }
        }

        int min = 0;
        int max = itot - 1;

        Random random = new Random();
        // min is 0, so the index is uniform over 0 to itot - 1.
        return ppos[random.nextInt((max - min) + 1) + min];
    }

    /**
     * Sets the weight of each tile value: fixed base weights for values 1 to 8, plus the share
     * that each value has among the non-empty cells, plus 10 for the value now waiting as next.
     */
    public void CalculatePossibilityArray() {
        for (int i = 0; i < 23; i++) {  // Initialize
            numbers[i] = 0;
        }
        numbers[0] = 0;
        // The base weights fall as values rise; value 0 and values 9 to 22 get none from here.
        numbers[1] = 35.7;
        numbers[2] = 26.0;
        numbers[3] = 9.0;
        numbers[4] = 4.5;
        numbers[5] = 2.8;
        numbers[6] = 1.0;
        numbers[7] = 0.58;
        numbers[8] = 0.18;

        for(int i=9;i<23;i++){
            numbers[i] = 0;
        }

        int[] number_count = new int[23];
        for(int i=0;i<23;i++){
            number_count[i] = 0;
        }
        int totnumber = 0;
        for(int i=0;i<6;i++){
            for(int j=0;j<6;j++){
                // Cell values are used as indexes here, so they must stay below 23.
                if(mat[i][j] != 0) {
                    number_count[mat[i][j]]++;
                    totnumber++;
                }
            }
        }

        // Each share is at most 1; on an empty board every count is zero, so nothing is divided by
        // totnumber.
        double[] count_possibility = new double[23];
        for(int i=0;i<23;i++){
            if(number_count[i] == 0)
                count_possibility[i] = 0;
            else
                count_possibility[i] = ((double) number_count[i] / totnumber);
        }

        // The waiting value gets a bonus of 10: with next = 1 its weight becomes 35.7 + 10 = 45.7.
        count_possibility[next] += 10;

        // Base weights, shares and the bonus are summed into numbers.
        for(int i=0;i<23;i++){
            numbers[i] = numbers[i] + count_possibility[i];
        }

    }
}
