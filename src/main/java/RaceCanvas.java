/*
 * Runs a 128×128 kart-racing game on a MIDP canvas. A thread started by startThread loops at about
 * one frame per 100 ms: it reads keys, advances whatever screen state is current, and, when asked,
 * redraws everything into an offscreen image that paint copies to the display. The state field
 * drives every branch of run, renderFrame, processKeys and setState, and scheduleState queues a
 * timed change that the loop applies once clock passes stateDeadline. Startup walks through logo,
 * title and loading screens while loadNextAsset loads one resource step per call. A cup then runs
 * car selection and four races (setupRace, a camera flyover, a countdown, updateRace each frame)
 * with results screens, and finishRace scores each race. Karts, checkpoint lines and actors share
 * world units of 1/16 pixel, and saveState and loadState keep records and the cup in progress in
 * one fixed field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Rng, from which it uses inherited members such as clock, the key queue, playTrack, the
 * menu list and the text page helpers. It implements Runnable for the game loop and
 * CommandListener so that Commands arrive as soft key presses.
 */
public final class RaceCanvas
        extends Rng
        implements Runnable, CommandListener {
    /**
     * Screen states held in state and pendingState. State 65, the second startup screen, has no
     * named constant and is written as a literal.
     */
    private static final int STATE_CAR_SELECT = 10;
    private static final int STATE_CAR_SLIDE = 11;
    private static final int STATE_CUP_MENU = 12;
    private static final int STATE_RACE = 1;
    private static final int STATE_FLYOVER = 3;
    private static final int STATE_COUNTDOWN = 4;
    private static final int STATE_PLAYER_FINISHED = 20;
    private static final int STATE_SHOW_PLAYER_PLACE = 21;
    private static final int STATE_SHOW_TRACK_RESULTS = 22;
    private static final int STATE_SHOW_CUP_RESULTS = 23;
    private static final int STATE_CUP_ENDING = 30;
    private static final int STATE_OTHER_ENDING = 31;
    private static final int STATE_CUP_SCORES = 40;
    private static final int STATE_BEST_TIMES = 41;
    private static final int STATE_MENU = 90;
    private static final int STATE_TEXT_PAGE = 91;
    private static final int STATE_ABOUT = 92;
    private static final int STATE_TRACK_CARD = 2;
    private static final int STATE_LOGO = 64;
    private static final int STATE_TITLE = 66;
    private static final int STATE_LOADING = 67;
    /**
     * Menu ids passed to openMenu and seen again as option in handleMenuAction. Ids 4 and 5 are
     * the two confirmation menus opened from the pause menu and are written as literals.
     */
    private static final int MENU_MAIN = 0;
    private static final int MENU_PAUSE = 2;
    private static final int MENU_QUIT = 1;
    private static final int MENU_OPTIONS = 3;
    private static final int TEXT_HELP = 0;
    private static final int[][] sequenceTable = {{2, 1, 1, 16}, {4, 512, 1, 2},
            {4, 512, 1, 512}};
    /**
     * Screen shake offsets from -5 to 5, read two at a time (x, then y) by updateRace. The table
     * is reshuffled only when a y read takes its last entry.
     */
    private static final int[] shakeOffsets = {1, 2, 3, 4, 5, 0, -1, -2, -3, -4, -5};
    private static final char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9'};
    private static final int[] hudColors = {0xff000000, 0xff202020};
    /**
     * Indexed by place + 1 in drawTrophy: entry 0 stands for no podium place (-1), and entries 1
     * to 3 for places 0, 1 and 2.
     */
    private static final int[] tierColors = {0xff202020, 0xfff8d028, 0xffa6a6a6, 0xffcd6f0b};
    /**
     * Four rectangles, given as x, y, width and height at the same index, filled in the tier
     * colour inside the 18×26 trophy cell before the trophy image is drawn over them.
     */
    private static final int[] slotX = {1, 2, 3, 6};
    private static final int[] slotY = {14, 11, 10, 9};
    private static final int[] slotWidths = {16, 14, 12, 6};
    private static final int[] slotHeights = {6, 12, 14, 16};
    /**
     * Arrow spacing in pixels, indexed by pulseIndex and passed as the span of drawArrowPair and
     * drawVerticalArrows.
     */
    private static final int[] pulseFrames = {0, 1, 2, 4, 2, 1, 0};
    /**
     * Countdown step lengths in ms, indexed by countdownTick. Step 0 holds for 900 ms and steps 1
     * to 3 for 30 ms each, so each counted second lasts about 990 ms.
     */
    private static final int[] tickDelays = {900, 30, 30, 30};
    /**
     * Size of the countdown sprite for each countdownTick. renderFrame centres a clip of this size
     * at (64, 48) and draws cannonImages[countdownTick] into it.
     */
    private static final int[] spriteWidths = {20, 16, 12, 8};
    private static final int[] spriteHeights = {20, 16, 12, 8};
    /**
     * Offsets in pixels from the first-placed kart of the two blinking sparkles on the cup ending
     * screen.
     */
    private static final int[] flashX = {7, 6};
    private static final int[] flashY = {-10, -14};
    /**
     * Sideways step per frame for each of the 14 particle heading indices, so particles drift
     * between -4 and 4 pixels while falling one pixel.
     */
    private static final int[] headingDeltas = {1, 2, 4, 2, 1, 0, 0, -1, -2, -4, -2, -1,
            0, 0};
    /**
     * Confetti colours, chosen by each particle's fourth value, 0 to 3.
     */
    private static final int[] particleColors = {0xfff99b8f, 0xfff9f38f, 0xff8fe9f9,
            0xff8ff9aa};
    /**
     * Both are read from /res.bin in load step 2. trackIndices maps 4 * cupIndex + raceStage to a
     * track number, and lapCounts gives the number of laps for each track number.
     */
    private static byte[] trackIndices;
    private static byte[] lapCounts;
    /**
     * Race points by finishing position, from first place (10) to sixth (0).
     */
    private static final int[] positionPoints = {10, 6, 4, 2, 1, 0};
    /**
     * Scripts handed to Kart.startScript for the three podium karts on the cup ending screen, one
     * per place. playerScript runs for the player on the other ending.
     */
    private static final short[][] scriptTables = {
            {1, 130, 64, 12, 3, 50},
            {1, 150, 44, 12, 3, 50},
            {1, 170, 84, 12, 4, 50, -20, 0}};
    private static final short[] playerScript = {1, 130, 64, 12, 4, 40, 64, 64, 6, 50,
            12, 90, -100, 0};
    /**
     * Set by handleMenuAction when kind is 2, by options 0, 1 and 2. nitroOwned enables the item
     * cycling key in a race. resetRequested is consumed by the next updateRace, which ends the
     * player's race.
     */
    public static boolean nitroOwned = false;
    public static boolean repairOwned = false;
    public static boolean resetRequested = false;
    private TankRacer midlet;
    private Display display;
    /**
     * Current screen state: one of the STATE_ values, or 65.
     */
    private int state;
    private int loadStep;
    /**
     * State to enter once clock passes stateDeadline, or -1 for none. It is set through
     * scheduleState and applied at the end of each loop pass.
     */
    private int pendingState = -1;
    private long stateDeadline;
    private Thread thread;
    private boolean running;
    /**
     * Length of the last frame in ms as measured by run. Every timer and movement advances by this
     * amount in a frame.
     */
    private int frameMillis;
    private int idleMillis;
    private boolean needsRepaint;
    /**
     * Number of coming frames that must repaint static screens in full. Menus, results and similar
     * screens skip drawing while it is zero, and renderFrame lowers it by one per frame.
     */
    private int redrawCount;
    /**
     * Set when the saved record could neither be loaded nor created. The loading screen then shows
     * messages[12], and finishRace stops saving.
     */
    private boolean saveFailed = false;
    private boolean assetsReady = false;
    private DataInputStream resourceStream;
    private BitmapFont font;
    private String[] menuTexts;
    private String[] messages;
    private String[] carNames;
    private String[] commandLabels;
    private int[] titleLines;
    private int[] aboutLines;
    private int[] helpLines;
    private int[] saveFailedLines;
    private Animation cursor;
    /**
     * Eight animations embedded in the help text (a kart, two actors and five pickup icons), built
     * in load step 7.
     */
    private Animation[] helpIcons = new Animation[8];
    private String popupText;
    private int scrollY;
    private int leftSoftKey = -1;
    private int rightSoftKey = -1;
    private Command selectCommand;
    private Command backCommand;
    private Command pauseCommand;
    private Command continueCommand;
    private int blinkPhase;
    private int blinkTimer;
    private int pulseIndex;
    private int countdownSeconds;
    private int countdownTick;
    private long countdownDeadline;
    private String lapText;
    private boolean lapBannerShown;
    private long lapBannerUntil;
    private int shakeIndex;
    private int shakeTicks;
    private int shakeX;
    private int shakeY;
    /**
     * Forty confetti particles of four shorts each: x, y, a heading index into headingDeltas, and
     * a colour index into particleColors.
     */
    private short[] particleData = new short[160];
    /**
     * Frame (0 or 1) and remaining ms for each of the two sparkles on the cup ending screen.
     */
    private int[] blinkFrames = new int[2];
    private int[] blinkTimers = new int[2];
    /**
     * Speed of the kart sliding across the car selection screen. Its sign gives the direction, and
     * zero means no slide is running.
     */
    private int slideSpeed;
    private boolean flashOn;
    private long flashDeadline;
    private long countUpDeadline;
    private boolean collided;
    private boolean hitSoundPlayed;
    /**
     * Per-cup records: best podium place (0 to 2, or -1), plus the score and cup time that went
     * with it. bestTimesPerTrack holds a packed best time for each of 16 track numbers, where 0
     * means none.
     */
    private int[] bestPlaces = new int[4];
    private int[] bestScores = new int[4];
    private int[] bestCupTimes = new int[4];
    private int[] bestTimesPerTrack = new int[16];
    /**
     * Is -1 until a cup is first chosen or loaded. While it is -1, saveState writes no race data.
     */
    private int cupIndex = -1;
    private int cupInProgress;
    private int playerIndex;
    /**
     * Index of the next race in the cup, 0 to 3. finishRace raises it and wraps it to 0 after the
     * fourth race.
     */
    private int raceStage;
    /**
     * Start slots 0 to 4, shuffled among the five computer karts at the start of each cup. The
     * player starts from slot 5.
     */
    private int[] carOrder = {0, 1, 2, 3, 4};
    private boolean raceScored;
    private boolean cupFinished;
    /**
     * Race clock, advanced by updateRace from frameMillis. packTime turns it into finish times.
     */
    private int minuteCount;
    private int secondCount;
    private int millisCount;
    public Kart playerCar;
    /**
     * All six karts, created once in the constructor. cars[playerIndex] is the player's kart.
     */
    public Kart[] cars = new Kart[6];
    /**
     * Position in cars from which the search for the next kart to receive itemTurn starts.
     */
    private int rankCursor;
    private int carCount;
    /**
     * Karts in race order, leader first, rebuilt every race frame.
     */
    public Kart[] rankedCars = new Kart[6];
    /**
     * Index of the last kart to finish, or -1 before anyone finishes. It is also that kart's
     * finish rank.
     */
    public int finishCount;
    /**
     * Karts in cup order, most points first, filled by sortByPoints.
     */
    public Kart[] scoreCars = new Kart[6];
    /**
     * Time in ms that the flyover camera waits at its first waypoint before it moves.
     */
    private int startDelay;
    private int cameraX;
    private int cameraY;
    /**
     * Flyover path in camera pixels. pathX and pathY alias waypointX and waypointY, pathLength
     * counts points including the one appended over the player, totalLength is the path's length,
     * pathSpeed is the ms the whole flight takes, and pathIndex is the next point to reach.
     */
    private int[] pathX;
    private int[] pathY;
    private int pathLength;
    private int totalLength;
    private int pathSpeed;
    private int pathIndex;
    /**
     * Camera limits in pixels. The maxima keep the 112-pixel view inside the map.
     */
    private int minCameraX;
    private int minCameraY;
    private int maxCameraX;
    private int maxCameraY;
    private String cupName;
    /**
     * Names and best times of the four tracks of cupIndex, filled by loadCupTracks for the cup
     * menu and the best times screen.
     */
    private String[] trackNames = new String[4];
    private int[] trackRecords = new int[4];
    private int trackId;
    private int lapTotal;
    /**
     * trackDistance is the sum of segmentLengths for one lap. raceDistance is that times lapTotal
     * and is used to estimate times for karts still racing.
     */
    private int trackDistance;
    private int raceDistance;
    private String trackName;
    private String lengthText;
    private String lapsText;
    private int mapWidth;
    private int mapHeight;
    /**
     * Holds mapWidth * mapHeight tile numbers, so a map may have at most 1024 tiles. The high bit
     * marks tiles numbered 27 or more and tiles that carry an object, and -1 marks a tile that is
     * not drawn.
     */
    private byte[] mapTiles = new byte[1024];
    private int objectCount;
    /**
     * Map objects as triplets of tile x, tile y and image index, room for 40 objects.
     */
    private byte[] objectData = new byte[120];
    public int checkpointCount;
    public static int[] checkpointX1 = new int[50];
    public static int[] checkpointY1 = new int[50];
    public static int[] checkpointX2 = new int[50];
    public static int[] checkpointY2 = new int[50];
    /**
     * Unit directions in 8-bit fixed point (256 means 1): from each line's first end to the next
     * line's first end, and the same for the second ends in rightEdgeDirX and rightEdgeDirY.
     */
    public static int[] leftEdgeDirX = new int[50];
    public static int[] leftEdgeDirY = new int[50];
    public static int[] rightEdgeDirX = new int[50];
    public static int[] rightEdgeDirY = new int[50];
    public static byte[] checkpointTypes = new byte[50];
    public static int[] segmentLengths = new int[50];
    /**
     * Six start grid positions in world units, filled by setupStartGrid. laneSide is passed to
     * Kart.reset for every kart.
     */
    private int[] laneX = new int[6];
    private int[] laneY = new int[6];
    private int laneSide;
    /**
     * Flyover waypoints in camera pixels. One slot is kept free for the point setupRace appends,
     * so a track may store at most nine.
     */
    private int[] waypointX = new int[10];
    private int[] waypointY = new int[10];
    private int waypointCount;
    private int pathTotal;
    private Image logoImage;
    private Image titleImage;
    private Image[] tileImages;
    private Image[] objectImages;
    private Image[] carImages = new Image[6];
    private Image carSheet;
    private Image panelImage;
    private Image smokeImage;
    private Image frameImage;
    private Image markerImage;
    private Image tickImage;
    private Image pickupImage;
    private Image arrowImage;
    private Image spinnerImage;
    private Image backgroundImage;
    private Image[] cannonImages = new Image[4];
    /**
     * Every frame is drawn into this 128×128 image, which paint then copies to the screen.
     */
    private Image offscreen;
    private Graphics offGraphics;
    private final int[] gradientColors = {-9437184, -65536, -56027, 16732160, 16740352, 16752656,
            -2566144, -256, -208, -16744448, -16736256, -16728064, -16731984, -13575976,
            -13565953, -13618945, -16776992, -16777040, -5242704, -2096928, -65281,
            -9437184, -65536, -56027, 16732160, 16740352, 16752656, -2566144, -256, -208,
            -16744448, -16736256, -16728064, -16731984, -13575976, -13565953, -13618945,
            -16776992, -16777040, -5242704, -2096928, -65281};
    /**
     * Actor shown on the non-podium ending, kept so that onCarStateChange can replace it once.
     */
    public Actor transition;

    /**
     * Creates the six karts and the offscreen buffer, marks every cup as having no podium place,
     * then loads the saved record or writes a new one. If both fail, only saveFailed is set.
     * Exceptions while loading the logo and /s.raw are caught, so construction still completes.
     */
    public RaceCanvas(TankRacer midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        offscreen = Image.createImage(128, 128);
        offGraphics = offscreen.getGraphics();
        int i = 6;
        while (--i >= 0) {
            cars[i] = new Kart(i);
        }
        i = 4;
        while (--i >= 0) {
            // -1 means no podium place yet. A saved record overwrites it in loadState.
            bestPlaces[i] = -1;
        }
        // loadState runs first so that a saved record is kept. saveState is tried only when no
        // record could be read.
        if (!loadState() && !saveState()) {
            saveFailed = true;
        }
        setSequences(sequenceTable);
        // The game starts on the logo screen, and run schedules the later startup screens from
        // there.
        state = STATE_LOGO;
        try {
            logoImage = Image.createImage("/logo72x80_fullurl.png");
            resourceStream = openResource("/s.raw");
            loadTracks(resourceStream, 12);
            resourceStream.close();
            resourceStream = null;
            System.gc();
        } catch (Exception ex) {
        }
        needsRepaint = true;
        setCommandListener(this);
    }

    /**
     * Game loop: measures the frame, sleeps to hold about 100 ms per frame, handles keys, advances
     * the current state, applies a due scheduled state and redraws when needed. It runs until
     * stopThread clears running or an exception ends it.
     */
    public void run() {
        running = true;
        try {
            while (running) {
                long frameStart = System.currentTimeMillis();
                // clock holds the end time of the previous frame. A value of 0 marks the first
                // frame, which is treated as 100 ms.
                if (clock == 0L) {
                    frameMillis = 100;
                } else {
                    frameMillis = (int) (frameStart - clock);
                }
                // Example: if 30 ms have passed since the last frame ended, 70 ms remain. The
                // thread sleeps 60 ms, and the measured frame (last end to now) comes to about 90
                // ms. A frame already past 90 ms only yields.
                idleMillis = 100 - frameMillis;
                if (idleMillis > 10) {
                    sleepFor(idleMillis - 10);
                } else {
                    Thread.yield();
                }
                long frameEnd = System.currentTimeMillis();
                if (clock > 0L) {
                    frameMillis = (int) (frameEnd - clock);
                }
                clock = frameEnd;
                // If handleKeys changed the state, keys still queued from the old state are
                // dropped.
                int prevState = state;
                handleKeys(frameMillis);
                if (prevState != state) {
                    clearKeys();
                }
                processKeys();
                switch (state) {
                    case STATE_RACE:
                    case STATE_PLAYER_FINISHED: {
                        updateRace();
                        needsRepaint = true;
                        break;
                    }
                    // The about text scrolls up 2 pixels per frame. Once it has moved past its
                    // height, held in aboutLines[0], it restarts at 99. The case then falls
                    // through to tick.
                    case STATE_ABOUT: {
                        scrollY -= 2;
                        if (-scrollY > aboutLines[0]) {
                            scrollY = 99;
                        }
                    }
                    case STATE_TRACK_CARD:
                    case STATE_CUP_MENU:
                    case STATE_SHOW_CUP_RESULTS:
                    case STATE_CUP_SCORES:
                    case STATE_BEST_TIMES:
                    case STATE_MENU:
                        tick();
                        break;
                    // When the camera path ends, the countdown begins. Actors keep animating
                    // during the flight.
                    case STATE_FLYOVER: {
                        if (advancePath()) {
                            setState(STATE_COUNTDOWN);
                        }
                        Actor.updateAll(frameMillis, this);
                        tick();
                        break;
                    }
                    // Slides the shown kart in world units (1024 is the screen centre, 0 and 2048
                    // the edges). It speeds up until it leaves one edge, then the next kart enters
                    // from the other edge and brakes to the centre. Example with slideSpeed -3 at
                    // 1024: speeds -6 to -21 carry it past 0 in six frames. The previous kart then
                    // enters at 2048 at speed -21, brakes through -18 down to -3, and settles
                    // after reaching 992.
                    case STATE_CAR_SLIDE: {
                        int settled = 0;
                        int dist = playerCar.posX - 1024;
                        if (dist <= 0 && slideSpeed < 0) {
                            // Moving backwards: accelerate away from center.
                            slideSpeed -= 3;
                            playerCar.posX += slideSpeed << 4;
                            if (playerCar.posX < 0) {
                                // Wrap to the previous car.
                                playerIndex--;
                                if (playerIndex < 0) {
                                    playerIndex += 6;
                                }
                                playerCar = cars[playerIndex];
                                playerCar.posX = 2048;
                                playerCar.posY = 736;
                            }
                        } else if (dist >= 0 && slideSpeed > 0) {
                            // Moving forwards: accelerate away from center.
                            slideSpeed += 3;
                            playerCar.posX += slideSpeed << 4;
                            if (playerCar.posX > 2048) {
                                // Wrap to the next car.
                                playerIndex++;
                                if (playerIndex >= 6) {
                                    playerIndex -= 6;
                                }
                                playerCar = cars[playerIndex];
                                playerCar.posX = 0;
                                playerCar.posY = 736;
                            }
                        } else if (dist > 0 && slideSpeed < 0) {
                            // Moving backward but already right of center: brake toward center.
                            slideSpeed += 3;
                            if (slideSpeed == 0) {
                                slideSpeed = -3;
                            }
                            playerCar.posX += slideSpeed << 4;
                            if (playerCar.posX <= 1024) {
                                settled = 1;
                            }
                        } else if (dist < 0 && slideSpeed > 0) {
                            // Moving forward but still left of center: brake toward center.
                            slideSpeed -= 3;
                            if (slideSpeed == 0) {
                                slideSpeed = 3;
                            }
                            playerCar.posX += slideSpeed << 4;
                            if (playerCar.posX >= 1024) {
                                settled = 1;
                            }
                        }
                        if (settled != 0) {
                            // Centered: back to car selection and stop sliding.
                            playerCar.posX = 1024;
                            // state is assigned directly rather than through setState, so car
                            // selection's commands and soft keys stay in place and no full redraw
                            // is forced.
                            state = STATE_CAR_SELECT;
                            slideSpeed = 0;
                        }
                    }
                    // Car sliding falls through to here, so during a slide the karts are also
                    // steered and tick runs.
                    case STATE_CAR_SELECT: {
                        int idx = 6;
                        while (--idx >= 0) {
                            cars[idx].steer(2);
                        }
                        tick();
                        break;
                    }
                    case STATE_SHOW_PLAYER_PLACE: {
                        // The check stops the 1.5 s timer from being restarted every frame. It is
                        // set once per entry and cleared when the loop applies it.
                        if (pendingState != STATE_SHOW_TRACK_RESULTS) {
                            scheduleState(STATE_SHOW_TRACK_RESULTS, 1500);
                        }
                        tick();
                        break;
                    }
                    // Runs the confetti, the three podium karts' scripts and the two sparkles.
                    // Each sparkle flips its frame when its timer runs out and is rearmed with
                    // randomInt(200) ms.
                    case STATE_CUP_ENDING: {
                        updateParticles();
                        tick();
                        int idx = 3;
                        while (--idx >= 0) {
                            scoreCars[idx].runScript(this);
                        }
                        int idx2 = 2;
                        while (--idx2 >= 0) {
                            if ((blinkTimers[idx2] -= frameMillis) < 0) {
                                blinkFrames[idx2] = 1 - blinkFrames[idx2];
                                blinkTimers[idx2] += randomInt(200);
                            }
                        }
                        break;
                    }
                    // Only the player's kart runs a script on this ending, and actors are updated
                    // alongside it.
                    case STATE_OTHER_ENDING: {
                        tick();
                        playerCar.runScript(this);
                        Actor.updateAll(frameMillis, this);
                        break;
                    }
                    // Every 100 ms, each kart moves one point from racePoints into cupPoints, so
                    // the cup totals count up on screen. When no kart has race points left, the cup
                    // results follow 1.5 s later.
                    case STATE_SHOW_TRACK_RESULTS: {
                        if (pendingState != STATE_SHOW_CUP_RESULTS) {
                            if (clock > countUpDeadline) {
                                int settled = 1;
                                int idx = 6;
                                while (--idx >= 0) {
                                    Kart kart = cars[idx];
                                    if (kart.racePoints > 0) {
                                        kart.racePoints--;
                                        kart.cupPoints++;
                                        redrawCount += 2;
                                        settled = 0;
                                    }
                                }
                                if (settled != 0) {
                                    scheduleState(STATE_SHOW_CUP_RESULTS, 1500);
                                } else {
                                    // Track 93 sounds once for every step that moved points.
                                    playTrack(93, 1);
                                }
                                // Example: a kart with 10 race points reaches its cup total after
                                // 10 steps, about one second at one step per 100 ms.
                                countUpDeadline = clock + 100L;
                            }
                        }
                        tick();
                        break;
                    }
                    // countdownSeconds starts at 4 and countdownTick at 0 with an expired
                    // deadline, so the first pass drops straight to second 3. Within each second
                    // the tick steps 3, 2, 1 for 30 ms each, then 0 for 900 ms. Reaching tick 0
                    // plays track 5 for seconds 3 to 1 and track 6 for second 0. When second 0
                    // ends, the player's kart accelerates and the race starts.
                    case STATE_COUNTDOWN: {
                        if (clock > countdownDeadline) {
                            countdownTick--;
                            if (countdownTick < 0) {
                                countdownSeconds--;
                                countdownTick = 3;
                                if (countdownSeconds < 0) {
                                    playerCar.accelerate();
                                    setState(STATE_RACE);
                                }
                            } else if (countdownTick == 0) {
                                if (countdownSeconds == 0) {
                                    playTrack(6, 1);
                                } else if (countdownSeconds > 0) {
                                    playTrack(5, 1);
                                }
                            }
                            // With frames near 100 ms, each 30 ms step lasts one frame in
                            // practice.
                            countdownDeadline = clock + tickDelays[countdownTick];
                        }
                        Actor.updateAll(frameMillis, this);
                        needsRepaint = true;
                        break;
                    }
                    // Each startup screen calls loadNextAsset once, when it schedules the next
                    // screen. The logo lasts 4.5 s (step 0: font and texts), screen 65 lasts 1.5 s
                    // (step 1: title image) and the title lasts 2.5 s (step 2: tiles and
                    // /res.bin). The loading screen then runs one step per frame until
                    // assetsReady.
                    case STATE_LOGO: {
                        if (pendingState != 65) {
                            scheduleState(65, 4500);
                            loadNextAsset();
                        }
                        break;
                    }
                    // Screen 65 draws messages[1] and messages[2], which needs the font loaded in
                    // step 0 during the logo screen.
                    case 65: {
                        if (pendingState != STATE_TITLE) {
                            scheduleState(STATE_TITLE, 1500);
                            loadNextAsset();
                        }
                        break;
                    }
                    // This case asks for no repaint, so the title image is drawn when the state is
                    // entered, before step 2 releases it.
                    case STATE_TITLE: {
                        if (pendingState != STATE_LOADING) {
                            playTrack(0, 1);
                            scheduleState(STATE_LOADING, 2500);
                            loadNextAsset();
                        }
                        break;
                    }
                    // Once step 7 has set assetsReady, a failed save shows text page 2 with
                    // messages[12]; otherwise the main menu opens. Until then, each frame loads
                    // one step and redraws.
                    case STATE_LOADING: {
                        if (assetsReady) {
                            if (saveFailed) {
                                setupText(2, messages[12], saveFailedLines, font, null, 5);
                                setState(STATE_TEXT_PAGE);
                            } else {
                                openMenu(MENU_MAIN, true);
                            }
                        } else {
                            needsRepaint = true;
                            loadNextAsset();
                        }
                        break;
                    }
                    // Advances all eight help icon animations whichever text page is shown.
                    case STATE_TEXT_PAGE: {
                        int idx = 8;
                        while (--idx >= 0) {
                            helpIcons[idx].advance(frameMillis);
                        }
                        tick();
                        break;
                    }
                }
                // A pending state equal to the current one is dropped. This happens when a key
                // reaches the state early, for example confirming track results while cup results
                // are already scheduled.
                if (pendingState >= 0) {
                    if (pendingState == state) {
                        pendingState = -1;
                    } else if (clock > stateDeadline) {
                        setState(pendingState);
                        pendingState = -1;
                    }
                }
                // The whole frame is drawn offscreen first and then shown in one step.
                if (needsRepaint) {
                    renderFrame(offGraphics);
                    repaintNow();
                    needsRepaint = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sleeps and ignores interruption. The loop measures the real elapsed time afterwards.
     */
    private void sleepFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Enters a state: forces two full redraws, drops queued keys, removes all four commands and
     * clears both soft key ids, then adds back what the new state uses. processKeys plays a click
     * for a soft key only when its id here is 6 (left) or 8 (right).
     */
    private void setState(int newState) {
        state = newState;
        needsRepaint = true;
        // Static screens are only repainted while redrawCount is above zero, and renderFrame
        // counts it down once per frame. Adding 2 forces at least two full redraws.
        redrawCount += 2;
        clearKeys();
        leftSoftKey = -1;
        rightSoftKey = -1;
        removeCommand(selectCommand);
        removeCommand(backCommand);
        removeCommand(pauseCommand);
        removeCommand(continueCommand);
        // CAR_SELECT and CUP_MENU fall through to also get the cancel command. SHOW_PLAYER_PLACE
        // runs finishRace only once per race (raceScored guards it) and falls through to the
        // continue command.
        switch (state) {
            case STATE_RACE: {
                addCommand(pauseCommand);
                break;
            }
            // Entering the flyover starts track 3. The right soft key id is 4, for which
            // processKeys plays no click.
            case STATE_FLYOVER: {
                playTrack(3, 1);
                rightSoftKey = 4;
                break;
            }
            case STATE_CAR_SELECT:
            case STATE_CUP_MENU: {
                rightSoftKey = 8;
                addCommand(backCommand);
            }
            case STATE_MENU: {
                leftSoftKey = 6;
                addCommand(selectCommand);
                break;
            }
            case STATE_SHOW_PLAYER_PLACE: {
                if (!raceScored) {
                    finishRace();
                }
            }
            case STATE_SHOW_TRACK_RESULTS:
            case STATE_SHOW_CUP_RESULTS: {
                leftSoftKey = 6;
                addCommand(continueCommand);
                break;
            }
            // Confetti positions are seeded on entry, and track 1 starts.
            case STATE_CUP_ENDING: {
                initParticles();
                playTrack(1, 0);
                leftSoftKey = 6;
                addCommand(continueCommand);
                break;
            }
            case STATE_OTHER_ENDING: {
                playTrack(2, 0);
                leftSoftKey = 6;
                addCommand(continueCommand);
                break;
            }
            case STATE_CUP_SCORES:
            case STATE_BEST_TIMES:
            case STATE_TEXT_PAGE:
            case STATE_ABOUT: {
                rightSoftKey = 8;
                addCommand(backCommand);
                break;
            }
        }
    }

    /**
     * Replaces any earlier pending state, so only one change can wait at a time.
     */
    private void scheduleState(int nextState, int delayMillis) {
        pendingState = nextState;
        stateDeadline = clock + delayMillis;
    }

    /**
     * Per-frame timers of the static screens: the menu cursor animation, flashOn (on for 1000 ms,
     * off for 300 ms, each flip forcing two redraws) and blinkPhase, which flips every 300 ms. It
     * also asks for a repaint. cursor is built in load step 7, so tick must not run before loading
     * ends.
     */
    private void tick() {
        cursor.advance(frameMillis);
        if (clock > flashDeadline) {
            flashOn = !flashOn;
            redrawCount += 2;
            if (flashOn) {
                flashDeadline = clock + 1000L;
            } else {
                flashDeadline = clock + 300L;
            }
        }
        blinkTimer -= frameMillis;
        if (blinkTimer < 0) {
            blinkTimer = 300;
            blinkPhase = 1 - blinkPhase;
        }
        needsRepaint = true;
    }

    /**
     * One race frame: advances the race clock, updates every kart, hands out the item turn,
     * resolves collisions until none remain, re-ranks the karts, updates actors, then moves the
     * camera and the screen shake. Ranking runs after the collision passes, so it sees the
     * corrected positions.
     */
    private void updateRace() {
        collided = false;
        hitSoundPlayed = false;
        millisCount += frameMillis;
        if (millisCount >= 1000) {
            millisCount -= 1000;
            secondCount++;
            if (secondCount == 60) {
                secondCount = 0;
                minuteCount++;
            }
        }
        if (lapBannerShown && clock > lapBannerUntil) {
            lapBannerShown = false;
        }
        int i = carCount;
        while (--i >= 0) {
            cars[i].update(this);
        }
        i = 6;
        while (--i >= 0) {
            cars[rankCursor].itemTurn = false;
            rankCursor--;
            if (rankCursor < 0) {
                rankCursor += 6;
            }
            // Walks backwards from the previous cursor and gives the item turn only to the first
            // computer-driven kart. At most one such kart holds itemTurn per frame, and the one
            // chosen rotates. The outer loop caps the search at six steps.
            Kart kart = cars[rankCursor];
            if (kart.driver != 0) {
                kart.itemTurn = true;
                break;
            }
        }
        // Repeats whole passes until one finds no collision. Each pass checks every kart against
        // the track and against each kart of higher index, and starts over after the first
        // collision reported. Track 91 plays at most once per frame, and only when the player's
        // kart is involved.
        boolean again = true;
        while (again) {
            again = false;
            i = carCount;
            while (--i >= 0) {
                Kart kart = cars[i];
                again = kart.collideWithTrack(this);
                if (again) {
                    break;
                }
                int j = carCount;
                while (--j > i) {
                    Kart other = cars[j];
                    again = other.collideWith(kart);
                    if (!again) {
                        continue;
                    }
                    if (!hitSoundPlayed && other == playerCar) {
                        playTrack(91, 1);
                        hitSoundPlayed = true;
                    }
                    break;
                }
                if (again) {
                    if (!hitSoundPlayed && kart == playerCar) {
                        playTrack(91, 1);
                        hitSoundPlayed = true;
                    }
                    break;
                }
            }
        }
        // Builds rankedCars leader first. A kart is placed after every kart with more progress, or
        // with equal progress and a larger segmentOffset. On a full tie, the kart taken later from
        // cars goes first.
        int sorted = 0;
        for (int pos = 0; pos < 6; pos++) {
            Kart kart = cars[pos];
            int progressVal = kart.progress;
            int segOffset = kart.segmentOffset;
            // Insertion sort by progress, then by offset within the segment.
            int insertAt;
            for (insertAt = sorted; insertAt > 0; insertAt--) {
                Kart prev = rankedCars[insertAt - 1];
                if (progressVal < prev.progress || (progressVal <= prev.progress && segOffset < prev.segmentOffset)) {
                    break;
                }
            }
            i = pos;
            while (--i >= insertAt) {
                rankedCars[i + 1] = rankedCars[i];
            }
            rankedCars[insertAt] = kart;
            sorted++;
        }
        // Finished karts keep their finish rank, and the others take the ranks after finishCount
        // in rankedCars order. Example: with two finishers (finishCount 1), the four karts still
        // racing get ranks 2 to 5.
        int rank = finishCount;
        for (i = 0; i < 6; i++) {
            Kart kart = rankedCars[i];
            if (!kart.finished) {
                rank++;
                kart.updateRank(rank);
            }
        }
        Actor.updateAll(frameMillis, this);
        Actor.checkCollisions(cars, carCount, this);
        // A requested reset ends the player's race at once, because onLapReached treats lapTotal
        // as the final lap.
        if (resetRequested) {
            onLapReached(playerCar, lapTotal);
            resetRequested = false;
        }
        if (state == STATE_RACE) {
            followCar(playerCar);
        }
        // While shakeTicks counts down, each frame takes the next two entries of shakeOffsets as
        // the x and y offsets. On the last frame both are reset to 0.
        if (shakeTicks > 0) {
            shakeTicks--;
            if (shakeTicks == 0) {
                shakeX = 0;
                shakeY = 0;
            } else {
                shakeX = shakeOffsets[shakeIndex++];
                if (shakeIndex >= 11) {
                    shakeIndex = 0;
                }
                shakeY = shakeOffsets[shakeIndex++];
                if (shakeIndex >= 11) {
                    shakeIndex = 0;
                }
                if (shakeIndex == 0) {
                    shuffle(shakeOffsets, 5);
                }
            }
        }
    }

    /**
     * Only lengthens a running shake. A shorter request while a longer shake runs is ignored.
     */
    public void setShake(int amount) {
        if (amount > shakeTicks) {
            shakeTicks = amount;
        }
    }

    /**
     * Handles an impact at a world point. The sound plays only if the point is on screen, every
     * kart is pushed away from the point, and an actor of type 6 is placed there.
     */
    public void notifyHit(int hitX, int hitY, Kart hit) {
        if (isOnScreen(hitX, hitY)) {
            playTrack(11, 1);
        }
        int i = carCount;
        while (--i >= 0) {
            cars[i].pushAway(hitX, hitY, hit);
        }
        Actor.acquire(6, this).setup(hitX, hitY, null);
    }

    /**
     * Lets every kart react to an event at a point through pushNearby. The source kart is passed
     * along for Kart to handle.
     */
    public void broadcastEvent(int eventX, int eventY, Kart source) {
        int i = carCount;
        while (--i >= 0) {
            cars[i].pushNearby(eventX, eventY, source);
        }
    }

    /**
     * Looks for another kart at most maxSeg segments ahead of origin, counting forward and
     * wrapping around the lap. Direction 0 picks the closest such kart and direction 1 the
     * farthest, with segmentOffset breaking ties the same way; any other direction keeps the first
     * kart found. Example: with 20 checkpoints, origin in segment 18 and a kart in segment 2 give
     * 2 - 18 + 20 = 4. A kart in origin's segment but behind it counts as a full lap ahead.
     */
    public Kart findNearestCar(Kart origin, int direction, int maxSeg) {
        int originSeg = origin.segment;
        int originOffset = origin.segmentOffset;
        Kart best = null;
        int bestDist = 0;
        int bestOffset = 0;
        int i = carCount;
        while (--i >= 0) {
            Kart other = cars[i];
            if (other == origin) {
                continue;
            }
            boolean take = false;
            int otherSeg = other.segment;
            int otherOffset = other.segmentOffset;
            int dist = otherSeg - originSeg;
            // Track wraps around; handle negative distance or same segment with smaller offset.
            if (dist < 0 || (dist == 0 && otherOffset < originOffset)) {
                dist += checkpointCount;
            }
            if (dist > maxSeg) {
                continue;
            }
            if (best == null) {
                take = true;
            }
            switch (direction) {
                case 0:
                    if (dist < bestDist) {
                        take = true;
                        break;
                    }
                    if (dist == bestDist && otherOffset < bestOffset) {
                        take = true;
                    }
                    break;
                case 1:
                    if (dist > bestDist) {
                        take = true;
                        break;
                    }
                    if (dist == bestDist && otherOffset > bestOffset) {
                        take = true;
                    }
                    break;
            }
            if (take) {
                best = other;
                bestDist = dist;
                bestOffset = otherOffset;
            }
        }
        return best;
    }

    /**
     * Returns the first kart other than origin whose squared distance to (px, py) is below
     * range, so range is a squared radius. Returns null if no kart qualifies.
     */
    public Kart findCarInRange(Kart origin, int px, int py, int lead, int range) {
        for (int i = 0; i < 6; i++) {
            Kart other = cars[i];
            if (other == origin) {
                continue;
            }
            int dx = px - other.posX;
            int dy = py - other.posY;
            int distSq = dx * dx + dy * dy;
            if (distSq < range) {
                return other;
            }
        }
        return null;
    }

    /**
     * Scans cars from index 5 down and returns the first kart that shares origin's segment, whose
     * offset from origin has a non-positive dot product with origin's velocity, and whose dot
     * product is below Kart.sinTable[9] * speed * approximate distance. Returns null when no kart
     * qualifies.
     */
    public Kart findCarAhead(Kart origin) {
        Kart best = null;
        int px = origin.posX;
        int py = origin.posY;
        int seg = origin.segment;
        int idx = 6;
        while (--idx >= 0) {
            Kart other = cars[idx];
            if (other == origin || other.segment != seg) {
                continue;
            }
            int dxA = other.posX - px;
            int dyA = other.posY - py;
            int dot = origin.velX * dxA + origin.velY * dyA;
            if (dot > 0) {
                continue;
            }
            int dist = approxDistance(dxA, dyA);
            if (dot < (Kart.sinTable[9] * origin.speed * dist)) {
                best = other;
                break;
            }
        }
        return best;
    }

    /**
     * Index 0 is the race leader.
     */
    public Kart getRankedCar(int index) {
        return rankedCars[index];
    }

    /**
     * Adds two packed times field by field with carries. Example: 0:59.800 plus 0:00.300 gives
     * 1100 ms, which is 100 ms with one second carried. Then 59 + 0 + 1 = 60 seconds carries a
     * minute, giving 1:00.100. One carry per field is enough because each sum stays below twice
     * the field's limit.
     */
    public int addTimes(int a, int b) {
        int minutes = 0;
        int seconds = 0;
        int ms = (a & 0x7ff) + (b & 0x7ff);
        if (ms >= 1000) {
            ms -= 1000;
            seconds++;
        }
        seconds += ((a >> 11 & 0x3f) + (b >> 11 & 0x3f));
        if (seconds >= 60) {
            seconds -= 60;
            minutes++;
        }
        minutes += ((a >> 17) + (b >> 17));
        return packTime(minutes, seconds, ms);
    }

    /**
     * Finds the segment that holds a world point. A segment qualifies only when the point passes a
     * side test against its own checkpoint line and an opposite-signed test against the next line.
     * Among qualifying segments, the one with the smallest detour wins: the distance to both
     * lines' first ends minus the distance between those ends. Returns 0 if none qualifies.
     */
    public int findNearestSegment(int px, int py) {
        int result = 0;
        int bestDist = -1;
        int seg = checkpointCount;
        while (--seg >= 0) {
            int ax = checkpointX1[seg];
            int ay = checkpointY1[seg];
            int vx = checkpointX2[seg] - ax;
            int vy = checkpointY2[seg] - ay;
            int qx = px - ax;
            int qy = py - ay;
            if (vy * qx - vx * qy <= 0) {
                continue;
            }
            int next = seg + 1;
            if (next >= checkpointCount) {
                next = 0;
            }
            int nx = checkpointX1[next];
            int ny = checkpointY1[next];
            int nvx = checkpointX2[next] - nx;
            int nvy = checkpointY2[next] - ny;
            int npx = px - nx;
            int npy = py - ny;
            if (nvx * npy - nvy * npx <= 0) {
                continue;
            }
            int segLen = approxDistance(nx - ax, ny - ay);
            int cost = approxDistance(qx, qy)
                    + approxDistance(npx, npy) - segLen;
            if (bestDist >= 0 && cost >= bestDist) {
                continue;
            }
            result = seg;
            bestDist = cost;
        }
        return result;
    }

    /**
     * Returns the stored tile byte, high bit included, or -1 outside the map. Tiles removed by
     * objects of type 6 also read -1.
     */
    public int tileAt(int tx, int ty) {
        if (tx >= 0 && tx < mapWidth
                && ty >= 0 && ty < mapHeight) {
            return mapTiles[mapWidth * ty + tx];
        } else {
            return -1;
        }
    }

    /**
     * Starts the loop only if no thread is recorded. stopThread clears the record, so a later call
     * resumes with a new thread.
     */
    public void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Saves first, then clears running so the loop exits after the current frame.
     */
    public void stopThread() {
        saveState();
        if (thread != null) {
            running = false;
            thread = null;
        }
    }

    /**
     * Opens the pause menu only during a race. On other screens it just forces two redraws.
     */
    public void pauseGame() {
        if (state == STATE_RACE) {
            openMenu(MENU_PAUSE, true);
        }
        redrawCount += 2;
    }

    /**
     * Called by the platform when the canvas is hidden, so leaving the game in mid-race pauses it.
     */
    public void hideNotify() {
        pauseGame();
    }

    /**
     * Performs one loading step per call, from 0 to 7. A step is counted only when it finishes
     * without an exception, so a failed step is retried on the next call. /res.bin is opened in
     * step 2 and read in order through step 6, so the steps must run in sequence.
     */
    private void loadNextAsset() {
        try {
            switch (loadStep) {
                case 0: {
                    font = new BitmapFont("/font_9x11.cf");
                    font.digits = digits;
                    menuTexts = readStrings("/menu.bin");
                    messages = readStrings("/misc_gx.bin");
                    carNames = readStrings("/tanks.bin");
                    commandLabels = readStrings("/commands.bin");
                    // setState removes these commands, and the host rejects removing a null one.
                    selectCommand = new Command(commandLabels[0], Command.OK, 0);
                    backCommand = new Command(commandLabels[1], Command.CANCEL, 1);
                    pauseCommand = new Command(commandLabels[2], Command.SCREEN, 2);
                    continueCommand = new Command(commandLabels[3], Command.OK, 1);
                    messages[4] = replaceAllWith(messages[4], "%spc%", 25);
                    // Texts are laid out 118 pixels wide, which leaves a 5-pixel margin on each
                    // side of the 128-pixel screen.
                    titleLines = layoutText(font, messages[3], null, 118);
                    aboutLines = layoutText(font, messages[4], null, 118);
                    saveFailedLines = layoutText(font, messages[12], null, 118);
                    break;
                }
                case 1: {
                    // The logo is dropped before the title image is created, and step 2 drops the
                    // title, so only one of the large pictures is held at a time.
                    logoImage = null;
                    System.gc();
                    titleImage = Image.createImage("/title128x128-48c.png");
                    break;
                }
                case 2: {
                    titleImage = null;
                    System.gc();
                    resourceStream = openResource("/tiles.raw");
                    tileImages = new Image[45];
                    Image sheet = readImage(resourceStream);
                    int idx = 45;
                    while (--idx >= 0) {
                        // The tile sheet holds 8 tiles per column. Example: tile 10 is cut from
                        // column 1, row 2, at (16, 32).
                        int sx = (idx >> 3) * 16;
                        int sy = (idx & 7) * 16;
                        Image tile = Image.createImage(16, 16);
                        // Anchor 20 is TOP | LEFT. Drawing the sheet at minus the tile's offset
                        // copies that 16×16 cell into the new image.
                        tile.getGraphics().drawImage(sheet, -sx, -sy, 20);
                        tileImages[idx] = tile;
                    }
                    System.gc();
                    objectImages = readImages(resourceStream);
                    resourceStream.close();
                    resourceStream = null;
                    System.gc();
                    resourceStream = openResource("/res.bin");
                    // These reads follow the layout of /res.bin. The stream stays open for steps 3
                    // to 6.
                    Kart.tileSlope = readBytes(resourceStream);
                    trackIndices = readBytes(resourceStream);
                    lapCounts = readBytes(resourceStream);
                    Kart.iconOffsetX = readBytes(resourceStream);
                    Kart.iconOffsetY = readBytes(resourceStream);
                    break;
                }
                case 3: {
                    for (int idx = 0; idx < 6; idx++) {
                        carImages[idx] = readImage(resourceStream);
                    }
                    // Kart, Actor and the help icons share these images through static fields.
                    Kart.kartSprites = carImages;
                    break;
                }
                case 4: {
                    panelImage = readImage(resourceStream);
                    carSheet = readImage(resourceStream);
                    smokeImage = readImage(resourceStream);
                    frameImage = readImage(resourceStream);
                    markerImage = readImage(resourceStream);
                    tickImage = readImage(resourceStream);
                    Kart.shellSprite = tickImage;
                    break;
                }
                case 5: {
                    pickupImage = readImage(resourceStream);
                    arrowImage = readImage(resourceStream);
                    spinnerImage = readImage(resourceStream);
                    backgroundImage = readImage(resourceStream);
                    break;
                }
                case 6: {
                    int idx = 4;
                    while (--idx >= 0) {
                        cannonImages[idx] = readImage(resourceStream);
                    }
                    resourceStream.close();
                    resourceStream = null;
                    System.gc();
                    break;
                }
                case 7: {
                    // Actor.images is filled from images of steps 4 and 5 before Actor.initPools
                    // and Actor.create are used.
                    Actor.images = new Image[]{markerImage,
                                tickImage, tickImage, frameImage,
                                frameImage, tickImage, smokeImage, tickImage, tickImage
                    };
                    Actor.initPools();
                    helpIcons[0] = new Animation(carImages[0], 16, 16, 2);
                    helpIcons[0].setSequence(0, 15, 200);
                    helpIcons[1] = Actor.create(6);
                    helpIcons[1].setSequence(1, 1, 0);
                    helpIcons[2] = Actor.create(0);
                    // Pickup icons 0 to 4 each show one fixed frame of the pickup strip.
                    int idx = 5;
                    while (--idx >= 0) {
                        helpIcons[3 + idx] = new Animation(pickupImage, 16, 15, 0);
                        helpIcons[3 + idx].setSequence(idx, idx, 0);
                    }
                    int idx2 = 8;
                    while (--idx2 >= 0) {
                        helpIcons[idx2].setFillColor(0xff202020);
                    }
                    // The help text is laid out only now because it embeds the icons.
                    helpLines = layoutText(font, messages[5], helpIcons, 118);
                    cursor = new Animation(tickImage, 8, 8, 2);
                    cursor.setSequence(0, 2, 200);
                    cursor.setFillColor(0xff202020);
                    // Set last, so the loading screen leaves only after the help icons and cursor
                    // exist.
                    assetsReady = true;
                    break;
                }
            }
            loadStep++;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the cup name and its four track names and record times. cupIndex must be 0 to 3.
     */
    private void loadCupTracks() {
        try {
            cupName = readStringAt("/cups.bin", cupIndex);
            int slot = 0;
            int idx = cupIndex * 4;
            while (slot < 4) {
                // Track numbers come from trackIndices. trackRecords copies each track's best
                // time, and 0 is shown as '-'.
                byte track = trackIndices[idx];
                trackNames[slot] = readStringAt("/tracks.bin", track);
                trackRecords[slot] = bestTimesPerTrack[track];
                slot++;
                idx++;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Prepares race raceStage of cupIndex: loads the track, puts each kart on the grid slot given
     * by its startGrid, builds the flyover path ending over the player, resets the countdown,
     * clock and ranking, and shows the track card. playerCar must be set, and the karts' startGrid
     * values must be 0 to 5 once each, since rankedCars is filled by grid slot. The flyover starts
     * 3 s later, or when FIRE is pressed.
     */
    private void setupRace() {
        // Example: cup 2, race 1 reads trackIndices[9].
        int pick = 4 * cupIndex + raceStage;
        trackId = trackIndices[pick];
        loadLevel(trackId);
        int idx = 6;
        while (--idx >= 0) {
            Kart kart = cars[idx];
            int grid = kart.startGrid;
            kart.reset(laneX[grid], laneY[grid], laneSide);
            kart.rank = grid;
            // rank and rankedCars follow grid order until the first race frame re-ranks the karts.
            rankedCars[grid] = kart;
        }
        pathX = waypointX;
        pathY = waypointY;
        // The appended final waypoint is the camera position centred on the player, where
        // followCar takes over.
        int[] cam = clampCamera(playerCar.posX, playerCar.posY);
        pathX[waypointCount] = cam[0];
        pathY[waypointCount] = cam[1];
        int dx = pathX[waypointCount - 1] - cam[0];
        int dy = pathY[waypointCount - 1] - cam[1];
        // The path length adds the leg from the last stored waypoint to that final point.
        totalLength = pathTotal + approxDistance(dx, dy);
        pathLength = waypointCount + 1;
        // The whole intro path is flown in 2500 ms. startDelay holds the camera at the first
        // waypoint for 1.5 s of the STATE_FLYOVER phase, and that phase begins 3 s after the
        // track card.
        pathSpeed = 2500;
        pathIndex = 1;
        setCamera(pathX[0], pathY[0]);
        countdownSeconds = 4;
        countdownTick = 0;
        countdownDeadline = 0L;
        rankCursor = 1;
        // No kart has finished yet, so the first finisher gets rank 0.
        finishCount = -1;
        int i = 6;
        while (--i >= 0) {
            Kart kart = cars[i];
            // driver 0 marks the kart steered by keys; every other kart gets 1.
            if (kart == playerCar) {
                kart.driver = 0;
            } else {
                kart.driver = 1;
            }
        }
        raceScored = false;
        shuffle(shakeOffsets, 30);
        shakeTicks = shakeX = shakeY;
        // The race clock restarts at 0:00.000.
        minuteCount = secondCount = millisCount = 0;
        setState(STATE_TRACK_CARD);
        startDelay = 1500;
        scheduleState(STATE_FLYOVER, 3000);
    }

    /**
     * Reads one track from /lvs.raw, found by skipping mapIndex * 6 blocks: tiles with the map
     * size, objects, checkpoint types and lines, flyover waypoints, and actors. It then derives
     * segment lengths and edge directions, camera limits, the lap count and the track card texts.
     * Errors are printed and reading stops where it failed.
     */
    private void loadLevel(int mapIndex) {
        Actor.reset();
        trackDistance = 0;
        pathTotal = 0;
        carCount = 6;
        try {
            trackName = readStringAt("/tracks.bin", mapIndex);
            System.gc();
            resourceStream = openResource("/lvs.raw");
            skipBlocks(resourceStream, mapIndex * 6);
            // The block length counts the width and height bytes, so 2 is subtracted before the
            // tiles are read.
            int dataLen = resourceStream.readInt() - 2;
            mapWidth = resourceStream.read();
            mapHeight = resourceStream.read();
            resourceStream.readFully(mapTiles, 0, dataLen);
            int ti = dataLen;
            while (--ti >= 0) {
                // Tiles numbered 27 and above get the high bit, and so do tiles under objects
                // below. drawWorld masks the bit off, so it changes only what tileAt returns.
                if (mapTiles[ti] >= 27) {
                    mapTiles[ti] |= 0x80;
                }
            }
            int objectBytes = resourceStream.readInt();
            objectCount = resourceStream.read();
            int objPos = 0;
            // objectBytes includes the count byte already read, so entries start at 1. Example:
            // objectBytes of 7 holds two objects of three bytes each.
            for (int obj = 1; obj < objectBytes; obj += 3) {
                byte objX = resourceStream.readByte();
                byte objY = resourceStream.readByte();
                byte objType = resourceStream.readByte();
                objectData[objPos++] = objX;
                objectData[objPos++] = objY;
                objectData[objPos++] = objType;
                // An object of type 6 removes its tile; setting the high bit afterwards leaves -1
                // unchanged.
                if (objType == 6) {
                    mapTiles[objX + objY * mapWidth] = -1;
                }
                if (objType >= 0) {
                    mapTiles[objX + objY * mapWidth] |= 0x80;
                }
            }
            // Checkpoint types are read into the shared static array before the lines themselves.
            readBytesInto(resourceStream, checkpointTypes);
            resourceStream.readInt();
            checkpointCount = resourceStream.read();
            // Kart gets the checkpoint count through Kart.trackLength.
            Kart.trackLength = checkpointCount;
            int cp = 0;
            for (; cp < checkpointCount; cp++) {
                // Each checkpoint entry is five bytes, and the first byte is skipped here.
                // Checkpoint 0 is the start line, which places the grid.
                resourceStream.read();
                // Checkpoint line ends are stored as bytes in steps of 32 world units.
                int x1 = (resourceStream.read() & 0xff) << 5;
                int y1 = (resourceStream.read() & 0xff) << 5;
                int x2 = (resourceStream.read() & 0xff) << 5;
                int y2 = (resourceStream.read() & 0xff) << 5;
                checkpointX1[cp] = x1;
                checkpointY1[cp] = y1;
                checkpointX2[cp] = x2;
                checkpointY2[cp] = y2;
                if (cp == 0) {
                    setupStartGrid(x1, y1, x2 - x1, y2 - y1);
                }
            }
            // Compute segment stats between consecutive checkpoint lines.
            int prevX1 = 0;
            int prevY1 = 0;
            int prevX2 = 0;
            int prevY2 = 0;
            int cpIdx = checkpointCount + 1;
            while (--cpIdx >= 0) {
                int ci = cpIdx;
                if (ci >= checkpointCount) {
                    ci = 0;
                }
                int curX1 = checkpointX1[ci];
                int curX2 = checkpointX2[ci];
                int curY1 = checkpointY1[ci];
                int curY2 = checkpointY2[ci];
                if (cpIdx < checkpointCount) {
                    int seg = approxDistance(
                            (prevX1 + prevX2 >> 1)
                            - (curX1 + curX2 >> 1),
                            (prevY1 + prevY2 >> 1)
                            - (curY1 + curY2 >> 1));
                    RaceCanvas.segmentLengths[cpIdx] = seg;
                    trackDistance += seg;
                    int dx1 = prevX1 - curX1;
                    int dy1 = prevY1 - curY1;
                    int len1 = approxDistance(dx1, dy1);
                    // Example: a next first end 300 units further along x gives (256, 0).
                    RaceCanvas.leftEdgeDirX[cpIdx] = (dx1 << 8) / len1;
                    RaceCanvas.leftEdgeDirY[cpIdx] = (dy1 << 8) / len1;
                    int dx2 = prevX2 - curX2;
                    int dy2 = prevY2 - curY2;
                    int len2 = approxDistance(dx2, dy2);
                    RaceCanvas.rightEdgeDirX[cpIdx] = (dx2 << 8) / len2;
                    RaceCanvas.rightEdgeDirY[cpIdx] = (dy2 << 8) / len2;
                }
                prevX1 = curX1;
                prevY1 = curY1;
                prevX2 = curX2;
                prevY2 = curY2;
            }
            minCameraY = 0;
            minCameraX = 0;
            // Example: a map 32 tiles wide gives 512 - 112 = 400 pixels as the largest camera x.
            maxCameraX = mapWidth * 16 - 112;
            maxCameraY = mapHeight * 16 - 112;
            resourceStream.readInt();
            resourceStream.read();
            waypointCount = resourceStream.read();
            for (int wp = 0; wp < waypointCount; wp++) {
                // Waypoints are stored like checkpoints, in steps of 32 world units, and become
                // clamped camera positions at once.
                int[] pos = clampCamera(((resourceStream.read() & 0xff) << 5),
                        ((resourceStream.read() & 0xff) << 5));
                waypointX[wp] = pos[0];
                waypointY[wp] = pos[1];
            }
            int lastX = 0;
            int lastY = 0;
            int wpCount = waypointCount;
            // pathTotal sums the legs between consecutive waypoints, walking from the last to the
            // first.
            while (--wpCount >= 0) {
                int wx = waypointX[wpCount];
                int wy = waypointY[wpCount];
                if (wpCount < waypointCount - 1) {
                    pathTotal += approxDistance(lastX - wx, lastY - wy);
                }
                lastX = wx;
                lastY = wy;
            }
            int spriteBytes = resourceStream.readInt();
            for (int s = 0; s < spriteBytes; s += 3) {
                Actor actor = Actor.acquire(resourceStream.read(), this);
                // Actor positions are stored in 2-pixel units; convert to world units.
                int sx = (resourceStream.read() & 0xff) << 1;
                int sy = (resourceStream.read() & 0xff) << 1;
                // Example: a stored x of 50 gives 100 pixels, which is 1600 world units. Each
                // actor is also told which segment it lies in.
                int px = sx << 4;
                int py = sy << 4;
                actor.placeAt(px, py, null);
                actor.segment = findNearestSegment(px, py);
            }
            resourceStream.close();
            resourceStream = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The track card shows trackDistance / 8 as the length and lapTotal as the lap count.
        lapTotal = lapCounts[mapIndex];
        raceDistance = trackDistance * lapTotal;
        lapsText = replaceAllWith(messages[17], "%laps%", lapTotal);
        lengthText = replaceAllWith(messages[0], "%length%", trackDistance >> 3);
    }

    /**
     * Lays out six grid slots in three rows 512 world units apart along the start line's normal,
     * with two karts per row 256 units to either side of the line's midpoint and the second of
     * each pair half a row further on. The line's direction picks the normal and laneSide.
     * Example: a line from (1000, 2000) to (1400, 2000) gives (1456, 2256), (944, 2512), (1456,
     * 2768), (944, 3024), (1456, 3280) and (944, 3536).
     */
    private void setupStartGrid(int x, int y, int dx, int dy) {
        int stepX = 0;
        int stepY = 0;
        int sideX = 0;
        int sideY = 0;
        int offY = 0;
        int offX = 0;
        if (dy == 0) {
            if (dx > 0) {
                stepY = 512;
                sideX = 256;
                offY = 256;
                laneSide = 0;
            } else {
                stepY = -512;
                sideX = -256;
                offY = -256;
                laneSide = 8;
            }
        } else if (dy < 0) {
            stepX = 512;
            sideY = 256;
            offX = 256;
            laneSide = 12;
        } else {
            stepX = -512;
            sideY = -256;
            offX = -256;
            laneSide = 4;
        }
        int laneXPos = x + offX + (dx >> 1);
        int laneYPos = y + offY + (dy >> 1);
        int laneIdx = 0;
        int loop = 3;
        while (--loop >= 0) {
            laneX[laneIdx] = laneXPos + sideX;
            laneY[laneIdx++] = laneYPos + sideY;
            laneX[laneIdx] = laneXPos + offX - sideX;
            laneY[laneIdx++] = laneYPos + offY - sideY;
            laneXPos += stepX;
            laneYPos += stepY;
        }
    }

    /**
     * Starts a cup: the player takes grid slot 5, the five other karts take carOrder's entries in
     * turn after shuffling, and all cup points and cup times are cleared.
     */
    private void shuffleCarOrder() {
        shuffle(carOrder, 20);
        int idx = 6;
        int order = 0;
        while (--idx >= 0) {
            Kart kart = cars[idx];
            if (kart == playerCar) {
                kart.startGrid = 5;
            } else {
                kart.startGrid = carOrder[order++];
            }
            kart.cupPoints = 0;
            kart.cupTime = 0;
        }
        raceStage = 0;
        cupFinished = false;
    }

    /**
     * finishTime holds the packed finish time and rank the finish position. startGrid is set to
     * that position, so the next race's grid follows this result.
     */
    public void onLapReached(Kart kart, int lap) {
        // Example with lapTotal 3: lap 1 shows the lap banner with 2, lap 2 shows messages[19],
        // and lap 3 finishes the kart.
        if (lap == lapTotal) {
            kart.finished = true;
            kart.finishTime = packTime(minuteCount, secondCount, millisCount);
            kart.rank = (++finishCount);
            if (kart == playerCar) {
                // Once finished, the computer drives the player's kart.
                playerCar.driver = 1;
                setState(STATE_PLAYER_FINISHED);
                playTrack(4, 1);
                scheduleState(STATE_SHOW_PLAYER_PLACE, 3000);
            }
            // Example: the third finisher has finishCount 2, so it gets 4 points and grid slot 2
            // for the next race.
            kart.racePoints = positionPoints[finishCount];
            kart.startGrid = finishCount;
        } else if (kart == playerCar && lap > 0) {
            lapBannerShown = true;
            lapBannerUntil = clock + 2000L;
            if (lap == lapTotal - 1) {
                lapText = messages[19];
            } else {
                lapText = replaceAllWith(messages[18], "%lap%", lap + 1);
            }
        }
    }

    /**
     * Scores a race when the place screen opens. It fixes the final order, estimates times for
     * karts still racing, adds each race time to the cup time and sorts the cup table. It then
     * updates the track record and, after the fourth race, the cup record, and saves.
     */
    private void finishRace() {
        Actor.reset();
        // rankedCars holds the last frame's order. The unfinished karts take their places in it
        // as their rank, since a shown rank lags a few frames and two karts may share one.
        int rank = finishCount;
        for (int i = 0; i < 6; i++) {
            if (!rankedCars[i].finished) rankedCars[i].rank = ++rank;
        }
        int idx = 6;
        while (--idx >= 0) {
            Kart kart = cars[idx];
            rankedCars[kart.rank] = kart;
        }
        int totalMillis = minuteCount * 60000
                + secondCount * 1000
                + millisCount;
        int pos = 6;
        // Estimate finish times for unfinished cars from the share of the race they covered.
        while (--pos > finishCount) {
            Kart kart = rankedCars[pos];
            kart.racePoints = positionPoints[pos];
            kart.startGrid = pos;
            int lapCount = kart.lapCount;
            int segment = kart.segment;
            int offset = kart.segmentOffset;
            int dist = lapCount * trackDistance;
            int s2 = segment;
            while (--s2 > 0) {
                dist += segmentLengths[s2];
            }
            int segLen = segmentLengths[segment];
            int fullDist;
            // The offset is capped at the segment's length.
            if (offset > segLen) {
                fullDist = dist + segLen;
            } else {
                fullDist = dist + offset;
            }
            // Elapsed time is scaled by race length over distance covered. Example: 60000 ms with
            // half the race covered gives 120000 ms, packed as 2:00.000. The product is taken as a
            // long because totalMillis * raceDistance can exceed the int range.
            kart.finishTime = timeFromMillis(
                    (int) ((long) totalMillis * raceDistance / fullDist));
        }
        // cupTime accumulates each kart's packed race times over the cup.
        int idx3 = 6;
        while (--idx3 >= 0) {
            Kart kart = rankedCars[idx3];
            kart.cupTime = addTimes(kart.cupTime, kart.finishTime);
        }
        // Sorting uses cupPoints plus the new racePoints, so the cup table already includes this
        // race before the count-up runs.
        sortByPoints();
        flashOn = true;
        flashDeadline = clock + 1000L;
        raceScored = true;
        int bestTime = bestTimesPerTrack[trackId];
        int playerTime = playerCar.finishTime;
        // A packed 0 means no time yet.
        if (bestTime == 0 || isFaster(playerTime, bestTime)) {
            bestTimesPerTrack[trackId] = playerTime;
        }
        raceStage++;
        if (raceStage == 4) {
            // Only places 0 to 2 count as a podium, and a lower standing is stored as -1. The
            // record is replaced when none exists, when the new place is lower, or when the place
            // is equal and the score higher. Example: best place 1 with 30 points is kept against
            // place 1 with 28, but replaced by place 0.
            int place = playerCar.standing;
            // Cup points: points already banked plus those from this race.
            int score = playerCar.cupPoints + playerCar.racePoints;
            int bestPlace = bestPlaces[cupIndex];
            int bestScore = bestScores[cupIndex];
            if (place >= 3) {
                place = -1;
            }
            boolean improved = true;
            if (bestPlace >= 0) {
                if (place >= 0 && place <= bestPlace) {
                    if (place == bestPlace) {
                        improved = score > bestScore;
                    }
                } else {
                    improved = false;
                }
            }
            if (improved) {
                bestPlaces[cupIndex] = place;
                bestScores[cupIndex] = score;
                bestCupTimes[cupIndex] = playerCar.cupTime;
            }
            raceStage = 0;
            cupFinished = true;
        }
        // No save is attempted when the record could not be written at startup.
        if (!saveFailed) {
            saveState();
        }
    }

    /**
     * Insertion sort of all six karts into scoreCars by total points, highest first. Among tied
     * karts other than the player, the one later in cars goes first.
     */
    private void sortByPoints() {
        for (int pos = 0; pos < 6; pos++) {
            Kart kart = cars[pos];
            // cupPoints holds banked cup points and racePoints holds points from the current race
            // not yet banked.
            int score = kart.cupPoints + kart.racePoints;
            int insertAt;
            for (insertAt = pos; insertAt > 0; insertAt--) {
                Kart prev = scoreCars[insertAt - 1];
                int prevScore = prev.cupPoints + prev.racePoints;
                // Orders by points, highest first. On equal points the player is placed ahead of
                // the other karts. standing then holds each kart's place in the cup, from 0.
                if (score < prevScore
                        || (score == prevScore && prev == playerCar)) {
                    break;
                }
            }
            int i = pos;
            while (--i >= insertAt) {
                scoreCars[i + 1] = scoreCars[i];
            }
            scoreCars[insertAt] = kart;
        }
        int idx = 6;
        while (--idx >= 0) {
            scoreCars[idx].standing = idx;
        }
    }

    private int[] clampCamera(int px, int py) {
        // Convert world units to pixels and center the 112-pixel view on the position.
        int tx = (px >> 4) - 56;
        int ty = (py >> 4) - 56;
        // Example: world x 1600 is pixel 100, which gives a camera x of 44 before clamping.
        if (tx < minCameraX) {
            tx = minCameraX;
        } else if (tx > maxCameraX) {
            tx = maxCameraX;
        }
        if (ty < minCameraY) {
            ty = minCameraY;
        } else if (ty > maxCameraY) {
            ty = maxCameraY;
        }
        return new int[]{tx, ty};
    }

    /**
     * Moves the camera along the path by this frame's share of the distance, passing whole
     * waypoints when the share covers them. Returns true once the last point has been reached and
     * distance is left over. Example: totalLength 500 and pathSpeed 2500 give 20 pixels per 100 ms
     * frame, so the flight takes about 25 frames after startDelay.
     */
    private boolean advancePath() {
        if (startDelay > 0) {
            startDelay -= frameMillis;
            return false;
        }
        boolean done = false;
        // Distance to cover this frame so that the whole path takes pathSpeed ms.
        int budget = frameMillis * totalLength / pathSpeed;
        while (budget > 0) {
            if (pathIndex >= pathLength) {
                done = true;
                break;
            }
            int tx = pathX[pathIndex];
            int ty = pathY[pathIndex];
            int dx = tx - cameraX;
            int dy = ty - cameraY;
            int dist = approxDistance(dx, dy);
            if (dist <= budget) {
                cameraX = tx;
                cameraY = ty;
                budget -= dist;
                pathIndex++;
                continue;
            }
            cameraX += dx * budget / dist;
            cameraY += dy * budget / dist;
            budget = 0;
        }
        return done;
    }

    /**
     * Centres the camera on the kart, led ahead in the direction of travel. Velocity is clamped to
     * ±maxSpeed and scaled to a lead of ±32 pixels. Each frame the kept offset moves toward that
     * lead as (2 * lead + 30 * old) / 32, rounded away from zero. Example: a lead of 32 from
     * offset 0 gives 2, then 124 / 32 rounded up gives 4.
     */
    private void followCar(Kart kart) {
        int vx = kart.velX;
        int vy = kart.velY;
        int limit = kart.maxSpeed;
        if (vx < -limit) {
            vx = -limit;
        } else if (vx > limit) {
            vx = limit;
        }
        if (vy < -limit) {
            vy = -limit;
        }
        if (vy > limit) {
            vy = limit;
        }
        int nx = vx * 32 / limit;
        int ny = vy * 32 / limit;
        int sx = nx * 2 + kart.cameraOffsetX * 30;
        int sy = ny * 2 + kart.cameraOffsetY * 30;
        int offX;
        if (sx < 0) {
            offX = (sx >> 5);
        } else {
            offX = -(-sx >> 5);
        }
        int offY;
        if (sy < 0) {
            offY = (sy >> 5);
        } else {
            offY = -(-sy >> 5);
        }
        // Persist camera smoothing offsets for the next frame.
        kart.cameraOffsetX = offX;
        kart.cameraOffsetY = offY;
        setCamera(((kart.posX >> 4) + offX) - 56,
                ((kart.posY >> 4) + offY) - 56);
    }

    /**
     * Stores the camera position in pixels, clamped to the map limits.
     */
    private void setCamera(int x, int y) {
        cameraX = x < minCameraX ? minCameraX
                : x > maxCameraX ? maxCameraX : x;
        cameraY = y < minCameraY ? minCameraY
                : y > maxCameraY ? maxCameraY : y;
    }

    /**
     * Tests a world point against a 128-pixel square from the camera corner, which is 16 pixels
     * larger than the 112-pixel view.
     */
    public boolean isOnScreen(int px, int py) {
        int tx = px >> 4;
        int ty = py >> 4;
        return tx >= cameraX
                && tx < cameraX + 128
                && ty >= cameraY
                && ty < cameraY + 128;
    }

    /**
     * Copies the last finished offscreen frame. Drawing itself happens in renderFrame on the loop
     * thread.
     */
    protected void paint(Graphics graphics) {
        graphics.drawImage(offscreen, 0, 0, 20);
    }

    /**
     * Draws the current state into the offscreen buffer. Static screens draw only while
     * redrawCount is above zero; otherwise they keep the previous picture and draw just their
     * moving parts. Anchors 17, 20 and 24 are TOP | HCENTER, TOP | LEFT and TOP | RIGHT.
     */
    protected void renderFrame(Graphics graphics) {
        graphics.setClip(0, 0, 128, 128);
        switch (state) {
            case STATE_RACE:
            case STATE_FLYOVER:
            case STATE_COUNTDOWN:
            case STATE_PLAYER_FINISHED: {
                drawWorld(graphics);
                if (state == STATE_COUNTDOWN) {
                    // Within each counted second the sprite grows from 8 to 20 pixels as
                    // countdownTick falls from 3 to 0. Row countdownSeconds * h of the strip gives
                    // the frame for the current second.
                    int w = spriteWidths[countdownTick];
                    int h = spriteHeights[countdownTick];
                    int x = 64 - (w >> 1);
                    int y = 48 - (h >> 1);
                    int shift = countdownSeconds * h;
                    graphics.setClip(x, y, w, h);
                    graphics.drawImage(cannonImages[countdownTick], x, y - shift, 20);
                }
                graphics.setClip(0, 0, 128, 128);
                graphics.drawImage(backgroundImage, 3, 3, 20);
                font.alignment = 2;
                font.drawNumber(graphics, playerCar.rank + 1, 12, 6, 20);
                if (lapBannerShown) {
                    font.drawText(graphics, lapText, 64, 40, 17);
                }
                // The item box shows frame itemType of the pickup strip, or frame 5 while no item
                // is ready.
                int itemFrame = playerCar.itemType;
                if (!playerCar.itemReady) {
                    itemFrame = 5;
                }
                int itemShift = itemFrame * 15;
                graphics.setClip(20, 3, 16, 15);
                graphics.drawImage(pickupImage, 20, 3 - itemShift, 20);
                break;
            }
            case STATE_TRACK_CARD: {
                clearScreen(graphics);
                font.alignment = 0;
                font.drawText(graphics, trackName, 64, 35, 17);
                font.drawText(graphics, lengthText, 64, 60, 17);
                font.drawText(graphics, lapsText, 64, 80, 17);
                break;
            }
            case STATE_CAR_SELECT:
            case STATE_CAR_SLIDE: {
                // While sliding without a forced redraw, only the 16-pixel band around the kart is
                // cleared, which leaves the texts alone. Example: posY 736 is pixel 46, so rows 36
                // to 51 are cleared.
                if (redrawCount == 0
                        && slideSpeed != 0) {
                    graphics.setClip(0, (playerCar.posY >> 4) - 10, 128, 16);
                    clearScreen(graphics);
                }
                if (redrawCount > 0) {
                    clearScreen(graphics);
                    font.drawText(graphics, messages[6], 64, 10, 17);
                    font.drawText(graphics, carNames[playerCar.kind], 64, 60, 17);
                    font.drawText(graphics, messages[7], 34, 80, 20);
                    font.drawText(graphics, messages[8], 34, 92, 20);
                    drawBorderFrame(graphics, 11, 75, 105, 32);
                    int kind = playerCar.kind;
                    // gripClass and massClass give how many 8-pixel ticks each row shows for this
                    // kart kind.
                    int gripCount = Kart.gripClass[kind];
                    int massCount = Kart.massClass[kind];
                    int gx = 74;
                    while (--gripCount >= 0) {
                        graphics.setClip(gx, 80, 8, 8);
                        graphics.drawImage(tickImage, gx - 24, 80, 20);
                        gx += 8;
                    }
                    int mx = 74;
                    while (--massCount >= 0) {
                        graphics.setClip(mx, 92, 8, 8);
                        graphics.drawImage(tickImage, mx - 24, 92, 20);
                        mx += 8;
                    }
                    int kindShift = playerCar.kind * 16;
                    graphics.setClip(15, 82, 16, 16);
                    graphics.drawImage(carSheet, 15, 82 - kindShift, 20);
                }
                playerCar.setHighlight(0xff202020);
                playerCar.draw(graphics);
                playerCar.clearHighlight();
                if (slideSpeed == 0) {
                    drawArrowPair(graphics, 38, 25, pulseFrames[pulseIndex]);
                }
                break;
            }
            case STATE_CUP_MENU: {
                if (redrawCount == 0) {
                    break;
                }
                clearScreen(graphics);
                font.drawText(graphics, messages[9], 64, 10, 17);
                font.drawText(graphics, cupName, 64, 55, 17);
                int row = 0;
                int y = 73;
                while (row < 4) {
                    font.drawText(graphics, trackNames[row], 64, y, 17);
                    row++;
                    y += 12;
                }
                drawBorderFrame(graphics, 7, 70, 114, 50);
                drawArrowPair(graphics, 44, 10, pulseFrames[pulseIndex]);
                drawTrophy(graphics, 55, 25, cupIndex, bestPlaces[cupIndex]);
                break;
            }
            case STATE_SHOW_PLAYER_PLACE:
            case STATE_SHOW_TRACK_RESULTS:
            case STATE_SHOW_CUP_RESULTS: {
                if (redrawCount == 0) {
                    break;
                }
                Kart[] order;
                String title;
                if (state == STATE_SHOW_CUP_RESULTS) {
                    order = scoreCars;
                    title = cupName;
                } else {
                    order = rankedCars;
                    title = trackName;
                }
                clearScreen(graphics);
                font.drawText(graphics, title, 64, 3, 17);
                int row = 0;
                int y = 17;
                while (row < 6) {
                    Kart kart = order[row];
                    // The player's row is hidden while flashOn is false, so it blinks with the
                    // timer in tick. The points shown are cupPoints, which rise during the
                    // count-up.
                    if (kart != playerCar
                            || flashOn) {
                        int points = kart.cupPoints;
                        int kind = kart.kind;
                        String name = carNames[kind];
                        graphics.setClip(0, 0, 128, 128);
                        font.alignment = 2;
                        font.drawNumber(graphics, row + 1, 5, y, 20);
                        font.drawText(graphics, name, 35, y, 20);
                        font.alignment = 0;
                        font.drawNumber(graphics, points, 125, y, 24);
                        int kindShift = kind * 16;
                        graphics.setClip(15, y - 2, 16, 16);
                        graphics.drawImage(carSheet, 15, y - 2 - kindShift, 20);
                    }
                    row++;
                    y += 17;
                }
                break;
            }
            case STATE_CUP_ENDING: {
                clearScreen(graphics);
                int idx = 3;
                while (--idx >= 0) {
                    scoreCars[idx].draw(graphics);
                }
                int camX = scoreCars[0].posX >> 4;
                int camY = scoreCars[0].posY >> 4;
                int idx2 = 2;
                while (--idx2 >= 0) {
                    int frame = blinkFrames[idx2];
                    graphics.setClip(camX + flashX[idx2], camY + flashY[idx2], 8, 8);
                    graphics.drawImage(tickImage, (camX + flashX[idx2]) - frame * 8, (camY + flashY[idx2]) - 40, 20);
                }
                graphics.setClip(0, 0, 128, 128);
                drawParticles(graphics);
                // standing is 0 to 2 here, which picks messages 14 to 16 for the podium place.
                int textIdx = 14 + playerCar.standing;
                font.drawText(graphics, cupName, 64, 10, 17);
                font.drawText(graphics, messages[textIdx], 40, 100, 20);
                drawTime(graphics, font, playerCar.cupTime, 40, 112, 20);
                drawTrophy(graphics, 55, 51, cupIndex, playerCar.standing);
                int carShift = playerCar.kind * 16;
                graphics.setClip(20, 103, 16, 16);
                graphics.drawImage(carSheet, 20, 103 - carShift, 20);
                break;
            }
            case STATE_OTHER_ENDING: {
                clearScreen(graphics);
                font.drawText(graphics, cupName, 64, 10, 17);
                font.drawText(graphics, messages[13], 64, 100, 17);
                Actor.drawAll(graphics, 1);
                playerCar.draw(graphics);
                Actor.drawAll(graphics, 6);
                break;
            }
            case STATE_CUP_SCORES: {
                if (redrawCount == 0) {
                    break;
                }
                clearScreen(graphics);
                font.drawText(graphics, cupName, 64, 10, 17);
                int bestScore = bestScores[cupIndex];
                int bestCupTime = bestCupTimes[cupIndex];
                font.alignment = 0;
                font.drawText(graphics, messages[10], 20, 70, 20);
                font.drawNumber(graphics, bestScore, 108, 82, 24);
                font.drawText(graphics, messages[11], 20, 96, 20);
                drawTime(graphics, font, bestCupTime, 108, 108, 24);
                drawArrowPair(graphics, 57, 2, pulseFrames[pulseIndex]);
                drawTrophy(graphics, 55, 30, cupIndex, bestPlaces[cupIndex]);
                break;
            }
            case STATE_BEST_TIMES: {
                if (redrawCount == 0) {
                    break;
                }
                clearScreen(graphics);
                font.drawText(graphics, cupName, 64, 10, 17);
                int row = 0;
                int y = 30;
                int y2 = 40;
                while (row < 4) {
                    String name = trackNames[row];
                    int record = trackRecords[row];
                    font.alignment = 0;
                    font.drawText(graphics, name, 13, y, 20);
                    drawTime(graphics, font, record, 115, y2, 24);
                    row++;
                    y += 22;
                    y2 += 22;
                }
                drawArrowPair(graphics, 57, 2, pulseFrames[pulseIndex]);
                break;
            }
            case STATE_LOGO: {
                graphics.setColor(0xffffffff);
                graphics.fillRect(0, 0, 128, 128);
                graphics.drawImage(logoImage, 8, 15, 20);
                break;
            }
            case 65: {
                graphics.setColor(0xff202020);
                graphics.fillRect(0, 0, 128, 128);
                font.drawText(graphics, messages[1], 64, 50, 17);
                font.drawText(graphics, messages[2], 64, 64, 17);
                break;
            }
            case STATE_TITLE: {
                graphics.drawImage(titleImage, 0, 0, 20);
                break;
            }
            case STATE_LOADING: {
                clearScreen(graphics);
                int width = 80 * offset / 27352;
                graphics.setColor(0xffbd0000);
                graphics.fillRect(24, 100, width, 8);
                graphics.setColor(0xffffffff);
                graphics.drawRect(23, 99, 82, 9);
                graphics.setColor(0xff000000);
                graphics.drawRect(22, 98, 84, 11);
                font.drawText(graphics, messages[20], 64, 50, 17);
                break;
            }
            case STATE_MENU: {
                // Menus are centred. The quit confirmation sits higher, above the title text, and
                // pause and confirmation menus are drawn over the race view.
                int x = 128 - maxWidth >> 1;
                int y = 128 - totalHeight >> 1;
                if (listId == MENU_QUIT) {
                    y = 30;
                }
                int frameX = x - 15;
                int frameY = y - 3;
                int frameW = maxWidth + 30;
                int frameH = totalHeight + 6;
                if (redrawCount > 0) {
                    if (listId == MENU_PAUSE || listId == 4 || listId == 5) {
                        drawWorld(graphics);
                        // This clip confines the following clearScreen to the menu frame, so the
                        // race view stays visible around it.
                        graphics.setClip(frameX, frameY, frameW, frameH);
                    }
                    clearScreen(graphics);
                    graphics.setClip(0, 0, 128, 128);
                    if (listId == MENU_QUIT) {
                        renderLines(graphics, font, messages[3],
                                null, titleLines, 0, false);
                    }
                    if (popupText != null) {
                        font.drawText(graphics, popupText, 64, frameY - 20, 17);
                    }
                    drawBorderFrame(graphics, frameX, frameY, frameW, frameH);
                    paintList(graphics, x, y);
                }
                // The cursor is drawn on both sides of the selected item every frame, even when
                // the rest of the menu is not redrawn.
                int[] pos = getItemBounds(selected);
                int cursorX1 = x + pos[0] - 12;
                int cursorX2 = x + pos[0] + pos[2] + 4;
                int cursorY = y + pos[1]
                        + (font.lineHeight - 8 >> 1);
                cursor.draw(graphics, cursorX1, cursorY);
                cursor.draw(graphics, cursorX2, cursorY);
                break;
            }
            case STATE_ABOUT: {
                clearScreen(graphics);
                renderLines(graphics, font, messages[4], null,
                        aboutLines, scrollY, false);
                break;
            }
            case STATE_TEXT_PAGE: {
                // When nothing must be redrawn, paintText is still called, with its skip flag set.
                boolean skipDrawing = redrawCount == 0;
                if (!skipDrawing) {
                    graphics.setColor(0xff202020);
                    graphics.fillRect(0, 0, 128, 128);
                }
                paintText(graphics, 5, 24, 118, 80, skipDrawing);
                if (!skipDrawing) {
                    int flags = getFlags();
                    drawVerticalArrows(graphics, 8, pulseFrames[pulseIndex], flags);
                }
                break;
            }
        }
        graphics.setClip(0, 0, 128, 128);
        // Counts down the forced full redraws requested with redrawCount.
        if (redrawCount > 0) {
            redrawCount--;
        }
    }

    /**
     * Draws the 112×112 track view inside an 8-pixel black border. It draws tiles, then actors and
     * karts in a fixed layer order, then objects over them, then fills with black any gaps left by
     * the screen shake. Translations are undone in reverse, so the origin ends where it started.
     */
    private void drawWorld(Graphics graphics) {
        graphics.translate(shakeX + 8, shakeY + 8);
        int tileX = cameraX >> 4;
        int tileY = cameraY >> 4;
        // Example: cameraX 37 starts at tile 2 with offset -5, so eight columns are drawn, from
        // pixel -5 to 107.
        int offX = -(cameraX & 15);
        int offY = -(cameraY & 15);
        int index = tileX + mapWidth * tileY;
        int cols = 7;
        int rows = 7;
        if (offX < 0) {
            cols++;
        }
        if (offY < 0) {
            rows++;
        }
        int count = cols * rows;
        int skip = mapWidth - cols;
        int px = offX;
        int py = offY;
        int mi = index;
        // When a row reaches 112 pixels, skip moves the map index to the same column of the next
        // row.
        for (int t = 0; t < count; t++) {
            byte tile = mapTiles[mi];
            // Tile 0 is a plain fill and -1 draws nothing. Other tiles drop the high bit to index
            // tileImages.
            if (tile == 0) {
                graphics.setColor(0xff4f300e);
                graphics.fillRect(px, py, 16, 16);
            } else if (tile != -1) {
                graphics.drawImage(tileImages[tile & 0x7f], px, py, 20);
            }
            px += 16;
            mi++;
            if (px >= 112) {
                mi += skip;
                px = offX;
                py += 16;
            }
        }
        // From here on, coordinates are world pixels, so actors, karts and objects draw at their
        // own positions.
        graphics.translate(-cameraX, -cameraY);
        // Layer 1 is drawn under the karts, and the other layers over them in this order.
        Actor.drawAll(graphics, 1);
        int carIdx = carCount;
        while (--carIdx >= 0) {
            cars[carIdx].draw(graphics);
        }
        Actor.drawAll(graphics, 3);
        Actor.drawAll(graphics, 4);
        Actor.drawAll(graphics, 2);
        Actor.drawAll(graphics, 7);
        Actor.drawAll(graphics, 5);
        Actor.drawAll(graphics, 6);
        Actor.drawAll(graphics, 0);
        graphics.setClip(cameraX, cameraY, 128, 128);
        int endX = tileX + cols;
        int endY = tileY + rows;
        int objLeft = objectCount;
        int objPos = 0;
        while (--objLeft >= 0) {
            byte ox = objectData[objPos++];
            byte oy = objectData[objPos++];
            byte oi = objectData[objPos++];
            // Only objects on the tiles just drawn are painted.
            if (ox >= tileX && ox < endX && oy >= tileY && oy < endY) {
                graphics.drawImage(objectImages[oi], ox << 4, oy << 4, 20);
            }
        }
        graphics.translate(cameraX, cameraY);
        graphics.translate(-shakeX, -shakeY);
        graphics.setColor(0xff000000);
        graphics.setClip(0, 0, 112, 112);
        // Shaking moves the view by up to 5 pixels, and the strip it uncovers on the opposite side
        // is filled black.
        if (shakeTicks > 0) {
            if (shakeX < 0) {
                graphics.fillRect(112 + shakeX, 0, -shakeX, 112);
            } else if (shakeX > 0) {
                graphics.fillRect(0, 0, shakeX, 112);
            }
            if (shakeY < 0) {
                graphics.fillRect(0, 112 + shakeY, 112, -shakeY);
            } else if (shakeY > 0) {
                graphics.fillRect(0, 0, 112, shakeY);
            }
        }
        graphics.translate(-8, -8);
        graphics.setClip(0, 0, 128, 128);
        graphics.fillRect(0, 0, 8, 128);
        graphics.fillRect(120, 0, 8, 128);
        graphics.fillRect(0, 0, 128, 8);
        graphics.fillRect(0, 120, 128, 8);
    }

    /**
     * Draws two arrows mirrored about the screen's centre, span pixels further apart than base
     * position x. The left arrow uses the arrowImage row at 13 and the right one the row at 26.
     * Note that y comes before x among the parameters. Example: x 25 and span 2 put the arrows at
     * 23 and 92.
     */
    public void drawArrowPair(Graphics graphics, int y, int x, int span) {
        int leftX = x - span;
        int leftOffset = 13;
        graphics.setClip(leftX, y, 13, 13);
        graphics.drawImage(arrowImage, leftX, y - leftOffset, 20);
        int rightX = 128 + span - (x + 13);
        int rightOffset = 26;
        graphics.setClip(rightX, y, 13, 13);
        graphics.drawImage(arrowImage, rightX, y - rightOffset, 20);
    }

    /**
     * Bit 1 of flags draws the upper arrow (row 0 of arrowImage) and bit 2 the lower one (row 39).
     * Each arrow is moved span pixels outward.
     */
    public void drawVerticalArrows(Graphics graphics, int top, int span, int flags) {
        int x = 57;
        int topY = top - span;
        int topOffset = 0;
        if ((flags & 1) > 0) {
            graphics.setClip(x, topY, 13, 13);
            graphics.drawImage(arrowImage, x, topY - topOffset, 20);
        }
        int bottomY = 128 + span - (top + 13);
        int bottomOffset = 39;
        if ((flags & 2) > 0) {
            graphics.setClip(x, bottomY, 13, 13);
            graphics.drawImage(arrowImage, x, bottomY - bottomOffset, 20);
        }
    }

    private void clearScreen(Graphics graphics) {
        graphics.setColor(0xff202020);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Draws one of four trophy variants, arranged as a 2×2 grid of 18×26 cells in panelImage, over
     * a fill in the colour for tier (a place from -1 to 2). Example: variant 3 uses the cell at
     * (18, 26).
     */
    private void drawTrophy(Graphics graphics, int x, int y, int variant, int tier) {
        int color = tierColors[tier + 1];
        int offX = (variant & 1) * 18;
        int offY = (variant >> 1) * 26;
        graphics.translate(x, y);
        graphics.setClip(0, 0, 18, 26);
        graphics.setColor(color);
        int rect = 4;
        while (--rect >= 0) {
            graphics.fillRect(slotX[rect], slotY[rect], slotWidths[rect], slotHeights[rect]);
        }
        graphics.drawImage(panelImage, -offX, -offY, 20);
        graphics.translate(-x, -y);
    }

    /**
     * Draws a white outline with cut corners one pixel outside (x, y, w, h) and a black outline
     * around that, so the frame reaches 2 pixels past the rectangle. The inside is left untouched.
     */
    private static void drawBorderFrame(Graphics graphics, int x, int y, int w, int h) {
        graphics.setColor(0xffffffff);
        graphics.fillRect(x, y, 2, 1);
        graphics.fillRect(x, y, 1, 2);
        graphics.fillRect(x + w - 2, y, 2, 1);
        graphics.fillRect(x + w - 1, y, 1, 2);
        graphics.fillRect(x, y + h - 1, 2, 1);
        graphics.fillRect(x, y + h - 2, 1, 2);
        graphics.fillRect(x + w - 2, y + h - 1, 2, 1);
        graphics.fillRect(x + w - 1, y + h - 2, 1, 2);
        graphics.fillRect(x + 2, y - 1, w - 4, 1);
        graphics.fillRect(x + 2, y + h, w - 4, 1);
        graphics.fillRect(x - 1, y + 2, 1, h - 4);
        graphics.fillRect(x + w, y + 2, 1, h - 4);
        graphics.setColor(0xff000000);
        graphics.fillRect(x, y - 1, 2, 1);
        graphics.fillRect(x - 1, y, 1, 2);
        graphics.fillRect(x + w - 2, y - 1, 2, 1);
        graphics.fillRect(x + w, y, 1, 2);
        graphics.fillRect(x, y + h, 2, 1);
        graphics.fillRect(x - 1, y + h - 2, 1, 2);
        graphics.fillRect(x + w - 2, y + h, 2, 1);
        graphics.fillRect(x + w, y + h - 2, 1, 2);
        graphics.fillRect(x + 2, y - 2, w - 4, 1);
        graphics.fillRect(x + 2, y + h + 1, w - 4, 1);
        graphics.fillRect(x - 2, y + 2, 1, h - 4);
        graphics.fillRect(x + w + 1, y + 2, 1, h - 4);
    }

    /**
     * Packs a time as minutes in bit 17 and up, seconds in bits 11 to 16, and milliseconds in bits
     * 0 to 10. Example: 1:05.250 packs to 131072 + 10240 + 250 = 141562. A packed 0 is read
     * elsewhere as no time.
     */
    public int packTime(int minutes, int seconds, int millis) {
        return minutes << 17 | seconds << 11 | millis;
    }

    /**
     * Example: 65250 ms gives 1 minute, 5 seconds and 250 ms.
     */
    public int timeFromMillis(int total) {
        int ms = total % 1000;
        int sec = total / 1000 % 60;
        return packTime(total / 60000, sec, ms);
    }

    /**
     * True when a is faster than b (b is later), comparing minutes first, then seconds, then
     * milliseconds.
     */
    public boolean isFaster(int a, int b) {
        int minutesA = a >> 17;
        int minutesB = b >> 17;
        if (minutesB > minutesA) {
            return true;
        } else if (minutesA > minutesB) {
            return false;
        } else {
            int secA = a >> 11 & 0x3f;
            int secB = b >> 11 & 0x3f;
            if (secB > secA) {
                return true;
            } else if (secA > secB) {
                return false;
            } else {
                // Equal times are not counted as faster.
                return (b & 0x7ff) > (a & 0x7ff);
            }
        }
    }

    /**
     * Formats a packed time as minutes:seconds:milliseconds, with seconds padded to two digits and
     * milliseconds to three, or as '-' for 0. Example: 1:05.250 prints as 1:05:250, and 5 ms
     * prints as 005.
     */
    public void drawTime(Graphics graphics, BitmapFont bitmapFont, int time, int x, int y, int align) {
        StringBuffer buffer = new StringBuffer();
        if (time == 0) {
            buffer.append('-');
        } else {
            buffer.append(time >> 17);
            buffer.append(':');
            int sec = time >> 11 & 0x3f;
            int secPad = 0;
            for (int v = sec; v < 10 && secPad < 1; v *= 10, secPad++) {
                buffer.append(0);
            }
            buffer.append(sec);
            buffer.append(':');
            int ms = time & 0x7ff;
            int msPad = 0;
            for (int v = ms; v < 100 && msPad < 2; v *= 10, msPad++) {
                buffer.append(0);
            }
            buffer.append(ms);
        }
        String text = buffer.toString();
        bitmapFont.alignment = 2;
        bitmapFont.drawText(graphics, text, x, y, align);
    }

    /**
     * Builds the label list for a menu and hands it to setupItems; handleMenuAction must read
     * items in the same order. Once a cup has at least one finished race (raceStage above 0), the
     * main menu gets an extra first item and the pause menu an extra fourth. The sound item shows
     * menuTexts[9] while volume is above 0, and menuTexts[10] otherwise.
     */
    public void openMenu(int menuId, boolean changeState) {
        String[] labels = null;
        popupText = null;
        int hasRace = cupIndex >= 0 && raceStage > 0 ? 1 : 0;
        int soundLabel = volume > 0 ? 9 : 10;
        switch (menuId) {
            case MENU_MAIN: {
                if (hasRace != 0) {
                    labels = new String[]{menuTexts[12], menuTexts[0],
                                menuTexts[8], menuTexts[7], menuTexts[2]};
                } else {
                    labels = new String[]{menuTexts[0], menuTexts[8],
                                menuTexts[7], menuTexts[2]};
                }
                break;
            }
            case MENU_QUIT: {
                labels = new String[]{menuTexts[4], menuTexts[5]};
                popupText = menuTexts[6];
                break;
            }
            case MENU_PAUSE: {
                if (hasRace != 0) {
                    labels = new String[]{menuTexts[12], menuTexts[8],
                                menuTexts[soundLabel], menuTexts[14], menuTexts[13]};
                } else {
                    labels = new String[]{menuTexts[12], menuTexts[8],
                                menuTexts[soundLabel], menuTexts[13]};
                }
                // popupText is drawn 20 pixels above the menu frame.
                popupText = menuTexts[11];
                break;
            }
            case MENU_OPTIONS: {
                labels = new String[]{menuTexts[15], menuTexts[soundLabel],
                            menuTexts[1], menuTexts[3]};
                break;
            }
            case 4: {
                labels = new String[]{menuTexts[4], menuTexts[5]};
                popupText = menuTexts[17];
                break;
            }
            case 5: {
                labels = new String[]{menuTexts[4], menuTexts[5]};
                popupText = menuTexts[16];
                break;
            }
        }
        // changeState false keeps the current state. It is used when one menu replaces another
        // inside STATE_MENU.
        setupItems(menuId, labels, font, 1, true);
        if (changeState) {
            setState(STATE_MENU);
        }
    }

    /**
     * Reacts to menu and text page events: kind says what happened and option is the menu or text
     * id. In list mode, kind 2 sets the static flags, kind 0 only clicks and redraws, and kind 1
     * closes the menu and acts on item. In text mode, kind 5 leaves the page for the menu given by
     * the text id: 0 and 2 go to the main menu, 1 to pause, and others to options.
     */
    public void handleMenuAction(int kind, int option, int item) {
        if (mode == MODE_LIST) {
            int inRace = cupIndex >= 0 && raceStage > 0 ? 1 : 0;
            if (kind == 2) {
                switch (option) {
                    case 0: {
                        nitroOwned = true;
                        break;
                    }
                    case 1: {
                        repairOwned = true;
                        break;
                    }
                    case 2: {
                        resetRequested = true;
                        break;
                    }
                }
            } else if (kind == 0) {
                playTrack(9, 1);
                redrawCount += 2;
            } else if (kind == 1) {
                playTrack(7, 1);
                closeMenu();
                switch (option) {
                    case MENU_MAIN: {
                        // Without a cup to resume, the first item is missing, so item is raised to
                        // line up with the five-item layout. Example: the first item then acts as
                        // 1, car selection.
                        if (inRace == 0) {
                            item++;
                        }
                        switch (item) {
                            case 0: {
                                // Resuming a cup shows its standings first.
                                loadCupTracks();
                                sortByPoints();
                                setState(STATE_SHOW_CUP_RESULTS);
                                break;
                            }
                            case 1: {
                                playerCar = cars[playerIndex];
                                // Places the kart at the centre of the selection screen.
                                playerCar.reset(1024, 736, 8);
                                raceStage = 0;
                                setState(STATE_CAR_SELECT);
                                break;
                            }
                            case 2: {
                                int slot = 8;
                                while (--slot >= 0) {
                                    helpIcons[slot].restart(0);
                                }
                                setupText(TEXT_HELP, messages[5], helpLines, font, helpIcons, 15);
                                setState(STATE_TEXT_PAGE);
                                break;
                            }
                            case 3: {
                                openMenu(MENU_OPTIONS, true);
                                break;
                            }
                            case 4: {
                                // titleLines[0], the laid-out height, sizes the area passed to
                                // setClipRect. The second choice of the quit menu starts selected.
                                int w = titleLines[0];
                                setClipRect(5, 128 - (5 + w), 118, w,
                                        -1);
                                openMenu(MENU_QUIT, false);
                                selected = 1;
                                break;
                            }
                        }
                        break;
                    }
                    case MENU_QUIT: {
                        switch (item) {
                            case 0: {
                                midlet.destroyApp(true);
                                break;
                            }
                            case 1: {
                                openMenu(MENU_MAIN, false);
                                break;
                            }
                        }
                        break;
                    }
                    case MENU_PAUSE: {
                        switch (item) {
                            case 0: {
                                setState(STATE_RACE);
                                break;
                            }
                            case 1: {
                                int slot = 8;
                                while (--slot >= 0) {
                                    helpIcons[slot].restart(0);
                                }
                                // Text id 1 closes back to the pause menu.
                                setupText(1, messages[5], helpLines, font, helpIcons, 15);
                                setState(STATE_TEXT_PAGE);
                                break;
                            }
                            case 2: {
                                // Volume toggles between 0 and 255. The menu is rebuilt so the
                                // sound label changes, and the cursor stays on that item.
                                volume = 255 - volume;
                                openMenu(MENU_PAUSE, false);
                                selected = 2;
                                redrawCount++;
                                break;
                            }
                            case 3: {
                                // With a cup under way, this item first asks through menu 5, whose
                                // first choice goes to the main menu with the cup kept.
                                if (inRace != 0) {
                                    openMenu(5, false);
                                    selected = 1;
                                    redrawCount++;
                                    break;
                                }
                                openMenu(MENU_MAIN, false);
                                break;
                            }
                            case 4: {
                                // Menu 4's first choice clears raceStage before the main menu
                                // opens, so the cup can no longer be resumed.
                                openMenu(4, false);
                                selected = 1;
                                redrawCount++;
                                break;
                            }
                        }
                        break;
                    }
                    case MENU_OPTIONS: {
                        switch (item) {
                            case 0: {
                                openMenu(MENU_MAIN, true);
                                break;
                            }
                            case 1: {
                                volume = 255 - volume;
                                openMenu(MENU_OPTIONS, false);
                                selected = 1;
                                break;
                            }
                            case 2: {
                                // The record pages browse with cupIndex; the cup in progress
                                // is kept in cupInProgress and put back when they close.
                                cupInProgress = cupIndex;
                                // The record pages start from the first cup.
                                cupIndex = 0;
                                loadCupTracks();
                                setState(STATE_CUP_SCORES);
                                break;
                            }
                            case 3: {
                                // The about text begins 50 pixels down and scrolls up from there.
                                scrollY = 50;
                                setClipRect(5, 5, 118, 99,
                                        -1);
                                setState(STATE_ABOUT);
                                break;
                            }
                        }
                        break;
                    }
                    case 4: {
                        switch (item) {
                            case 0: {
                                raceStage = 0;
                                openMenu(MENU_MAIN, true);
                                break;
                            }
                            case 1: {
                                openMenu(MENU_PAUSE, false);
                                redrawCount++;
                                break;
                            }
                        }
                        break;
                    }
                    case 5: {
                        switch (item) {
                            case 0: {
                                openMenu(MENU_MAIN, true);
                                break;
                            }
                            case 1: {
                                openMenu(MENU_PAUSE, false);
                                redrawCount++;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
        } else if (mode == MODE_TEXT) {
            if (kind == 3 || kind == 4) {
                playTrack(9, 1);
                redrawCount += 2;
            } else if (kind == 5) {
                playTrack(8, 1);
                switch (option) {
                    case 0:
                    case 2: {
                        openMenu(MENU_MAIN, true);
                        break;
                    }
                    case 1: {
                        openMenu(MENU_PAUSE, true);
                        break;
                    }
                    default: {
                        openMenu(MENU_OPTIONS, true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Steers the player from held keys during a race, then handles each queued key event for the
     * current state. Some keys are compared as raw codes: 1052688 steps to the previous kart, cup
     * or page, 1056832 to the next, and 524296 cycles items.
     */
    protected void processKeys() {
        if (state == STATE_RACE) {
            if ((keyState & 0x101010) > 0) {
                playerCar.steer(0);
            } else if ((keyState & 0x102040) > 0) {
                playerCar.steer(2);
            } else {
                playerCar.steer(1);
            }
        }
        int key;
        while ((key = pollKey()) != 0) {
            if (key == EVENT_SOFT_LEFT && leftSoftKey == 6) {
                playTrack(7, 1);
            }
            if (key == EVENT_SOFT_RIGHT && rightSoftKey == 8) {
                playTrack(8, 1);
            }
            switch (state) {
                case STATE_RACE: {
                    if (key == EVENT_FIRE) {
                        if (playerCar.useItem(this)) {
                            playTrack(90, 1);
                        }
                    } else if (key == EVENT_SOFT_RIGHT) {
                        redrawCount++;
                        openMenu(MENU_PAUSE, true);
                    } else if (key == 524296
                            && nitroOwned) {
                        playerCar.cycleItem();
                    }
                    if (key == EVENT_UP) {
                        playerCar.accelerate();
                    } else if (key == EVENT_DOWN) {
                        playerCar.brake();
                    }
                    break;
                }
                case STATE_TRACK_CARD: {
                    // FIRE skips the wait, but the flyover still holds for startDelay first.
                    if (key == EVENT_FIRE) {
                        setState(STATE_FLYOVER);
                        pendingState = -1;
                    }
                    break;
                }
                case STATE_CAR_SELECT: {
                    // Keys are ignored while a slide runs.
                    if (slideSpeed != 0) {
                        break;
                    }
                    if (key == 1052688) {
                        playTrack(9, 1);
                        slideSpeed = -3;
                        // The state is assigned directly, so car selection's commands remain.
                        state = STATE_CAR_SLIDE;
                    } else if (key == 1056832) {
                        playTrack(9, 1);
                        slideSpeed = 3;
                        state = STATE_CAR_SLIDE;
                    } else if (key == EVENT_FIRE || key == EVENT_SOFT_LEFT) {
                        playTrack(7, 1);
                        // The cup menu always opens on the first cup.
                        cupIndex = 0;
                        loadCupTracks();
                        setState(STATE_CUP_MENU);
                    } else if (key == EVENT_SOFT_RIGHT) {
                        openMenu(MENU_MAIN, true);
                    }
                    break;
                }
                case STATE_CUP_MENU: {
                    if (key == 1052688) {
                        cupIndex--;
                        if (cupIndex < 0) {
                            cupIndex += 4;
                        }
                        redrawCount += 2;
                        loadCupTracks();
                        playTrack(9, 1);
                    } else if (key == 1056832) {
                        cupIndex++;
                        if (cupIndex >= 4) {
                            cupIndex -= 4;
                        }
                        redrawCount += 2;
                        loadCupTracks();
                        playTrack(9, 1);
                    } else if (key == EVENT_FIRE || key == EVENT_SOFT_LEFT) {
                        playTrack(7, 1);
                        // A new cup shuffles the grid and clears points before the first race.
                        shuffleCarOrder();
                        setupRace();
                    } else if (key == EVENT_SOFT_RIGHT) {
                        setState(STATE_CAR_SELECT);
                    }
                    break;
                }
                case STATE_SHOW_PLAYER_PLACE:
                case STATE_SHOW_TRACK_RESULTS: {
                    if (key == EVENT_SOFT_LEFT || key == EVENT_FIRE) {
                        // Confirming banks any race points not yet counted up. From the place
                        // screen this leads to track results, where the count-up finds nothing
                        // left and schedules cup results after 1.5 s. During that wait, confirming
                        // goes to cup results at once.
                        int idx = 6;
                        while (--idx >= 0) {
                            Kart kart = cars[idx];
                            kart.cupPoints += kart.racePoints;
                            kart.racePoints = 0;
                        }
                        if (pendingState == STATE_SHOW_CUP_RESULTS) {
                            setState(STATE_SHOW_CUP_RESULTS);
                        } else {
                            setState(STATE_SHOW_TRACK_RESULTS);
                        }
                    }
                    break;
                }
                case STATE_SHOW_CUP_RESULTS: {
                    if (key == EVENT_SOFT_LEFT || key == EVENT_FIRE) {
                        if (!cupFinished) {
                            setupRace();
                        } else {
                            // A podium standing (0 to 2) gets the celebration ending.
                            // onCarStateChange then starts that ending's scripts, and it switches
                            // on state, so it must follow setState.
                            if (playerCar.standing < 3) {
                                setState(STATE_CUP_ENDING);
                            } else {
                                setState(STATE_OTHER_ENDING);
                            }
                            onCarStateChange(null, 1);
                        }
                    }
                    break;
                }
                case STATE_CUP_ENDING:
                case STATE_OTHER_ENDING: {
                    if (key == EVENT_SOFT_LEFT || key == EVENT_FIRE) {
                        stopTrack();
                        openMenu(MENU_MAIN, true);
                    }
                    break;
                }
                case STATE_CUP_SCORES: {
                    // Pages alternate as scores, then best times, for each cup. From a cup's
                    // scores, 1052688 goes to the previous cup's best times and 1056832 to this
                    // cup's best times.
                    if (key == 1052688) {
                        cupIndex--;
                        if (cupIndex < 0) {
                            cupIndex += 4;
                        }
                        loadCupTracks();
                        setState(STATE_BEST_TIMES);
                    } else if (key == 1056832) {
                        setState(STATE_BEST_TIMES);
                    } else if (key == EVENT_SOFT_RIGHT) {
                        // Leaving restores the cup that was being raced.
                        cupIndex = cupInProgress;
                        openMenu(MENU_MAIN, true);
                    }
                    break;
                }
                case STATE_BEST_TIMES: {
                    // From best times, 1052688 returns to this cup's scores and 1056832 moves on
                    // to the next cup's scores.
                    if (key == 1052688) {
                        setState(STATE_CUP_SCORES);
                    } else if (key == 1056832) {
                        cupIndex++;
                        if (cupIndex >= 4) {
                            cupIndex -= 4;
                        }
                        loadCupTracks();
                        setState(STATE_CUP_SCORES);
                    } else if (key == EVENT_SOFT_RIGHT) {
                        cupIndex = cupInProgress;
                        openMenu(MENU_MAIN, true);
                    }
                    break;
                }
                case STATE_TITLE:
                case STATE_LOADING: {
                    // Any key on the title or loading screen stops the track started on the title
                    // screen.
                    stopTrack();
                    break;
                }
                case STATE_ABOUT: {
                    // Any key leaves the about page.
                    openMenu(MENU_OPTIONS, true);
                    break;
                }
            }
        }
    }

    /**
     * Approximates sqrt(dx² + dy²) as the larger component plus 5/16 of the smaller. Example: (30,
     * 40) gives 40 + 150 / 16 = 49, against a true 50.
     */
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        if (dy < dx) {
            int dt = dx;
            dx = dy;
            dy = dt;
        }
        return dy + (5 * dx >> 4);
    }

    /**
     * Reads record 0 in exactly the order saveState writes it: volume; three ints per cup from cup
     * 3 down; 16 track times from track 15 down; playerIndex; cupIndex; and, when cupIndex is 0 or
     * more, raceStage plus three ints per kart from kart 5 down. Returns false when there is no
     * record or any read fails. Fields read before a failure keep their new values.
     */
    public boolean loadState() {
        boolean ok = false;
        byte[] bytes = readRecord(0);
        if (bytes != null) {
            ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
            DataInputStream in = new DataInputStream(stream);
            try {
                volume = in.readInt();
                int idx = 4;
                while (--idx >= 0) {
                    bestPlaces[idx] = in.readInt();
                    bestScores[idx] = in.readInt();
                    bestCupTimes[idx] = in.readInt();
                }
                int idx2 = 16;
                while (--idx2 >= 0) {
                    bestTimesPerTrack[idx2] = in.readInt();
                }
                playerIndex = in.readInt();
                playerCar = cars[playerIndex];
                cupIndex = in.readInt();
                if (cupIndex >= 0) {
                    raceStage = in.readInt();
                    int idx3 = 6;
                    while (--idx3 >= 0) {
                        Kart kart = cars[idx3];
                        kart.cupPoints = in.readInt();
                        kart.startGrid = in.readInt();
                        kart.cupTime = in.readInt();
                    }
                }
                in.close();
                ok = true;
            } catch (Exception ex) {
            }
        }
        return ok;
    }

    /**
     * Writes the record that loadState reads. Unbanked race points are saved as cup points, and on
     * the record pages the raced cup in cupInProgress is saved instead of the browsed one. Returns
     * what writeRecord reports.
     */
    public boolean saveState() {
        byte[] bytes = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        try {
            out.writeInt(volume);
            int idx = 4;
            while (--idx >= 0) {
                out.writeInt(bestPlaces[idx]);
                out.writeInt(bestScores[idx]);
                out.writeInt(bestCupTimes[idx]);
            }
            int idx2 = 16;
            while (--idx2 >= 0) {
                out.writeInt(bestTimesPerTrack[idx2]);
            }
            out.writeInt(playerIndex);
            int cup = state == STATE_CUP_SCORES || state == STATE_BEST_TIMES
                    ? cupInProgress : cupIndex;
            out.writeInt(cup);
            if (cup >= 0) {
                out.writeInt(raceStage);
                int idx3 = 6;
                while (--idx3 >= 0) {
                    Kart kart = cars[idx3];
                    out.writeInt(kart.cupPoints + kart.racePoints);
                    out.writeInt(kart.startGrid);
                    out.writeInt(kart.cupTime);
                }
            }
            bytes = stream.toByteArray();
            out.close();
        } catch (Exception ex) {
        }
        return writeRecord(0, bytes);
    }

    /**
     * Starts the ending animations. On the podium ending, each of the three podium karts runs its
     * own script. On the other ending, a nonzero kind starts the player's script and shows an
     * actor of type 1 at (1024, 1024), the screen centre. Kind 0 then replaces that actor, once,
     * with an actor of type 6.
     */
    public void onCarStateChange(Kart kart, int kind) {
        switch (state) {
            case STATE_CUP_ENDING: {
                int idx = 3;
                while (--idx >= 0) {
                    scoreCars[idx].startScript(scriptTables[idx], this);
                }
                break;
            }
            case STATE_OTHER_ENDING: {
                if (kind != 0) {
                    playerCar.startScript(playerScript, this);
                    transition = Actor.acquire(1, this);
                    transition.setup(1024, 1024, null);
                    transition.activate();
                } else {
                    if (transition != null) {
                        Actor.release(transition);
                        transition = null;
                        Actor.acquire(6, this).setup(1024, 1024, null);
                    }
                }
                break;
            }
        }
    }

    /**
     * Scatters all 40 particles over the 128×128 screen with random headings and colours.
     */
    private void initParticles() {
        int idx = 0;
        int count = 40;
        while (--count >= 0) {
            particleData[idx++] = (short) randomInt(128);
            particleData[idx++] = (short) randomInt(128);
            particleData[idx++] = (short) randomInt(14);
            particleData[idx++] = (short) randomInt(4);
        }
    }

    /**
     * Each frame every particle falls one pixel and drifts sideways by headingDeltas. When
     * randomInt(256) returns 64 or more it picks a new heading; otherwise it takes the next one. x
     * wraps around the screen, and a particle leaving the bottom returns at the top with a new x
     * and colour.
     */
    private void updateParticles() {
        int idx = 0;
        int count = 40;
        while (--count >= 0) {
            short px = particleData[idx];
            int py = particleData[idx + 1];
            int dir = particleData[idx + 2];
            if (randomInt(256) >= 64) {
                dir = randomInt(14);
            } else if (++dir >= 14) {
                dir = 0;
            }
            int nx = px + headingDeltas[dir];
            py++;
            if (nx < 0) {
                nx += 128;
            } else if (nx >= 128) {
                nx -= 128;
            }
            if (py >= 128) {
                nx = randomInt(128);
                py -= 128;
                particleData[idx + 3] = (short) randomInt(4);
            }
            particleData[idx++] = (short) nx;
            particleData[idx++] = (short) py;
            particleData[idx++] = (short) dir;
            idx++;
        }
    }

    private void drawParticles(Graphics graphics) {
        int idx = 0;
        int count = 40;
        while (--count >= 0) {
            short px = particleData[idx++];
            short py = particleData[idx++];
            // The pre-increment skips the heading and reads the colour at offset 3. The idx++
            // below then moves on to the next particle.
            short colorIndex = particleData[++idx];
            int color = particleColors[colorIndex];
            // Sizes from randomInt(2) + 1 are chosen anew each frame, so the confetti flickers.
            int w = randomInt(2);
            int h = randomInt(2);
            graphics.setColor(color);
            graphics.fillRect(px, py, w + 1, h + 1);
            idx++;
        }
    }

    public void commandAction(Command command, Displayable displayable) {
        // Commands are turned into the soft key codes -6 and -7.
        if (command == selectCommand || command == continueCommand) {
            super.keyPressed(-6);
        } else if (command == backCommand) {
            super.keyPressed(-7);
        } else if (command == pauseCommand) {
            super.keyPressed(-7);
        }
    }

    protected void keyPressed(int key) {
        // Soft keys only arrive through commandAction.
        if (key != -6 && key != -7) {
            super.keyPressed(key);
        }
    }
}
