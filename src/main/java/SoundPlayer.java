/*
 * Runs the program as one full-screen canvas. update() drives a frame loop that latches keys,
 * builds any requested scene object, hands a pending id to its onEnter, updates it and repaints at
 * once, then sleeps to fill frameDelay. paint() draws either the loading screen or the scene, the
 * sprite list and a two-half transition overlay, stepping the overlay once per painted frame. Two
 * persistent tables live in static arrays and move to and from records through loadTable and
 * saveTable. openPage builds the menu's sprites and rows that updateInput and drawCurrentState
 * then read, and startLoading needs loadResources to have set the loading texts first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All state is static and shared. The single instance stored by the constructor is the lock in
 * latchKeys and the Runnable that startLoading starts, so it must exist before either is called.
 */
public final class SoundPlayer extends Canvas implements Updatable, Runnable, ScreenMetrics {

    /**
     * Set only through sizeChanged, which keeps the largest value seen, so width and height never
     * shrink.
     */
    public static int width;
    public static int height;
    /**
     * Target milliseconds per frame for both the update loop and the loading thread; every scene
     * build resets it to 66.
     */
    public static int frameDelay = 66;
    public static boolean quitting = false;
    public static boolean paused = false;
    public static boolean playMusic = true;
    /**
     * Field counts per table: index 0 is a settings table of 8 bytes, index 1 a stats table of 14
     * ints, 9 shorts and 31 bytes. They size the arrays and fix the record layout, so changing one
     * makes stored records read with shifted fields.
     */
    public static final byte[] intCounts = {0, 14};
    public static final byte[] shortCounts = {0, 9};
    public static final byte[] byteCounts = {8, 31};
    public static final byte[] stringCounts = {0, 0};
    private static int[][] intValues = new int[][]{{}, new int[14]};
    public static short[][] shortValues = new short[][]{{}, new short[9]};
    public static byte[][] byteValues = new byte[][]{new byte[8], new byte[31]};
    public static String[][] stringValues = new String[][]{{}, {}};
    /**
     * heldKeys tracks keys down now; pressedKeys collects every press since the last latch, even
     * one already released again.
     */
    private static int heldKeys = 0;
    private static int pressedKeys = 0;
    private static int releasedKeys = 0;
    /**
     * Snapshots made once per frame by latchKeys: framePressed holds that frame's new presses,
     * prevHeldKeys the keys down at the latch.
     */
    private static int prevHeldKeys = 0;
    public static int framePressed = 0;
    public static SoundPlayer instance;
    private static Updatable currentScene = null;
    /**
     * When 0 or more, update() builds a fresh scene object for this id; -1 means no request.
     * Starting at 1 makes the first frame build the MenuScreen.
     */
    private static int requestedScene = 1;
    /**
     * Id delivered to the current scene through onEnter on the next logic frame, or -1 for none;
     * its default 0 gives the first built scene currentSceneId 0.
     */
    private static int pendingScene;
    public static int currentSceneId;
    public static int previousSceneId;
    private static boolean needsLoad = true;
    private static Camera loadingImages;
    private static String[] loadingTexts;
    private static ScrollText loadScreen;
    public static int alphaLevels;
    /**
     * Frames per half, indexed by style 0 to 6; each style runs this length once covering and once
     * revealing, so style 3 takes 8 frames each way.
     */
    private static final byte[] transitionDurations = {8, 10, 10, 8, 8, 16, 16};
    /**
     * 0 means no overlay, 2 the covering half, 1 the revealing half; paint moves 2 to 1 to 0, and
     * update() holds scene logic while it is 2.
     */
    public static int transitionState = 0;
    /**
     * Style used by paint; -1 turns transitions off and -2 draws a random style for each half.
     */
    private static int transitionType = 3;
    private static boolean randomTransitions = transitionType == -2;
    private static byte transitionLength;
    private static byte transitionProgress;
    /**
     * ARGB overlay colour; style 3 keeps only its low 24 bits and supplies its own alpha.
     */
    public static int fillColor = -16777216;
    /**
     * While true, update() discards input and skips scene logic.
     */
    public static boolean loading = false;
    private static int loadProgress = 0;
    private boolean blinkPhase;
    public static boolean showSprites = true;
    public static Widget[] sprites = new Widget[0];
    /**
     * Per page, the cell value that opens it: page 1 is opened by cell 7, and -1 marks pages 0 and
     * 2 as opened by no cell, since no built row holds -1.
     */
    private static byte[] openingCells = new byte[]{-1, 7, -1};
    /**
     * Rows of cells per page; each cell is both the index of an item sprite placed by openPage and
     * the action code handleAction receives.
     */
    public static byte[][] menuCells;
    private static byte menuPage;
    private static Camera menuImages;
    public static String helpText;
    public static ScrollText dialog = null;
    private static byte selectedPage;
    private static byte selectedIndex;
    private static byte targetPage;
    private static byte targetIndex;
    /**
     * activeState is handled each frame; nextState, when 0 or more, is entered at the start of the
     * next updateInput call, which runs its setup once and resets it to -1.
     */
    public static byte activeState;
    public static byte nextState;
    /**
     * Set by a volume change so table 0 is saved once, when the user backs out, rather than on
     * every change.
     */
    private static boolean refreshNeeded = false;
    /**
     * Menu style: 0 a rotating wheel, 1 a vertically scrolling list, 2 one item at a time between
     * two arrows.
     */
    public static int layout = 2;
    private static int centerX;
    private static int centerY;
    /**
     * Layout 1 values: scrollOffset is the current gap between stacked items, scrollPos the arrow
     * height eased toward scrollTarget, scrollStep the full gap computed in openPage.
     */
    private static int scrollOffset;
    private static int scrollPos;
    private static int scrollTarget;
    private static int scrollStep;
    /**
     * Wheel rotation in 1/64 degree, kept in 0 to 23039, so 23040 is one full turn.
     */
    private static int wheelAngle = 0;
    /**
     * Moved between a closed pair (-7680, 9600) and an open pair (-3840, 3840) by menu states 3
     * and 4 in layout 0; reaching a pair is what lets those states finish.
     */
    private static int leftSlide = -7680;
    private static int rightSlide = 9600;
    private static byte idleFrames;

    /**
     * Refills a table with starting values when no record loads or a new game starts: table 0 gets
     * volume level 2, table 1 zeroes the listed stats and sets stat 2 to 20, leaving every other
     * stat unchanged.
     */
    private static void applyDefaults(int table) {
        switch(table) {
            case 0 -> setSetting(0, 2);

            case 1 -> {
                setByteStat(22, 0);
                setStat(5, 0);
                setStat(1, 0);
                setStat(13, 0);
                setStat(4, 0);
                setStat(12, 0);
                setStat(6, 0);
                setShortStat(0, 0);
                setShortStat(1, 0);
                setStat(3, 0);
                setStat(2, 20);
                setByteStat(24, 0);
                setByteStat(0, 0);
                setByteStat(21, 0);
            }
        }
    }

    /**
     * Reads one record into the arrays in the order ints, shorts, bytes, strings, which must match
     * saveTable. Returns false when there is no record or the stream fails; a record shorter than
     * the counts throws EOFException partway, leaving fields read so far updated and the rest as
     * they were.
     */
    private static boolean loadTable(int table) {
        byte[] data = Util.loadRecord(table);
        if (data == null) return false;

        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int idx = 0; idx < intCounts[table]; ++idx) {
                intValues[table][idx] = in.readInt();
            }

            for (int idx = 0; idx < shortCounts[table]; ++idx) {
                shortValues[table][idx] = in.readShort();
            }

            for (int idx = 0; idx < byteCounts[table]; ++idx) {
                byteValues[table][idx] = in.readByte();
            }

            for (int idx = 0; idx < stringCounts[table]; ++idx) {
                stringValues[table][idx] = in.readUTF();
                stringValues[table][idx] = "";
            }

            in.close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the table in the same field order loadTable reads and passes the bytes to
     * Util.saveRecord; an IOException skips the save and is ignored, so callers get no sign of
     * failure.
     */
    public static void saveTable(int table) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            for (int idx = 0; idx < intCounts[table]; ++idx) {
                out.writeInt(intValues[table][idx]);
            }

            for (int idx = 0; idx < shortCounts[table]; ++idx) {
                out.writeShort(shortValues[table][idx]);
            }

            for (int idx = 0; idx < byteCounts[table]; ++idx) {
                out.writeByte(byteValues[table][idx]);
            }

            for (int idx = 0; idx < stringCounts[table]; ++idx) {
                out.writeUTF(stringValues[table][idx]);
            }

            out.close();
            byte[] data = byteStream.toByteArray();
            byteStream.close();
            Util.saveRecord(table, data);
        } catch (IOException e) {
        }
    }

    public static byte getByte(int table, int index) {
        return byteValues[table][index];
    }

    public static byte getSetting(int index) {
        return byteValues[0][index];
    }

    /**
     * The cast wraps values outside -128 to 127: setSetting(0, 200) stores -56.
     */
    public static void setSetting(int index, int value) {
        byteValues[0][index] = (byte) value;
    }

    public static int getStat(int index) {
        return intValues[1][index];
    }

    public static void setStat(int index, int value) {
        intValues[1][index] = value;
    }

    public static short getShortStat(int index) {
        return shortValues[1][index];
    }

    /**
     * The cast wraps values outside the short range: 40000 is stored as -25536.
     */
    public static void setShortStat(int index, int value) {
        shortValues[1][index] = (short) value;
    }

    public static byte getByteStat(int index) {
        return byteValues[1][index];
    }

    public static void setByteStat(int index, int value) {
        byteValues[1][index] = (byte) value;
    }

    // Maps a device key code to the game's key bit; unknown keys give Integer.MIN_VALUE
    private static final int keyCodeToMask(int keyCode) {
        // Each recognised code gives one bit, except -8, which gives 67108864 and 2097152
        // together, and several codes share a bit. The number keys 48 to 57 map in order to bits 1
        // to 512, and 35 and 42 to 1024 and 2048. An unrecognised code sets only bit 31, which no
        // mask tested in this class includes, so such keys have no effect here.
        int mask = Integer.MIN_VALUE;
        switch(keyCode) {
            case -22:
            case -7:
            case 22:
                mask = 131072;
                break;
            case -21:
            case -6:
            case 21:
                mask = 65536;
                break;
            case -20:
            case -5:
            case 20:
                mask = 262144;
                break;
            case -10:
            case 10:
                mask = 524288;
                break;
            default:
                break;
            case -4:
            case 5:
                mask = 32768;
                break;
            case -3:
            case 2:
                mask = 16384;
                break;
            case -2:
            case 6:
                mask = 8192;
                break;
            case -1:
            case 1:
                mask = 4096;
                break;
            case 35:
                mask = 1024;
                break;
            case 42:
                mask = 2048;
                break;
            case 48:
                mask = 1;
                break;
            case 49:
                mask = 2;
                break;
            case 50:
                mask = 4;
                break;
            case 51:
                mask = 8;
                break;
            case 52:
                mask = 16;
                break;
            case 53:
                mask = 32;
                break;
            case 54:
                mask = 64;
                break;
            case 55:
                mask = 128;
                break;
            case 56:
                mask = 256;
                break;
            case 57:
                mask = 512;
                break;
            case -50:
                mask = 4194304;
                break;
            case -31:
                mask = 67108864;
                break;
            case -30:
            case -9:
                mask = 33554432;
                break;
            case -23:
            case 23:
                mask = 8388608;
                break;
            case -12:
                mask = 16777216;
                break;
            case -11:
                mask = 1048576;
                break;
            case -8:
                mask = 69206016;
        }

        return mask;
    }

    /**
     * Sets the bit in both sets; since only latchKeys clears pressedKeys, a press and release
     * between two latches still counts as a press in the next frame.
     */
    public final synchronized void keyPressed(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        pressedKeys |= mask;
        heldKeys |= mask;
    }

    /**
     * Clears only the held bit, leaving pressedKeys so that a tap shorter than a frame still
     * registers.
     */
    public final void keyReleased(int keyCode) {
        int mask = keyCodeToMask(keyCode);
        releasedKeys |= mask;
        heldKeys &= ~mask;
    }

    public final void pointerPressed(int x, int y) {
    }

    public final void pointerReleased(int x, int y) {
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Called once per frame, so every check within a frame sees the same snapshot; presses that
     * arrive during the frame wait for the next one. It holds the canvas lock that keyPressed
     * takes, so no press lands between the copy and the clearing.
     */
    private static final void latchKeys() {
        synchronized(instance) {
            framePressed = pressedKeys;
            prevHeldKeys = heldKeys;
            pressedKeys = 0;
            releasedKeys = 0;
        }
    }

    /**
     * update() calls this every frame while an overlay or the loading screen runs, so presses made
     * then never reach a scene; setPaused and showNotify call it so a key held across a pause does
     * nothing afterwards.
     */
    public static final void clearKeys() {
        pressedKeys = 0;
        heldKeys = 0;
        releasedKeys = 0;
        framePressed = 0;
        prevHeldKeys = 0;
    }

    /**
     * Any bit of the mask is enough: 327712 is 262144, 65536 and 32 together.
     */
    public static final boolean isPressed(int mask) {
        return (framePressed & mask) != 0;
    }

    /**
     * A tap within one frame makes isPressed true but this false, because the release had already
     * cleared heldKeys before the latch.
     */
    public static final boolean isHeld(int mask) {
        return (prevHeldKeys & mask) != 0;
    }

    public static final boolean isDown(int mask) {
        return ((framePressed | prevHeldKeys) & mask) != 0;
    }

    public SoundPlayer() {
        instance = this;
    }

    public final void onEnter() {
    }

    public final void draw(Graphics graphics) {
    }

    /**
     * Does its work on the first call only: loads the loading-screen art and texts, shows the
     * loading screen, loads both tables and six sounds, and raises Util.loadPercent by 2, 2, 2 and
     * 3 per sound, 24 in all, for the loading thread to chase. It runs on the update thread, so
     * the frame loop waits here while the loading thread repaints the bar.
     */
    private static void loadResources() {
        if (needsLoad) {
            needsLoad = false;
            Util.openPak("/loading.pak");
            loadingImages = new Camera();

            for (int i = 0; i < 4; ++i) {
                loadingImages.addImage(Util.readImage(i));
            }

            loadScreen = new ScrollText(Font.STYLE_BOLD, width - 8, height * 2 / 3 - Util.fontHeight - 4, -16777216, -3158065, 0, 1);
            // drawLoading shows the first of these newline-separated texts as a heading, and
            // startLoading puts a later one in the box.
            loadingTexts = Util.split(Util.readPakEntry("/loading.pak", 4), '\n');
            loadScreen.textColor = -1;
            Util.closePak();
            startLoading();
            Util.loadPercent += 2;
            if (!loadTable(0)) {
                applyDefaults(0);
            }

            // Clamps the volume level to 0 to 3 by clamping 8 + level to 8 to 11 and subtracting
            // 8: a stored 7 becomes 3, -1 becomes 0; saving right after keeps the clamped value.
            setSetting(0, Util.clamp(8 + getSetting(0), 8, 11) - 8);
            saveTable(0);
            Util.loadPercent += 2;
            // Table 1 is written back only when defaults were applied.
            if (!loadTable(1)) {
                applyDefaults(1);
                saveTable(1);
            }

            Util.loadPercent += 2;
            Util.openPak("/sound.pak");

            for (int i = 0; i < 6; ++i) {
                Util.loadPercent += 3;
                Sequencer.load(i, -1);
            }

            // Level times 100 / 3 in integer math gives 0, 33, 66 or 100 for levels 0 to 3, the
            // same volumes handleAction sets.
            Sequencer.setVolume(getSetting(0) * 100 / 3);
            Util.closePak();
        }
    }

    /**
     * After reports of 240x320 and then 320x240 the fields hold 320x320.
     */
    public final synchronized void sizeChanged(int newWidth, int newHeight) {
        width = Math.max(width, newWidth);
        height = Math.max(height, newHeight);
    }

    /**
     * Acts only on a change; leaving pause clears keys so input from the paused time is not acted
     * on.
     */
    public static final void setPaused(boolean value) {
        if (paused != value) {
            if (!value) {
                clearKeys();
            }

            paused = value;
        }
    }

    public static final void fillScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
    }

    private static void clipToScreen(Graphics graphics) {
        graphics.setClip(0, 0, width, height);
    }

    /**
     * Runs on the calling thread until quitting: shows this canvas full screen, reads the alpha
     * depth and size, then loops a frame at a time. An exception thrown in the loop, including an
     * interrupted sleep, lands in the empty catch and ends the method.
     */
    public final void update() {
        Display.getDisplay(Util.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        alphaLevels = Display.getDisplay(Util.midlet).numAlphaLevels();
        this.sizeChanged(this.getWidth(), this.getHeight());

        try {
            while(!quitting) {
                long frameStart = System.currentTimeMillis();
                // Input is latched only while nothing covers the screen and nothing loads;
                // otherwise it is discarded so a press during a fade cannot act on the next scene.
                if (transitionState == 0 && !loading) {
                    latchKeys();
                } else {
                    clearKeys();
                }

                // Logic stops while covering and loading and resumes during the reveal, so after
                // goToScene the new scene is built on the first pass after paint turns state 2
                // into 1.
                if (transitionState != 2 && !loading) {
                    if (requestedScene >= 0) {
                        // Music stops and the old scene, menu rows and sprites are dropped before
                        // building, so nothing carries over; scene 1 skips loadResources and so
                        // can appear before any loading screen.
                        Sequencer.stop();
                        currentScene = null;
                        resetMenu();
                        Util.collectGarbage(8);
                        frameDelay = 66;
                        if (requestedScene != 1) {
                            loadResources();
                        }

                        currentSceneId = -1;
                        switch(requestedScene) {
                            case 1:
                                // Scene 1 reloads only the settings table, falling back to
                                // defaults.
                                if (!loadTable(0)) {
                                    applyDefaults(0);
                                }

                                currentScene = new MenuScreen();
                                break;
                            case 2:
                                currentScene = new CoverScreen();
                                break;
                            case 4:
                            case 11:
                                break;
                            case 6:
                                currentScene = new GameScreen();
                                break;
                            case 10:
                                currentScene = new MainMenu();
                                break;
                            // Ids without a case, including 0, which handleAction requests, end
                            // the loop: quitting is set, the music is shut down and update
                            // returns at once.
                            default:
                                quitting = true;
                                startTransition(2);
                                Sequencer.shutdown();
                                return;
                        }

                        requestedScene = -1;
                    }

                    // Delivered after any build, so goToScene's id 0 reaches the new scene, while
                    // queueScene and switchScene give the existing scene a new id without
                    // rebuilding it; previousSceneId keeps the id replaced.
                    if (pendingScene >= 0) {
                        previousSceneId = currentSceneId;
                        currentSceneId = pendingScene;
                        pendingScene = -1;
                        currentScene.onEnter();
                    }

                    currentScene.update();
                }

                // serviceRepaints makes paint finish before the loop goes on, so each pass
                // advances an overlay by exactly one step.
                this.repaint();
                this.serviceRepaints();
                ++Util.frameCount;
                // A 20 ms frame sleeps 46 ms at the default 66; a frame of 66 ms or more only
                // yields.
                long elapsed = System.currentTimeMillis() - frameStart;
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                } else {
                    Thread.yield();
                }
            }

            Sequencer.shutdown();
        } catch (Exception e) {
        }

    }

    /**
     * -2 enables random styles, -1 disables transitions, 0 to 6 fixes one style.
     */
    public static final void setTransitionType(int type) {
        randomTransitions = type == -2;
        transitionType = type;
    }

    public static final void fadeOut() {
        startTransition(2);
    }

    /**
     * Starts one half of the overlay. With transitions off it sets state 0 at once, so a goToScene
     * rebuilds on the next frame with no cover; in random mode each half draws its own style, so
     * cover and reveal may differ.
     */
    private static final void startTransition(int state) {
        if (transitionType == -1) {
            transitionState = 0;
        } else {
            transitionState = state;
            transitionProgress = 0;
            if (randomTransitions) {
                transitionType = Util.randomInt(0, 6);
            }

            transitionLength = transitionDurations[transitionType];
        }
    }

    /**
     * The scene is rebuilt behind a fade and then receives onEnter with id 0.
     */
    public static final void goToScene(int scene) {
        goToSceneIds(scene, 0);
    }

    private static void setSceneIds(int requested, int pending) {
        requestedScene = requested;
        pendingScene = pending;
    }

    private static void goToSceneIds(int requested, int pending) {
        setSceneIds(requested, pending);
        fadeOut();
    }

    /**
     * The id reaches the current scene on the next logic frame, with no fade and no rebuild.
     */
    public static final void queueScene(int scene) {
        pendingScene = scene;
    }

    /**
     * As queueScene, but the id is delivered only once the cover is complete and logic resumes.
     */
    public static final void switchScene(int scene) {
        pendingScene = scene;
        fadeOut();
    }

    /**
     * Resets target and shown percentage, sets loading, starts run() on a new thread and forces
     * one paint so the loading screen shows at once. Each call starts another thread, which ends
     * only after Util.loadPercent reaches 100.
     */
    public static void startLoading() {
        loadScreen.setText(loadingTexts[Util.randomInt(1, loadingTexts.length - 1)]);
        Util.loadPercent = 0;
        loadProgress = 0;
        loading = true;
        (new Thread(instance)).start();
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Draws the black background, heading, tip box and bar: image 3 slides right by barWidth *
     * loadProgress / 100, so on a 240-pixel screen at 50 percent its left edge is at 119; a second
     * image 30 pixels to its left alternates between images 2 and 0 on each paint.
     */
    private void drawLoading(Graphics graphics) {
        // Subtraction binds before the shift, so this is (height - image height) / 2, centring the
        // bar.
        int top = height - loadingImages.imageHeight(3) >> 1;
        int barWidth = width - 2;
        fillScreen(graphics, -16777216);
        Util.drawText(graphics, loadingTexts[0], -65536, -1, 0, 2, width, height, Font.STYLE_PLAIN, Graphics.TOP | Graphics.HCENTER);
        loadScreen.paint(graphics, 4, Util.fontHeight + 2);
        loadingImages.draw(graphics, 3, barWidth * loadProgress / 100, top, width, height, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        this.blinkPhase = !this.blinkPhase;
        if (this.blinkPhase) {
            loadingImages.draw(graphics, 2, barWidth * loadProgress / 100 - loadingImages.imageWidth(2) - 30, top, width, height, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        } else {
            loadingImages.draw(graphics, 0, barWidth * loadProgress / 100 - loadingImages.imageWidth(0) - 30, top, width, height, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
        }

    }

    /**
     * Eases the shown percentage toward Util.loadPercent, adding a quarter of the gap, at least 1,
     * without passing it: with a target of 24 it shows 0, 6, 10, 13, 15, 17 and so on. Only a
     * target of 100 or more lets it reach 100 and end.
     */
    public final void run() {
        long frameStart = System.currentTimeMillis();

        while(loadProgress < 100) {
            if (Util.loadPercent >= 100) {
                loadProgress = 100;
            } else {
                loadProgress += Math.max(1, Util.loadPercent - loadProgress >> 2);
                if (loadProgress > Util.loadPercent) {
                    loadProgress = Util.loadPercent;
                }
            }

            this.repaint();
            this.serviceRepaints();

            try {
                long elapsed = System.currentTimeMillis() - frameStart;
                // frameStart is retaken after the sleep, so elapsed covers only this pass's
                // repaint; at least 1 ms is always slept.
                Thread.sleep(Math.max(1L, frameDelay - elapsed));
            } catch (InterruptedException e) {
            }

            frameStart = System.currentTimeMillis();
        }

        loading = false;
    }

    public final void paint(Graphics graphics) {
        graphics.setColor(-16777216);
        clipToScreen(graphics);
        int size;
        int stepSize;
        if (loading) {
            drawLoading(graphics);
            if (loadProgress >= 100) {
                loading = false;
            }

        } else {
            if (currentScene != null) {
                currentScene.draw(graphics);
            }

            if (showSprites) {
                drawSprites(graphics);
            }

            // Styles 0 to 4 draw covering with progress p out of length L and revealing with L -
            // p, so each reveal frame mirrors a cover frame.
            if (transitionState != 0) {
                int steps;
                int step;
                switch(transitionType) {
                    case 0:
                        // Style 0 puts a centred square 16 * p / L wide in every 16-pixel cell:
                        // with L 8 and p 4, an 8-pixel square sits 4 pixels in; the loops go one
                        // cell past width / 16 and height / 16 to cover partial cells.
                        size = 16 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength;

                        for(int row = height / 16; row >= 0; --row) {
                            for(int col = width / 16; col >= 0; --col) {
                                Util.fillRect(graphics, col * 16 + (16 - size) / 2, row * 16 + (16 - size) / 2, size, size, fillColor);
                            }
                        }
                        break;
                    case 1:
                        // Style 1's top and bottom bars each reach (height + 1) / 2 at p = L, so
                        // they meet even for odd heights: 321 gives two 161-pixel bars.
                        size = (height + 1) * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                        Util.fillRect(graphics, 0, 0, width, size, fillColor);
                        Util.fillRect(graphics, 0, height - size, width, size, fillColor);
                        break;
                    case 2:
                        size = (width + 1) * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                        Util.fillRect(graphics, 0, 0, size, height, fillColor);
                        Util.fillRect(graphics, width - size, 0, size, height, fillColor);
                        break;
                    case 3:
                        // Arithmetic and << bind before & and |, so this is (255 * p / L << 24) |
                        // (fillColor & 16777215); with L 8 and p 4 the alpha is 127.
                        Util.fillRect(graphics, 0, 0, width, height, 255 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength << 24 | fillColor & 16777215);
                        break;
                    case 4:
                        int arcW;
                        int arcH;
                        // Style 4's ellipse grows to 1.5 times the screen on each axis; at full
                        // size a corner lies 2/3 along each half-axis, and 4/9 + 4/9 = 8/9 is
                        // below 1, so the corners are covered.
                        if (transitionState == 1) {
                            arcW = width * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                            arcH = height * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                        } else {
                            arcW = width * 3 * transitionProgress / (transitionLength << 1);
                            arcH = height * 3 * transitionProgress / (transitionLength << 1);
                        }

                        graphics.setColor(fillColor);
                        graphics.fillArc(width - arcW >> 1, height - arcH >> 1, arcW, arcH, 0, 360);
                        break;
                    case 5:
                        // Style 5 cuts the height into strips of height / 10, plus one when that
                        // leaves a remainder, and <= draws one more. Strip s starts s frames after
                        // strip 0 and grows stepSize / (L - steps) per frame: with height 320 and
                        // L 16, strip 10 reaches 32 pixels at p 16. Earlier strips grow past
                        // stepSize over later ones.
                        steps = 10;
                        stepSize = height / 10;
                        if (stepSize * 10 < height) {
                            ++steps;
                        }

                        for(step = 0; step <= steps; ++step) {
                            size = stepSize * (transitionProgress - step) / (transitionLength - steps);
                            if (transitionState == 1) {
                                Util.fillRect(graphics, 0, size + step * stepSize, width, stepSize - size, fillColor);
                            } else {
                                Util.fillRect(graphics, 0, step * stepSize, width, size, fillColor);
                            }
                        }
                        break;
                    case 6:
                        // Style 6 repeats style 5 across the width with vertical strips.
                        steps = 10;
                        stepSize = width / 10;
                        if (stepSize * 10 < width) {
                            ++steps;
                        }

                        for(step = 0; step <= steps; ++step) {
                            size = stepSize * (transitionProgress - step) / (transitionLength - steps);
                            if (transitionState == 1) {
                                Util.fillRect(graphics, size + step * stepSize, 0, stepSize - size, height, fillColor);
                            } else {
                                Util.fillRect(graphics, step * stepSize, 0, size, height, fillColor);
                            }
                        }
                        break;
                    default:
                        transitionState = 0;
                }

                // Progress moves after drawing, so the fully covered p = L frame is drawn once and
                // the same paint then turns state 2 into a reveal from 0; update() sees that on
                // its next pass and builds the scene.
                if (transitionProgress >= transitionLength) {
                    if (transitionState == 2) {
                        startTransition(1);
                    } else {
                        transitionState = 0;
                    }
                } else {
                    ++transitionProgress;
                    if (transitionProgress > transitionLength) {
                        transitionProgress = transitionLength;
                    }

                }
            }
        }
    }

    public final void hideNotify() {
        Sequencer.pause();
        setPaused(true);
    }

    /**
     * Resumes music only when playMusic is set; paused is left as it is.
     */
    public final void showNotify() {
        if (playMusic) {
            Sequencer.resume();
        }

        clearKeys();
    }

    /**
     * Writes the sprite into slot length of the array Widget.grow returns, so append order fixes
     * each sprite's index.
     */
    private static void appendSprite(Widget sprite) {
        int length = sprites.length;
        sprites = Widget.grow(sprites, length, 1);
        sprites[length] = sprite;
    }

    /**
     * openPage relies on this append order for indices such as sprites[3].
     */
    public static final void placeSprite(Widget sprite, int spriteWidth, int spriteHeight, int areaX, int areaY, int areaWidth, int areaHeight, int anchor) {
        sprite.setSize(spriteWidth, spriteHeight);
        sprite.place(areaX, areaY, areaWidth, areaHeight, anchor);
        appendSprite(sprite);
    }

    public static final void clearSprites() {
        sprites = new Widget[0];
    }

    /**
     * Returns null when no sprite has the id; setButtonStates dereferences the result directly.
     */
    private static Widget findSprite(int id) {
        int index = indexOfSprite(id);
        return index < 0 ? null : sprites[index];
    }

    /**
     * Searching from the end makes the most recently added sprite with an id win.
     */
    private static int indexOfSprite(int id) {
        for(int k = sprites.length - 1; k >= 0; --k) {
            if (sprites[k].id == id) {
                return k;
            }
        }

        return -1;
    }

    private static void clearSpriteVisibility() {
        for(int k = sprites.length - 1; k >= 0; --k) {
            sprites[k].visible = false;
        }

    }

    /**
     * Painting from the last sprite down draws lower indices on top.
     */
    private static final void drawSprites(Graphics graphics) {
        for(int k = sprites.length - 1; k >= 0; --k) {
            sprites[k].paint(graphics);
        }

    }

    /**
     * Rebuilds the menu; when toValue exceeds fromValue it also drives the loading bar: from 0 it
     * starts the loading screen, then adds 5, 30 and 30 percent of the span and finally sets
     * Util.loadPercent to toValue. From 0 to 100 that gives 5, 35, 65, then 100, which lets the
     * loading thread finish.
     */
    public static void openPage(int page, int fromValue, int toValue) {
        int delta = toValue - fromValue;
        boolean increasing = delta > 0;
        if (increasing) {
            if (fromValue == 0) {
                startLoading();
            }

            Util.loadPercent += 5 * delta / 100;
        }

        // Layout 2 starts idle in state 0; the others start with the opening animation, state 3.
        nextState = (byte)(layout == 2 ? 0 : 3);
        selectedPage = menuPage = (byte)page;
        selectedIndex = 0;
        targetPage = menuPage;
        targetIndex = 0;
        if (increasing) {
            Util.loadPercent += 30 * delta / 100;
        }

        Util.openPak("/menu.pak");
        menuImages = new Camera();

        // Images 0 to 17 become items, 18 and 19 soft keys, 20 the arrows, and 23 and 24 are read
        // by layout 1 and drawTitleBackground.
        for(int imageIndex = 0; imageIndex <= 24; ++imageIndex) {
            menuImages.addImage(Util.readImage(imageIndex));
        }

        Util.closePak();
        if (increasing) {
            Util.loadPercent += 30 * delta / 100;
        }

        Util.collectGarbage(8);
        // Every item takes image 3's size.
        int itemWidth = menuImages.imageWidth(3);
        int itemHeight = menuImages.imageHeight(3);
        centerX = width >> 1;
        switch(layout) {
            case 0:
                centerY = height >> 1;
                break;
            case 1:
                // Rows of image 23 needed to fill the height, less 2, times its height, over 8:
                // with height 320 and a 40-pixel image, 8 rows, then 6 * 40 / 8 = 30.
                scrollStep = (height + menuImages.imageHeight(23) - 1) / menuImages.imageHeight(23) - 2;
                scrollStep = scrollStep * menuImages.imageHeight(23) / 8;
                centerY = height - menuImages.imageHeight(23);
                break;
            case 2:
                centerY = height - 41;
        }

        // Item k lands at index k, so a cell value is at once the sprite index used by
        // setButtonStates and drawCurrentState.
        for(int k = 0; k < 18; ++k) {
            placeSprite(new Widget(-k, menuImages.images[k]), itemWidth, itemHeight, centerX, centerY, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

        // In layouts 1 and 2 the arrows are appended after the 18 items and before the two soft
        // keys, putting them at sprites.length - 4 and - 3 (18 and 19 of 22), the slots
        // updateInput and drawCurrentState read.
        if (layout == 2) {
            int arrowWidth = menuImages.imageWidth(20) + 20;
            int arrowHeight = Util.fontHeight + 2;
            Widget anchor = sprites[3];
            placeSprite(new Widget(Widget.LEFT_ARROW, menuImages.images[20], Sprite.TRANS_MIRROR), arrowWidth, arrowHeight, anchor.x, anchor.y, 0, anchor.height, Graphics.VCENTER | Graphics.RIGHT);
            Widget rightArrow = new Widget(Widget.RIGHT_ARROW, menuImages.images[20]);
            placeSprite(rightArrow, arrowWidth, arrowHeight, anchor.x + anchor.width, anchor.y, 0, anchor.height, Graphics.VCENTER | Graphics.LEFT);
        } else if (layout == 1) {
            int arrowWidth = menuImages.imageWidth(20) + 20;
            int arrowHeight = Util.fontHeight + 2;
            Widget anchor = sprites[3];
            placeSprite(new Widget(Widget.LEFT_ARROW, menuImages.images[20]), arrowWidth, arrowHeight, anchor.x, anchor.y, 0, anchor.height, Graphics.VCENTER | Graphics.RIGHT);
            Widget rightArrow = new Widget(Widget.RIGHT_ARROW, menuImages.images[20], Sprite.TRANS_MIRROR);
            placeSprite(rightArrow, arrowWidth, arrowHeight, anchor.x + anchor.width, anchor.y, 0, anchor.height, Graphics.VCENTER | Graphics.LEFT);
        }

        int softKeyWidth = menuImages.imageWidth(18);
        int softKeyHeight = menuImages.imageHeight(18);
        placeSprite(new Widget(Widget.LEFT_SOFT_KEY, menuImages.images[18]), softKeyWidth, softKeyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.LEFT);
        placeSprite(new Widget(Widget.RIGHT_SOFT_KEY, menuImages.images[19]), softKeyWidth, softKeyHeight, 0, 0, width, height, Graphics.BOTTOM | Graphics.RIGHT);
        // One row per page, matching openingCells. Rows that buildMenuCells does not build stay
        // null, and the page searches in updateInput skip them.
        menuCells = new byte[openingCells.length][];
        buildMenuCells();
        // Setting the target last makes the bar reach exactly toValue whatever the rounded steps
        // above added up to.
        if (increasing) {
            Util.loadPercent = toValue;
        }

    }

    private static void resetMenu() {
        menuCells = null;
        clearSprites();
    }

    /**
     * On page 0, cell 4 leads the row only when byte stat 22 is above 0. Row 1 holds the volume
     * cell 8 + level and cell 0; rebuilding it after a change swaps the cell in place: level 0
     * shows 8, which sets level 1 and shows 9, and so on until 11 sets level 0.
     */
    private static void buildMenuCells() {
        switch(menuPage) {
            case 0:
                if (getByteStat(22) > 0) {
                    menuCells[0] = new byte[]{4, 3, 7, 5, 2};
                } else {
                    menuCells[0] = new byte[]{3, 7, 5, 2};
                }

                menuCells[1] = new byte[]{(byte)(8 + getSetting(0)), 0};
                break;
            case 2:
                menuCells[2] = new byte[]{16, 15, 12, 7, 5, 1, 2};
        }

        menuCells[1] = new byte[]{(byte)(8 + getSetting(0)), 0};
        System.out.println(getSetting(0));
    }

    /**
     * 2 and 17 rebuild scenes 0 and 10, 5 and 6 fade into states 1 and 2, 8 to 11 set volume
     * levels 1, 2, 3 and 0 and rebuild rows, 12, 15 and 16 act on GameScreen or queue a scene;
     * other values do nothing.
     */
    private static void handleAction(int action) {
        int scene;
        switch(action) {
            case 2:
                scene = 0;
                break;
            case 5:
                fadeOut();
                nextState = 1;
                return;
            case 6:
                fadeOut();
                nextState = 2;
                return;
            case 7:
            case 13:
            case 14:
                return;
            case 8:
                setSetting(0, 1);
                Sequencer.setVolume(33);
                refreshNeeded = true;
                buildMenuCells();
                return;
            case 9:
                setSetting(0, 2);
                Sequencer.setVolume(66);
                refreshNeeded = true;
                buildMenuCells();
                return;
            case 10:
                setSetting(0, 3);
                Sequencer.setVolume(100);
                refreshNeeded = true;
                buildMenuCells();
                return;
            case 11:
                setSetting(0, 0);
                Sequencer.setVolume(0);
                refreshNeeded = true;
                buildMenuCells();
                return;
            case 12:
                // Below 50 ticks mode 3, from 50 to 84 mode 4, from 85 on scene 11 is queued.
                if (GameScreen.tickCount < 85) {
                    GameScreen.setCurrentMode(GameScreen.tickCount < 50 ? 3 : 4);
                } else {
                    queueScene(11);
                }

                return;
            case 15:
                GameScreen.setCurrentMode(2);
                return;
            case 16:
                queueScene(8);
                return;
            case 17:
                scene = 10;
                break;
            default:
                return;
        }

        goToScene(scene);
    }

    /**
     * Hides every sprite, then shows the soft keys as asked and, with includeExtras, the whole
     * current row in layouts 0 and 1 or just the selected item in layout 2, plus both arrows.
     */
    private static final void setButtonStates(boolean firstEnabled, boolean secondEnabled, boolean includeExtras) {
        clearSpriteVisibility();
        findSprite(Widget.LEFT_SOFT_KEY).visible = firstEnabled;
        findSprite(Widget.RIGHT_SOFT_KEY).visible = secondEnabled;
        if (includeExtras) {
            byte spriteId;
            switch(layout) {
                case 0:
                case 1:
                    byte[] row = menuCells[selectedPage];

                    for(int slot = 0; slot < row.length; ++slot) {
                        sprites[row[slot]].visible = true;
                    }

                    spriteId = Widget.LEFT_ARROW;
                    break;
                case 2:
                    sprites[menuCells[selectedPage][selectedIndex]].visible = true;
                    spriteId = Widget.LEFT_ARROW;
                    break;
                default:
                    return;
            }

            findSprite(spriteId).visible = true;
            findSprite(Widget.RIGHT_ARROW).visible = true;
        }

    }

    /**
     * Moves scrollPos toward scrollTarget by clamp(gap * 21, 384, 3200) / 64, 6 to 50 pixels a
     * frame: a gap of 100 moves 32, a gap of 10 moves 6. A step that passes the target skips the
     * breaks and the last line snaps it there.
     */
    private static void updateScroll() {
        switch(layout) {
            case 1:
                if (scrollPos > scrollTarget) {
                    scrollPos -= Math.min(Math.max((scrollPos - scrollTarget) * 21, 384), 3200) / 64;
                    if (scrollPos >= scrollTarget) {
                        break;
                    }
                } else {
                    if (scrollPos >= scrollTarget) {
                        break;
                    }

                    scrollPos += Math.min(Math.max((scrollTarget - scrollPos) * 21, 384), 3200) / 64;
                    if (scrollPos <= scrollTarget) {
                        break;
                    }
                }

                scrollPos = scrollTarget;
        }

    }

    /**
     * One menu frame: enters a queued state and runs its setup once, then handles input for the
     * active state. Returns -1 normally, -2 when the user backs out of the page openPage opened,
     * or the cell passed to handleAction.
     */
    public static int updateInput() {
        if (nextState >= 0) {
            activeState = nextState;
            nextState = -1;
            dialog = null;
            switch(activeState) {
                case 0:
                    setButtonStates(true, true, true);
                    break;
                case 1:
                    setButtonStates(false, true, false);
                    // + binds before <<, so the width leaves one tile plus 1 pixel per side: 240
                    // with 16-pixel tiles gives 206.
                    dialog = new ScrollText(Font.STYLE_PLAIN, width - (menuImages.images[24].getWidth() + 1 << 1), height - menuImages.images[24].getHeight() - sprites[0].height, -1, -16777216, 0, 0);
                    String helpTextValue = Util.toText(Util.readPakEntry("/menu.pak", 26));

                    try {
                        // If the /help resource cannot be read, only the pack text is shown.
                        helpTextValue = helpTextValue + "\n\n" + Util.toText(Util.readResource("/help"));
                    } catch (Exception e) {
                    }

                    dialog.setText(helpTextValue);
                    break;
                case 2:
                    setButtonStates(false, true, false);
                    dialog = new ScrollText(Font.STYLE_ITALIC, width - (menuImages.images[24].getWidth() + 1 << 1), height - menuImages.images[24].getHeight() - sprites[0].height, -1, -16777216, 0, 0);
                    dialog.setText(helpText);
                    dialog.fontSize = 3;
                    break;
                case 3:
                    switch(layout) {
                        case 0:
                            leftSlide = -7680;
                            rightSlide = 9600;
                            break;
                        case 1:
                            setButtonStates(true, true, true);
                            // The arrows rest where the selected item will: centerY less one step
                            // per item from it to the row's end; with centerY 280, 4 items, index
                            // 0 and step 30 that is 160.
                            scrollTarget = centerY - (menuCells[selectedPage].length - selectedIndex) * scrollStep;
                            scrollPos = centerY;
                            scrollOffset = 0;
                    }
                    break;
                case 4:
                    switch(layout) {
                        case 1:
                            scrollTarget = centerY;
                    }
                    break;
                case 5:
                    setButtonStates(true, true, false);
                    dialog = new ScrollText(Font.STYLE_BOLD, width - 2, height >> 1, -1, -16777216, 0, 1);
                    dialog.setText(Util.toText(Util.readPakEntry("/menu.pak", 25)));
                    break;
                default:
                    break;
            }
        }

        byte result = -1;
        byte scan;
        switch(activeState) {
            case 0:
                switch(layout) {
                    case 0:
                        // Back is any bit of 1179648 (131072 and 1048576), or confirm on cell 0;
                        // confirm is any bit of 327712.
                        if (isPressed(1179648) || menuCells[selectedPage][selectedIndex] == 0 && isPressed(327712)) {
                            if (refreshNeeded) {
                                refreshNeeded = false;
                                saveTable(0);
                            }

                            // From a sub-page the search finds the row and column holding its
                            // opener, so the parent reopens on that item; from the root,
                            // targetPage -1 makes state 4 return -2.
                            if (selectedPage != menuPage) {
                                boolean found = false;
                                scan = 0;

                                // find the cell that leads to the current page
                                parentSearch:
                                while(scan < menuCells.length) {
                                    if (menuCells[scan] != null) {
                                        for(byte col = 0; col < menuCells[scan].length; ++col) {
                                            if (menuCells[scan][col] == openingCells[selectedPage]) {
                                                targetPage = scan;
                                                targetIndex = col;
                                                found = true;
                                            }

                                            if (found) {
                                                break parentSearch;
                                            }
                                        }
                                    }

                                    ++scan;
                                }

                                idleFrames = 0;
                            } else {
                                targetPage = -1;
                                idleFrames = 0;
                            }

                            nextState = 4;
                        } else if (isPressed(327712)) {
                            boolean found = false;

                            for(scan = 0; scan < openingCells.length; ++scan) {
                                if (menuCells[selectedPage][selectedIndex] == openingCells[scan] && menuCells[scan] != null) {
                                    targetPage = scan;
                                    targetIndex = 0;
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                idleFrames = 0;
                                activeState = 4;
                            } else {
                                result = menuCells[selectedPage][selectedIndex];
                                handleAction(result);
                            }
                        } else if (isPressed(16400)) {
                            --selectedIndex;
                            if (selectedIndex < 0) {
                                selectedIndex = (byte)(menuCells[selectedPage].length - 1);
                            }
                        } else if (isPressed(32832)) {
                            ++selectedIndex;
                            if (selectedIndex >= menuCells[selectedPage].length) {
                                selectedIndex = 0;
                            }
                        }

                        // turn the wheel toward the selected item (angles in 1/64 degree)
                        int target = (selectedIndex * 360 << 6) / menuCells[selectedPage].length;
                        // Takes the short way round: with target 0 and wheelAngle 20000, -20000
                        // becomes 3040, turning forward 47.5 degrees instead of back 312.5.
                        int diff = target - wheelAngle;
                        if (diff > 11520) {
                            diff -= 23040;
                        } else if (-diff > 11520) {
                            diff += 23040;
                        }

                        // Within one degree it snaps; otherwise it moves a quarter of the
                        // difference, clamped to 1 to 18 degrees, and wraps into 0 to 23039.
                        if (Math.abs(diff) <= 64) {
                            wheelAngle = target;
                        } else if (diff >= 0) {
                            wheelAngle += Math.min(Math.max(diff * 16 / 64, 64), 1152);
                            if (wheelAngle >= 23040) {
                                wheelAngle -= 23040;
                            }
                        } else {
                            wheelAngle += Math.max(Math.min(diff * 16 / 64, -64), -1152);
                            if (wheelAngle < 0) {
                                wheelAngle += 23040;
                            }
                        }
                        break;
                    case 1:
                        byte prevIndex = selectedIndex;
                        if (isPressed(1179648) || menuCells[selectedPage][selectedIndex] == 0 && isPressed(327712)) {
                            if (refreshNeeded) {
                                refreshNeeded = false;
                                saveTable(0);
                            }

                            if (selectedPage != menuPage) {
                                boolean found = false;
                                scan = 0;

                                parentSearch:
                                while(scan < menuCells.length) {
                                    if (menuCells[scan] != null) {
                                        for(byte col = 0; col < menuCells[scan].length; ++col) {
                                            if (menuCells[scan][col] == openingCells[selectedPage]) {
                                                targetPage = scan;
                                                targetIndex = col;
                                                found = true;
                                            }

                                            if (found) {
                                                break parentSearch;
                                            }
                                        }
                                    }

                                    ++scan;
                                }
                            } else {
                                targetPage = -1;
                            }

                            nextState = 4;
                        } else if (isPressed(327712)) {
                            boolean found = false;

                            for(scan = 0; scan < openingCells.length; ++scan) {
                                if (menuCells[selectedPage][selectedIndex] == openingCells[scan] && menuCells[scan] != null) {
                                    targetPage = scan;
                                    targetIndex = 0;
                                    found = true;
                                    break;
                                }
                            }

                            if (found) {
                                nextState = 4;
                            } else {
                                nextState = 0;
                                result = menuCells[selectedPage][selectedIndex];
                                handleAction(result);
                            }
                        } else if (isPressed(8448)) {
                            selectedIndex = (byte)(selectedIndex + 1);
                        } else if (isPressed(4100)) {
                            // Adding length - 1 and taking the remainder below steps back with
                            // wrap: index 0 in a row of 4 becomes 3, while forward from 3 gives 4,
                            // then 0.
                            selectedIndex = (byte)(selectedIndex + (menuCells[selectedPage].length - 1));
                        }

                        if (prevIndex != selectedIndex) {
                            selectedIndex = (byte)(selectedIndex % menuCells[selectedPage].length);
                            scrollTarget = centerY - (menuCells[selectedPage].length - selectedIndex) * scrollStep;
                        }

                        updateScroll();
                        break;
                    case 2:
                        // The arrows sway sideways around item sprite 3 as frameCount advances.
                        int sway = 2 + (Trig.sin(Util.frameCount << 10) * 2 >> 6);
                        Widget anchor = sprites[3];
                        Widget leftArrow = sprites[sprites.length - 4];
                        Widget rightArrow = sprites[sprites.length - 3];
                        leftArrow.x = (short)(anchor.x - leftArrow.width - sway);
                        rightArrow.x = (short)(anchor.x + anchor.width + sway);
                        // Layout 2 has no animation states: any step or page change sets nextState
                        // 0, whose setup shows just the new item.
                        if (!isPressed(1179648) && (menuCells[selectedPage][selectedIndex] != 0 || !isPressed(327712))) {
                            if (isPressed(32832)) {
                                selectedIndex++;
                                if (selectedIndex >= menuCells[selectedPage].length) {
                                    selectedIndex = 0;
                                }

                                nextState = 0;
                            } else if (isPressed(16400)) {
                                selectedIndex--;
                                if (selectedIndex < 0) {
                                    selectedIndex = (byte)(menuCells[selectedPage].length - 1);
                                }

                                nextState = 0;
                            } else if (isPressed(327712)) {
                                boolean found = false;

                                for(scan = 0; scan < openingCells.length; ++scan) {
                                    if (menuCells[selectedPage][selectedIndex] == openingCells[scan] && menuCells[scan] != null) {
                                        selectedPage = scan;
                                        selectedIndex = 0;
                                        found = true;
                                        break;
                                    }
                                }

                                nextState = 0;
                                if (!found) {
                                    result = menuCells[selectedPage][selectedIndex];
                                    handleAction(result);
                                }
                            }
                        } else {
                            if (refreshNeeded) {
                                refreshNeeded = false;
                                saveTable(0);
                            }

                            // The break leaves only the layout switch, so -2 is returned.
                            if (selectedPage == menuPage) {
                                result = -2;
                                break;
                            }

                            boolean found = false;

                            parentSearch:
                            for(scan = 0; scan < menuCells.length; ++scan) {
                                if (menuCells[scan] != null) {
                                    for(byte col = 0; col < menuCells[scan].length; ++col) {
                                        if (menuCells[scan][col] == openingCells[selectedPage]) {
                                            selectedPage = scan;
                                            selectedIndex = col;
                                            found = true;
                                        }

                                        if (found) {
                                            nextState = 0;
                                            break parentSearch;
                                        }
                                    }
                                }
                            }
                        }
                }
                break;
            case 1:
            case 2:
                // Back fades out and returns to state 0 in layout 2, otherwise to the opening
                // animation.
                dialog.updateScroll();
                if (isPressed(1179648)) {
                    fadeOut();
                    nextState = (byte)(layout == 2 ? 0 : 3);
                }
                break;
            case 3:
                switch(layout) {
                    case 0:
                        // The wheel spins 18 degrees a frame while the slides open; the state ends
                        // once both are open and the selected item lies less than half a turn
                        // ahead, and state 0 then eases the wheel onto it.
                        wheelAngle += 1152;
                        if (wheelAngle >= 23040) {
                            wheelAngle -= 23040;
                        }

                        int angle = (selectedIndex * 360 << 6) / menuCells[selectedPage].length - wheelAngle;
                        if (angle < 0) {
                            angle += 23040;
                        }

                        if (leftSlide == -3840 && rightSlide == 3840 && angle < 11520) {
                            activeState = 0;
                        } else {
                            // Each slide moves a quarter of its gap a frame, at least 64 and at
                            // most 256 on the left or 320 on the right, then is clamped at its
                            // open value.
                            leftSlide += Math.min(Math.max((-3840 - leftSlide) * 16 / 64, 64), 256);
                            if (leftSlide > -3840) {
                                leftSlide = -3840;
                            }

                            rightSlide -= Math.min(Math.max((rightSlide - 3840) * 16 / 64, 64), 320);
                            if (rightSlide < 3840) {
                                rightSlide = 3840;
                            }
                        }
                        break;
                    case 1:
                        // The item gap grows by clamp(remaining * 21, 192, 1280) / 64, 3 to 20
                        // pixels a frame, up to scrollStep; only then does the arrow scroll, and
                        // the state ends when both have arrived.
                        scrollOffset+= Math.min(Math.max((scrollStep - scrollOffset) * 21, 192), 1280) / 64;
                        if (scrollOffset >= scrollStep) {
                            scrollOffset = scrollStep;
                            if (scrollPos != scrollTarget) {
                                updateScroll();
                            }

                            if (scrollPos == scrollTarget) {
                                nextState = 0;
                            }
                        }
                }
                break;
            case 4:
                switch(layout) {
                    case 0:
                        wheelAngle += 1152;
                        if (wheelAngle >= 23040) {
                            wheelAngle -= 23040;
                        }

                        // Once the slides are closed, idleFrames counts 0, 1, 2, and on the fourth
                        // frame the target page and item are taken, or -2 returned from the root,
                        // and state 3 reopens the wheel.
                        if (leftSlide == -7680 && rightSlide == 9600) {
                            if (idleFrames >= 3) {
                                if (targetPage == -1) {
                                    result = -2;
                                } else {
                                    selectedIndex = targetIndex;
                                    selectedPage = targetPage;
                                }

                                nextState = 3;
                            }

                            ++idleFrames;
                        } else {
                            leftSlide -= Math.min(Math.max((leftSlide - -7680) * 16 / 64, 64), 256);
                            if (leftSlide < -7680) {
                                leftSlide = -7680;
                            }

                            rightSlide += Math.min(Math.max((9600 - rightSlide) * 16 / 64, 64), 320);
                            if (rightSlide > 9600) {
                                rightSlide = 9600;
                            }
                        }
                        break;
                    case 1:
                        // The gap shrinks 20 pixels a frame while the arrow scrolls back to
                        // centerY, set when state 4 began; the switch waits for both.
                        scrollOffset -= 20;
                        updateScroll();
                        if (scrollOffset <= 0) {
                            scrollOffset = 0;
                            if (scrollPos == scrollTarget) {
                                if (targetPage == -1) {
                                    result = -2;
                                } else {
                                    selectedIndex = targetIndex;
                                    selectedPage = targetPage;
                                }

                                nextState = 3;
                            }
                        }
                }
            default:
                break;
            case 5:
                // Bit 65536 scores 1 and any back bit -1, so both together do nothing; 1 resets
                // and saves the stats table and rebuilds scene 6, -1 rebuilds scene 2.
                int dir = (isPressed(65536) ? 1 : 0) + (isPressed(1179648) ? -1 : 0);
                int nextScene;
                if (dir == 1) {
                    applyDefaults(1);
                    saveTable(1);
                    nextScene = 6;
                } else {
                    if (dir != -1) {
                        break;
                    }

                    nextScene = 2;
                }

                goToScene(nextScene);
        }

        return result;
    }

    public static void drawCurrentState(Graphics graphics) {
        switch(activeState) {
            case 0:
            case 3:
            case 4:
                switch(layout) {
                    case 0:
                        // order the wheel items by depth
                        byte[] order = new byte[menuCells[selectedPage].length];
                        int[] angles = new int[order.length];
                        int[] distances = new int[order.length];

                        for(byte index = 0; index < order.length; ++index) {
                            order[index] = index;
                            // The quarter turn added here is removed again for depth, so distances
                            // hold the cosine of each item's offset from the wheel angle.
                            angles[index] = (index * 360 << 6) / order.length - wheelAngle + 5760;
                            distances[index] = Trig.cos(angles[index] - 5760);
                        }

                        // Ascending bubble sort that swaps order and distances together while
                        // angles stays indexed by item, which is why drawing reads
                        // angles[order[k]].
                        for(int pass = 1; pass < order.length; ++pass) {
                            for(int j = 0; j < order.length - pass; ++j) {
                                if (distances[j] > distances[j + 1]) {
                                    byte swapByte = order[j];
                                    order[j] = order[j + 1];
                                    order[j + 1] = swapByte;
                                    int swapDist = distances[j];
                                    distances[j] = distances[j + 1];
                                    distances[j + 1] = swapDist;
                                }
                            }
                        }

                        // Back to front, each item is painted on an ellipse around the centre: the
                        // cosine of its angle gives x, the sine y, so the selected item is in
                        // front, centred and lowest. The items stay hidden from drawSprites, which
                        // would paint them in sprite order.
                        for(int k = 0; k < order.length; ++k) {
                            Widget item = sprites[menuCells[selectedPage][order[k]]];
                            item.x = (short)(centerX + Trig.cos(angles[order[k]]) * (centerX - item.width / 2) / 64 - item.width / 2);
                            item.setY(centerY + Trig.sin(angles[order[k]]) * item.height / 64 - item.height / 2);
                            item.visible = true;
                            item.paint(graphics);
                            item.visible = false;
                        }
                        break;
                    case 1:
                        int sway = 2 + (Trig.sin(Util.frameCount << 10) * 2 >> 6);
                        Widget anchor = sprites[3];
                        Widget leftArrow = sprites[sprites.length - 4];
                        Widget rightArrow = sprites[sprites.length - 3];
                        leftArrow.x = (short)(anchor.x - leftArrow.width - sway);
                        rightArrow.x = (short)(anchor.x + anchor.width + sway);
                        // Items stack upward from centerY one gap apart, the last one gap above
                        // it: with a gap of 30 and 4 items, item 0 sits 120 pixels up.
                        leftArrow.setY(scrollPos);
                        rightArrow.setY(scrollPos);
                        byte[] row = menuCells[selectedPage];

                        for(int k = row.length - 1; k >= 0; --k) {
                            sprites[row[k]].setY(centerY - scrollOffset * (row.length - k));
                        }
                        return;
                    default:
                        break;
                }
                return;
            case 1:
            case 2:
                fillScreen(graphics, -16777216);
                drawTitleBackground(graphics);
                return;
            case 5:
                fillScreen(graphics, -16777216);
                dialog.paint(graphics, width - dialog.width >> 1, height >> 1);
                break;
            default:
                break;
        }

    }

    /**
     * cols and rows round up, so 240 over 16-pixel tiles gives 15, of which 13 form the interior
     * inside the frame.
     */
    private static final void drawTitleBackground(Graphics graphics) {
        int cols = (width + menuImages.images[24].getWidth() - 1) / menuImages.images[24].getWidth();
        int rows = (height + menuImages.images[24].getHeight() - 1) / menuImages.images[24].getHeight();
        Util.fillRect(graphics, 0, 0, width, height, -16617985);
        drawNineSlice(graphics, menuImages.images[24], menuImages.images[23], cols - 2, rows - 2, 0, 0, -12864513);
        dialog.paint(graphics, menuImages.images[24].getWidth() + 2, menuImages.images[24].getHeight() + 1);
    }

    /**
     * Fills an interior of cols by rows tiles with color, runs the tile along each edge with a
     * rotation or mirror, and puts the corner image at each corner; with 13 columns of 16-pixel
     * tiles the interior is 208 wide and the right edge starts at x + 224.
     */
    private static final void drawNineSlice(Graphics graphics, Image tile, Image corner, int cols, int rows, int x, int y, int color) {
        int spanX = cols * tile.getWidth();
        int spanY = rows * tile.getHeight();
        int tileWidth = tile.getWidth();
        int tileHeight = tile.getHeight();
        int cornerWidth = corner.getWidth();
        int cornerHeight = corner.getHeight();
        Util.fillRect(graphics, x + tileWidth, y + tileHeight, spanX, spanY, color);
        Util.drawTiled(graphics, tile, x + spanX + tileWidth, y + tileHeight, tileWidth, spanY, Sprite.TRANS_NONE);
        Util.drawTiled(graphics, tile, x, y + tileHeight, tileWidth, spanY, Sprite.TRANS_MIRROR);
        Util.drawTiled(graphics, tile, x + tileWidth, y, spanX, tileHeight, Sprite.TRANS_ROT270);
        Util.drawTiled(graphics, tile, x + tileWidth, y + spanY + tileHeight, spanX, tileHeight, Sprite.TRANS_ROT90);
        Util.drawTiled(graphics, corner, x + spanX + tileWidth, y, cornerWidth, cornerHeight, Sprite.TRANS_NONE);
        Util.drawTiled(graphics, corner, x, y, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR);
        Util.drawTiled(graphics, corner, x + tileWidth + spanX, y + spanY + cornerHeight, cornerWidth, cornerHeight, Sprite.TRANS_ROT90);
        Util.drawTiled(graphics, corner, x, y + spanY + cornerHeight, cornerWidth, cornerHeight, Sprite.TRANS_MIRROR_ROT270);
    }
}
