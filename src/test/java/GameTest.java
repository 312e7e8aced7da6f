/*
 * Plays the game end to end in the emulator: a one-time start attaches to the running midlet and
 * its view, and each test then works the view directly, choosing list entries through
 * commandAction, sending key codes and, once play has stopped the view's thread, stepping
 * updateGame by hand. All tests share the static midlet and view, so each one relies on backToMenu
 * having left the main menu on screen. The board helpers write the view's arrays straight, so a
 * position must be laid out before turn computes its targets. Statistics are checked again through
 * the midlet's record store.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;

// Starts GameMidlet in the phone emulator without a window and plays it with the Siemens phone's keys.
public class GameTest {
    /**
     * Key codes handed to keyPressed as the emulated device sends them; digit and '#' keys are
     * passed as their char values instead.
     */
    static final int SELECT = -26;
    static final int LEFT_SOFT = -1;
    static final int RIGHT_SOFT = -4;
    static final int LEFT = -61;
    static final int RIGHT = -62;
    /**
     * Set by attach, and set again after the game is relaunched, because a relaunch creates a new
     * midlet and view.
     */
    static GameMidlet midlet;
    static GameView view;

    @BeforeClass
    public static void startPhone() throws Exception {
        // The system class loader lets the emulator load the same GameMidlet class as the test, so
        // the cast in attach holds.
        Headless.main(new String[] {"--device", "org/microemu/device/default/siemens.xml", "--appclassloader", "system",
                "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet"});
        // the phone's application list, from which the game starts again after Exit
        Launcher.addMIDletEntry(new MIDletEntry("Backgammon", GameMidlet.class));
        attach();
    }

    // the running game, once its splash has given way to the main menu on its own
    static void attach() throws Exception {
        // The midlet starts on the emulator's own thread, so it is polled for rather than read at
        // once.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        view = midlet.view;
        waitFor(() -> shown() == view.startMenu && view.state == 1);
    }

    @After
    public void backToMenu() throws Exception {
        // Runs after every test, even one that left a game or a form showing, so the next test
        // begins from the main menu.
        view.endGame();
        waitFor(() -> shown() == view.startMenu);
    }

    static Displayable shown() {
        return Display.getDisplay(midlet).getCurrent();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 tries of 50 ms, about 20 seconds. The condition is checked once more after
        // the loop, so a condition that turns true during the last sleep still passes, and one
        // that never does fails the test instead of hanging it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    static String[] entries(List list) {
        String[] entries = new String[list.size()];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = list.getString(i);
        }
        return entries;
    }

    static String[] texts(int... ids) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            // An id with no text gives null, which assertArrayEquals also compares.
            texts[i] = midlet.getText(ids[i]);
        }
        return texts;
    }

    // selects a list entry as the phone's select key does
    static void choose(List list, String entry) {
        // When no entry matches, the selection is left as it was and the select command is still
        // sent.
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
            }
        }
        view.commandAction(List.SELECT_COMMAND, list);
    }

    // enters the game from the main menu and stops its loop: the test runs each frame itself
    static void play(int entry) throws Exception {
        waitFor(() -> shown() == view.startMenu);
        choose(view.startMenu, midlet.getText(entry));
        waitFor(() -> view.state == 2 && shown() == view);
        // From here on only frame moves the game. The 100 ms sleep lets the loop's last pass end
        // before the test's first frame runs.
        view.stopThread();
        Thread.sleep(100);
        frame();
    }

    static void press(int key) {
        // The press and the release each get a frame, so the effect of the key happens inside
        // updateGame and the release is seen before the next key.
        view.keyPressed(key);
        frame();
        view.keyReleased(key);
        frame();
    }

    // one frame, then more while stones or dice move or the computer plays
    static void frame() {
        int frames = 0;
        do {
            // The loop goes on while a stone or the dice are moving, or while player 1 against the
            // computer is due to choose a stone, so one call lets the computer finish its whole
            // turn. After 5000 frames it gives up rather than hang.
            view.updateGame(40);
        } while ((view.pieceMoving || view.diceRolling || view.vsComputer && view.color == 1 && view.nextTurn == 2) && ++frames < 5000);
    }

    // an empty board; stones are then put on points 1 to 24
    static void clear() {
        // Array index i holds point i + 1. Stones that are not put back afterwards are simply
        // absent, so a test must place all 15 of each player's stones itself when it counts them.
        for (int i = 0; i < 24; i++) {
            view.board[i] = 0;
            view.boardStone[i] = 0;
        }
        view.bar[0] = view.bar[1] = 0;
        view.homeCount[0] = view.homeCount[1] = 0;
        view.homeBoardCount[0] = view.homeBoardCount[1] = 0;
    }

    static void put(int point, int player, int count) {
        view.board[point - 1] = count;
        // Owner is stored as player + 1, leaving 0 for an empty point.
        view.boardStone[point - 1] = player + 1;
        // Player 0's home board is points 19 to 24 and player 1's is 1 to 6; for example put(20,
        // 0, 14) adds 14 to homeBoardCount[0].
        if (player == 0 ? point >= 19 : point <= 6) {
            view.homeBoardCount[player] += count;
        }
    }

    // the turn of player color with these dice, waiting for a stone to be chosen
    static void turn(int color, int die0, int die1) {
        view.color = color;
        view.dice[0] = die0;
        view.dice[1] = die1;
        // Equal dice are played twice each, so 1 and 1 give diceLeft {2, 2}, four moves in all.
        view.diceLeft[0] = view.diceLeft[1] = die0 == die1 ? 2 : 1;
        view.aiMove[0] = view.aiMove[1] = -1;
        view.mesChat = false;
        view.aktpos = 0;
        // autoSelect picks a first stone and movePointer computes its targets. From the start
        // position, turn(0, 3, 1) puts the cursor on point 1 with targets 4 and 2.
        view.autoSelect();
        view.movePointer(0);
        view.nextTurn = 2;
    }

    // plays on until the score shows: the human looks up and down for a stone that can move, the computer plays itself
    static void playOut() {
        for (int i = 0; i < 50000 && view.nextTurn != 6; i++) {
            // No target for either die means the chosen stone cannot move.
            boolean stuck = view.nextTurn == 2 && view.targetPos[0] <= 0 && view.targetPos[1] <= 0;
            // A random direction keeps the search from bouncing between the same two stones.
            press(!stuck ? SELECT : Math.random() < 0.5 ? '4' : '6');
        }
        assertEquals(6, view.nextTurn);
    }

    static int stored(int index) {
        byte[] record = midlet.load(index);
        // The first two bytes are read low byte first, so {0x2C, 0x01} gives 44 + 256 = 300. A
        // missing record counts as 0.
        return record == null ? 0 : (record[0] & 0xFF) + ((record[1] & 0xFF) << 8);
    }

    @Test
    public void startShowsTheLoadedSplashAndTheMenuOnAKey() throws Exception {
        view.onAction(7);
        waitFor(() -> shown() == view && view.state == 7);
        // 100 means loading has finished and the board image is in memory.
        assertEquals(100, view.barProgress);
        assertNotNull(view.imgBoard);
        view.keyPressed(SELECT);
        view.keyReleased(SELECT);
        // The key changes the state at once, while the menu is shown only afterwards, hence the
        // wait.
        assertEquals(1, view.state);
        waitFor(() -> shown() == view.startMenu);
    }

    @Test
    public void mainMenuListsTheGameAndAsksBeforeExit() throws Exception {
        // The menu with no game in progress; once a game is left, ids 0 and 40 come first.
        assertArrayEquals(texts(31, 224, 2, 19, 10, 9), entries(view.startMenu));
        assertEquals(midlet.getText(201), view.startMenu.getTitle());
        choose(view.startMenu, midlet.getText(9));
        waitFor(() -> shown() == view.confirm);
        assertEquals(midlet.getText(9), view.confirm.getTitle());
        view.commandAction(view.noCmd, view.confirm);
        waitFor(() -> shown() == view.startMenu);
        // The back command on the main menu asks the same question as the exit entry.
        view.commandAction(view.backKeyCmd, view.startMenu);
        waitFor(() -> shown() == view.confirm);
        view.commandAction(view.noCmd, view.confirm);
        waitFor(() -> shown() == view.startMenu);
    }

    @Test
    public void twoPlayersRollMoveAndPassTheTurn() throws Exception {
        play(31);
        assertEquals(midlet.getText(215) + " " + midlet.getText(229), view.message);
        // The first two selects roll one die per player, and the higher die moves first.
        press(SELECT);
        assertEquals(midlet.getText(216) + " " + midlet.getText(229), view.message);
        press(SELECT);
        assertNotEquals(view.dice[0], view.dice[1]);
        assertEquals(view.dice[0] > view.dice[1] ? 0 : 1, view.color);
        assertTrue(view.message.endsWith(midlet.getText(230)));
        press(SELECT);
        assertEquals(2, view.nextTurn);
        turn(0, 3, 1);
        assertEquals(1, view.cursorPos[0]);
        assertArrayEquals(new int[] {4, 2}, view.targetPos);
        // Choosing the stone moves the cursor to the first target, 1 + 3 = 4; RIGHT switches to
        // the other target, 1 + 1 = 2.
        press(SELECT);
        assertEquals(4, view.cursorPos[0]);
        press(RIGHT);
        assertEquals(2, view.cursorPos[0]);
        // The left soft key takes the choice back: the turn stays at 2 and the cursor returns to
        // the stone.
        press(LEFT_SOFT);
        assertEquals(2, view.nextTurn);
        assertEquals(1, view.cursorPos[0]);
        press(SELECT);
        press(SELECT);
        // One stone went from point 1 to point 4 with the 3, which leaves only the die 1 to play.
        assertEquals(1, view.board[0]);
        assertEquals(1, view.board[3]);
        assertArrayEquals(new int[] {0, 1}, view.diceLeft);
        press('5');
        press('5');
        assertEquals(13, view.nextTurn);
        assertEquals(midlet.getText(216) + midlet.getText(214), view.message);
        // Once both dice are played, '#' hands the turn to the other colour.
        press('#');
        assertEquals(1, view.color);
        assertEquals(0, view.nextTurn);
    }

    @Test
    public void doubleIsTakenOrDeclinedAtTheCurrentCube() throws Exception {
        play(31);
        turn(0, 1, 1);
        // A turn that is about to begin with the cube free offers the double question.
        view.nextTurn = 0;
        frame();
        assertEquals(midlet.getText(234) + midlet.getText(235) + 2 + midlet.getText(240), view.message);
        press('6');
        press(SELECT);
        assertEquals(midlet.getText(216) + " " + midlet.getText(218) + 2 + midlet.getText(239), view.message);
        press(SELECT);
        // cubeValue counts doublings: 1 stands for the cube at 2, now owned by the player who took
        // it.
        assertEquals(1, view.cubeValue);
        assertEquals(1, view.cubeOwner);
        assertEquals(0, view.nextTurn);
        frame();
        assertEquals(0, view.mesMode);
        view.color = 1;
        view.mesChat = false;
        frame();
        press('6');
        press(SELECT);
        assertEquals(midlet.getText(215) + " " + midlet.getText(218) + 4 + midlet.getText(239), view.message);
        // Declining gives the doubler the cube as it stood before the offer, so points[1] is 2,
        // not 4.
        press('6');
        press(SELECT);
        assertEquals(midlet.getText(216) + " " + midlet.getText(217), view.message);
        assertArrayEquals(new int[] {0, 2}, view.points);
    }

    @Test
    public void leftGameContinuesAndNewGameAsksFirst() throws Exception {
        play(31);
        view.points[0] = 3;
        view.board[0] = 1;
        // The right soft key leaves the game but keeps the board and the points.
        view.keyPressed(RIGHT_SOFT);
        view.keyReleased(RIGHT_SOFT);
        waitFor(() -> shown() == view.startMenu);
        assertArrayEquals(texts(0, 40, 224, 2, 19, 10, 9), entries(view.startMenu));
        view.commandAction(view.backKeyCmd, view.startMenu);
        waitFor(() -> view.state == 2 && shown() == view);
        view.keyPressed(RIGHT_SOFT);
        view.keyReleased(RIGHT_SOFT);
        play(0);
        assertEquals(1, view.board[0]);
        assertEquals(3, view.points[0]);
        view.keyPressed(RIGHT_SOFT);
        view.keyReleased(RIGHT_SOFT);
        waitFor(() -> shown() == view.startMenu);
        choose(view.startMenu, midlet.getText(40));
        waitFor(() -> shown() == view.confirm);
        assertEquals(midlet.getText(40), view.confirm.getTitle());
        // Starting a new game sets the board up again, with two stones on point 1, and clears the
        // points.
        view.commandAction(view.yesCmd, view.confirm);
        waitFor(() -> view.state == 2 && shown() == view);
        view.stopThread();
        assertEquals(2, view.board[0]);
        assertEquals(0, view.points[0]);
    }

    @Test
    public void helpAboutAndOptionsScreens() throws Exception {
        choose(view.startMenu, midlet.getText(2));
        waitFor(() -> shown() == view.helpForm);
        assertEquals(midlet.getText(200), ((StringItem) view.helpForm.get(0)).getText());
        view.commandAction(view.menuCmd, view.helpForm);
        waitFor(() -> shown() == view.startMenu);
        choose(view.startMenu, midlet.getText(10));
        waitFor(() -> shown() == view.aboutForm);
        assertTrue(((StringItem) view.aboutForm.get(0)).getText().startsWith(midlet.getText(42) + "1.0.0"));
        view.commandAction(view.menuCmd, view.aboutForm);
        waitFor(() -> shown() == view.startMenu);
        choose(view.startMenu, midlet.getText(19));
        waitFor(() -> shown() == view.menu);
        assertArrayEquals(texts(3, 4), entries(view.menu));
        // The two option entries act as one choice: turning music on turns the sound effects off,
        // and icon 6 marks the entry that is on.
        choose(view.menu, midlet.getText(4));
        assertTrue(midlet.musicOn);
        assertFalse(midlet.sfxOn);
        assertSame(view.menuIcons[6], view.menu.getImage(1));
        assertSame(view.menuIcons[5], view.menu.getImage(0));
        choose(view.menu, midlet.getText(3));
        assertTrue(midlet.sfxOn);
        assertFalse(midlet.musicOn);
        assertSame(view.menuIcons[5], view.menu.getImage(1));
        view.commandAction(view.menuCmd, view.menu);
        waitFor(() -> shown() == view.startMenu);
    }

    // a sound device for the test that turns it on: each sound it plays ends a moment after it starts
    public static class SoundDevice extends MixerProvider {
        /**
         * While on is false, no mixers are reported and the game runs as if the phone had no
         * sound.
         */
        static final Mixer.Info INFO = new Mixer.Info("Sound device", "", "", "") {};
        static boolean on;

        public Mixer.Info[] getMixerInfo() {
            return on ? new Mixer.Info[] {INFO} : new Mixer.Info[0];
        }

        public Mixer getMixer(Mixer.Info info) {
            return (Mixer) line(Mixer.class);
        }

        /**
         * Each proxy has its own listener slot. getLine hands out a clip proxy, isLineSupported
         * always answers true, and start sends STOP to the stored listener 100 ms later, standing
         * in for a sound that ends.
         */
        static Object line(Class<?> type) {
            LineListener[] listener = new LineListener[1];
            return Proxy.newProxyInstance(GameTest.class.getClassLoader(), new Class<?>[] {type}, (line, method, args) -> {
                switch (method.getName()) {
                    case "getLine":
                        return line(Clip.class);
                    case "isLineSupported":
                        return true;
                    case "addLineListener":
                        listener[0] = (LineListener) args[0];
                        break;
                    case "start":
                        new Thread(() -> {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                            }
                            listener[0].update(new LineEvent((Clip) line, LineEvent.Type.STOP, 0));
                        }).start();
                        break;
                }
                Class<?> result = method.getReturnType();
                // Every other call answers false, 0, 0L or null by its return type, so a caller
                // that unboxes a primitive result never gets null.
                return result == boolean.class ? (Object) false : result == int.class ? (Object) 0 : result == long.class ? (Object) 0L : null;
            });
        }
    }

    @Test
    public void soundsAreLoadedAndFreedAndTheGameGoesOnWithoutASoundDevice() throws Exception {
        play(31);
        turn(0, 1, 1);
        view.nextTurn = 0;
        frame();
        // Offering the double plays sound 179, which must then be held in one of the sound slots.
        press(SELECT);
        assertEquals(2, view.nextTurn);
        boolean loaded = false;
        for (int i = 0; i < view.playerCount; i++) {
            loaded |= view.soundIds[i] == 179 && view.soundStreams[i] != null;
        }
        assertTrue(loaded);
        // with a sound device, a sound that has ended gives its bytes back, so playing it again costs nothing
        SoundDevice.on = true;
        try {
            int[] bytes = new int[2];
            for (int i = 0; i < 2; i++) {
                // Each pass waits until the view is no longer blocked by the playing sound, then
                // checks that 180 holds no slot any more.
                view.playSound(1, 180);
                waitFor(() -> !view.blocked);
                bytes[i] = view.bytesInUse;
                for (int j = 0; j < view.playerCount; j++) {
                    assertNotEquals(180, view.soundIds[j]);
                }
            }
            // Equal use after both plays shows that the first sound's bytes were given back.
            assertEquals(bytes[0], bytes[1]);
        } finally {
            SoundDevice.on = false;
        }
    }

    @Test
    public void practiceGameAgainstTheChosenOpponentIsCounted() throws Exception {
        play(224);
        assertTrue(view.vsComputer);
        assertEquals(10, view.nextTurn);
        view.difficulty = 0;
        // RIGHT raises the level and LEFT lowers it with wraparound: 0, then 1, then 1 → 0 → 2.
        press(RIGHT);
        assertEquals(1, view.difficulty);
        press(LEFT);
        press(LEFT);
        assertEquals(2, view.difficulty);
        // Each level keeps four counts: wins for each player at indexes 0 and 1, and points for
        // each player at 2 and 3.
        int[] before = view.stats[2].clone();
        press(SELECT);
        assertEquals(midlet.getText(215) + " " + midlet.getText(229), view.message);
        playOut();
        int winner = view.winner;
        assertEquals(before[winner] + 1, view.stats[2][winner]);
        assertEquals(before[1 - winner], view.stats[2][1 - winner]);
        assertTrue(view.stats[2][2 + winner] > before[2 + winner]);
        for (int j = 0; j < 4; j++) {
            // Records 8 to 11 hold the four counts for level 2.
            assertEquals(view.stats[2][j], stored(8 + j));
        }
    }

    @Test
    public void exitEndsTheGameAndAStartBringsBackOptionsAndStatistics() throws Exception {
        play(224);
        press(SELECT);
        clear();
        // Player 0 has one stone left on point 24 and 14 borne off, so the 6 bears off the last
        // stone and wins.
        put(24, 0, 1);
        view.homeCount[0] = 14;
        put(1, 1, 15);
        turn(0, 6, 5);
        press(SELECT);
        press(SELECT);
        assertEquals(5, view.nextTurn);
        frame();
        // Only the outer array is copied; its rows stay those of the old view, which the
        // relaunched view leaves untouched.
        int[][] won = view.stats.clone();
        view.endGame();
        waitFor(() -> shown() == view.startMenu);
        choose(view.startMenu, midlet.getText(19));
        waitFor(() -> shown() == view.menu);
        choose(view.menu, midlet.getText(4));
        view.commandAction(view.menuCmd, view.menu);
        waitFor(() -> shown() == view.startMenu);
        choose(view.startMenu, midlet.getText(9));
        waitFor(() -> shown() == view.confirm);
        view.commandAction(view.yesCmd, view.confirm);
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        Launcher launcher = (Launcher) MIDletBridge.getCurrentMIDlet();
        waitFor(() -> Display.getDisplay(launcher).getCurrent() != null);
        // The launcher's select starts the game again, and options and statistics must come back
        // from the record store.
        launcher.commandAction(List.SELECT_COMMAND, Display.getDisplay(launcher).getCurrent());
        attach();
        assertTrue(midlet.musicOn);
        assertFalse(midlet.sfxOn);
        assertArrayEquals(won, view.stats);
        // Turns sound effects back on, because this test left music on.
        view.setFlag(view.sfxSetting, true);
    }

    // a practice board: the computer (player 2) to play these dice
    static void computerTurn(int die0, int die1) throws Exception {
        play(224);
        // Confirms the opponent level and starts the game before the board is cleared.
        press(SELECT);
        clear();
        turn(1, die0, die1);
    }

    static int stonesOf(int player) {
        // 15 means no stone of the player was lost or made up.
        int count = view.bar[player] + view.homeCount[player];
        for (int i = 0; i < 24; i++) {
            count += view.boardStone[i] == player + 1 ? view.board[i] : 0;
        }
        return count;
    }

    @Test
    public void computerBearsOffOnlyItsOwnStones() throws Exception {
        // Player 1 has all of its stones home: 2 + 2 + 2 on the board and 9 off. Player 0's stone
        // on point 3 lies inside player 1's home board and must not be borne off with it.
        computerTurn(2, 3);
        put(1, 1, 2);
        put(5, 1, 2);
        put(6, 1, 2);
        view.homeCount[1] = 9;
        put(3, 0, 1);
        put(20, 0, 14);
        frame();
        assertEquals(13, view.nextTurn);
        assertEquals(0, view.homeCount[0]);
        assertEquals(15, stonesOf(0));
        assertEquals(15, stonesOf(1));
    }

    @Test
    public void computerPlaysItsLastStoneWithTheDieThatIsNotBlocked() throws Exception {
        // From 23, the 3 lands on 20, while 23 - 5 = 18 is held by two of player 0's stones.
        // Playing the 3 first and then the 5 from 20 ends on point 15.
        computerTurn(3, 5);
        put(23, 1, 1);
        view.homeCount[1] = 14;
        put(18, 0, 2);
        put(24, 0, 13);
        frame();
        assertEquals(2, view.boardStone[14]);
        assertArrayEquals(new int[] {0, 0}, view.diceLeft);
    }

    @Test
    public void targetsFollowBlocksHitsEntryAndBearingOff() throws Exception {
        play(31);
        clear();
        put(1, 0, 1);
        put(4, 1, 2);
        put(5, 1, 1);
        turn(0, 3, 4);
        // With 3, point 1 + 3 = 4 is blocked by two stones, giving 0; with 4, it hits the single
        // stone on 5.
        assertArrayEquals(new int[] {0, 5}, view.targetPos);
        view.bar[0] = 1;
        view.bar[1] = 1;
        // Arguments are the die index and the position, 0 being the bar; player 0 enters on point
        // 3, and player 1 with the 4 enters on 25 - 4 = 21.
        assertEquals(3, view.getTarget(0, 0));
        view.color = 1;
        assertEquals(21, view.getTarget(1, 0));
        clear();
        put(22, 0, 10);
        put(20, 0, 5);
        turn(0, 6, 3);
        // Bearing off shows as a target past 24: 25 for an exact die and 26 for 20 + 6. A die
        // larger than needed bears off only from the furthest-back point, 20, so 22 + 6 gets 0.
        assertEquals(0, view.getTarget(0, 22));
        assertEquals(26, view.getTarget(0, 20));
        assertEquals(25, view.getTarget(1, 22));
        clear();
        put(22, 0, 10);
        put(20, 0, 4);
        put(12, 0, 1);
        // One stone left out on point 12 stops all bearing off.
        assertEquals(0, view.getTarget(1, 22));
    }

    @Test
    public void hitStoneGoesToTheBarAndTheDieMovedIsUsed() throws Exception {
        play(31);
        clear();
        put(3, 0, 2);
        put(5, 1, 1);
        put(7, 1, 1);
        put(1, 1, 2);
        turn(0, 4, 2);
        // Choosing the stone on 3 shows 3 + 4 = 7 first; '6' moves to 3 + 2 = 5.
        press(SELECT);
        assertEquals(7, view.cursorPos[0]);
        press('6');
        assertEquals(5, view.cursorPos[0]);
        press(SELECT);
        assertEquals(1, view.bar[1]);
        // The hit stone leaves player 1's home board, bringing the count from 3 down to 2; the hit
        // on point 7 later leaves the count at 2.
        assertEquals(2, view.homeBoardCount[1]);
        assertEquals(1, view.boardStone[4]);
        assertArrayEquals(new int[] {1, 0}, view.diceLeft);
        press('4');
        assertEquals(3, view.cursorPos[0]);
        press(SELECT);
        press(SELECT);
        assertEquals(2, view.bar[1]);
        assertEquals(2, view.homeBoardCount[1]);
        assertEquals(1, view.boardStone[6]);
        assertArrayEquals(new int[] {0, 0}, view.diceLeft);
    }

    @Test
    public void noMovePassesTheTurn() throws Exception {
        play(31);
        clear();
        view.bar[0] = 1;
        for (int point = 1; point <= 6; point++) {
            put(point, 1, 2);
        }
        // Every entry point from 1 to 6 is held by two stones, so neither die can bring the stone
        // in from the bar.
        turn(0, 3, 5);
        frame();
        frame();
        assertEquals(midlet.getText(213) + midlet.getText(216) + midlet.getText(214), view.message);
        press(SELECT);
        assertEquals(1, view.color);
        assertEquals(0, view.nextTurn);
    }

    // the message and points of a game won by player 1 with the cube at 2
    static String win(int[] points) {
        // Player 0 wins with the cube at 2, so the points are 2, 4 or 6 for a single, gammon or
        // backgammon win.
        view.winner = view.color = 0;
        view.homeCount[0] = 15;
        view.cubeValue = 1;
        view.mesChat = false;
        view.nextTurn = 5;
        frame();
        points[0] = view.points[0];
        view.points[0] = 0;
        // Cuts off the fixed winner text, leaving "" for a single win or the text naming the
        // larger win.
        return view.message.substring((midlet.getText(215) + " " + midlet.getText(217)).length());
    }

    @Test
    public void winsCountOnceTwiceOrThriceTheCube() throws Exception {
        play(31);
        int[] points = new int[1];
        clear();
        put(1, 1, 14);
        view.homeCount[1] = 1;
        assertEquals("", win(points));
        assertEquals(2, points[0]);
        view.homeCount[1] = 0;
        // No stone of player 1 is borne off, so the win counts twice.
        assertEquals(" " + midlet.getText(227), win(points));
        assertEquals(4, points[0]);
        // A loser's stone in the winner's home board, points 19 to 24, makes it three times.
        put(20, 1, 1);
        assertEquals(" " + midlet.getText(228), win(points));
        assertEquals(6, points[0]);
        clear();
        put(1, 1, 15);
        // A stone on the bar also counts three times.
        view.bar[1] = 1;
        assertEquals(" " + midlet.getText(228), win(points));
    }

    @Test
    public void computerTakesRefusesAndOffersDoubles() throws Exception {
        play(224);
        press(SELECT);
        turn(0, 1, 1);
        // State 4 puts the double to the computer, which takes it here.
        view.nextTurn = 4;
        frame();
        assertEquals(midlet.getText(225), view.message);
        press(SELECT);
        assertEquals(1, view.cubeValue);
        assertEquals(1, view.cubeOwner);
        clear();
        put(24, 0, 15);
        put(13, 1, 15);
        view.bar[1] = 0;
        view.cubeOwner = 0;
        view.nextTurn = 4;
        view.mesChat = false;
        frame();
        assertEquals(midlet.getText(226), view.message);
        int[] won = view.stats[view.difficulty].clone();
        press(SELECT);
        assertEquals(0, view.winner);
        // In a hopeless position the computer declines, and player 0's points grow by the cube's
        // 2.
        assertEquals(won[2] + 2, view.stats[view.difficulty][2]);
        clear();
        put(1, 0, 15);
        put(1 + 5, 1, 15);
        view.cubeValue = 0;
        turn(0, 1, 2);
        // Ending the human's turn in this position leads the computer to offer a double at 2,
        // waiting in state 4.
        view.nextTurn = 13;
        frame();
        press(SELECT);
        assertEquals(4, view.nextTurn);
        assertEquals(midlet.getText(215) + " " + midlet.getText(218) + 2 + midlet.getText(239), view.message);
    }
}
