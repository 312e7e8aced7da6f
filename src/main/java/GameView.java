/*
 * Runs a two-player backgammon game on a full-screen MIDP game canvas, along with its splash
 * screen, menus, option flags, stored statistics and sound playback. A splash thread loads the
 * images behind a progress bar. After that, the List and Form screens call changeState, which
 * starts an animation thread whose gameLoop calls updateGame and render at 25 frames per second.
 * updateGame is a state machine keyed by nextTurn: it rolls dice, moves stones through getTarget
 * and moveStone, and asks computeAiMove for the computer's plan, all working on the shared board,
 * bar and home arrays. Key presses become bit masks in heldKeys, and sounds are cached in parallel
 * slot arrays bounded by a player count and a byte budget.
 */
import com.siemens.mp.resource.Resource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Acts as the canvas, as the command listener of every List and Form it builds, as the listener of
 * its media players, and as the Runnable of three threads (splash, animation and state loader).
 * run and runLoop tell these threads apart by comparing Thread.currentThread() with the stored
 * references.
 */
public class GameView extends GameCanvas implements PlayerListener, Runnable, CommandListener {
    public GameMidlet midlet;
    private Graphics screenGraphics;
    public int[] cx;
    public int[] cy;
    public int viewW;
    public int viewH;
    public int viewX;
    public int viewY;
    protected boolean loopRunning = true;
    // one bit per entry of the actions table
    private static final int[] masks = {
            0x00000001, 0x00000002, 0x00000004, 0x00000008,
            0x00000010, 0x00000020, 0x00000040, 0x00000080,
            0x00000100, 0x00000200, 0x00000400, 0x00000800,
            0x00001000, 0x00002000, 0x00004000, 0x00008000,
            0x00010000, 0x00020000, 0x00040000, 0x00080000,
            0x00100000, 0x00200000, 0x00400000, 0x00800000,
            0x01000000
    };
    /**
     * Setting this to null, as stopThread does, ends gameLoop, because the loop only continues
     * while the running thread is the one stored here.
     */
    protected Thread animThread;
    private int msBetweenFrame;
    /**
     * When set, the next gameLoop iteration switches to the state returned by computeLevel and
     * leaves the loop; changeState clears it again.
     */
    public static boolean exitThread;
    /**
     * Read when a hidden game is shown again: gameLoop resumes only when this is set, and
     * otherwise goes back to the menu; gameLoop clears it after use.
     */
    public static boolean musInThread;
    public byte[] gameIcon;
    Thread splashThread;
    public Image backImg;
    public Image loadImg;
    public Image cursorImg;
    /**
     * Loading progress from 0 to 100, drawn by drawFrame while resourcesLoaded is false.
     */
    public int barProgress;
    /**
     * Set only when loadImages returns without throwing; until then drawFrame shows the progress
     * bar and checkInput ignores keys on the splash screen.
     */
    boolean resourcesLoaded;
    /**
     * Screen state as passed to changeState: 1 and 8 show the main menu, 2 the running game, 3
     * scores, 4 help, 5 about, 6 options, and 7 and 9 the splash screen.
     */
    int state = 7;
    /**
     * State to return to after a dialog or a menu/no command; changeState stores the old state
     * here, and several handlers overwrite it before showing a confirmation.
     */
    int lastState = 7;
    boolean started;
    protected int barColor;
    protected int barX;
    protected int barY;
    protected int barWidth;
    protected int barHeight;
    protected int colorFill;
    /**
     * Top-left corner and size of the blinking marker in the bottom-right corner of the splash
     * screen.
     */
    int cursX;
    int cursY;
    int cursWidth;
    int cursHeight;
    boolean blink;
    // key codes; the index of a key selects its bit in masks
    private int[] actions = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, 0, -12, 0, 0, -3, -4, -1, -2, -5, -5, 42, 48, 35};
    private int[] actionValues = {0x800000, 0x050000, 0x040000, 0x060000, 0x010000, 0x100000, 0x020000, 0x090000, 0x080000, 0xA0000, 0x400000, 0x1000000};
    Command backCmd;
    Command startCmd;
    /**
     * Indices of the sound, music, vibration and backlight options in settings, with -1 meaning
     * the option is absent. assignIndices assigns only the first two.
     */
    protected int sfxSetting = -1;
    protected int mscSetting = -1;
    protected int vibSetting = -1;
    protected int bklSetting = -1;
    /**
     * Captions of extra options listed after the built-in ones; each takes one settings slot.
     */
    String[] ext;
    boolean[] settings;
    /**
     * Digits typed so far, four bits per key, compared against the first codeCount entries of
     * codes.
     */
    private int sequence;
    private int[] codes;
    private int codeCount;
    long time;
    long lastTime;
    /**
     * True while this canvas is the current screen as set through showScreen; hideNotify acts only
     * then.
     */
    boolean canvasShown;
    protected long heldKeys;
    protected long pressedKeys;
    /**
     * State that was active when the canvas was hidden, or -1 once showNotify or gameLoop has
     * handled the return.
     */
    int hiddenState;
    static final String[] types = {"mid", "wav", "amr", "mmf", "spf", "mp3"};
    static final String[] contentTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mp3"};
    /**
     * Sound cache slots. These six arrays are parallel and indexed by slot; playerCount slots are
     * in use and slotCapacity are allocated.
     */
    Player[] players;
    InputStream[] soundStreams;
    int[] soundTypes;
    short[] soundIds;
    short[] useCounts;
    boolean[] playing;
    int slotCapacity;
    int playerCount;
    /**
     * Limits checked before every prefetch: at most maxPlayers players prefetched or started, and
     * at most maxBytes of cached sound data.
     */
    public int maxPlayers;
    public int prefetchedCount;
    public int maxBytes;
    public int bytesInUse;
    /**
     * When true, an evicted player is only stopped and deallocated instead of closed; closePlayer
     * ignores this while bytesInUse is above maxBytes.
     */
    boolean autoback;
    /**
     * Set once a sound starts, and cleared by stopSounds or by a player's end event; while it is
     * set, playSoundLoop starts nothing.
     */
    boolean blocked;
    /**
     * One counter shared by all players, holding the loop count of the sound started last.
     */
    int loopsLeft;
    /**
     * Menu captions. handleCommandAction compares the selected row with these fields by reference,
     * so the List must contain these same String objects.
     */
    String playText;
    String newGameText;
    String helpText;
    String aboutText;
    String scoresText;
    String optionsText;
    String exitText;
    public Command menuCmd;
    public Command yesCmd;
    public Command noCmd;
    public Command camCmd;
    public Command backKeyCmd;
    public Form aboutForm;
    public Form helpForm;
    public Form confirm;
    List menu;
    public List startMenu;
    Image[] menuIcons;
    /**
     * Caption of the last selected main-menu row; exitText here marks the confirm Form as the exit
     * question.
     */
    String lastMenuChoice;
    Thread stateThread;
    /**
     * State the stateThread switches to when it runs.
     */
    int nextState;
    public Image imgBoard;
    public Image[] imgStones = new Image[2];
    public Image[] imgStonesHome = new Image[2];
    public Image imgDice;
    public Image imgDiceRoll;
    public Image imgCube;
    public Image imgCursor;
    public Image imgTarget;
    public Image imgOpponents;
    public Image imgStatsBack;
    public Image imgCursorHome;
    public Image imgTargetHome;
    public Image imgFrame;
    public Image imgFont;
    public Sprite sptDice;
    public Sprite sptCube;
    public Sprite sptDiceRoll;
    public Sprite sptOpponent;
    public Sprite sptFrame;
    public Sprite sptFont;
    /**
     * Stone count on each of the 24 points, index 0 being point 1; the owner of the stones is in
     * boardStone.
     */
    public int[] board = new int[24];
    /**
     * Owner of each point: 0 when empty, otherwise color + 1, so 1 for colour 0 and 2 for colour
     * 1.
     */
    public int[] boardStone = new int[24];
    public int[] bar = new int[2];
    /**
     * Stones of each colour already borne off; 15 ends the game.
     */
    public int[] homeCount = new int[2];
    /**
     * Stones of each colour in its home board (points 19–24 for colour 0, points 1–6 for colour
     * 1). Bearing off is allowed once this plus homeCount reaches 15.
     */
    public int[] homeBoardCount = new int[2];
    /**
     * Two position snapshots used by computeAiMove: slot 0 at offset 0 and slot 1 at offset 24 in
     * the point arrays, or at offset 2 in the per-colour arrays.
     */
    public int[] boardSave = new int[48];
    public int[] boardSaveStone = new int[48];
    public int[] barSave = new int[4];
    public int[] homeCountSave = new int[4];
    public int[] homeBoardSave = new int[4];
    /**
     * The best plan found by the current search: how many dice it uses and its evaluate rating.
     */
    public int bestMoveCount = 0;
    public int bestRating = 0;
    /**
     * Face of each die, and how often each can still be used: 1 normally, 2 each on doubles,
     * giving four moves.
     */
    public int[] dice = new int[2];
    public int[] diceLeft = new int[2];
    /**
     * Step of the turn state machine in updateGame.
     */
    public int nextTurn = 0;
    /**
     * Side to move, 0 or 1; in a game against the computer, colour 1 is the computer.
     */
    public int color = 0;
    /**
     * Selected point for each colour: 1..24 on the board, above 24 for the bearing-off tray, or -1
     * when autoSelect finds no stone.
     */
    public int[] cursorPos = new int[2];
    /**
     * Point a stone is taken from in moveStone: 1..24, or 0 for the bar.
     */
    public int aktpos = 0;
    /**
     * Source point of the computer's planned move for die 0 and for die 1: 0 for the bar, -1 when
     * there is none.
     */
    public int[] aiMove = new int[2];
    /**
     * Destination for each die from the selected point, as returned by getTarget; 0 means the die
     * has no legal move.
     */
    public int[] targetPos = new int[2];
    public int[] points = new int[2];
    /**
     * cubeValue is an exponent: a game is worth 1 << cubeValue points, and the cube shows
     * 2^cubeValue. cubeOwner is the colour allowed to double next.
     */
    public int cubeValue;
    public int cubeOwner;
    public int animClock = 0;
    public int winner = -1;
    /**
     * Destination index of the stone being animated, above 23 when it is borne off, or -1 when
     * none is moving. drawGame leaves that stone out of its stack until it arrives.
     */
    public int indexPos;
    public int[] animTarget = new int[2];
    public int[] animPos = new int[2];
    public int[] animDir = new int[2];
    public int movingColor;
    public int[] diceRollPos = new int[4];
    public int[] diceRollDir = new int[4];
    /**
     * Selects the row of the evaluation tables and the opponent picture; always 0 to 2.
     */
    public int difficulty = 0;
    /**
     * Hit bonuses collected during simulated moves; evaluate adds it to the rating.
     */
    public int moveBonus = 0;
    public int pieceWidth;
    public int pieceHeight;
    /**
     * For each difficulty: games won by colour 0 and by colour 1, then points won by colour 0 and
     * by colour 1.
     */
    public int[][] stats = new int[3][4];
    public int rollFrame = 0;
    public int rollTimer = 0;
    public int scrollLine = 0;
    public int visibleLines = 0;
    public int charWidth;
    public int charHeight;
    public int aiDelay = 0;
    /**
     * Sub-pixel remainder of each animated coordinate, in thousandths of a pixel, so the movement
     * speed does not depend on the frame time.
     */
    public long[] animRemainder = new long[2];
    public long[] rollRemainder = new long[4];
    /**
     * Key bits seen at the previous updateGame call, used to detect new presses.
     */
    public long lastKeys;
    /**
     * True while a message box is shown. Each turn step shows its message once, then waits in the
     * same step for the confirm key.
     */
    public boolean mesChat = false;
    public boolean practiceRequested = false;
    public boolean vsComputer = false;
    public boolean cannotMove = false;
    public boolean computerTurn = false;
    public boolean doubleAccepted = false;
    public boolean pieceMoving = false;
    public boolean diceRolling = false;
    public boolean messageOpen = false;
    public boolean rollSoundPending = false;
    public boolean reverseAiOrder = false;
    public boolean pauseAfterRound = false;
    public boolean mesScrolls = false;
    public boolean pauseAfterMove = false;
    public boolean reloadOptions = false;
    /**
     * Resting top-left x,y of die 0, then of die 1.
     */
    public static final int[] diceXY = {58, 65, 58, 96};
    public static final int[] homeX = {126, 6};
    public static final int[] homeY = {11, 11};
    public static final int[] cubeX = {12, 108};
    public static final int[] cubeY = {159, 159};
    public static final int[] animSpeed = {75, 75};
    /**
     * Position of the first bar stone of each colour; colour 0 stacks to the right and colour 1 to
     * the left.
     */
    public static final int[] barStoneX = {7, 117};
    public static final int[] barStoneY = {83, 83};
    /**
     * Start x,y where rolling dice appear for side 0 and side 1, at or beyond the edges of the
     * 176-pixel-high view.
     */
    public static final int[] diceStartXY = {-16, 175, 177, 26};
    public static final int[] opponentXY = {40, 60};
    // computer evaluation weights, one row per difficulty
    public static final int[][] blotPenalty = {{0, -3, -5, -7}, {-2, -5, -8, -15}, {0, -3, -5, -7}};
    /**
     * In these tables, the column is the quarter of the board the blot sits in, counted from the
     * owner's start: i / 6 for colour 0 and (23 - i) / 6 for colour 1.
     */
    public static final int[][] nearThreat = {{0, -1, -2, -4}, {-2, -4, -6, -8}, {-1, -4, -6, -8}};
    public static final int[][] farThreat = {{0, -1, -2, -2}, {-1, -3, -4, -5}, {0, -2, -3, -4}};
    /**
     * Subtracted from moveBonus when a simulated move hits, using column (24 - destination point)
     * / 6, so hits lower the rating that the computer minimises.
     */
    public static final int[][] hitBonus = {{6, 8, 10, 12}, {1, 2, 3, 4}, {0, 2, 4, 6}};
    /**
     * Per difficulty: the bonus for each occupied point, the weight of each pip still to travel,
     * and the weight of each stone borne off.
     */
    public static final int[] pointBonus = {2, 2, 2};
    public static final int[] pipWeight = {-1, -1, -1};
    public static final int[] homeWeight = {10, 10, 10};
    /**
     * Fixed at construction; getHeight always returns 176, so gameViewHeight is 176.
     */
    public final int gameViewWidth = getWidth();
    public final int gameViewHeight = getHeight();
    /**
     * Left edge of the 120-pixel-wide message box: (width - 120) / 2, since subtraction binds
     * tighter than the shift.
     */
    public final int mesX = gameViewWidth - 120 >> 1;
    public String message = "";
    /**
     * Line and word being built by startMessage; fmZeilen receives the finished lines.
     */
    public String messageZeile = "";
    public String messageWort = "";
    public Vector fmZeilen = new Vector();
    /**
     * mesMode 0 shows one soft key and 1 shows two choices; mesFocus is the chosen one, 0 for the
     * left and 1 for the right.
     */
    public int mesMode = 0;
    public int mesFocus = 0;
    /**
     * Reused: startMessage stores the message length here, and drawMessage stores the x centre of
     * the soft key it is drawing.
     */
    public int mesPos = 0;
    public int softKey1Text = 210;
    public int softKey2Text = 212;
    public GameMidlet owner;
    /**
     * Off-screen image used only while the game state is drawn; render creates it on first use.
     */
    Image offscreen = null;
    Graphics offgr = null;

    /**
     * Switches to full-screen mode before the size is read, so the viewport and the buffer
     * graphics cover the whole canvas.
     */
    public void attach(GameMidlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        setViewport(0, 0, getWidth(), getHeight());
        screenGraphics = getGraphics();
    }

    /**
     * Draws into the canvas buffer and flushes it. If drawing throws, the frame is not flushed and
     * a new Graphics is fetched for the next frame.
     */
    public void repaintFrame() {
        try {
            render(screenGraphics);
            flushGraphics();
        } catch (Exception e) {
            screenGraphics = getGraphics();
        }
    }

    public void paint(Graphics g) {
        super.paint(g);
    }

    /**
     * cx and cy are dropped when the size changes, so they must be rebuilt for the new size.
     */
    public void setViewport(int x, int y, int w, int h) {
        this.viewX = x;
        this.viewY = y;
        if (w != this.viewW || h != this.viewH) {
            this.cy = null;
            this.cx = null;
        }
        this.viewW = w;
        this.viewH = h;
    }

    public int getWidth() {
        return super.getWidth();
    }

    /**
     * Always 176 whatever the screen size; the layout constants and the message box size assume
     * this height.
     */
    public int getHeight() {
        return 176;
    }

    public void onOption(int which, boolean state) {
    }

    /**
     * Places the loading bar in the middle third of the width, 144 pixels down, and the 10x7
     * marker in the bottom-right corner, then rewrites the key tables. Afterwards, actions indices
     * 14 to 21 hold the codes -4, -1, -61, -62, -59, -60, -26 and -5, which the bit masks in
     * updateGame rely on; for example, bit 0x100000 is index 20, code -26.
     */
    public void initGame(GameMidlet midlet) {
        attach(midlet);
        gameIcon = GameMidlet.readResource(5);
        barX = getWidth() / 3;
        barY = 144;
        barWidth = getWidth() / 3;
        barHeight = 6;
        this.barColor = 0x000000;
        this.colorFill = 0xffffff;
        cursWidth = 10;
        cursHeight = 7;
        cursX = getWidth() - cursWidth;
        cursY = getHeight() - cursHeight;
        actionValues[0] = 0x800000;
        actionValues[1] = 0x050000;
        actionValues[2] = 0x040000;
        actionValues[3] = 0x060000;
        actionValues[4] = 0x010000;
        actionValues[5] = 0x100000;
        actionValues[6] = 0x020000;
        actionValues[7] = 0x090000;
        actionValues[8] = 0x080000;
        actionValues[9] = 0xA0000;
        actionValues[10] = 0x400000;
        actionValues[11] = 0x1000000;
        // Indices 0 and 23, 10 and 22, and 11 and 24 share a key code, so pressing '0', '*' or '#'
        // sets two mask bits at once.
        actions[0] = 48;
        actions[1] = 49;
        actions[2] = 50;
        actions[3] = 51;
        actions[4] = 52;
        actions[5] = 53;
        actions[6] = 54;
        actions[7] = 55;
        actions[8] = 56;
        actions[9] = 57;
        actions[10] = 42;
        actions[11] = 35;
        actions[12] = 0;
        actions[13] = -12;
        actions[14] = -4;
        actions[15] = -1;
        actions[16] = -61;
        actions[17] = -62;
        actions[18] = -59;
        actions[19] = -60;
        actions[20] = -26;
        actions[21] = -5;
        actions[22] = 42;
        actions[23] = 48;
        actions[24] = 35;
        assignIndices();
    }

    /**
     * Gives sound effects index 0 and music index 1, reserves one slot after them for each ext
     * caption, and sizes settings to match. vibSetting and bklSetting keep -1, so the options list
     * shows two rows plus ext.
     */
    int assignIndices() {
        int count = 0;
        sfxSetting = count++;
        mscSetting = count++;
        if (ext != null) {
            count += ext.length;
        }
        settings = new boolean[count];
        return count;
    }

    public boolean[] getFlags() {
        return settings;
    }

    /**
     * Reads the "cfg" string, one '1' or '0' per setting, and uses "1111" when nothing is stored.
     * Extra characters are ignored, and settings without a character stay false. applyFlags goes
     * from the last index down, and setFlag makes effects and music exclusive, so the default ends
     * with effects on and music off: index 1 turns music on, then index 0 turns effects on and
     * music off again.
     */
    void loadFlags() {
        String flags = midlet.readSetting("cfg");
        if (flags == null) {
            flags = "1111";
        }
        for (int i = 0; i < Math.min(flags.length(), settings.length); i++) {
            settings[i] = (flags.charAt(i) == '1');
        }
        applyFlags(settings);
    }

    /**
     * Stores one '1' or '0' per setting in index order, the same format loadFlags reads.
     */
    void saveFlags() {
        StringBuffer flags = new StringBuffer();
        for (int i = 0; i < settings.length; i++) {
            flags.append(settings[i] ? '1' : '0');
        }
        midlet.writeSetting("cfg", flags.toString(), true);
    }

    /**
     * Passes every flag through setOption so the midlet switches and the option icons follow,
     * highest index first.
     */
    public void applyFlags(boolean[] flags) {
        for (int i = flags.length - 1; i >= 0; i--) {
            setOption(i, flags[i]);
        }
    }

    /**
     * Mirrors the flag into the midlet. Switching effects or music on while the other is on turns
     * the other off through setOption, and switching either off stops every cached player. ext
     * indices are only stored.
     */
    public void setFlag(int which, boolean state) {
        settings[which] = state;
        if (which == sfxSetting) {
            midlet.sfxOn = state;
            if (state && (mscSetting != -1) && midlet.musicOn) {
                setOption(mscSetting, false);
            }
            if (!state) {
                stopSounds(1);
            }
        } else if (which == mscSetting) {
            midlet.musicOn = state;
            if (state && (sfxSetting != -1) && midlet.sfxOn) {
                setOption(sfxSetting, false);
            }
            if (!state) {
                stopSounds(0);
            }
        } else if (which == vibSetting) {
            midlet.vibrateOn = state;
        } else if (which == bklSetting) {
            midlet.flagOn = state;
            onOption(0, state);
        }
    }

    public boolean getFlag(int which) {
        return settings[which];
    }

    /**
     * First tries Image.createImage with the PNG resource name. If that throws or yields null, it
     * decodes the bytes from GameMidlet.readResource, and it throws IOException when there are
     * none.
     */
    public Image loadImage(int resId) throws IOException {
        try {
            Image image = Image.createImage(GameMidlet.resourceName(resId, "png"));
            if (image != null) return image;
        } catch (Exception e) {
        }
        byte[] data = GameMidlet.readResource(resId);
        Image image;
        if (data != null) {
            image = Image.createImage(data, 0, data.length);
        } else {
            throw new IOException();
        }
        return image;
    }

    /**
     * 25 fps gives 40 ms; an fps of 0 would throw ArithmeticException.
     */
    public void setFrameRate(int fps) {
        msBetweenFrame = 1000 / fps;
    }

    /**
     * Body of both the splash thread and the animation thread. Each branch runs only while its
     * thread is still the stored one, so stopThread, or storing a new thread, ends it.
     */
    public void runLoop() {
        Thread currentThread = Thread.currentThread();
        if (currentThread == splashThread) {
            // Images are loaded only on the first pass; a later splash, after showNotify or state
            // 9, only blinks.
            if (!resourcesLoaded) {
                loadSplash();
                try {
                    loadImages();
                    resourcesLoaded = true;
                } catch (Exception e) {
                }
                if (startCmd != null) {
                    addCommand(startCmd);
                }
            }
            // Toggles the marker every 250 ms, and after 20 ticks, about five seconds, moves on to
            // the menu by itself.
            int showCount = 0;
            while (Thread.currentThread() == splashThread) {
                try {
                    Thread.sleep(250);
                } catch (Exception e) {
                }
                blink = !blink;
                repaintFrame();
                showCount++;
                if (showCount == 20) {
                    onAction(1);
                    break;
                }
            }
        } else if (currentThread == animThread) {
            // The splash-only images are dropped while holding the canvas lock, which drawFrame
            // and render also take.
            synchronized (this) {
                cursorImg = null;
                loadImg = null;
                System.gc();
            }
            gameLoop();
        }
    }

    public void setProgress(int progress) {
        barProgress = progress;
        repaintFrame();
    }

    public void drawOverlay(Graphics g) {
    }

    /**
     * Fills with colorFill and centres backImg, so a smaller image gets a solid border.
     */
    private final void drawBackground(Graphics g) {
        g.setColor(colorFill);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (backImg != null) {
            g.drawImage(backImg, (getWidth() - backImg.getWidth()) / 2, (getHeight() - backImg.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * In state 7, draws the splash screen; any other non-game state goes to drawOverlay. The
     * background is drawn once and then released. GameCanvas keeps its buffer between flushes, so
     * later frames only repaint the bar area and the marker over it.
     */
    public synchronized void drawFrame(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        if (state == 7) {
            if (backImg != null) {
                drawBackground(g);
                backImg = null;
            }
            if (resourcesLoaded) {
                // After loading, loadImg is the strip of background behind the bar, so drawing it
                // erases the bar.
                if (loadImg != null) {
                    g.drawImage(loadImg, barX, barY, Graphics.TOP | Graphics.LEFT);
                }
                drawCursor(g);
            } else {
                // The fill width is (barProgress - 1) * barWidth / 100; with barWidth 40 and
                // progress 50 that is 19 pixels. At 0 nothing is drawn.
                if (barProgress > 0) {
                    g.setColor(barColor);
                    g.fillRect(barX, barY, (barProgress - 1) * (barWidth) / 100, barHeight);
                    g.setColor(colorFill);
                    g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
                }
            }
        } else {
            drawOverlay(g);
        }
    }

    public void drawCursor(Graphics g) {
        if (blink && backCmd == null) {
            for (int i = 0; i < 5; i++) {
                g.setColor(colorFill);
                g.drawLine(cursX + i + 1, cursY + i + 1, cursX + 9 - i, cursY + i + 1);
                g.setColor(barColor);
                g.drawLine(cursX + i, cursY + i, cursX + 8 - i, cursY + i);
            }
        } else if (cursorImg != null) {
            g.drawImage(cursorImg, cursX, cursY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Shows resource 0 for four seconds, then makes resource 2 the background and copies the parts
     * of it behind the bar and the marker into loadImg and cursorImg. The copy offset is the
     * centring offset minus the patch position. Exceptions are swallowed, so later images may be
     * missing.
     */
    public void loadSplash() {
        try {
            backImg = loadImage(0);
            repaintFrame();
            Thread.sleep(4000);
        } catch (Exception e) {
        }
        try {
            backImg = loadImage(2);
            loadImg = Image.createImage(barWidth, barHeight);
            Graphics hostGr = loadImg.getGraphics();
            hostGr.setColor(colorFill);
            hostGr.fillRect(0, 0, barWidth, barHeight);
            hostGr.drawImage(backImg, (getWidth() - backImg.getWidth()) / 2 - barX, (getHeight() - backImg.getHeight()) / 2 - barY, Graphics.TOP | Graphics.LEFT);
            cursorImg = Image.createImage(cursWidth, cursHeight);
            Graphics cursGr = cursorImg.getGraphics();
            cursGr.setColor(colorFill);
            cursGr.fillRect(0, 0, cursWidth, cursHeight);
            cursGr.drawImage(backImg, (getWidth() - backImg.getWidth()) / 2 - cursX, (getHeight() - backImg.getHeight()) / 2 - cursY, Graphics.TOP | Graphics.LEFT);
            repaintFrame();
        } catch (Exception e) {
        }
    }

    /**
     * Passes the higher of the two match scores to the midlet.
     */
    public int computeLevel() {
        return midlet.levelFor(getBestScore());
    }

    /**
     * Frame loop of the animation thread: measures elapsed time, updates the game, repaints, then
     * sleeps for the rest of the frame.
     */
    public void gameLoop() {
        lastTime = System.currentTimeMillis();
        // Returning from a hidden game: unless musInThread is set, the game is left for the menu
        // (state 8) instead of resumed.
        if (hiddenState == 2) {
            hiddenState = -1;
            if (!musInThread) {
                onAction(8);
                return;
            }
            musInThread = false;
        }
        while (Thread.currentThread() == animThread) {
            long start = System.currentTimeMillis();
            // elapsed includes the previous frame's sleep, so game time follows wall-clock time.
            long elapsed = start - lastTime;
            lastTime = start;
            time += elapsed;
            // blink flips every 250 ms of accumulated time.
            blink = ((time / 250) & 1) == 0;
            if (exitThread) {
                onAction(computeLevel());
                lastState = 1;
                break;
            }
            try {
                // An exception from updateGame ends the loop; a new animation thread is started
                // only by changeState(2) or showNotify.
                updateGame(elapsed);
            } catch (Exception e) {
                break;
            }
            // Presses count for one frame, so they are cleared once updateGame has seen them.
            pressedKeys = 0;
            repaintFrame();
            try {
                if (msBetweenFrame > 0) {
                    // Sleeps for the rest of the 40 ms frame, but at least 5 ms even when the
                    // frame overran.
                    long todelay = msBetweenFrame - (System.currentTimeMillis() - start);
                    Thread.sleep(Math.max(5, todelay));
                } else {
                    Thread.yield();
                }
            } catch (Exception e) {}
        }
    }

    public int getScreenState() {
        return state;
    }

    /**
     * Does nothing if the screen is already current. canvasShown records whether the canvas itself
     * is being shown, which hideNotify checks.
     */
    public void showScreen(Displayable screen) {
        Display disp = Display.getDisplay(midlet);
        if (disp.getCurrent() == screen) {
            return;
        }
        canvasShown = (screen == this);
        if (disp != null) {
            disp.setCurrent(screen);
        }
    }

    /**
     * Stops both loop threads and clears all key bits before switching, so no input carries over
     * into the new screen.
     */
    public void changeState(int newState) {
        lastState = state;
        stopThread();
        pressedKeys = 0;
        heldKeys = 0;
        exitThread = false;
        switch (newState) {
            // Case 1 swaps the start command for back and falls through into case 8, so both show
            // the main menu.
            case 1:
                if (startCmd != null) {
                    removeCommand(startCmd);
                    addCommand(backCmd);
                }
            case 8:
                backImg = null;
                buildMainMenu();
                showMenu();
                break;
            // The first entry starts a new game, and later entries call onResume. lastState
            // becomes 8, so menu and no commands return to the main menu.
            case 2:
                if (!started) {
                    if (!isTrial()) {
                        newGame();
                    } else {
                        onEnterGame();
                    }
                } else {
                    onResume();
                }
                lastState = 8;
                started = true;
                startThread();
                showMain();
                break;
            case 3:
                showScores();
                break;
            case 4:
                cycleForm();
                break;
            case 5:
                showAbout();
                break;
            case 6:
                buildOptions();
                break;
            // State 9 loads resource -1 as the background and sets the state early for the
            // repaint, then falls through to case 7 to start a splash thread.
            case 9:
                try {
                    backImg = loadImage(-1);
                } catch (Exception e) {
                }
                state = newState;
                repaintFrame();
            case 7:
                showScreen(this);
                splashThread = new Thread(this);
                splashThread.start();
                break;
            default:
                break;
        }
        // Set after the switch, so the handlers above still see the old state through
        // getScreenState.
        state = newState;
    }

    public void onEnterGame() {
    }

    public void onResume() {
    }

    public void onPressed(long keyName) {
        checkInput(keyName);
    }

    public void onReleased(long keyName) {
    }

    /**
     * On the splash, any mapped key leads to the menu once loading is done. In game, bits 0x4000
     * and 0x2000, actions indices 14 and 13 (codes -4 and -12), leave for the menu; handleCommand
     * passes 0x4000 for its commands.
     */
    public void checkInput(long keyName) {
        if (state == 7) {
            if (resourcesLoaded) {
                onAction(1);
            }
        } else if (state == 2) {
            if (((keyName & 0x00004000L) > 0) || ((keyName & 0x00002000L) > 0)) {
                onAction(8);
            }
        }
    }

    public long getHeldKeys() {
        return heldKeys;
    }

    /**
     * ORs the mask bit of every actions entry equal to the key. For example, '5' (53, index 5)
     * gives 0x20, '#' (35) gives 0x800 | 0x1000000, and an unmapped key gives 0.
     */
    int mapKeyMask(int key) {
        int bits = 0;
        for (int i = 0; i < actions.length; i++) {
            if (key == actions[i]) {
                bits |= masks[i];
            }
        }
        return bits;
    }

    /**
     * Digits become 0–9, '*' becomes 10 and '#' 11. Each value is shifted into sequence four bits
     * at a time, so typing 1, 2, 3 builds 0x123. Any other key sets sequence to 0, and shifting in
     * the 0 keeps it 0.
     */
    public void keyPressed(int key) {
        int value = 0;
        switch (key) {
            case 42:
                value = 10;
                break;
            case 35:
                value = 11;
                break;
            case 48:
                value = 0;
                break;
            case 49:
                value = 1;
                break;
            case 50:
                value = 2;
                break;
            case 51:
                value = 3;
                break;
            case 52:
                value = 4;
                break;
            case 53:
                value = 5;
                break;
            case 54:
                value = 6;
                break;
            case 55:
                value = 7;
                break;
            case 56:
                value = 8;
                break;
            case 57:
                value = 9;
                break;
            default:
                sequence = 0;
        }
        sequence = (sequence << 4) | value;
        // A match calls onCodeEntered with the code's index and starts a new sequence.
        for (int i = 0; i < codeCount; i++) {
            if (codes[i] == sequence) {
                onCodeEntered(i);
                sequence = 0;
                break;
            }
        }
        int bits = mapKeyMask(key);
        // heldKeys holds keys until release. pressedKeys collects this frame's presses and is
        // cleared after each update.
        pressedKeys |= bits;
        heldKeys |= bits;
        if (bits != 0) {
            onPressed(bits);
        }
    }

    public void onCodeEntered(int code) {
    }

    /**
     * Clears the key's bits from heldKeys; pressedKeys keeps them until the end of the frame.
     */
    public void keyReleased(int key) {
        int bits = mapKeyMask(key);
        heldKeys &= (~bits);
        if (bits != 0) {
            onReleased(bits);
        }
    }

    /**
     * Runs at minimum priority, so the UI and command threads get time before the game loop.
     */
    void startThread() {
        animThread = new Thread(this);
        animThread.setPriority(Thread.MIN_PRIORITY);
        animThread.start();
    }

    public void restartState() {
        onAction(lastState);
    }

    /**
     * Only drops the references; the running loops see the change at their next check and return.
     */
    public void stopThread() {
        animThread = null;
        splashThread = null;
    }

    public void quit() {
        midlet.destroyApp(true);
    }

    /**
     * Resumes what hideNotify stopped: states 7 and 9 get a new splash thread, and state 2 gets a
     * new animation thread if none is stored.
     */
    public void showNotify() {
        if ((hiddenState != 7) && (hiddenState != 9)) {
            if ((hiddenState == 2) && (animThread == null)) {
                startThread();
            }
        } else {
            splashThread = new Thread(this);
            splashThread.start();
            hiddenState = -1;
        }
    }

    /**
     * Acts only while the canvas itself was shown. showScreen clears canvasShown before switching
     * to a List or Form, so that switch does not overwrite hiddenState.
     */
    public void hideNotify() {
        if (canvasShown) {
            stopThread();
            hiddenState = state;
            canvasShown = false;
        }
    }

    public String getText(int resId) {
        return midlet.getText(resId);
    }

    /**
     * Marks the match as over, so the next play entry starts a new game, and shows the menu.
     */
    public void endGame() {
        started = false;
        onAction(1);
    }

    public boolean isStarted() {
        return started;
    }

    public void handleCommand(Command command, Displayable screen) {
        if ((command == backCmd) || (command == startCmd)) {
            checkInput(0x00004000L);
        }
    }

    /**
     * Sets up five sound slots and the cache limits: at most 6 players prefetched and 32000 bytes
     * cached. Evicted players are closed fully, because autoback is false.
     */
    public void startWith(GameMidlet midlet) {
        initGame(midlet);
        this.midlet = midlet;
        resizePlayers(5);
        maxPlayers = 6;
        autoback = false;
        maxBytes = 32000;
    }

    public void playSound(int channel, int soundId) {
        playSound(channel, soundId, 1, false);
    }

    /**
     * A loopCount of -1 loops until stopped; the gain is 100, so the volume is left as it is.
     */
    public void playSound(int channel, int soundId, int loopCount, boolean noClose) {
        playSoundLoop(channel, soundId, loopCount, noClose, 100);
    }

    // channel 0 is music, every other channel is an effect
    public void playSoundLoop(int channel, int soundId, int loopCount, boolean noClose, int gain) {
        // Music (channel 0) needs musicOn and effects need sfxOn. A negative channel passes only
        // the last test, so it plays when either is on.
        if (channel == 0 && !midlet.musicOn || channel >= 1 && !midlet.sfxOn || !midlet.musicOn && !midlet.sfxOn) {
            return;
        }
        if (blocked) {
            return;
        }
        try {
            int index = preparePlayer(soundId);
            playing[index] = true;
            // Only the most recent sound's loop count is tracked, since loopsLeft is shared.
            loopsLeft = loopCount;
            players[index].setLoopCount(loopCount);
            if (gain < 100) {
                try {
                    VolumeControl vc = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
                    vc.setLevel(gain);
                } catch (Exception e) {
                }
            }
            try {
                // Rewinds, so a cached player restarts from the beginning; a player that cannot
                // seek keeps its position.
                players[index].setMediaTime(0);
            } catch (Exception e) {
            }
            players[index].start();
            // useCounts counts uses, and the least used player is evicted first.
            useCounts[index]++;
            blocked = true;
        } catch (Exception e) {}
    }

    /**
     * Stops every cached player and clears blocked; the argument does not limit which players
     * stop.
     */
    public void stopSounds(int i) {
        loopsLeft = 0;
        for (int j = 0; j < playerCount; j++) {
            if (players[j] != null) {
                try {
                    players[j].stop();
                } catch (MediaException mediaException) {}
            }
        }
        blocked = false;
    }

    /**
     * Handles end, stop, unavailable and close events. For a playing slot, endOfMedia is ignored
     * while loopsLeft is -1; otherwise loopsLeft is decremented, and the slot is released once it
     * reaches 0. blocked is cleared unless one of the early returns is taken, even for players not
     * in the cache.
     */
    public void playerUpdate(Player player, String eventType, Object eventData) {
        if (eventType.equals("endOfMedia") || eventType.equals("stopped") || eventType.equals("deviceUnavailable") || eventType.equals("closed")) {
            int i = 0;
            for (;
                 i < playerCount && players[i] != player;
                 i++) {
            }
            if (i < playerCount) {
                if (playing[i]) {
                    if (eventType.equals("endOfMedia") && loopsLeft == -1) {
                        return;
                    }
                    loopsLeft--;
                    if (loopsLeft > 0) {
                        return;
                    }
                    playing[i] = false;
                    releasePlayer(soundIds[i]);
                }
            }
            blocked = false;
        }
    }

    /**
     * Returns the slot for a sound id, loading and prefetching it as needed. An existing slot for
     * the id is reused; otherwise a free slot is taken with a use count of 0. Bytes are read once
     * per slot and kept as a ByteArrayInputStream, which reset rewinds for a new Player. A player
     * is created only when the slot has none, for example after closePlayer, and it reports to
     * this listener.
     */
    public int preparePlayer(int id) throws MediaException, IOException {
        int index = findPlayer(id);
        if (index == -1) {
            index = allocPlayer();
            soundIds[index] = (short) id;
            useCounts[index] = 0;
        }
        if (soundStreams[index] == null) {
            byte[] fdat = GameMidlet.readResource(id);
            int typeIndex;
            if (fdat == null) {
                // Tries each extension in types order. The index also selects the MIME type in
                // contentTypes, so both arrays must stay parallel.
                for (typeIndex = 0; typeIndex < types.length; typeIndex++) {
                    fdat = GameMidlet.readFile(GameMidlet.resourceName(id, types[typeIndex]));
                    if (fdat != null) {
                        break;
                    }
                }
                if (fdat == null) {
                    throw new IOException();
                }
            } else {
                // Data from readResource takes its type index from midlet.storeSize() - 3, which
                // also selects the content type below.
                typeIndex = midlet.storeSize() - 3;
            }
            // Counted against maxBytes; releasePlayer or closePlayer subtract the same amount
            // through available() after a reset.
            bytesInUse += fdat.length;
            soundStreams[index] = new ByteArrayInputStream(fdat);
            soundTypes[index] = typeIndex;
        }
        soundStreams[index].reset();
        if (players[index] == null) {
            players[index] = Manager.createPlayer(soundStreams[index], contentTypes[soundTypes[index]]);
            players[index].addPlayerListener(this);
        }
        prefetchPlayer(index);
        return index;
    }

    /**
     * Closes the slot's player, returns its bytes and frees the slot by setting its id to 0.
     */
    public void releasePlayer(int id) {
        int index = findPlayer(id);
        if (index != -1) {
            try {
                closePlayer(index, false);
                // Returns the sound's bytes to the budget unless closePlayer already did.
                if (soundStreams[index] != null) {
                    soundStreams[index].reset();
                    bytesInUse -= soundStreams[index].available();
                }
                soundStreams[index] = null;
                soundIds[index] = 0;
                // Only a trailing slot shrinks playerCount; an inner slot stays as a free slot for
                // allocPlayer.
                if (index == playerCount - 1) {
                    playerCount--;
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Allocates all six parallel arrays at the new size and copies the first playerCount entries
     * into them, so newCapacity must be at least playerCount.
     */
    private void resizePlayers(int newCapacity) {
        Player[] oldPlayers = players;
        boolean[] oldPlaying = playing;
        short[] oldIds = soundIds;
        short[] oldUseCounts = useCounts;
        InputStream[] oldStreams = soundStreams;
        int[] oldTypes = soundTypes;
        players = new Player[newCapacity];
        soundIds = new short[newCapacity];
        playing = new boolean[newCapacity];
        useCounts = new short[newCapacity];
        soundStreams = new InputStream[newCapacity];
        soundTypes = new int[newCapacity];
        if (oldPlayers != null) {
            System.arraycopy(oldPlayers, 0, players, 0, playerCount);
            System.arraycopy(oldPlaying, 0, playing, 0, playerCount);
            System.arraycopy(oldIds, 0, soundIds, 0, playerCount);
            System.arraycopy(oldUseCounts, 0, useCounts, 0, playerCount);
            System.arraycopy(oldStreams, 0, soundStreams, 0, playerCount);
            System.arraycopy(oldTypes, 0, soundTypes, 0, playerCount);
        }
        slotCapacity = newCapacity;
    }

    /**
     * Linear search over the used slots; returns the first slot with a matching id, or -1.
     */
    private int findPlayer(int id) {
        for (int found = 0; found < playerCount; found++) {
            if (soundIds[found] == id) {
                return found;
            }
        }
        return -1;
    }

    private int allocPlayer() {
        int i = 0;
        // A slot is free when soundIds is 0. When none is free, a slot is appended, and the arrays
        // grow by 5 when full.
        for (;
             i < playerCount && soundIds[i] > 0;
             i++) {
        }
        if (i == playerCount) {
            if (playerCount == slotCapacity) {
                resizePlayers(slotCapacity + 5);
            }
            playerCount++;
        }
        return i;
    }

    // frees the least used prefetched players until the limits allow another one
    private void prefetchPlayer(int index) {
        // A player already prefetched or started needs no work, and is not counted twice.
        int state = players[index].getState();
        if ((state == Player.PREFETCHED) || (state == Player.STARTED)) {
            return;
        }
        while (prefetchedCount >= maxPlayers || bytesInUse > maxBytes) {
            int closeIndex = -1;
            int minUses = Integer.MAX_VALUE;
            for (int close = 0; close < playerCount; close++) {
                if (index != close) {
                    if (players[close] != null) {
                        state = players[close].getState();
                        // While over the byte budget, any loaded player qualifies, not only
                        // prefetched ones, so cached bytes can be freed.
                        if ((state == Player.PREFETCHED) || (state == Player.STARTED) || (bytesInUse > maxBytes)) {
                            if (useCounts[close] < minUses) {
                                closeIndex = close;
                                minUses = useCounts[close];
                            }
                        }
                    }
                }
            }
            // If nothing can be evicted, the player is left unprefetched and start has to prepare
            // it.
            if (closeIndex == -1) {
                return;
            }
            closePlayer(closeIndex, autoback);
        }
        try {
            players[index].prefetch();
            // prefetchedCount grows only when prefetch succeeds.
            prefetchedCount++;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Frees one slot's player. Partial mode stops and deallocates but keeps the Player for reuse;
     * full mode closes it and clears the slot so preparePlayer creates a new one. While over the
     * byte budget, the mode is always full and the cached bytes are dropped too, so the next use
     * reads the resource again.
     */
    private void closePlayer(int index, boolean partial) {
        int state = players[index].getState();
        if ((state == Player.PREFETCHED) || (state == Player.STARTED)) {
            prefetchedCount--;
        }
        if (bytesInUse > maxBytes) {
            partial = false;
        }
        if (partial) {
            try {
                players[index].stop();
                players[index].deallocate();
            } catch (Exception e) {}
        } else {
            players[index].close();
            players[index] = null;
        }
        if (bytesInUse > maxBytes) {
            try {
                soundStreams[index].reset();
                bytesInUse -= soundStreams[index].available();
                soundStreams[index] = null;
            } catch (Exception e) {}
        }
    }

    public void loadResources(GameMidlet midlet) {
        startWith(midlet);
        createCommands();
        helpText = midlet.getText(2);
        optionsText = midlet.getText(19);
        scoresText = midlet.getText(1);
        exitText = midlet.getText(9);
        newGameText = midlet.getText(40);
        createConfirm();
        // Icons come from resources 6 to 12; entries 5 and 6 are the off and on marks of the
        // option list. A failed load leaves null.
        menuIcons = new Image[7];
        for (int i = 0; i < menuIcons.length; i++) {
            menuIcons[i] = loadIcon(6 + i);
        }
        // The help text is text 200, followed by 199 and then 198 when they exist.
        String infoText = midlet.getText(200);
        String additionalInfo = midlet.getText(199);
        String moreInfo = midlet.getText(198);
        if (additionalInfo != null) {
            infoText += additionalInfo;
        }
        if (moreInfo != null) {
            infoText += moreInfo;
        }
        createHelp(infoText);
        aboutText = midlet.getText(10);
        aboutForm = new Form(midlet.getText(10));
        appendText(aboutForm, midlet.getText(42) + midlet.getAppProperty("MIDlet-Version") + "\n(2005/01/21 14:53h)");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(menuCmd);
    }

    /**
     * One Form serves the new-game, exit and practice questions; callers change its title, and
     * handleCommandAction tells the cases apart through lastMenuChoice.
     */
    public void createConfirm() {
        confirm = new Form(midlet.getText(40));
        confirm.append(midlet.getText(41));
        confirm.addCommand(yesCmd);
        confirm.addCommand(noCmd);
        confirm.setCommandListener(this);
    }

    /**
     * Rebuilds the main menu for the current situation. The first row resumes when a game is
     * running and starts one otherwise, and a separate new-game row appears only when started or
     * trial.
     */
    public synchronized void buildMainMenu() {
        boolean trial = isTrial();
        startMenu = new List(midlet.getText(201), List.IMPLICIT);
        // Text 0 when a game is running, 13 in trial mode, and 31 otherwise.
        playText = midlet.getText(started ? 0 : (trial) ? 13 : 31);
        startMenu.append(playText, menuIcons[0]);
        if (trial || started) {
            startMenu.append(newGameText, menuIcons[0]);
        }
        Vector vec = buildMenuItems();
        if (vec != null) {
            // buildMenuItems returns flat triples of caption, icon and type. Type bit 1 shows the
            // row before a game starts, and bit 2 while one is running.
            for (int i = 0; i < vec.size() / 3; i++) {
                int type = ((Integer) vec.elementAt(i * 3 + 2)).intValue();
                if ((!started && (type & 1) == 1) || (started && (type & 2) == 2)) {
                    startMenu.append((String) vec.elementAt(i * 3), (Image) vec.elementAt(i * 3 + 1));
                }
            }
        }
        startMenu.append(helpText, menuIcons[1]);
        startMenu.append(optionsText, menuIcons[2]);
        startMenu.append(aboutText, menuIcons[1]);
        startMenu.append(exitText, menuIcons[4]);
        startMenu.setCommandListener(this);
        if (camCmd != null) {
            startMenu.addCommand(camCmd);
        }
        startMenu.addCommand(backKeyCmd);
    }

    Image loadIcon(int id) {
        try {
            return loadImage(id);
        } catch (Exception e) {
            return null;
        }
    }

    public void showConfirm() {
        showScreen(confirm);
    }

    void appendText(Form form, String text) {
        try {
            form.append(text);
        } catch (Exception exception) {
        }
    }

    public void showMenu() {
        showScreen(startMenu);
    }

    public void showMain() {
        showScreen(this);
    }

    /**
     * Moves the first item of the help Form to its end before showing it.
     */
    public void cycleForm() {
        Item first = helpForm.get(0);
        helpForm.delete(0);
        helpForm.append(first);
        showScreen(helpForm);
    }

    public void showAbout() {
        showScreen(aboutForm);
    }

    /**
     * Rows are appended in settings index order (effects, music, vibration, backlight, then ext),
     * so row i matches setting i; applyFlags then gives each row its on or off icon.
     */
    public void buildOptions() {
        menu = new List(midlet.getText(19), List.IMPLICIT);
        if (sfxSetting != -1) {
            menu.append(midlet.getText(3), null);
        }
        if (mscSetting != -1) {
            menu.append(midlet.getText(4), null);
        }
        if (vibSetting != -1) {
            menu.append(midlet.getText(5), null);
        }
        if (bklSetting != -1) {
            menu.append(midlet.getText(6), null);
        }
        if (ext != null) {
            for (int i = 0; i < ext.length; i++) {
                menu.append(ext[i], null);
            }
        }
        menu.setCommandListener(this);
        menu.addCommand(menuCmd);
        applyFlags(settings);
        showScreen(menu);
    }

    public void setOption(int pos, boolean flag) {
        setFlag(pos, flag);
        if (menu != null) {
            // Menu rows match setting indices because rows are appended in the same order.
            // menuIcons[6] marks on and menuIcons[5] off.
            String cap = menu.getString(pos);
            menu.set(pos, cap, menuIcons[flag ? 6 : 5]);
        }
    }

    /**
     * Central command handler for every screen, so the order of checks matters: exit requests
     * first, then the answer to an exit question, then yes and list selections, and last the menu
     * and no commands, which return to lastState. State changes go through startLoader, so they
     * run on a new thread instead of inside this callback.
     */
    public void handleCommandAction(Command c, Displayable d) {
        handleCommand(c, d);
        if (d == startMenu) {
            lastMenuChoice = startMenu.getString(startMenu.getSelectedIndex());
        }
        // Exit is asked when Exit is chosen in the main menu, or when back is pressed while no
        // game has started and the splash is not shown. The confirm Form is retitled, and
        // lastState keeps the place to return to on No.
        if (((d == startMenu) && (lastMenuChoice == exitText)) || ((c == backKeyCmd) && (!started && (state != 7)))) {
            lastState = state;
            lastMenuChoice = exitText;
            confirm.setTitle(exitText);
            showScreen(confirm);
            return;
        }
        // No on the exit question returns to lastState and restores the new-game title.
        if ((d == confirm) && (lastMenuChoice == exitText)) {
            if (c == yesCmd) {
                midlet.destroyApp(true);
            } else {
                onAction(lastState);
                confirm.setTitle(midlet.getText(40));
            }
            return;
        }
        if ((c != menuCmd) && (c != noCmd)) {
            // Yes on the confirm Form starts a fresh game; yes on any other screen goes to the
            // menu.
            if (c == yesCmd) {
                if (d == confirm) {
                    newGame();
                    started = true;
                    startLoader(2);
                } else {
                    onAction(1);
                }
            }
            if (d == menu) {
                int i = menu.getSelectedIndex();
                // Only the list's own select command toggles an option.
                if (c != List.SELECT_COMMAND) {
                    return;
                }
                setOption(i, !getFlag(i));
            } else if (d == startMenu) {
                // Back in the main menu resumes a running game and otherwise quits.
                if (c == backKeyCmd) {
                    if (started) {
                        startLoader(2);
                    } else {
                        quit();
                    }
                    return;
                }
                String cmd = startMenu.getString(startMenu.getSelectedIndex());
                // Captions are compared by reference with the stored text fields; unmatched rows
                // go to onAction(String).
                if (cmd == playText) {
                    startLoader(2);
                } else if (cmd == newGameText) {
                    lastState = 1;
                    showConfirm();
                } else if (cmd == helpText) {
                    startLoader(4);
                } else if (cmd == scoresText) {
                    startLoader(3);
                } else if (cmd == aboutText) {
                    startLoader(5);
                } else if (cmd == optionsText) {
                    startLoader(6);
                } else if (cmd == exitText) {
                    quit();
                } else {
                    onAction(cmd);
                }
            }
            return;
        }
        // Reached only by the menu and no commands, which return to lastState.
        startLoader(lastState);
    }

    void startLoader(int nextState) {
        this.nextState = nextState;
        stateThread = new Thread(this);
        stateThread.start();
    }

    /**
     * The state loader thread performs one state change and ends; the splash and animation threads
     * go to runLoop.
     */
    public void run() {
        if (Thread.currentThread() == stateThread) {
            onAction(nextState);
        } else {
            runLoop();
        }
    }

    public void initFromMidlet(GameMidlet midlet) {
        loadResources(midlet);
    }

    public void showScores() {
        Form form = new Form(midlet.getText(1));
        StringBuffer buffer = new StringBuffer();
        // One line per stored score: rank, name and value.
        for (int i = 0; i < midlet.scoreCount; i++) {
            buffer.append(i + 1);
            buffer.append(". ");
            buffer.append(midlet.scoreNames[i]);
            buffer.append(" ");
            buffer.append(midlet.scoreValues[i]);
            buffer.append("\n");
        }
        Item item = new StringItem(null, buffer.toString());
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        form.append(item);
        form.addCommand(menuCmd);
        form.setCommandListener(this);
        showScreen(form);
    }

    public void createHelp(String text) {
        helpForm = new Form(midlet.getText(2));
        Item item = new StringItem(null, text);
        item.setLayout(Item.LAYOUT_LEFT | Item.LAYOUT_NEWLINE_AFTER);
        helpForm.append(item);
        helpForm.setCommandListener(this);
        helpForm.addCommand(menuCmd);
    }

    /**
     * Replaces the midlet's exit command on its main screen with a device Command labelled with
     * text 21 and a centre-key icon. yes and menu share text 35. backKeyCmd is an unlabelled Back
     * command that catches the back key in the main menu.
     */
    public void createCommands() {
        midlet.mainScreen.removeCommand(midlet.exitCommand);
        midlet.exitCommand = new com.siemens.mp.lcdui.Command(getText(21), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        midlet.mainScreen.addCommand(midlet.exitCommand);
        yesCmd = new com.siemens.mp.lcdui.Command(getText(35), Command.SCREEN, 0, Resource.getCenterKeyIcon(1));
        noCmd = new Command(midlet.getText(12), Command.BACK, 0);
        menuCmd = new com.siemens.mp.lcdui.Command(getText(35), Command.BACK, 0, Resource.getCenterKeyIcon(1));
        backKeyCmd = new Command("", Command.BACK, 0);
    }

    public void initAgain(GameMidlet midlet) throws IOException {
        initFromMidlet(midlet);
    }

    /**
     * Handles the extra menu row, comparing by reference with text 224. It sets practiceRequested,
     * which newGame turns into a game against the computer starting at the difficulty choice. With
     * no game running, it starts the game state and sets nextTurn to 10; with one running, it asks
     * for confirmation first.
     */
    public void onAction(String action) {
        if (action == getText(224)) {
            practiceRequested = true;
            if (!isStarted()) {
                if (getScreenState() == 8) {
                    newGame();
                }
                onAction(2);
                nextTurn = 10;
            } else {
                confirm.setTitle(getText(224));
                showConfirm();
            }
        }
    }

    /**
     * Offers one extra row with text 224, icon resource 6 and type 3, so it shows both before and
     * during a game.
     */
    public Vector buildMenuItems() {
        Vector items = new Vector();
        Integer wideType = new Integer(3);
        Image extraIcon = null;
        try {
            extraIcon = loadImage(6);
        } catch (Exception e) {
        }
        items.addElement(getText(224));
        items.addElement(extraIcon);
        items.addElement(wideType);
        return items;
    }

    public boolean isTrial() {
        return false;
    }

    /**
     * Clears both search snapshots and sets the opening position. Colour 0 gets 2 stones on point
     * 1, 5 on 12, 3 on 17 and 5 on 19; colour 1 is mirrored on 24, 13, 8 and 6, so five of each
     * start in the home board. Cursor, dice, cube and flags are reset, the turn goes to the
     * opening roll (nextTurn 9), and sound 161 loops.
     */
    public void resetBoard() {
        int i;
        for (i = 47; i >= 0; i--) {
            boardSave[i] = 0;
            boardSaveStone[i] = 0;
        }
        for (i = 3; i >= 0; i--) {
            barSave[i] = 0;
            homeCountSave[i] = 0;
            homeBoardSave[i] = 0;
        }
        for (i = 23; i >= 0; i--) {
            board[i] = 0;
            boardStone[i] = 0;
        }

        board[23] = board[0] = 2;
        board[18] = board[5] = 5;
        board[16] = board[7] = 3;
        board[12] = board[11] = 5;

        boardStone[18] = boardStone[16] = boardStone[11] = boardStone[0] = 1;
        boardStone[5] = boardStone[7] = boardStone[12] = boardStone[23] = 2;

        bar[1] = bar[0] = 0;
        homeCount[1] = homeCount[0] = 0;
        homeBoardCount[1] = homeBoardCount[0] = 5;

        cursorPos[0] = 1;
        cursorPos[1] = 24;
        targetPos[0] = 0;
        targetPos[1] = 0;
        movePointer(0);
        nextTurn = 9;
        dice[1] = dice[0] = 1;
        diceLeft[1] = diceLeft[0] = 0;
        cubeValue = 0;
        computerTurn = vsComputer;
        aiMove[1] = aiMove[0] = -1;
        indexPos = -1;
        pieceMoving = false;
        lastKeys = 0;
        diceRolling = false;
        mesChat = false;
        color = 0;
        winner = -1;
        playSound(0, 161, -1, false);
    }

    /**
     * Starts a match with both scores at 0. A pending practice request becomes a game against the
     * computer that begins with the difficulty choice (nextTurn 10); otherwise both colours are
     * played from the keypad.
     */
    public void newGame() {
        points[0] = 0;
        points[1] = 0;
        confirm.setTitle(getText(40));
        color = 0;
        resetBoard();
        if (practiceRequested) {
            practiceRequested = false;
            vsComputer = true;
            nextTurn = 10;
        } else {
            vsComputer = false;
        }
        mesChat = false;
        pauseAfterRound = false;
    }

    /**
     * Advances the game by elapsed milliseconds. A dice roll or moving stone blocks everything
     * else until it finishes. Otherwise nextTurn selects the step: 0 roll or double, 2 pick a
     * stone, 3 pick its target, 4 double offer, 5 game won, 6 match score, 9 and 11 opening rolls,
     * 10 difficulty choice, 12 who starts, 13 end of turn.
     */
    public void updateGame(long elapsed) {
        long keys = getHeldKeys();
        // Bits held now but not at the last update, that is new presses; holding a key does not
        // repeat.
        long pressed = keys - (keys & lastKeys);
        lastKeys = keys;
        if (mesChat && mesScrolls) {
            // Keys 2 and code -59 scroll up, and 8 and -60 scroll down, only when the message has
            // more lines than fit.
            if (((pressed & 0x4L) > 0) || ((pressed & 0x40000L) > 0)) {
                scrollLine = Math.max(scrollLine - 1, 0);
            }
            if (((pressed & 0x100L) > 0) || ((pressed & 0x80000L) > 0)) {
                scrollLine = Math.min(scrollLine + 1, fmZeilen.size() - visibleLines);
            }
        }
        // With two choices, keys 4, 6, -61 and -62 toggle the focus, unless a confirm key (5, # or
        // -26, mask 0x100820) was pressed in the same update.
        if (mesChat && mesMode > 0 && (pressed & 0x100820L) == 0 && ((pressed & 0x10L) > 0 || (pressed & 0x40L) > 0 || (pressed & 0x10000L) > 0
                || (pressed & 0x20000L) > 0)) {
            mesFocus = mesFocus == 1 ? 0 : 1;
        }
        if (diceRolling) {
            if (rollSoundPending) {
                playSound(1, 179);
                rollSoundPending = false;
            }
            // Once rollTimer reaches 10 ms, the frame advances on each update, cycling 0–15 over
            // the 16 cells of the 4x4 roll sheet.
            rollTimer = (int) (rollTimer + elapsed);
            if (rollTimer >= 10) {
                rollFrame++;
                if (rollFrame > 15) {
                    rollFrame = 0;
                }
            }
            for (int i = 0; i < 4; i++) {
                if (diceRollPos[i] != diceXY[i]) {
                    // 200 pixels per second. The integer division drops the fraction, which
                    // rollRemainder collects; for 33 ms the step is 6 pixels with 600 left over,
                    // which is above 500, so one more pixel is added and -400 is carried.
                    diceRollPos[i] = (int) (diceRollPos[i] + diceRollDir[i] * 200 * elapsed / 1000L);
                    rollRemainder[i] += 200L * elapsed % 1000L;
                    if (rollRemainder[i] > 500L) {
                        rollRemainder[i] -= 1000L;
                        diceRollPos[i] += diceRollDir[i];
                    }
                    if (diceRollDir[i] > 0 && diceRollPos[i] > diceXY[i] || diceRollDir[i] < 0 && diceRollPos[i] < diceXY[i]) {
                        diceRollPos[i] = diceXY[i];
                    }
                }
            }
            // The roll ends only when all four coordinates have reached their resting place.
            if (diceRollPos[0] == diceXY[0] && diceRollPos[1] == diceXY[1] && diceRollPos[2] == diceXY[2] && diceRollPos[3] == diceXY[3]) {
                diceRolling = false;
            }
            return;
        }
        if (pieceMoving) {
            for (int i = 0; i < 2; i++) {
                // Same remainder scheme as the dice, at 75 pixels per second on each axis.
                animPos[i] = (int) (animPos[i] + animDir[i] * animSpeed[i] * elapsed / 1000L);
                animRemainder[i] += animSpeed[i] * elapsed % 1000L;
                if (animRemainder[i] > 500L) {
                    animRemainder[i] -= 1000L;
                    animPos[i] += animDir[i];
                }
                if (animDir[i] > 0 && animPos[i] > animTarget[i] || animDir[i] < 0 && animPos[i] < animTarget[i]) {
                    animPos[i] = animTarget[i];
                }
            }
            // On arrival, sound 180 plays and indexPos is cleared, so drawGame shows the stone in
            // its stack again.
            if (animTarget[0] == animPos[0] && animTarget[1] == animPos[1]) {
                pieceMoving = false;
                playSound(1, 180);
                indexPos = -1;
            }
            return;
        }
        switch (nextTurn) {
            case 0:
                // The message is shown only on a human's turn; the computer skips straight to
                // rolling.
                if (!mesChat && (!vsComputer || color != 1)) {
                    message = getText(234);
                    // Doubling is not offered when the opponent owns the cube, or when the cube is
                    // at 10 or more.
                    if (color != cubeOwner && cubeValue != 0 || cubeValue >= 10) {
                        mesMode = 0;
                    } else {
                        // The proposed cube value: cubeValue 0 offers 2, and 2 offers 8.
                        int newCube = 1 << (cubeValue + 1);
                        message = message + getText(235) + newCube + getText(240);
                        mesMode = 1;
                    }
                    startMessage(236, 237);
                    break;
                }
                if ((pressed & 0x100820L) == 0 && (!vsComputer || color != 1)) {
                    break;
                }
                mesChat = false;
                // The first choice rolls; the other one offers a double (step 4).
                if (mesFocus == 0) {
                    diceLeft[1] = diceLeft[0] = 1;
                    startDiceRoll(color);
                    dice[0] = GameMidlet.randomInt(6) + 1;
                    dice[1] = GameMidlet.randomInt(6) + 1;
                    if (dice[0] == dice[1]) {
                        diceLeft[1] = diceLeft[0] = 2;
                    } else {
                        diceLeft[1] = diceLeft[0] = 1;
                    }
                    autoSelect();
                    movePointer(0);
                    moveBonus = 0;
                    nextTurn = 2;
                    // With no legal move, the turn ends at once with the cannot-move message.
                    if (!canMove()) {
                        cannotMove = true;
                        nextTurn = 13;
                        return;
                    }
                    break;
                }
                nextTurn = 4;
                break;
            case 2:
                if (!canMove()) {
                    cannotMove = diceLeft[0] > 0 || diceLeft[1] > 0;
                    nextTurn = 13;
                    return;
                }
                // A human with stones on the bar must enter first: targets are computed from the
                // bar (start 0), and selection goes straight to step 3.
                if (bar[color] != 0 && (!vsComputer || color != 1)) {
                    if (diceLeft[0] > 0) {
                        targetPos[0] = getTarget(0, 0);
                    }
                    if (diceLeft[1] > 0) {
                        targetPos[1] = getTarget(1, 0);
                    }
                    aktpos = 0;
                    cursorPos[color] = targetPos[0] > 0 ? targetPos[0] : targetPos[1];
                    nextTurn = 3;
                    break;
                }
                if (vsComputer && color == 1) {
                    // The computer acts at most every 400 ms. Each pass plays one planned move,
                    // and a new plan is computed when none is left but dice remain, so a 5-3 roll
                    // can take two plans.
                    aiDelay = (int) (aiDelay + elapsed);
                    if (aiDelay < 400) {
                        return;
                    }
                    aiDelay = 0;
                    if (aiMove[0] < 0 && aiMove[1] < 0) {
                        if (diceLeft[0] + diceLeft[1] > 0) {
                            computeAiMove();
                            playAiMoves();
                            if (pieceMoving) {
                                return;
                            }
                        }
                        // After the plan is used up, the computer wins if all its stones are off;
                        // otherwise its turn ends.
                        if (homeCount[color] == 15) {
                            winner = color;
                            nextTurn = 5;
                            return;
                        }
                        cannotMove = false;
                        nextTurn = 13;
                        break;
                    }
                    playAiMoves();
                    return;
                }
                // Keys 4 and -61 and keys 2 and -59 step back; keys 6 and -62 and keys 8 and -60
                // step forward, with the direction flipped by movePointer on the right column.
                if ((pressed & 0x10010L) != 0L) {
                    movePointer(-1);
                }
                if ((pressed & 0x20040L) != 0L) {
                    movePointer(1);
                }
                if ((pressed & 0x40004L) != 0L) {
                    movePointer(-1);
                }
                if ((pressed & 0x80100L) != 0L) {
                    movePointer(1);
                }
                // Confirm takes the stone under the cursor as the source if at least one die has a
                // target, and moves the cursor to the first target.
                if ((pressed & 0x100820L) != 0L && (targetPos[0] > 0 || targetPos[1] > 0)) {
                    nextTurn = 3;
                    aktpos = cursorPos[color];
                    cursorPos[color] = targetPos[0] > 0 ? targetPos[0] : targetPos[1];
                }
                break;
            case 3:
                if ((pressed & 0x10010L) != 0L || (pressed & 0x20040L) != 0L || (pressed & 0x40004L) != 0L || (pressed & 0x80100L) != 0L) {
                    // Any direction key toggles between the two targets when both exist.
                    if (cursorPos[color] == targetPos[0] && targetPos[1] > 0) {
                        cursorPos[color] = targetPos[1];
                    } else if (cursorPos[color] == targetPos[1] && targetPos[0] > 0) {
                        cursorPos[color] = targetPos[0];
                    }
                }
                if ((pressed & 0x100820L) != 0L) {
                    moveStone(false);
                    // moveStone sets nextTurn to 5 when the last stone is borne off, so nothing
                    // more is done here.
                    if (nextTurn != 3) {
                        return;
                    }
                    targetPos[1] = targetPos[0] = 0;
                    if (canMove() && diceLeft[0] + diceLeft[1] > 0) {
                        nextTurn = 2;
                        aktpos = 0;
                        movePointer(0);
                        break;
                    }
                    cannotMove = false;
                    nextTurn = 13;
                    if (diceLeft[0] + diceLeft[1] > 0) {
                        cannotMove = true;
                    }
                    break;
                }
                // Keys 1, * and -1 cancel and return to stone selection.
                if ((pressed & 0x8402L) != 0L) {
                    cursorPos[color] = aktpos;
                    aktpos = 0;
                    nextTurn = 2;
                }
                break;
            case 4:
                if (!mesChat) {
                    // When the human offers the computer a double, the computer accepts if rating
                    // < 0 or rating < (6 - cubeValue) * 20, which is 120 for an undoubled cube.
                    // The answer is shown with a single key.
                    if (vsComputer && color != 1) {
                        int rating = evaluate();
                        doubleAccepted = rating < 0 || rating < (6 - cubeValue) * 20;
                        message = getText(doubleAccepted ? 225 : 226);
                        mesMode = 0;
                        startMessage(238, 212);
                        break;
                    }
                    // Asks the opponent of the doubling side, text 216 - color being the
                    // counterpart of 215 + color.
                    int newCube = 1 << (cubeValue + 1);
                    message = getText(216 - color) + getText(221) + getText(218) + newCube + getText(239);
                    mesMode = 1;
                    startMessage(210, 212);
                    break;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    // The human offering the computer a double sees only the computer's answer;
                    // otherwise the focused choice decides. Declining gives the game to the side
                    // that offered.
                    if (mesFocus != 1 && (!vsComputer || doubleAccepted || color != 0)) {
                        cubeValue++;
                        // The cube goes to the accepting side, and the offering side then rolls.
                        cubeOwner = color == 0 ? 1 : 0;
                        nextTurn = 0;
                        break;
                    }
                    winner = color;
                    nextTurn = 5;
                }
                break;
            case 5:
                if (!mesChat) {
                    // Base stake 1 << cubeValue; with cubeValue 1 a gammon is 2 * 2 = 4 points.
                    int won = 1 << cubeValue;
                    int backgammon = 0;
                    int gammon = 0;
                    // Only a game played out, not a declined double, wins extra, and only against a
                    // loser with nothing borne off. Any loser stone on the bar or in the winner's
                    // home board makes it a backgammon.
                    if (homeCount[winner] == 15 && homeCount[winner == 0 ? 1 : 0] == 0) {
                        int found = 0;
                        for (int k = 0; k < 6; k++) {
                            int point = winner == 0 ? 23 - k : k;
                            if (boardStone[point] == (winner == 0 ? 2 : 1)) {
                                found = 1;
                                break;
                            }
                        }
                        if (found == 0 && bar[winner == 0 ? 1 : 0] <= 0) {
                            won *= 2;
                            gammon = 1;
                        } else {
                            won *= 3;
                            backgammon = 1;
                        }
                    }
                    // Against the computer, the win and the points go into the current
                    // difficulty's statistics, which are written at once.
                    if (vsComputer) {
                        stats[difficulty][0 + winner]++;
                        stats[difficulty][2 + winner] += won;
                        saveScores();
                    }
                    points[winner] += won;
                    if (vsComputer && winner == 1) {
                        playSound(0, 162);
                    } else {
                        playSound(0, 163);
                    }
                    // color is the winner here, whether reached by a decline or by the last
                    // bear-off; the computer's name is text 231 + difficulty.
                    message = getText(vsComputer && color == 1 ? 231 + difficulty : 215 + color) + getText(221) + getText(217);
                    if (backgammon != 0) {
                        message = message + getText(221) + getText(228);
                    }
                    if (gammon != 0) {
                        message = message + getText(221) + getText(227);
                    }
                    mesMode = 0;
                    startMessage(238, 212);
                    break;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    nextTurn = 6;
                }
                break;
            case 6:
                if (!mesChat) {
                    message = getText(220) + getText(215) + getText(222) + getText(221) + points[0] + getText(221)
                            + getText(vsComputer ? 231 + difficulty : 216) + getText(222) + getText(221) + points[1]
                            + getText(221) + getText(219);
                    mesMode = 1;
                    startMessage(210, 212);
                    break;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    // The first choice plays another game and keeps the points; the other ends the
                    // match and returns to the menu.
                    if (mesFocus == 0) {
                        resetBoard();
                        break;
                    }
                    endGame();
                }
                break;
            case 9:
                if (!mesChat) {
                    message = getText(215) + getText(221) + getText(229);
                    mesMode = 0;
                    startMessage(236, 212);
                    return;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    // Opening die of the first side; step 11 rolls the second one.
                    dice[0] = GameMidlet.randomInt(6) + 1;
                    nextTurn = 11;
                }
                break;
            case 10:
                // Keys 2, 4, -59 and -61 step the difficulty down, and 8, 6, -60 and -62 step it
                // up, wrapping within 0–2.
                if ((pressed & 0x40000L) != 0L || (pressed & 0x4L) != 0L || (pressed & 0x10000L) != 0L || (pressed & 0x10L) != 0L) {
                    difficulty--;
                    if (difficulty < 0) {
                        difficulty = 2;
                    }
                }
                if ((pressed & 0x80000L) != 0L || (pressed & 0x100L) != 0L || (pressed & 0x40L) != 0L || (pressed & 0x20000L) != 0L) {
                    difficulty++;
                    if (difficulty > 2) {
                        difficulty = 0;
                    }
                }
                if ((pressed & 0x100820L) != 0L) {
                    nextTurn = 9;
                }
                break;
            case 11:
                if (!mesChat) {
                    message = getText(vsComputer ? 231 + difficulty : 216) + getText(221) + getText(229);
                    mesMode = 0;
                    startMessage(236, 212);
                    return;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    diceLeft[1] = 1;
                    diceLeft[0] = 1;
                    // Rolled again until different, so the opening has no tie; the higher die
                    // decides who starts, and both dice become that first move.
                    do {
                        dice[1] = GameMidlet.randomInt(6) + 1;
                    } while (dice[0] == dice[1]);
                    startDiceRoll(2);
                    color = dice[0] > dice[1] ? 0 : 1;
                    nextTurn = 12;
                }
                break;
            case 12:
                if (!mesChat) {
                    message = getText(vsComputer && color == 1 ? 231 + difficulty : 215 + color) + getText(221) + getText(230);
                    mesMode = 0;
                    startMessage(238, 212);
                    break;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    autoSelect();
                    movePointer(0);
                    moveBonus = 0;
                    nextTurn = 2;
                }
                break;
            case 13:
                if (!mesChat) {
                    if (cannotMove) {
                        // The message names the side whose turn ends, and says whether it was left
                        // without a legal move.
                        message = getText(213) + getText(vsComputer && color == 0 ? 231 + difficulty : 216 - color) + getText(214);
                    } else {
                        message = getText(vsComputer && color == 0 ? 231 + difficulty : vsComputer ? 215 : 216 - color) + getText(214);
                    }
                    mesMode = 0;
                    startMessage(238, 212);
                    break;
                }
                if ((pressed & 0x100820L) != 0L) {
                    mesChat = false;
                    // Passes the turn to the other colour and puts the cursor on its rearmost
                    // stone.
                    computerTurn = vsComputer;
                    color = color == 0 ? 1 : 0;
                    aktpos = 0;
                    autoSelect();
                    movePointer(0);
                    nextTurn = 0;
                    // The computer, owning the cube or with the cube centred, offers a double when
                    // the rating is below -30 * (cubeValue + 1), that is -30 undoubled and -60
                    // after one double.
                    if (vsComputer && color == 1 && (cubeOwner == color || cubeValue == 0) && evaluate() < -30 * (cubeValue + 1)) {
                        nextTurn = 4;
                    }
                }
                break;
            default:
                break;
        }
    }

    public int getBestScore() {
        return Math.max(points[0], points[1]);
    }

    /**
     * Steps the cursor by move through points 1–24 with wrap-around, skipping points not held by
     * the side to move. On points 13–24 the step is inverted, so a key moves the same way on
     * screen. A move of 0 only recomputes the targets of unused dice.
     */
    public void movePointer(int move) {
        if (move != 0) {
            if (cursorPos[color] > 12) {
                move *= -1;
            }
            do {
                cursorPos[color] += move;
                if (cursorPos[color] > 24) {
                    cursorPos[color] = 1;
                } else if (cursorPos[color] < 1) {
                    cursorPos[color] = 24;
                }
            } while (boardStone[cursorPos[color] - 1] - 1 != color);
        }
        if (diceLeft[0] > 0) {
            targetPos[0] = getTarget(0, cursorPos[color]);
        }
        if (diceLeft[1] > 0) {
            targetPos[1] = getTarget(1, cursorPos[color]);
        }
    }

    /**
     * Puts the cursor on the side's stone farthest from home: colour 0 scans up from point 1,
     * colour 1 down from point 24. With no stone on the board the cursor becomes -1.
     */
    public void autoSelect() {
        if (homeCount[color] == 15) {
            return;
        }
        int startPos = color == 1 ? 23 : 0;
        for (; startPos >= 0 && startPos <= 23 && boardStone[startPos] != color + 1; startPos = color == 0 ? startPos + 1 : startPos - 1) {
        }
        cursorPos[color] = (startPos >= 0 && startPos <= 23) ? startPos + 1 : -1;
    }

    // point reached from 'start' with the given die, 0 if the move is not allowed
    public int getTarget(int whichDice, int start) {
        if (start < 0) {
            return 0;
        }
        // A source point must hold stones; start 0 means the bar.
        if ((start > 0) && (board[start - 1] <= 0 && board[start - 1] != color + 1)) {
            return 0;
        }
        // Colour 0 moves up and colour 1 down; colour 1 enters from the bar at 25 - die, so a 3
        // enters on point 22.
        int end = (color == 0) ? start + dice[whichDice] : ((start != 0 ? start : 25) - dice[whichDice]);
        // Bearing off is considered only when all 15 stones are home or off. stackSize counts the
        // side's stones on home points behind start; an overshooting die may bear off only when
        // there are none, while an exact die always may. The result is above 24: end for colour 0
        // and 25 - end for colour 1, so colour 1 from point 3 with a 5 gives 27.
        if (((end <= 0) || (end >= 25)) && (homeBoardCount[color] + homeCount[color] >= 15)) {
            int stackSize = 0;
            if (color == 0) {
                for (int i = start - 2; i > 17; i--) {
                    if (boardStone[i] == 1) {
                        stackSize += board[i];
                    }
                }
            } else {
                for (int i = start; i < 7; i++) {
                    if (boardStone[i] == 2) {
                        stackSize += board[i];
                    }
                }
            }
            if ((stackSize == 0) || (end == 25) || (end == 0)) {
                return (end >= 25) ? end : (25 - end);
            }
        }
        if (end > 0 && end <= 24) {
            // Two or more opposing stones block the point; a single one can be hit.
            if ((boardStone[end - 1] - 1 != color) && (boardStone[end - 1] != 0) && (board[end - 1] != 1)) {
                return 0;
            }
            return end;
        }
        return 0;
    }

    // moves a stone from aktpos to cursorPos[color]; when simulating no animation runs and no dice are used
    public void moveStone(boolean simulate) {
        if (aktpos > 0) {
            // An empty source is cleared, and nothing moves.
            if (board[aktpos - 1] <= 0) {
                board[aktpos - 1] = 0;
                boardStone[aktpos - 1] = 0;
                return;
            }
            board[aktpos - 1]--;
            if (board[aktpos - 1] == 0) {
                boardStone[aktpos - 1] = 0;
            }
        } else {
            bar[color]--;
        }
        if (cursorPos[color] >= 25) {
            if (!simulate) {
                startPieceAnim();
            }
            homeCount[color]++;
            homeBoardCount[color]--;
            if (simulate) {
                return;
            }
            if (homeCount[color] == 15) {
                winner = color;
                nextTurn = 5;
                return;
            }
            // The die used is found from the distance: colour 0 from point 22 to 27 gives 5, and
            // colour 1 from point 3 to 27 gives 27 + 3 - 25 = 5. If that is not die 0, or die 0 is
            // used up, die 1 is charged.
            if (Math.abs(color == 0 ? cursorPos[color] - aktpos : cursorPos[color] + aktpos - 25) == dice[0] && diceLeft[0] > 0) {
                diceLeft[0]--;
            } else {
                diceLeft[1]--;
            }
            cursorPos[color] = color == 0 ? 24 : 1;
            autoSelect();
            movePointer(0);
            return;
        }
        // Landing on a single opposing stone sends it to its owner's bar.
        if ((boardStone[cursorPos[color] - 1] != color + 1) && (boardStone[cursorPos[color] - 1] != 0)) {
            if (simulate) {
                moveBonus -= hitBonus[difficulty][(24 - cursorPos[color]) / 6];
            }
            board[cursorPos[color] - 1]--;
            bar[boardStone[cursorPos[color] - 1] - 1]++;
            // A stone hit inside its own home board leaves that board's count.
            if ((color == 0) && (cursorPos[color] <= 6)) {
                homeBoardCount[1]--;
            } else if ((color == 1) && (cursorPos[color] >= 19)) {
                homeBoardCount[0]--;
            }
        }
        board[cursorPos[color] - 1]++;
        boardStone[cursorPos[color] - 1] = color + 1;
        // A stone entering its home board from outside raises the count; moves within the home
        // board do not.
        if ((color == 0) && (aktpos < 19) && (cursorPos[color] >= 19)) {
            homeBoardCount[color]++;
        } else if ((color == 1) && (aktpos > 6) && (cursorPos[color] <= 6)) {
            homeBoardCount[color]++;
        }
        if (!simulate) {
            // The distance played: colour 1 entering from the bar counts from 25, colour 0 from 0.
            int value = (color == 1 && aktpos == 0) ? 25 - cursorPos[color] : Math.abs(cursorPos[color] - aktpos);
            if (value == dice[0] && diceLeft[0] > 0) {
                diceLeft[0]--;
            } else {
                diceLeft[1]--;
            }
        }
        if (!simulate) {
            startPieceAnim();
        }
    }

    // splits message into the lines of the message box
    public void startMessage(int softKey1, int softKey2) {
        // A message replacing one still open plays sound 176 first.
        if (messageOpen) {
            playSound(1, 176);
            messageOpen = false;
        }
        this.softKey1Text = softKey1;
        this.softKey2Text = softKey2;
        messageOpen = true;
        fmZeilen = new Vector();
        char zeichen = ' ';
        mesChat = true;
        mesFocus = 0;
        mesPos = message.length();
        int i = 0;
        messageWort = "";
        messageZeile = "";
        try {
            // Words are split at spaces and at '^', which also forces a line break. A word joins
            // the line while the line stays under 95 pixels; otherwise the line is stored and the
            // word starts the next one.
            for (; i <= mesPos; i++) {
                if ((i != mesPos) && (zeichen = message.charAt(i)) != ' ' && zeichen != '^') {
                    messageWort += zeichen;
                } else {
                    if (charWidth * (messageZeile.length() + messageWort.length()) < 95) {
                        messageZeile += messageZeile.equals("") ? messageWort : ' ' + messageWort;
                        messageWort = "";
                    }
                    if ((charWidth * (messageZeile.length() + messageWort.length()) >= 95) || (zeichen == '^') || (i == mesPos)) {
                        fmZeilen.addElement(messageZeile);
                        messageZeile = messageWort;
                        messageWort = "";
                        if (i == mesPos && messageZeile != "") {
                            fmZeilen.addElement(messageZeile);
                        }
                    }
                }
            }
        } catch (StringIndexOutOfBoundsException sioobe) {
            showScreen(new Alert("STRING ERROR in calcFlashMsg" + sioobe));
        }
        // Lines are 12 pixels high, and the height less 18 pixels is available. At height 176, 13
        // lines or more scroll, and visibleLines is 158 / 12 - 1 = 12.
        mesScrolls = (fmZeilen.size() + 1) * 12 > gameViewHeight - 12 - 6;
        visibleLines = (gameViewHeight - 12 - 6) / 12 - 1;
        scrollLine = 0;
    }

    /**
     * Plays at most one planned move per call, because moveStone starts an animation and the loop
     * skips further moves while pieceMoving is set; the other move is played on a later call.
     */
    public void playAiMoves() {
        // aiMove[0] can name a point that only receives a computer stone through the aiMove[1]
        // move, as in the same-stone plan. While that point still shows a colour-0 stone, die 1
        // goes first.
        if (aiMove[1] - 1 >= 0 && aiMove[0] - 1 >= 0 && homeCount[1] + homeBoardCount[1] != 15) {
            if (boardStone[aiMove[0] - 1] == 1 && boardStone[aiMove[1] - 1] != 1) {
                reverseAiOrder = true;
            } else {
                reverseAiOrder = false;
            }
        }
        // Walks die 0 then die 1, or the reverse when reverseAiOrder is set. Each target is
        // recomputed on the current board and each entry is cleared once played.
        for (int i = !reverseAiOrder ? 0 : 1; i < 2 && i >= 0; i += !reverseAiOrder ? 1 : -1) {
            if (aiMove[i] >= 0 && !pieceMoving) {
                aktpos = aiMove[i];
                cursorPos[1] = getTarget(i, aktpos);
                aiMove[i] = -1;
                moveStone(false);
            }
        }
    }

    /**
     * Stones on the bar must enter first, so only entry targets count then; otherwise any own
     * point with a target for an unused die is enough.
     */
    public boolean canMove() {
        if (bar[color] > 0) {
            return (diceLeft[0] > 0) && (getTarget(0, 0) > 0) || (diceLeft[1] > 0) && (getTarget(1, 0) > 0);
        }
        for (int i = 0; i < 24; i++) {
            if ((boardStone[i] == (color + 1)) && (((diceLeft[0] > 0) && (getTarget(0, i + 1) != 0)) || ((diceLeft[1] > 0) && (getTarget(1, i + 1) != 0)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Index 24 and above is the bearing-off tray and a negative index the bar, both for the
     * current colour. Points 0–11 sit in the left column at x 7 and 12–23 in the right column at
     * 125, drawn right-anchored.
     */
    public int getPointX(int point) {
        if (point >= 24) {
            return homeX[color];
        }
        if (point < 0) {
            return barStoneX[color];
        }
        if (point < 12) {
            return 7;
        }
        return 125;
    }

    /**
     * Points run down each column 10 pixels apart from y 24, with an extra 10-pixel gap after the
     * sixth; the right column is mirrored so index 23 is at the top. Index 7 gives 24 + 70 + 10 =
     * 104, and index 20 maps to 3, giving 54.
     */
    public int getPointY(int point) {
        if (point >= 24) {
            return homeY[color];
        }
        if (point < 0) {
            return barStoneY[color];
        }
        if (point >= 12) {
            point = 23 - point;
        }
        return 24 + point * 10 + (point > 5 ? 10 : 0);
    }

    // x of the stone at the given height of a point; higher stones are stacked in staggered rows
    public int getPieceX(int point, int index) {
        int x = getPointX(point);
        int shift = 0;
        // Stacks up to 15 stones as rows of 5, 4, 3, 2 and 1. Stones 0–4 fill slots 0–4, 5–8 slots
        // 0–3 shifted half a stone, 9–11 slots 1–3, 12–13 slots 1–2 shifted, and 14 and above slot
        // 2. Stone 6 on a left point lands at x + 1.5 stone widths.
        if (++index < 6) {
            index--;
        } else if (index < 10) {
            index -= 6;
            shift = pieceWidth >> 1;
        } else if (index < 13) {
            index -= 9;
        } else if (index < 15) {
            index -= 12;
            shift = pieceWidth >> 1;
        } else {
            index -= 13;
        }
        int result;
        // Right-column stacks grow to the left, to match their right-anchored drawing.
        if (point < 12) {
            result = x + (index * pieceWidth + shift);
        } else {
            result = x - (index * pieceWidth + shift);
        }
        return result;
    }

    /**
     * All stones of a point share its row, so the layers of a stack overlap at the same y.
     */
    public int getPieceY(int point, int index) {
        return getPointY(point);
    }

    /**
     * Prepares the sliding stone that moveStone has already moved on the board.
     */
    public void startPieceAnim() {
        indexPos = cursorPos[color] - 1;
        animRemainder[1] = animRemainder[0] = 0L;
        movingColor = color;
        if (aktpos > 0) {
            // moveStone has already taken the stone off its source, so the source count is the
            // slot it left. The right column is drawn right-anchored, hence the pieceWidth
            // correction for the top-left-anchored moving stone.
            animPos[0] = getPieceX(aktpos - 1, board[aktpos - 1]) - (aktpos > 12 ? pieceWidth : 0);
            animPos[1] = getPieceY(aktpos - 1, board[aktpos - 1]);
        } else {
            // From the bar aktpos - 1 is -1, which getPointX and getPointY map to the bar
            // position.
            animPos[0] = getPieceX(aktpos - 1, bar[color]);
            animPos[1] = getPieceY(aktpos - 1, bar[color]);
        }
        if (indexPos < 24) {
            // The destination count already includes this stone, so board - 1 is its slot.
            animTarget[0] = getPieceX(indexPos, board[indexPos] - 1) - (indexPos > 11 ? pieceWidth : 0);
            animTarget[1] = getPieceY(indexPos, board[indexPos] - 1);
        } else {
            animTarget[0] = getPieceX(indexPos, 0) - (color == 0 ? pieceWidth : 0);
            animTarget[1] = getPieceY(indexPos, 0);
        }
        // Sign of the movement on each axis; an axis already on target gets 0 and stays put.
        animDir[0] = animTarget[0] - animPos[0] > 0 ? 1 : (animTarget[0] < animPos[0] ? -1 : 0);
        animDir[1] = animTarget[1] - animPos[1] > 0 ? 1 : (animTarget[1] < animPos[1] ? -1 : 0);
        pieceMoving = true;
    }

    // side 2 rolls both dice from both corners
    public void startDiceRoll(int side) {
        if (side == 2) {
            for (int i = 0; i < 4; i++) {
                diceRollPos[i] = diceStartXY[i];
            }
        } else {
            // Side 0 or 1 rolls both dice from its own corner, the second one a die height plus
            // one pixel lower.
            diceRollPos[0] = diceStartXY[side * 2];
            diceRollPos[1] = diceStartXY[side * 2 + 1];
            diceRollPos[2] = diceStartXY[side * 2];
            diceRollPos[3] = diceStartXY[side * 2 + 1] + (imgDice.getHeight() + 1);
        }
        for (int i = 0; i < 4; i++) {
            rollRemainder[i] = 0L;
            diceRollDir[i] = (diceRollPos[i] < diceXY[i]) ? 1 : -1;
        }
        diceRolling = true;
        rollSoundPending = true;
    }

    // tries the moves of the computer player and keeps the best rated ones in aiMove
    public void computeAiMove() {
        int[] barTargets = {0, 0};
        // The position is saved in slot 0 and restored after each trial; slot 1 holds the position
        // after the first die.
        saveState(0);
        aiMove[0] = -1;
        aiMove[1] = -1;
        moveBonus = 0;
        int firstBonus = 0;
        bestMoveCount = 0;
        reverseAiOrder = false;
        // In a race, the computer just moves its rearmost stone, the highest point it holds, with
        // the larger unused die, or with the remaining die when the other is spent; later dice get
        // a new plan.
        if (isRace() && homeBoardCount[1] + homeCount[1] < 15) {
            int last;
            for (last = 23; (boardStone[last] != 2) && (last >= 0); last--) {
            }
            aiMove[0] = dice[0] >= dice[1] && diceLeft[0] > 0 || diceLeft[1] == 0 ? last + 1 : -1;
            aiMove[1] = dice[1] > dice[0] && diceLeft[1] > 0 || diceLeft[0] == 0 ? last + 1 : -1;
            return;
        }
        // With two or more stones on the bar, each die is used to enter if possible, with no
        // search.
        if (bar[1] > 0) {
            if (bar[1] > 1) {
                aiMove[0] = getTarget(0, 0) != 0 ? 0 : -1;
                aiMove[1] = getTarget(1, 0) != 0 ? 0 : -1;
                bestMoveCount = 2;
                return;
            }
            // With one stone on the bar, the entry targets are kept for the search below.
            barTargets[0] = getTarget(0, 0);
            barTargets[1] = getTarget(1, 0);
        }
        boolean[] used = new boolean[]{false, false};
        if ((barTargets[0] == 0) && (barTargets[1] == 0)) {
            // With one stone left to bear off, no search runs. A die that bears it off is used,
            // otherwise the die that brings it nearer home; a blocked die (target 0) is not used.
            if (homeCount[1] == 14) {
                int found;
                for (found = 0; (boardStone[found] != 2) && (found < 24); found++) {
                }
                if (found < 24) {
                    int firstTarget = diceLeft[0] > 0 ? getTarget(0, found + 1) : 0;
                    int secondTarget = diceLeft[1] > 0 ? getTarget(1, found + 1) : 0;
                    if ((diceLeft[0] > 0) && (firstTarget > 24)) {
                        aiMove[0] = found + 1;
                    } else if ((diceLeft[1] > 0) && (secondTarget > 24)) {
                        aiMove[1] = found + 1;
                        reverseAiOrder = true;
                    } else if (diceLeft[0] > 0 && firstTarget != 0 && (((firstTarget <= secondTarget || secondTarget == 0) && diceLeft[1] > 0) || (diceLeft[1] == 0))) {
                        aiMove[0] = found + 1;
                    } else if ((diceLeft[1] > 0) && (secondTarget != 0) && (((secondTarget < firstTarget || firstTarget == 0) && diceLeft[0] > 0) || (diceLeft[0] == 0))) {
                        aiMove[1] = found + 1;
                        reverseAiOrder = true;
                    }
                    return;
                }
            }
            // Tries every pair of computer stones: die 0 on stone i, then die 1 on stone j over
            // the position after the first move. Plans that use neither die are ignored.
            for (int i = 23; i >= 0; i--) {
                if (boardStone[i] == 2) {
                    if (diceLeft[0] > 0) {
                        aktpos = i + 1;
                        cursorPos[1] = getTarget(0, aktpos);
                        used[0] = cursorPos[1] != 0;
                        if (used[0]) {
                            moveStone(true);
                        }
                        firstBonus = moveBonus;
                    } else {
                        used[0] = false;
                    }
                    saveState(1);
                    for (int j = 23; j >= 0; j--) {
                        if (boardStone[j] == 2) {
                            if (diceLeft[1] > 0) {
                                aktpos = j + 1;
                                cursorPos[1] = getTarget(1, aktpos);
                                used[1] = cursorPos[1] != 0;
                                if (used[1]) {
                                    moveStone(true);
                                }
                            } else {
                                used[1] = false;
                            }
                            if ((used[0] || used[1]) && isBetter(used[0], used[1])) {
                                aiMove[0] = used[0] ? i + 1 : -1;
                                aiMove[1] = used[1] ? j + 1 : -1;
                                reverseAiOrder = false;
                            }
                            moveBonus = firstBonus;
                            if (used[1]) {
                                restoreState(1);
                            }
                        }
                    }
                    restoreState(0);
                    moveBonus = 0;
                    // same stone moved with both dice, the second die first
                    if ((diceLeft[0] > 0) && (diceLeft[1] > 0) && (dice[0] != dice[1])) {
                        aktpos = i + 1;
                        cursorPos[1] = getTarget(1, aktpos);
                        // Bearing off is excluded here: only targets 1–24 are accepted.
                        used[1] = (cursorPos[1] > 0) && (cursorPos[1] < 25);
                        if (used[1]) {
                            moveStone(true);
                            int midPoint = cursorPos[1];
                            aktpos = midPoint;
                            cursorPos[1] = getTarget(0, aktpos);
                            used[0] = (cursorPos[1] > 0) && (cursorPos[1] < 25);
                            if (used[0]) {
                                moveStone(true);
                                if ((used[0] || used[1]) && isBetter(used[0], used[1])) {
                                    aiMove[1] = i + 1;
                                    // The second move of this plan starts where the first one
                                    // lands.
                                    aiMove[0] = midPoint;
                                    reverseAiOrder = false;
                                    if ((aiMove[1] - 1 != -1) && (boardStone[aiMove[1] - 1] != 1)) {
                                        reverseAiOrder = true;
                                    }
                                }
                                restoreState(0);
                                moveBonus = 0;
                            } else {
                                restoreState(0);
                                moveBonus = 0;
                            }
                        }
                    }
                }
            }
            return;
        }
        // With one stone on the bar, each die able to enter is tried as the entry, and the other
        // die is tried on every computer stone. reverseAiOrder marks die 1 as the entry, so it is
        // played first.
        for (int i = 0; i < 2; i++) {
            if (barTargets[i] != 0) {
                aktpos = 0;
                cursorPos[1] = barTargets[i];
                moveStone(true);
                int entryBonus = moveBonus;
                used[i] = true;
                saveState(1);
                for (int j = 23; j >= 0; j--) {
                    if (boardStone[j] == 2) {
                        aktpos = j + 1;
                        cursorPos[1] = getTarget(i == 0 ? 1 : 0, j + 1);
                        used[i == 0 ? 1 : 0] = cursorPos[1] != 0;
                        if (cursorPos[1] != 0) {
                            moveStone(true);
                        }
                        if ((used[0] || used[1]) && isBetter(used[0], used[1])) {
                            aiMove[0] = used[0] ? (i == 0 ? 0 : j + 1) : -1;
                            aiMove[1] = used[1] ? (i == 1 ? 0 : j + 1) : -1;
                            reverseAiOrder = i == 1;
                        }
                        moveBonus = entryBonus;
                        restoreState(1);
                    }
                }
                restoreState(0);
                moveBonus = 0;
            }
        }
        // The board has been restored, so this checks whether the computer can move at all in the
        // current position.
        if (!canMove()) {
            cannotMove = true;
            nextTurn = 13;
            cannotMove = true;
        }
    }

    /**
     * A candidate wins only if it uses at least as many dice as the best so far and rates strictly
     * lower, since the computer plays colour 1 and the rating is from colour 0's view.
     * bestMoveCount 0 means no plan yet, so the first candidate is always taken.
     */
    public boolean isBetter(boolean firstUsed, boolean secondUsed) {
        int count = firstUsed && secondUsed ? 2 : 1;
        if (count < bestMoveCount) {
            return false;
        }
        int rating = evaluate();
        if (rating >= bestRating && bestMoveCount != 0) {
            return false;
        }
        bestMoveCount = count;
        bestRating = rating;
        return true;
    }

    // position rating from the first player's view; the computer plays the second player and looks for low values
    public int evaluate() {
        // 25 pips per stone on the bar, weighted against the side that has more stones there.
        int score = pipWeight[difficulty] * 25 * (bar[0] - bar[1]);
        for (int i = 0; i < 24; i++) {
            if (boardStone[i] == 1) {
                // Each colour-0 point adds pointBonus and subtracts the pips its stones still have
                // to travel, 24 - i each.
                score += pointBonus[difficulty] + pipWeight[difficulty] * (24 - i) * board[i];
                if (board[i] == 1) {
                    score += blotPenalty[difficulty][i / 6];
                    int k;
                    // Colour 1 moves down, so its stones 1–6 points above a colour-0 blot are near
                    // threats and those 7–12 above are far threats.
                    for (k = i + 1; (k < 24) && (k < i + 7); k++) {
                        if (boardStone[k] == 2) {
                            score += nearThreat[difficulty][i / 6];
                        }
                    }
                    for (; (k < 24) && (k < i + 13); k++) {
                        if (boardStone[k] == 2) {
                            score += farThreat[difficulty][i / 6];
                        }
                    }
                    // Colour 1 enters on indices 18–23, so a stone on its bar threatens blots
                    // there; with exactly one on the bar, blots on indices 12–17 count as far
                    // threats.
                    if (bar[1] > 0 && i > 17) {
                        score += nearThreat[difficulty][i / 6];
                    }
                    if ((bar[1] == 1) && (i > 11) && (i < 18)) {
                        score += farThreat[difficulty][i / 6];
                    }
                }
            }
            if (boardStone[i] == 2) {
                score -= pointBonus[difficulty] + pipWeight[difficulty] * (i + 1) * board[i];
                if (board[i] == 1) {
                    score -= blotPenalty[difficulty][(23 - i) / 6];
                    int k;
                    for (k = i - 1; (k >= 0) && (k > i - 7); k--) {
                        if (boardStone[k] == 1) {
                            score -= nearThreat[difficulty][(23 - i) / 6];
                        }
                    }
                    for (; (k >= 0) && (k > i - 13); k--) {
                        if (boardStone[k] == 1) {
                            score -= farThreat[difficulty][(23 - i) / 6];
                        }
                    }
                    if ((bar[0] > 0) && (i < 6)) {
                        score -= nearThreat[difficulty][(23 - i) / 6];
                    }
                    if ((bar[0] == 1) && (i < 12) && (i > 5)) {
                        score -= farThreat[difficulty][(23 - i) / 6];
                    }
                }
            }
        }
        // Example for difficulty 0: a lone colour-0 stone on index 20 with no threats scores 2 - 4
        // - 7 = -9, before moveBonus and the borne-off difference times 10.
        return score + moveBonus + homeWeight[difficulty] * (homeCount[0] - homeCount[1]);
    }

    /**
     * Only slots 0 and 1 exist; other values are ignored.
     */
    public void saveState(int slot) {
        if (slot <= 1 && slot >= 0) {
            for (int i = 0; i < 2; i++) {
                homeBoardSave[i + slot * 2] = homeBoardCount[i];
                barSave[i + slot * 2] = bar[i];
                homeCountSave[i + slot * 2] = homeCount[i];
            }
            for (int i = 0; i < 24; i++) {
                boardSave[i + slot * 24] = board[i];
                boardSaveStone[i + slot * 24] = boardStone[i];
            }
        }
    }

    public void restoreState(int slot) {
        if (slot <= 1 && slot >= 0) {
            for (int i = 0; i < 2; i++) {
                homeBoardCount[i] = homeBoardSave[i + slot * 2];
                bar[i] = barSave[i + slot * 2];
                homeCount[i] = homeCountSave[i + slot * 2];
            }
            for (int i = 0; i < 24; i++) {
                board[i] = boardSave[i + slot * 24];
                boardStone[i] = boardSaveStone[i + slot * 24];
            }
        }
    }

    // true when the stones of both players have passed each other
    public boolean isRace() {
        if ((bar[0] == 0) && (bar[1] == 0)) {
            int start;
            // start is colour 0's rearmost stone (lowest index) and end is colour 1's rearmost
            // stone (highest index). Colour 0 moves up and colour 1 down, so start > end means no
            // contact is left.
            for (start = 0; (boardStone[start] != 1) && (start <= 23); start++) {
            }
            int end;
            for (end = 23; (boardStone[end] != 2) && (end >= 0); end--) {
            }
            return (start > end);
        }
        return false;
    }

    /**
     * Clears records 0–11, then writes each statistic as four little-endian bytes to record i * 4
     * + j; for example, 300 becomes 0x2C, 0x01, 0, 0.
     */
    public void saveScores() {
        byte[] scoreBytes = new byte[4];
        for (int i = 0; i < 12; i++) {
            midlet.store(i, null, true);
        }
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                int v = stats[i][j];
                for (int b = 0; b < 4; b++) {
                    scoreBytes[b] = (byte) (v & 0xFF);
                    v >>= 8;
                }
                midlet.store(i * 4 + j, scoreBytes, false);
            }
        }
        midlet.flush();
    }

    /**
     * Rebuilds each value from its four little-endian bytes; a missing record leaves 0.
     */
    public void loadScores() {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 4; j++) {
                byte[] stored = midlet.load(i * 4 + j);
                stats[i][j] = 0;
                if (stored != null) {
                    for (int b = 3; b >= 0; b--) {
                        stats[i][j] += (stored[b] & 0xFF) << (b * 8);
                    }
                }
            }
        }
    }

    /**
     * GameCanvas(false) keeps keyPressed and keyReleased events coming. Menus, forms, commands and
     * sound limits are set up through initAgain; the game images are loaded later on the splash
     * thread.
     */
    public GameView(GameMidlet owner) throws IOException {
        super(false);
        initAgain(owner);
        this.owner = owner;
    }

    /**
     * Loads the game graphics while advancing the bar; an IOException skips the remaining loads.
     * The dice and cube sheets hold 6 frames in a row, the rolling die 4x4, the frame 9 tiles,
     * opponents 3, and the font 26 columns by 3 rows; the font cell sets charWidth and charHeight.
     */
    public void loadImages() throws IOException {
        setProgress(0);
        playSound(-1, 160);
        owner.prepare();
        try {
            imgBoard = loadImage(16);
            setProgress(5);
            imgStones[0] = loadImage(17);
            setProgress(11);
            imgStones[1] = loadImage(18);
            setProgress(16);
            imgDice = loadImage(19);
            setProgress(22);
            imgCursor = loadImage(20);
            setProgress(27);
            imgTarget = loadImage(21);
            setProgress(33);
            imgCube = loadImage(22);
            setProgress(38);
            imgStonesHome[0] = loadImage(23);
            setProgress(44);
            imgStonesHome[1] = loadImage(24);
            setProgress(50);
            imgOpponents = loadImage(25);
            setProgress(55);
            imgFont = loadImage(32);
            setProgress(61);
            imgStatsBack = loadImage(34);
            setProgress(67);
            imgDiceRoll = loadImage(35);
            setProgress(73);
            imgTargetHome = loadImage(36);
            setProgress(79);
            imgCursorHome = loadImage(37);
            setProgress(86);
            imgFrame = loadImage(38);
            setProgress(93);
        } catch (IOException ioe) {
        }
        sptDice = new Sprite(imgDice, imgDice.getWidth() / 6, imgDice.getHeight());
        sptCube = new Sprite(imgCube, imgCube.getWidth() / 6, imgCube.getHeight());
        sptDiceRoll = new Sprite(imgDiceRoll, imgDiceRoll.getWidth() / 4, imgDiceRoll.getHeight() / 4);
        sptFrame = new Sprite(imgFrame, imgFrame.getWidth() / 9, imgFrame.getHeight());
        sptOpponent = new Sprite(imgOpponents, imgOpponents.getWidth() / 3, imgOpponents.getHeight());
        sptFont = new Sprite(imgFont, imgFont.getWidth() / 26, imgFont.getHeight() / 3);
        charWidth = imgFont.getWidth() / 26;
        charHeight = imgFont.getHeight() / 3;
        pieceWidth = imgStones[0].getWidth();
        pieceHeight = imgStones[0].getHeight();
        for (int i = 2; i >= 0; i--) {
            for (int j = 3; j >= 0; j--) {
                stats[i][j] = 0;
            }
        }
        loadScores();
        setProgress(100);
        setFrameRate(25);
        System.gc();
    }

    /**
     * Menus and the splash draw straight into the canvas buffer. The game is composed in its own
     * off-screen image, created once at canvas size, and copied with one drawImage.
     */
    public synchronized void render(Graphics g) {
        if (getScreenState() != 2) {
            drawFrame(g);
            return;
        }
        if (offscreen == null) {
            offscreen = Image.createImage(getWidth(), getHeight());
            offgr = offscreen.getGraphics();
        }
        drawGame(offgr);
        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void drawGame(Graphics g) {
        if (getScreenState() != 2) {
            drawFrame(g);
            return;
        }
        animClock++;
        // During the difficulty choice, the statistics screen for the selected opponent replaces
        // the board.
        if (nextTurn == 10) {
            g.setColor(200, 200, 200);
            g.drawImage(imgStatsBack, 0, 0, 0);
            drawPanel(g, opponentXY[0], opponentXY[1] + (imgOpponents.getHeight() >> 1), imgOpponents.getWidth() / 3, imgOpponents.getHeight());
            sptOpponent.setFrame(difficulty);
            sptOpponent.setPosition(opponentXY[0] - (imgOpponents.getWidth() / 3 >> 1), opponentXY[1]);
            sptOpponent.paint(g);
            drawText(g, getText(231 + difficulty), opponentXY[0], opponentXY[1] + imgOpponents.getHeight() + (charHeight >> 1), true);
            drawText(g, getText(241), 89, 94, true);
            drawText(g, "" + stats[difficulty][0], 89, 94 + charHeight + 2, true);
            drawText(g, getText(242), 89, 58, true);
            drawText(g, "" + stats[difficulty][1], 89, 58 + charHeight + 2, true);
            drawText(g, getText(243), 89, 130, true);
            drawText(g, stats[difficulty][3] + "-" + stats[difficulty][2], 89, 130 + charHeight + 2, true);
            return;
        }
        g.drawImage(imgBoard, 0, 0, 0);
        for (int i = 0; i < 24; i++) {
            // The stone being animated is left out of its destination stack and drawn at animPos
            // instead.
            int count = i != indexPos ? board[i] : board[i] - 1;
            for (int j = 0; j < count; j++) {
                g.drawImage(imgStones[boardStone[i] - 1], getPieceX(i, j), getPieceY(i, j), (i < 12) ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
            }
        }
        if (indexPos != -1) {
            g.drawImage(imgStones[movingColor], animPos[0], animPos[1], 0);
        }
        for (int j = 0; j < bar[0]; j++) {
            g.drawImage(imgStones[0], barStoneX[0] + j * pieceWidth, barStoneY[0], 0);
        }
        for (int j = 0; j < bar[1]; j++) {
            g.drawImage(imgStones[1], barStoneX[1] - j * pieceWidth, barStoneY[1], 0);
        }
        int[] offsetHome = {0, 0};
        // A stone still sliding to the tray is not yet shown among the borne-off stones.
        if (indexPos > 23) {
            offsetHome[movingColor] = 1;
        }
        for (int k = 0; k < homeCount[0] - offsetHome[0]; k++) {
            g.drawImage(imgStonesHome[0], homeX[0] - k * imgStonesHome[0].getWidth(), homeY[0], Graphics.TOP | Graphics.RIGHT);
        }
        for (int k = 0; k < homeCount[1] - offsetHome[1]; k++) {
            g.drawImage(imgStonesHome[1], homeX[1] + k * imgStonesHome[1].getWidth(), homeY[1], Graphics.TOP | Graphics.LEFT);
        }
        // Source and target markers are drawn only while a human is choosing a move.
        if ((nextTurn == 2 || nextTurn == 3) && (!vsComputer || color != 1)) {
            for (int i = 0; i < 2; i++) {
                if (targetPos[i] > 0) {
                    if (targetPos[i] <= 24) {
                        g.drawImage(imgTarget, getPointX(targetPos[i] - 1), getPointY(targetPos[i] - 1) - 1, targetPos[i] < 13 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                    } else {
                        g.drawImage(imgTargetHome, getPointX(targetPos[i] - 1) + (color == 0 ? 2 : -1), getPointY(targetPos[i] - 1), color == 1 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                    }
                }
            }
            if (aktpos > 0) {
                if (aktpos <= 24) {
                    g.drawImage(imgCursor, getPointX(aktpos - 1), getPointY(aktpos - 1), aktpos < 13 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(imgCursorHome, getPointX(aktpos - 1) + (color == 0 ? 2 : -1), getPointY(aktpos - 1), color == 1 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                }
            }
            if (cursorPos[color] > 0) {
                if (cursorPos[color] <= 24) {
                    g.drawImage(imgCursor, getPointX(cursorPos[color] - 1), getPointY(cursorPos[color] - 1) - 1, cursorPos[color] < 13 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawImage(imgCursorHome, getPointX(cursorPos[color] - 1) + (color == 0 ? 2 : -1), getPointY(cursorPos[color] - 1), color == 1 ? Graphics.TOP | Graphics.LEFT : Graphics.TOP | Graphics.RIGHT);
                }
            }
        }
        if (!diceRolling) {
            // A double's second use is drawn one die height plus one pixel above die 0 and below
            // die 1.
            int secondDieX = 0;
            int secondDieY = imgDice.getHeight() + 1;
            for (int c = 0; c < 2; c++) {
                if ((diceLeft[c] > 0) && (dice[c] > 0)) {
                    sptDice.setFrame(dice[c] - 1);
                    sptDice.setPosition(diceXY[c * 2], diceXY[c * 2 + 1]);
                    sptDice.paint(g);
                }
                if ((diceLeft[c] > 1) && (dice[c] > 0)) {
                    sptDice.setFrame(dice[c] - 1);
                    sptDice.setPosition(diceXY[c * 2] + secondDieX * (c == 0 ? -1 : 1), diceXY[c * 2 + 1] + secondDieY * (c == 0 ? -1 : 1));
                    sptDice.paint(g);
                }
            }
        } else {
            for (int i = 0; i < 2; i++) {
                sptDiceRoll.setFrame(rollFrame);
                sptDiceRoll.setPosition(diceRollPos[i * 2], diceRollPos[i * 2 + 1]);
                sptDiceRoll.paint(g);
            }
        }
        if (cubeValue > 0) {
            // cubeValue 1 to 5 uses frames 0 to 4; anything larger shows frame 5.
            sptCube.setFrame(cubeValue < 6 ? cubeValue - 1 : 5);
            sptCube.setPosition(cubeX[cubeOwner], cubeY[cubeOwner]);
            sptCube.paint(g);
        }
        if (mesChat && !pieceMoving && !diceRolling) {
            drawMessage(g);
        }
    }

    /**
     * Draws a 120-pixel-wide box centred on the screen, sized to its lines, with the soft keys on
     * its bottom edge. For 3 lines, boxHeight is 3 * 13 + 24 = 63 and keysY is (176 + 63 - 6) / 2
     * = 116.
     */
    public void drawMessage(Graphics g) {
        int boxHeight = fmZeilen.size() * 13 + 12 + 12;
        drawPanel(g, gameViewWidth >> 1, gameViewHeight >> 1, 120, boxHeight);
        int keysY = gameViewHeight + boxHeight - 6 >> 1;
        String[] softKeys = {getText(softKey1Text), getText(softKey2Text)};
        int[] keyWidth = {softKeys[0].length() * charWidth + 4, softKeys[1].length() * charWidth + 4};
        int keyCount = 0;
        int selKey;
        if (mesMode == 0) {
            mesFocus = 0;
            selKey = 0;
        } else {
            // With two keys, the unfocused one is drawn first and solid, then selKey steps toward
            // the focused one, which blinks (visible when animClock % 6 is 4 or 5). The loop ends
            // after drawing the focused key.
            selKey = mesFocus == 0 ? 1 : 0;
        }
        int keyLoop = 0;
        // the focused key is drawn last and blinks
        while (keyLoop == 0) {
            if (mesMode == 0) {
                mesPos = gameViewWidth >> 1;
            } else if (selKey == 0) {
                mesPos = mesX + 6 + (keyWidth[0] >> 1);
            } else {
                mesPos = mesX + 120 - 6 - (keyWidth[1] >> 1);
            }
            drawPanel(g, mesPos, keysY + 1, keyWidth[selKey], 12);
            if (selKey == mesFocus) {
                if ((animClock % 6) > 3) {
                    drawText(g, softKeys[selKey], mesPos, keysY - 1, true);
                }
            } else {
                drawText(g, softKeys[selKey], mesPos, keysY - 1, true);
            }
            keyLoop = mesMode == 0 ? 1 : (mesFocus == 0 ? 0 : 1) == selKey ? 1 : 0;
            if (mesFocus == 0) {
                selKey--;
            } else {
                selKey++;
            }
        }
        for (int i = 0; i < fmZeilen.size(); i++) {
            drawText(g, (String) fmZeilen.elementAt(i), gameViewWidth >> 1, i * 13 + (gameViewHeight - boxHeight >> 1) + 4, true);
        }
    }

    /**
     * Upper-cases the text and draws each character as the font frame at its position in the glyph
     * string, row-major over 26 columns. A character missing from the string leaves a blank cell.
     * Centred text starts half its pixel width left of offsetX.
     */
    public void drawText(Graphics g, String str, int offsetX, int y, boolean centered) {
        String upStr = str.toUpperCase();
        if (centered) {
            offsetX -= upStr.length() * charWidth >> 1;
        }
        char[] chArray = upStr.toCharArray();
        for (int i = 0; i < upStr.length(); i++) {
            int wohin = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:?%()+-=<>.!,*/ \u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u00e1\u00e0\u00c9\u00e9\u00e8\u00ec\u00f3\u00f2\u00fa\u00f9\u00e7\u00d1\u00f1\u00b2\"\u2019"
                    .indexOf(chArray[i]);
            if (wohin != -1) {
                sptFont.setFrame(wohin);
                sptFont.setPosition(offsetX, y);
                sptFont.paint(g);
            }
            offsetX += charWidth;
        }
    }

    // draws a box centred on (x, y) from the nine frame tiles
    public void drawPanel(Graphics g, int x, int y, int width, int height) {
        int tileW = imgFrame.getWidth() / 9;
        int tileH = imgFrame.getHeight();
        // The 12 extra pixels hold the border. When more than 3 columns are needed, stepping back
        // colOverlap at column 2 makes the tiles cover exactly the width: tile 6 and width 132
        // give 23 columns, with 23 * 6 - 6 = 132. Narrower boxes are rounded up to whole tiles.
        width += 12;
        int cols = width / tileW + 1;
        int colOverlap = cols > 3 ? tileW - width % tileW : 0;
        if (cols <= 3) {
            width = cols * tileW;
        }
        int left = x - (width >> 1);
        height += 12;
        int rows = height / tileH + 1;
        int rowOverlap = rows > 3 ? tileH - height % tileH : 0;
        int top = y - (height >> 1);
        int startX = left;
        int tileY = top;
        for (int row = 0; row < rows; row++) {
            int tileX = left;
            // Rows use the same overlap rule, but the height is not rounded, so the box is centred
            // on the requested height.
            if (row == 2) {
                tileY -= rowOverlap;
            }
            for (int col = 0; col < cols; col++) {
                if (col == 2) {
                    tileX -= colOverlap;
                }
                if (row == 0) {
                    if (col == 0) {
                        sptFrame.setFrame(0);
                    } else if (col == cols - 1) {
                        sptFrame.setFrame(1);
                    } else {
                        sptFrame.setFrame(4);
                    }
                } else if (row == rows - 1) {
                    if (col == 0) {
                        sptFrame.setFrame(3);
                    } else if (col == cols - 1) {
                        sptFrame.setFrame(2);
                    } else {
                        sptFrame.setFrame(6);
                    }
                } else if (col == 0) {
                    sptFrame.setFrame(7);
                } else if (col == cols - 1) {
                    sptFrame.setFrame(5);
                } else {
                    sptFrame.setFrame(8);
                }
                sptFrame.setPosition(tileX, tileY);
                sptFrame.paint(g);
                tileX += tileW;
            }
            tileY += tileH;
        }
    }

    public void commandAction(Command c, Displayable d) {
        handleCommandAction(c, d);
    }

    /**
     * Every state change runs through changeState on the calling thread.
     */
    public void onAction(int newState) {
        changeState(newState);
    }
}
