/*
 * Simulates one kart in a tile-based race, whether the player (driver 0) or the computer (driver
 * 1) drives it, in fixed-point units where position >> 4 is a pixel and 256 stands for 1.0 in the
 * trig tables. update is the per-frame step: it tracks checkpoint crossings and laps, lets a
 * computer kart pick a target, steer, brake, rubber-band its engine and use items, then applies
 * slope, wall, engine, drag and grip forces and moves the kart. collideWithTrack and collideWith
 * record wallSide, blocked, contactKart and timers, which the following update consumes and then
 * clears. reset loads the per-kind engine values and computes maxSpeed, which the AI lookahead
 * uses. runScript drives the same kart from a short[] command list instead of from update.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Kart: active racer (human or AI).
public class Kart {
    /**
     * Sixteen headings 22.5 degrees apart, scaled so 256 is 1.0. Movement code uses (cosTable,
     * -sinTable) as the forward direction, so heading 0 points to screen -Y, heading 4 to +X,
     * heading 8 to +Y, and headings grow clockwise on screen.
     */
    public static final int[] sinTable = { 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237 };
    public static final int[] cosTable = { 0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98 };

    /**
     * Indexed by the tile id from race.tileAt and not assigned in this class. In update, each of
     * the four probes that lands on a tile >= 0 subtracts its entry times 16 from the drag offset.
     */
    public static byte[] tileSlope;
    /**
     * Indexed by kind. Here only laneFraction reads gripClass: below 3 it pulls the AI lane toward
     * the left end of a checkpoint line, above 3 toward the right end, and 3 leaves it as stored.
     */
    public static final int[] gripClass = { 2, 2, 5, 4, 5, 3 };
    public static final int[] massClass = { 2, 3, 5, 4, 4, 3 };

    // item roll odds per rank
    private static final int[][] itemOdds = {
        { 10, 3, 0, 3 }, { 7, 7, 0, 2 }, { 6, 8, 0, 2 },
        {  4, 9, 0, 3 }, { 2, 9, 2, 3 }, { 2, 8, 3, 3 },
    };

    /**
     * Per-heading pixel offsets of the 8x8 effect icon, not assigned in this class. draw places
     * the icon there, and useItem spawns shells and packages from the icon's centre.
     */
    public static byte[] iconOffsetX;
    public static byte[] iconOffsetY;

    // per-kind physics tables
    private static final int[] baseAccel = { 110, 115, 165,  135, 155,  125 };
    /**
     * baseAccel becomes engineBase, the full-throttle force, and baseDrag becomes engineDrag, a
     * negative factor on the forward velocity component. For AI karts, update re-adds accelScale
     * and dragScale times the rubber-band value each frame, and baseTurn is where that value
     * starts.
     */
    private static final int[] baseDrag  = {-100,-120,-220, -170,-205, -150 };
    private static final int[] accelScale= { 7,   7,  5,    6,   5,    6 };
    private static final int[] dragScale = { 1,   1,  3,    2,   3,    2 };
    private static final int[] baseTurn  = { 1,   1,  1,    1,   1,    1 };

    // tile probe offsets around the kart
    public static final byte[] probeOffsets = { -6, -6, -6, 6, 6, 6, 6, -6 };
    // launch velocity offsets per heading
    public static final int[] nearOffsetX = new int[16];
    public static final int[] nearOffsetY = new int[16];
    public static final int[] farOffsetX = new int[16];
    public static final int[] farOffsetY = new int[16];

    /**
     * Six burst directions for itemType 3. Each is scaled by a random factor before it is added to
     * a bomb's spawn position.
     */
    private static final int[] burstDX = { 0, 222, 222, 0, -222, -222 };
    private static final int[] burstDY = { -256, -128, 128, 256, 128, -128 };

    static {
        // The near offsets have length 128 and the far offsets length 160 along each heading. For
        // heading 4, nearOffsetX = 128 * 256 >> 8 = 128 and nearOffsetY = 0.
        for (int i = 16; --i >= 0; ) {
            nearOffsetX[i] = 128 * cosTable[i] >> 8;
            nearOffsetY[i] = -(128 * sinTable[i]) >> 8;
            farOffsetX[i]  = 160 * cosTable[i] >> 8;
            farOffsetY[i]  = -(160 * sinTable[i]) >> 8;
        }
    }

    // track geometry cache
    public static int trackLength;
    /**
     * These fields hold the array references RaceCanvas has when Kart is initialized. Writes into
     * those arrays are visible here, but assigning new arrays to the RaceCanvas fields afterwards
     * would not be. Checkpoint i is the line from leftEdge i to rightEdge i, and segment i runs
     * from checkpoint i to checkpoint i + 1.
     */
    private static int[] leftEdgeX = RaceCanvas.checkpointX1;
    private static int[] leftEdgeY = RaceCanvas.checkpointY1;
    private static int[] rightEdgeX = RaceCanvas.checkpointX2;
    private static int[] rightEdgeY = RaceCanvas.checkpointY2;
    private static int[] leftEdgeDirX = RaceCanvas.leftEdgeDirX;
    private static int[] leftEdgeDirY = RaceCanvas.leftEdgeDirY;
    private static int[] rightEdgeDirX = RaceCanvas.rightEdgeDirX;
    private static int[] rightEdgeDirY = RaceCanvas.rightEdgeDirY;
    /**
     * Per-checkpoint lane bytes. laneFraction doubles each entry before use.
     */
    private static byte[] laneFractions = RaceCanvas.checkpointTypes;
    private static int[] segmentLength = RaceCanvas.segmentLengths;


    /**
     * Index 0..5 into every per-kind table and into kartSprites.
     */
    public int kind;
    // 0 when the player drives this kart, 1 when the computer does.
    public int driver;

    /**
     * engineBase is the throttle force that accelerate applies, and engineDrag is the negative
     * forward-drag factor. reset loads both, and for AI karts update rebuilds them from the tables
     * each frame.
     */
    private int engineBase;
    private int engineDrag;
    /**
     * Position before the last move. collideWithTrack and collideWith rewind along the path from
     * prev to current, so they depend on move having run since the previous collision check.
     */
    public int prevX;
    public int prevY;

    /**
     * Position in 1/16 pixel units: posX >> 4 is the pixel, and a further >> 4 gives the 16-pixel
     * tile.
     */
    public int posX;
    public int posY;
    /**
     * 0..15, an index into sinTable and cosTable, wrapped by rotate.
     */
    public int heading;
    /**
     * Velocity before this update's forces. It lets a braking kart whose velocity changes sign be
     * stopped at zero.
     */
    public int prevVelX;
    public int prevVelY;
    public int velX;
    public int velY;
    /**
     * approxDistance of the velocity, refreshed at the end of each update's force step. It feeds
     * the quadratic drag and the AI lookahead.
     */
    public int speed;
    /**
     * maxSpeed is the straight-line terminal speed computed by reset, and topSpeed is 230/256 of
     * it.
     */
    public int maxSpeed;
    public int topSpeed;
    /**
     * spin is added to spinAccum on each move, and every 16 accumulated turns the heading one
     * step. update decays spin toward zero.
     */
    public int spin;
    public int spinAccum;

    public int cameraOffsetX;
    public int cameraOffsetY;
    /**
     * targetX/Y is the track point the AI has chosen. aimX/Y is that point minus the kart
     * position, and collideWithTrack also reads it to decide blocked.
     */
    public int targetX;
    public int targetY;
    public int aimX;
    public int aimY;

    /**
     * throttle is engineBase after accelerate, 0 after a player's first brake, or -40 in reverse.
     * brakeForce is -300 while braking and 0 otherwise. update multiplies both by the heading
     * direction.
     */
    private int throttle;
    private int brakeForce;

    /**
     * Net checkpoint crossings since reset: +1 for each forward crossing and -1 for each backward
     * one. AI rubber-banding compares it with the car one rank ahead.
     */
    public int progress;
    /**
     * Index of the last checkpoint crossed. reset puts it at trackLength - 1, so that the first
     * forward crossing is checkpoint 0.
     */
    public int segment;
    /**
     * Distance already covered in the current segment: the segment length minus the distance to
     * the next checkpoint's midpoint. It goes negative when the kart is farther from that midpoint
     * than one segment length.
     */
    public int segmentOffset;
    /**
     * Starts at -1. Crossing checkpoint 0 forward adds one, and backing over it takes one away and
     * sets wrongWay.
     */
    public int lapCount;
    public boolean wrongWay;
    /**
     * Grid slot. reset uses it as the first rank, and AI rubber-banding compares the current rank
     * with it.
     */
    public int startGrid;
    public int racePoints;
    public boolean finished;
    public int cupPoints;
    public int standing;
    /**
     * 0 is the leader, and the car ahead of rank r is rankedCars[r - 1]. Only updateRank's
     * debounce changes rank. It also indexes itemOdds, so it has to stay within 0..5.
     */
    public int rank;
    /**
     * Forward checkpoint crossings since the rank last changed. The AI waits for 4 before it aims
     * itemType 2 at a nearby car.
     */
    public int rankTicks;
    /**
     * prevRank is the candidate rank, and rankHold is how many more matching reports it needs.
     */
    private int prevRank;
    private int rankHold;
    public int finishTime;

    /**
     * Face of the wall tile hit by the last collideWithTrack (0 top, 1 right, 2 bottom, 3 left),
     * or -1 for none. update reads it and then resets it to -1.
     */
    public int wallSide;
    /**
     * spinOutTimer counts down updates during which steering is neutral, throttle and brake are
     * ignored, and velocity keeps its direction while the heading turns. collisionTimer counts
     * down updates of reduced grip.
     */
    public int spinOutTimer;
    public int cupTime;
    public int collisionTimer;

    /**
     * reset sets both to -1. The AI copies the nearest car's itemPower into laneOverride on each
     * update.
     */
    public int itemPower;
    public int laneOverride;

    /**
     * The kart collided with since the last update. It stops the same pair from colliding twice,
     * from either side, until update clears it.
     */
    private Kart contactKart;

    /**
     * Held item 0..4, which picks the useItem branch. ticksSinceHit counts forward checkpoint
     * crossings since the last item use or item hit. effectTimer counts down the updates for which
     * the effect icon is drawn.
     */
    public int itemType;
    public int ticksSinceHit;
    public int effectTimer;
    /**
     * The Actor launched by itemType 0. While it is not null, no new shell is fired.
     */
    public Actor shell;
    /**
     * Set on crossing into segment 1 or by cycleItem. useItem does nothing until it is true, and
     * onItemHit rolls a new item only when it is.
     */
    public boolean itemReady;
    /**
     * The AI's gate for using an item this update. In this class only reset writes it.
     */
    public boolean itemTurn;
    private boolean itemPending;
    /**
     * Running sum of ticksSinceHit - 5 over item uses. The AI's item gate adds it to
     * ticksSinceHit.
     */
    private int skillScore;



    private int frameCount;

    private byte[] replayBuffer = new byte[50];
    private byte[] replayBackup = new byte[50];

    /**
     * Indexed by kind. Each sheet holds four columns and four rows of 16x16 frames, one frame per
     * heading.
     */
    public static Image[] kartSprites;
    public static Image shellSprite;

    // track-following state (AI)
    private boolean seekTarget;
    /**
     * Set when the kart hits a wall while moving toward its aim. The AI then targets the lane line
     * of its own segment until both edge tests read positive again, and laneFraction ignores grip
     * and overrides while it is set.
     */
    private boolean blocked;
    /**
     * The Actor the AI is homing on. While held, that Actor's target field points back at this
     * kart, and the field is set to null whenever the Actor is dropped.
     */
    private Actor tailTarget;

    // scripted playback
    private int scriptPos;
    /**
     * scriptPos indexes the next command in script. scriptDone stops runScript once the position
     * passes the end.
     */
    private boolean scriptDone;
    private short[] script;

    // highlight overlay
    private int highlightColor;
    private boolean highlighted;


    /**
     * Stores only the kind. reset has to run before update, because reset loads engineBase and
     * maxSpeed.
     */
    public Kart(int kind) {
        this.kind = kind;
    }

    /**
     * Puts the kart on the grid with zero velocity and clears all race, item and AI state. Setting
     * lapCount to -1 and segment to trackLength - 1 makes the first forward crossing of checkpoint
     * 0 count as lap 0.
     */
    public void reset(int startX, int startY, int heading) {
        posX = prevX = startX;
        posY = prevY = startY;
        this.heading = heading;
        velX = velY = prevVelX = prevVelY = 0;
        speed = spin = spinAccum = cameraOffsetY = cameraOffsetX = brakeForce = throttle = 0;
        // Steering starts neutral (1), with the count set so that the first turn comes on the
        // third held call.
        steerState = 1;
        steerTicks = 3;
        progress = 0;
        segment = trackLength - 1;
        segmentOffset = 0;
        lapCount = -1;
        wrongWay = false;
        racePoints = 0;
        finished = false;
        // The displayed rank starts at the grid slot. prevRank and rankHold start equal to it, so
        // the debounce in updateRank begins settled.
        rank = startGrid;
        rankTicks = 0;
        prevRank = rank;
        rankHold = 4;
        wallSide = -1;
        spinOutTimer = collisionTimer = 0;
        // A value of -1 means "none" for both. laneFraction checks laneOverride >= 0.
        itemPower = laneOverride = -1;
        contactKart = null;
        itemType = ticksSinceHit = effectTimer = 0;
        shell = null;
        itemPending = itemTurn = itemReady = false;
        skillScore = 0;
        // The Actor's back-link is cleared before the reference is dropped, so the Actor no longer
        // points at this kart.
        if (tailTarget != null) tailTarget.target = null;
        tailTarget = null;
        seekTarget = false;
        blocked = false;
        // Loads the unbanded engine values. The AI rubber band later adjusts them on each update.
        engineBase = baseAccel[kind];
        engineDrag = baseDrag[kind];
        maxSpeed = 0;
        // simulate full throttle until the speed stops growing
        int v = 0;
        // The loop repeats update's force step for a kart driving along an axis at full throttle.
        // The throttle term 256 * engineBase >> 12 reduces to engineBase >> 4, and drag is the
        // same quadratic-plus-engineDrag term. For kind 0, v runs 6, 11, 16, and so on, and stops
        // at the first step that fails to grow.
        while (true) {
            int drag = (-32 * (v >> 4) + engineDrag) * v;
            v += (engineBase >> 4) + (drag >> 12);
            if (v <= maxSpeed) break;
            maxSpeed = v;
        }
        // For example, a maxSpeed of 100 gives a topSpeed of 100 * 230 >> 8 = 89.
        topSpeed = maxSpeed * 230 >> 8;
    }

    /**
     * Debounces rank changes. A new value becomes rank only after it is reported on five calls in
     * a row: one call makes it the candidate, then four more count rankHold down to 0. Reporting
     * the current rank again discards any candidate, and rankTicks restarts when the rank changes.
     */
    public void updateRank(int newRank) {
        if (newRank == rank) {
            prevRank = rank;
            rankHold = 4;
        } else if (newRank == prevRank) {
            if (--rankHold <= 0) {
                rank = newRank;
                rankTicks = 0;
            }
        } else if (newRank != prevRank) {
            prevRank = newRank;
            rankHold = 4;
        }
    }

    private int steerState;
    private int steerTicks;

    /**
     * input 0 turns left (heading down), 1 is neutral, and 2 turns right (heading up). In reverse
     * (throttle -40), 2 - input swaps left and right. A held direction turns one step on every
     * third call, and changing direction restarts the count, so the first turn comes on the third
     * call.
     */
    public void steer(int input) {
        // During a spin-out, steering is forced to neutral.
        if (spinOutTimer > 0) input = 1;
        else if (throttle == -40) input = 2 - input;
        if (input != steerState) {
            steerTicks = 3;
            steerState = input;
        }
        if (steerState != 1 && --steerTicks <= 0) {
            steerTicks = 3;
            rotate(input);
        }
    }

    /**
     * Turns the heading one step and rotates the velocity by about 22.5 degrees (237/256 is about
     * cos, 98/256 is about sin). During a spin-out the velocity keeps its direction.
     */
    private void rotate(int dir) {
        int nx, ny;
        if (dir == 0) {
            heading--;
            nx = (velX * 237 + velY * 98) >> 8;
            ny = (velY * 237 - velX * 97) >> 8;
        } else {
            heading++;
            nx = (velX * 237 - velY * 97) >> 8;
            ny = (velY * 237 + velX * 98) >> 8;
        }
        // Only the velocity is guarded. The heading still turns, so a spinning kart's sprite
        // rotates while the kart keeps sliding the same way.
        if (spinOutTimer == 0) {
            velX = nx;
            velY = ny;
        }
        if (heading < 0) heading = 15;
        if (heading >= 16) heading = 0;
    }

    /**
     * For AI karts this copies the engineBase from the previous update's rubber band, because
     * update rebuilds engineBase after its call to accelerate.
     */
    public void accelerate() {
        throttle = engineBase;
        brakeForce = 0;
    }

    public void brake() {
        // When driver is 0, the first brake call while throttle is positive only cuts the
        // throttle. The braking force is applied on a later call.
        if (driver == 0 && throttle > 0) {
            throttle = 0;
            return;
        }
        // cancelMomentum then switches a player kart that is stopped or rolling backward to
        // reverse throttle, so holding brake from rest drives the kart backward.
        brakeForce = -300;
        cancelMomentum();
    }

    /**
     * Velocity counts as not forward when its X sign opposes cos and its Y sign opposes -sin, or
     * the component is zero. Y is compared against sin with the sign flipped because screen Y
     * points down. In that case a kart with driver 0 switches to the -40 reverse throttle and the
     * brake force is cleared.
     */
    public void cancelMomentum() {
        boolean cx = (velX >= 0 && cosTable[heading] <= 0) || (velX <= 0 && cosTable[heading] >= 0);
        boolean cy = (velY >= 0 && sinTable[heading] >= 0) || (velY <= 0 && sinTable[heading] <= 0);
        // A kart at rest always passes both tests, because a zero component satisfies either half
        // of each test.
        if (cx && cy) {
            if (driver == 0) throttle = -40;
            brakeForce = 0;
        }
    }

    public void update(RaceCanvas race) {
        // Marks a checkpoint crossing or a change of AI target mode. The AI uses it to drop its
        // tail target.
        boolean segmentEvent = false;

        // The forward test runs first, so at most one checkpoint is crossed per update, and only
        // in one direction.
        if (advanceSegment(false)) {
            if (segment == 0) {
                lapCount++;
                // Crossing checkpoint 0 forward after backing over it only undoes the wrong-way
                // state. The lapCount++ above cancels the earlier lapCount--, and onLapReached is
                // skipped.
                if (wrongWay) {
                    wrongWay = false;
                } else if (!finished) {
                    race.onLapReached(this, lapCount);
                }
            } else if (segment == 1) {
                itemReady = true;
            }
            // ticksSinceHit and rankTicks count forward checkpoint crossings, not frames.
            ticksSinceHit++;
            rankTicks++;
            progress++;
            segmentEvent = true;
        } else if (advanceSegment(true)) {
            // Backing over checkpoint 0 lands in the last segment. The first time, this takes back
            // the lap and sets wrongWay. Backing over it again while wrongWay is set does not
            // subtract again.
            if (segment == trackLength - 1 && !wrongWay) {
                wrongWay = true;
                lapCount--;
            }
            progress--;
            segmentEvent = true;
        }

        int lx = leftEdgeX[segment];
        int ly = leftEdgeY[segment];
        int rx = rightEdgeX[segment];
        int ry = rightEdgeY[segment];
        int nextSeg = segment + 1;
        if (nextSeg >= trackLength) nextSeg = 0;
        int nlx = leftEdgeX[nextSeg];
        int nly = leftEdgeY[nextSeg];
        int nrx = rightEdgeX[nextSeg];
        int nry = rightEdgeY[nextSeg];
        // (cx, cy) is the AI lane point on the next checkpoint line, frac/256 of the way from its
        // left end to its right end.
        int frac = laneFraction(nextSeg);
        int cx = nlx + ((nrx - nlx) * frac >> 8);
        int cy = nly + ((nry - nly) * frac >> 8);

        // For example, if the segment is 400 long and the kart is 150 from the next midpoint,
        // segmentOffset is 250.
        int dx = posX - ((nrx + nlx) >> 1);
        int dy = posY - ((nry + nly) >> 1);
        segmentOffset = segmentLength[segment] - RaceCanvas.approxDistance(dx, dy);

        int leftDirX = leftEdgeDirX[segment];
        int leftDirY = leftEdgeDirY[segment];
        int rightDirX = rightEdgeDirX[segment];
        int rightDirY = rightEdgeDirY[segment];
        int edx = posX - lx;
        int edy = posY - ly;
        int rdx = posX - rx;
        int rdy = posY - ry;
        int aimDist = ((edy * leftDirX - edx * leftDirY) << 8)
                      / (edy * leftDirX + rdx * rightDirY - (edx * leftDirY + rdy * rightDirX));

        // The path-following, item and rubber-band logic below runs only when driver is 1.
        if (driver == 1) {
            int hs = sinTable[heading];
            int hc = cosTable[heading];
            int cornerSin = 0;
            boolean resetFlag = false;
            boolean targetSelected = false;

            // A blocked kart aims at the lane line of its own segment at its current progress:
            // segmentOffset/segLen of the way from this checkpoint's lane point to the next one.
            if (blocked) {
                int s2 = laneFraction(segment);
                int bx = lx + ((rx - lx) * s2 >> 8);
                int by = ly + ((ry - ly) * s2 >> 8);
                int segLen = segmentLength[segment];
                targetX = bx + ((cx - bx) * segmentOffset / segLen);
                targetY = by + ((cy - by) * segmentOffset / segLen);
                segmentEvent = true;
                resetFlag = true;
                targetSelected = true;
            }

            // While laneOverride holds a value, it replaces the lane fraction in laneFraction
            // and the kart aims straight at the next checkpoint.
            if (!resetFlag && laneOverride >= 0) {
                targetX = cx;
                targetY = cy;
                targetSelected = true;
            }

            // A negative cross1 or cross2 puts the kart on the negative side of the left or right
            // edge line. The kart then aims straight at the next lane point, and cornerSin 181
            // withholds throttle while that point is more than about 45 degrees off its heading.
            // blocked clears only when both tests are strictly positive.
            if (!targetSelected || blocked) {
                int cross1 = edy * leftDirX - edx * leftDirY;
                if (cross1 < 0 && !targetSelected) {
                    targetX = cx;
                    targetY = cy;
                    cornerSin = sinTable[2];
                    segmentEvent = true;
                    resetFlag = true;
                    targetSelected = true;
                }
                int cross2 = rdx * rightDirY - rdy * rightDirX;
                if (cross2 < 0 && !targetSelected) {
                    targetX = cx;
                    targetY = cy;
                    cornerSin = sinTable[2];
                    segmentEvent = true;
                    resetFlag = true;
                    targetSelected = true;
                }
                if (blocked && cross1 > 0 && cross2 > 0) {
                    blocked = false;
                }
            }

            // Predicts the position three updates ahead. If that point is past either edge line,
            // the kart aims at the next lane point with cornerSin 237, which withholds throttle
            // beyond about 22.5 degrees off heading.
            if (!targetSelected) {
                int px = posX + velX * 3;
                int py = posY + velY * 3;
                if ((py - ly) * leftDirX - (px - lx) * leftDirY < 0) {
                    targetX = cx;
                    targetY = cy;
                    cornerSin = sinTable[1];
                    segmentEvent = true;
                    resetFlag = true;
                    targetSelected = true;
                }
                if ((px - rx) * rightDirY - (py - ry) * rightDirX < 0) {
                    targetX = cx;
                    targetY = cy;
                    cornerSin = sinTable[1];
                    segmentEvent = true;
                    resetFlag = true;
                    targetSelected = true;
                }
            }

            // Any crossing or mode change drops the tail target. A new search is armed only while
            // the kart holds itemType 0.
            if (segmentEvent) {
                if (tailTarget != null) tailTarget.target = null;
                tailTarget = null;
                seekTarget = itemType == 0;
            }

            if (!targetSelected) {
                // Lookahead grows with both terminal and current speed. segmentOffset is added
                // because the walk starts at the current segment's first checkpoint. For example,
                // with segment lengths of 100 and a lookahead of 250, two segments are skipped and
                // the target lands halfway along the third. If the sum is not positive, the
                // previous target stays.
                int lookahead = maxSpeed * 4 + speed * 5 + segmentOffset;
                int idx = segment;
                while (lookahead > 0) {
                    if (idx >= trackLength) idx = 0;
                    int segLen = segmentLength[idx];
                    if (lookahead < segLen) {
                        int s2 = laneFraction(idx);
                        int ax = leftEdgeX[idx] + ((rightEdgeX[idx] - leftEdgeX[idx]) * s2 >> 8);
                        int ay = leftEdgeY[idx] + ((rightEdgeY[idx] - leftEdgeY[idx]) * s2 >> 8);
                        int ni = idx + 1;
                        if (ni >= trackLength) ni = 0;
                        s2 = laneFraction(ni);
                        int bx = leftEdgeX[ni] + ((rightEdgeX[ni] - leftEdgeX[ni]) * s2 >> 8);
                        int by = leftEdgeY[ni] + ((rightEdgeY[ni] - leftEdgeY[ni]) * s2 >> 8);
                        targetX = ax + ((bx - ax) * lookahead / segLen);
                        targetY = ay + ((by - ay) * lookahead / segLen);
                        lookahead = 0;
                    } else {
                        lookahead -= segLen;
                    }
                    idx++;
                }
            }

            int steerX = aimX = targetX - posX;
            int steerY = aimY = targetY - posY;

            // The search runs only when armed, only once per arming, and not on an update that
            // took an edge or blocked case.
            if (!resetFlag && tailTarget == null && seekTarget) {
                tailTarget = Actor.findNearest(this, race, 0, 4);
                if (tailTarget != null) tailTarget.target = this;
                seekTarget = false;
            }

            // The tail target replaces the path target only while it lies within about 67.5
            // degrees of the aim direction, that is, while the dot product is at least 98/256 of
            // the product of the two lengths. Otherwise the tail target is released.
            if (!resetFlag && tailTarget != null) {
                int tdx = tailTarget.posX - posX;
                int tdy = tailTarget.posY - posY;
                int dot = aimX * tdx + aimY * tdy;
                int range = RaceCanvas.approxDistance(tdx, tdy) * RaceCanvas.approxDistance(aimX, aimY) * sinTable[3] >> 8;
                if (dot < range) {
                    tailTarget.target = null;
                    tailTarget = null;
                } else {
                    steerX = tdx;
                    steerY = tdy;
                    cornerSin = sinTable[2];
                }
            }

            // crossAim is the dot product of the forward direction (hc, -hs) with the steering
            // vector, so each test compares the angle to the target with a table angle. Below dist
            // * 237 means more than about 22.5 degrees off, below dist * cornerSin means past the
            // corner limit, and below dist * 0 means the target is behind.
            int dist = RaceCanvas.approxDistance(steerX, steerY);
            int crossAim = hc * steerX - hs * steerY;
            boolean sharpLeft = crossAim < dist * sinTable[1];
            boolean mediumLeft = crossAim < dist * cornerSin;
            boolean sharpRight = crossAim < dist * sinTable[4];

            if (sharpLeft) {
                // dot is the component along the kart's right-hand direction (hs, hc). A negative
                // value puts the target on the left, so steer(0) lowers the heading.
                int dot = hs * steerX + hc * steerY;
                if (dot < 0) {
                    steer(0);
                } else {
                    steer(2);
                }
            }

            // A target behind the kart brakes it. Otherwise throttle is applied only within the
            // corner limit, and the kart coasts between the two. When cornerSin is 0, that limit
            // is 90 degrees.
            if (sharpRight) {
                brake();
            } else if (!mediumLeft) {
                accelerate();
            }

            // laneOverride is rebuilt on each update from the nearest car's itemPower, and values
            // outside 0..255 give -1. Values above 128 are multiplied by about 8.25. Lower values
            // are mirrored around 255, scaled the same way and mirrored back. The result takes
            // effect in laneFraction on the next update.
            laneOverride = -1;
            Kart other = race.findNearestCar(this, 0, 2);
            if (other != null) {
                laneOverride = other.itemPower;
                if (laneOverride < 0 || laneOverride > 255) {
                    laneOverride = -1;
                } else if (laneOverride > 128) {
                    laneOverride = (laneOverride << 3) + (laneOverride >> 2);
                } else {
                    int tmp = 255 - laneOverride;
                    laneOverride = (tmp << 3) + (tmp >> 2);
                    laneOverride = 255 - laneOverride;
                }
            }

            // Items are used only on the item turn, not while spinning out or finished, and when
            // ticksSinceHit + skillScore reaches 5. Early use lowers skillScore in useItem, which
            // delays later uses.
            boolean useItem = itemTurn;
            if (useItem && (
                spinOutTimer > 0 || finished || ticksSinceHit + skillScore < 5
            )) {
                useItem = false;
            }

            if (useItem) {
                switch (itemType) {
                    case 0: {
                        if (shell != null) break;
                        // Fires only if a car lies near the spot the shell would reach in about
                        // seven updates, moving at kart velocity plus the near launch offset.
                        int sx = posX + (velX + nearOffsetX[heading]) * 7;
                        int sy = posY + (velY + nearOffsetY[heading]) * 7;
                        Kart found = race.findCarInRange(this, sx, sy, 7, 0x64000);
                        if (found != null) useItem(race);
                        break;
                    }
                    case 1:
                        // A trap is dropped when a car is ahead, or after more than 6 crossings
                        // without a use or a hit.
                        if (race.findCarAhead(this) != null) {
                            useItem(race);
                        } else if (ticksSinceHit > 6) {
                            useItem(race);
                        }
                        break;
                    case 2:
                        // After 4 crossings at a steady rank the package is fired at a nearby car.
                        // Before that, it is used only on exactly the 20th crossing.
                        if (rankTicks >= 4) {
                            Kart nearby = race.findNearestCar(this, 1, 3);
                            if (nearby != null) useItem(race);
                        } else if (ticksSinceHit == 20) {
                            useItem(race);
                        }
                        break;
                    case 3:
                        // Used on exactly the 20th crossing, or when the car one rank ahead is in
                        // the same segment. The leader checks the car in second place instead.
                        if (ticksSinceHit == 20) {
                            useItem(race);
                        } else if (rank > 0) {
                            if (race.getRankedCar(rank - 1).segment == segment) {
                                useItem(race);
                            }
                        } else if (rank == 0) {
                            if (race.getRankedCar(1).segment == segment) {
                                useItem(race);
                            }
                        }
                        break;
                    case 4:
                        // Same rule as itemType 3.
                        if (ticksSinceHit == 20) {
                            useItem(race);
                        } else if (rank > 0) {
                            if (race.getRankedCar(rank - 1).segment == segment) {
                                useItem(race);
                            }
                        } else if (rank == 0) {
                            if (race.getRankedCar(1).segment == segment) {
                                useItem(race);
                            }
                        }
                        break;
                }
            }

            // Reloading the unbanded values each update keeps adjustments from accumulating. The
            // band rises for karts that started in slots 0..1, that have lost places since the
            // grid, or that trail the player, and falls for slots above 5 and for karts well
            // ahead. For example, kind 2 with a total of 4 gets an engineBase of 165 + 5 * 4 = 185
            // and an engineDrag of -220 + 3 * 4 = -208.
            engineBase = baseAccel[kind];
            engineDrag = baseDrag[kind];
            int rubberBand = baseTurn[kind];
            if (startGrid < 2) rubberBand++;
            else if (startGrid > 5) rubberBand--;

            int gap = startGrid - rank;
            if (gap > 1) rubberBand--;
            else if (gap < -2) rubberBand += 3;
            else if (gap < 0) rubberBand += 2;

            gap = race.playerCar.rank - rank;
            if (gap > 3) rubberBand--;
            if (gap < 0) rubberBand += 3;

            // delta is how many checkpoints the car one rank ahead leads by, minus one, clamped to
            // -3..5. For example, a leader progress of 20 against this kart's 14 gives delta 5.
            if (rank > 0) {
                int prev = race.rankedCars[rank - 1].progress;
                int cur = progress + 1;
                int delta = prev - cur;
                if (delta > 5) delta = 5;
                else if (delta < -3) delta = -3;
                rubberBand += delta;
            }

            engineBase += accelScale[kind] * rubberBand;
            engineDrag += dragScale[kind] * rubberBand;
        }

        // A player kart that keeps braking is re-checked on every update, so it switches to
        // reverse as soon as it has stopped.
        if (driver == 0 && brakeForce < 0) cancelMomentum();

        // Probes four points at pixel offsets (±6, ±6) around the kart, reading the pairs from the
        // end of probeOffsets. (tileX + offset) >> 4 turns the pixel into a tile.
        int tileX = posX >> 4;
        int tileY = posY >> 4;
        int offset = 0;
        for (int i = probeOffsets.length; i > 0; ) {
            int tx = tileX + probeOffsets[--i] >> 4;
            int ty = tileY + probeOffsets[--i] >> 4;
            int tile = race.tileAt(tx, ty);
            if (tile >= 0) {
                offset -= tileSlope[tile] << 4;
            }
        }
        // wallSide holds the wall side from collideWithTrack. Odd sides stop X motion and even
        // sides stop Y motion, and the wall adds heavy drag for this frame.
        if (wallSide >= 0) {
            if ((wallSide & 1) > 0) velX = 0;
            else velY = 0;
            offset -= 2000;
        }

        prevVelX = velX;
        prevVelY = velY;

        // Throttle and brake act along the forward direction (cosH, -sinH). A brake component is
        // dropped on any axis whose velocity is already zero, so braking never starts motion.
        int cosH = cosTable[heading];
        int sinH = sinTable[heading];
        int dotThrottleX = cosH * throttle;
        int dotThrottleY = -(sinH * throttle);
        int brakeX = cosH * brakeForce;
        int brakeY = -(sinH * brakeForce);
        if (velX == 0) brakeX = 0;
        if (velY == 0) brakeY = 0;

        // forwardX/Y is the velocity projected onto the heading. Each table multiply adds a factor
        // of 256, hence the >> 16. Heading 4 with velocity (100, 40) gives forward (100, 0).
        int forwardSpeed = velX * cosH - velY * sinH;
        int forwardX = (forwardSpeed * cosH) >> 16;
        int forwardY = (forwardSpeed * -sinH) >> 16;

        // Quadratic drag (speed >> 4 times velocity) plus the slope and wall offset. The engine
        // drag term is halved while spinning out.
        int baseForceX = (-32 * (speed >> 4) + offset) * velX;
        int baseForceY = (-32 * (speed >> 4) + offset) * velY;
        if (spinOutTimer == 0) {
            baseForceX += engineDrag * forwardX;
            baseForceY += engineDrag * forwardY;
        } else {
            baseForceX += (engineDrag * forwardX) >> 1;
            baseForceY += (engineDrag * forwardY) >> 1;
        }

        // The timers tick before the grip test below, so an update that finds collisionTimer at 1
        // already gets full grip.
        if (collisionTimer > 0) collisionTimer--;
        if (spinOutTimer > 0) spinOutTimer--;

        // corrX/Y is the sideways part of the velocity.
        int corrX = velX - forwardX;
        int corrY = velY - forwardY;
        // Positive spin of 1 or 2 would never decay, because (spin * 100) >> 8 is 0 there. Small
        // values of both signs are cut to zero alike.
        if (spin > 0 && spin < 3) spin = 0;
        else if (spin < 0 && spin > -3) spin = 0;

        // With full grip the sideways velocity is removed outright, and the kart moves only along
        // its heading. During a collision it is only damped by a -100 force, so the kart slides,
        // and spin decays at half the rate.
        if (collisionTimer == 0) {
            velX -= corrX;
            velY -= corrY;
            spin -= (spin * 100) >> 8;
        } else {
            baseForceX += -100 * corrX;
            baseForceY += -100 * corrY;
            spin -= (spin * 50) >> 8;
        }

        int totalX = baseForceX;
        int totalY = baseForceY;
        if (spinOutTimer == 0) {
            totalX += dotThrottleX + brakeX;
            totalY += dotThrottleY + brakeY;
        }

        // Forces are in 1/4096 velocity units. Negative totals are negated before the shift so
        // they round toward zero like positive ones: -100 gives 0 instead of -1.
        if (totalX < 0) velX -= (-totalX) >> 12;
        else velX += totalX >> 12;
        if (totalY < 0) velY -= (-totalY) >> 12;
        else velY += totalY >> 12;

        // While braking, a velocity component that changed sign is set to zero, so the brake stops
        // the kart instead of reversing it.
        if (brakeForce != 0) {
            if ((velX > 0 && prevVelX < 0) || (velX < 0 && prevVelX > 0)) velX = 0;
            if ((velY > 0 && prevVelY < 0) || (velY < 0 && prevVelY > 0)) velY = 0;
        }

        speed = RaceCanvas.approxDistance(velX, velY);

        move();

        // Drive inputs last only one update when driver is not 0. A kart with driver 0 keeps
        // them until changed.
        if (driver != 0) {
            throttle = 0;
            brakeForce = 0;
        }
        // Wall and kart contact results apply to one update only.
        wallSide = -1;
        contactKart = null;
        if (effectTimer > 0) effectTimer--;
        frameCount++;
    }

    /**
     * Returns the lane fraction (0..256 across a checkpoint line) for a segment, from twice its
     * stored value. When driver is not 0, a wall hit keeps the raw value, laneOverride
     * overrides it, and grip class moves it.
     */
    private int laneFraction(int idx) {
        // For example, a stored 64 gives a result of 128. Grip class 2 turns that into 96 and grip
        // class 5 into 160.
        int result = laneFractions[idx] << 1;
        if (driver != 0) {
            if (blocked) return result;
            if (laneOverride >= 0) return laneOverride;
            if (gripClass[kind] < 3) {
                result -= result >> 2;
            } else if (gripClass[kind] > 3) {
                result += 256 - result >> 2;
            }
        }
        return result;
    }

    /**
     * Applies velocity and lets spinAccum turn the heading at most one step per call, clockwise
     * for positive spin. For example, a spin of 40 from zero turns once and leaves 24.
     */
    private void move() {
        prevX = posX;
        prevY = posY;
        posX += velX;
        posY += velY;
        spinAccum += spin;
        if (spinAccum > 16) {
            rotate(2);
            spinAccum -= 16;
        } else if (spinAccum < -16) {
            rotate(0);
            spinAccum += 16;
        }
    }

    /**
     * Uses the sign of the cross product between the checkpoint line (left end to right end) and
     * the vector from its left end to the kart. Forward checks the next checkpoint and needs cross
     * >= 0, while backward checks the current one and needs cross < 0, so a kart exactly on a line
     * counts as past it. segment moves by at most one.
     */
    public boolean advanceSegment(boolean backward) {
        int nextIdx = segment;
        if (!backward) {
            nextIdx++;
            if (nextIdx >= trackLength) nextIdx = 0;
        }
        int lx = leftEdgeX[nextIdx];
        int ly = leftEdgeY[nextIdx];
        int rdx = rightEdgeX[nextIdx] - lx;
        int rdy = rightEdgeY[nextIdx] - ly;
        int cross = rdy * (posX - lx) - rdx * (posY - ly);
        boolean crossed = backward ? cross < 0 : cross >= 0;
        if (crossed) {
            if (backward) {
                segment--;
                if (segment < 0) segment = trackLength - 1;
            } else {
                segment = nextIdx;
            }
        }
        return crossed;
    }

    /**
     * Only the tile under the kart's position is tested. A tile with bit 128 set is a wall, and a
     * tileAt result of -1 also has that bit set.
     */
    public boolean collideWithTrack(RaceCanvas race) {
        boolean result = false;
        if (velX == 0 && velY == 0) return false;
        int tileX = (posX >> 4);
        int tileY = (posY >> 4);
        int tile = race.tileAt(tileX >> 4, tileY >> 4);
        if ((tile & 128) != 0) {
            int dx = posX - prevX;
            int dy = posY - prevY;
            int ox = tileX & 15;
            int oy = tileY & 15;
            int shift;
            // Picks the face that was entered by comparing the kart's offset inside the tile with
            // its direction of travel. The result is 0 for top, 1 for right, 2 for bottom and 3
            // for left. ox and oy are shifted by -16 when they are measured from the far face.
            if (dx > 0) {
                if (dy > 0) {
                    shift = ox * dy < oy * dx ? 3 : 0;
                } else {
                    oy -= 16;
                    shift = ox * dy < oy * dx ? 2 : 3;
                }
            } else {
                ox -= 16;
                if (dy > 0) {
                    shift = ox * dy < oy * dx ? 0 : 1;
                } else {
                    oy -= 16;
                    shift = ox * dy < oy * dx ? 1 : 2;
                }
            }

            // Each case rewinds the coordinate along the face by the fraction of this move spent
            // inside the tile plus 32/256, and pushes the other coordinate one pixel past the
            // face. Zero deltas become ±1 to avoid division by zero. For example, dy 64 with oy 2
            // gives (2 << 12) / 64 = 128, so scale is 96.
            switch (shift) {
                case 0: {
                    if (dy == 0) dy = 1;
                    int scale = 256 - ((oy << 12) / dy + 32);
                    posX = prevX + ((posX - prevX) * scale >> 8);
                    posY -= (oy + 1 << 4);
                    break;
                }
                case 1: {
                    if (dx == 0) dx = -1;
                    int scale = 256 - ((ox << 12) / dx + 32);
                    posY = prevY + ((posY - prevY) * scale >> 8);
                    posX -= (ox - 1 << 4);
                    break;
                }
                case 2: {
                    if (dy == 0) dy = -1;
                    int scale = 256 - ((oy << 12) / dy + 32);
                    posX = prevX + ((posX - prevX) * scale >> 8);
                    posY -= (oy - 1 << 4);
                    break;
                }
                case 3: {
                    if (dx == 0) dx = 1;
                    int scale = 256 - ((ox << 12) / dx + 32);
                    posY = prevY + ((posY - prevY) * scale >> 8);
                    posX -= (ox + 1 << 4);
                    break;
                }
            }

            // A wall hit ends any spin-out and any collision sliding.
            collisionTimer = 0;
            spinOutTimer = 0;
            spin = 0;
            // blocked is set only when the move was toward the aim point. A -1 tile never sets it.
            if (dx * aimX + dy * aimY > 0 && tile != -1) {
                blocked = true;
            }
            result = true;
            wallSide = shift;
        }
        return result;
    }

    /**
     * Karts closer than 192 units (12 pixels) collide. Both are rewound toward their previous
     * positions, and then each takes a quarter of its own velocity plus half of the other's. Each
     * is also pushed away from the midpoint by a sixth of its offset, and both get collisionTimer
     * 10 and each other as contactKart.
     */
    public boolean collideWith(Kart other) {
        boolean result = false;
        // While RaceCanvas.repairOwned is set, a player kart takes part in no kart collisions.
        if (driver == 0 && RaceCanvas.repairOwned) return false;
        if (other.driver == 0 && RaceCanvas.repairOwned) return false;

        int ox = other.posX;
        int oy = other.posY;
        int dist = RaceCanvas.approxDistance(ox - posX, oy - posY);
        if (dist < 192) {
            if (other == contactKart) return false;

            int otherPrevX = other.prevX;
            int otherPrevY = other.prevY;
            int prevDist = RaceCanvas.approxDistance(otherPrevX - prevX, otherPrevY - prevY);
            // Equal distances would divide by zero. For example, prevDist 240 and dist 160 give
            // (32 << 8) / 80 = 102, so scale is 122, and each kart keeps 122/256 of its move.
            if (prevDist == dist) prevDist++;
            int scale = 256 - ((192 - dist << 8) / (prevDist - dist) + 32);

            posX = prevX + ((posX - prevX) * scale >> 8);
            posY = prevY + ((posY - prevY) * scale >> 8);
            int newOx = otherPrevX + ((ox - otherPrevX) * scale >> 8);
            int newOy = otherPrevY + ((oy - otherPrevY) * scale >> 8);
            int midX = posX + newOx >> 1;
            int midY = posY + newOy >> 1;

            // The other kart's old velocity is saved so that both velocity updates use
            // pre-collision values.
            int otherVelX = other.velX;
            int otherVelY = other.velY;
            other.velX = (otherVelX * 8 + velX * 16) >> 5;
            other.velY = (otherVelY * 8 + velY * 16) >> 5;
            velX = (velX * 8 + otherVelX * 16) >> 5;
            velY = (velY * 8 + otherVelY * 16) >> 5;

            velX += 16 * (posX - midX) / 96;
            velY += 16 * (posY - midY) / 96;
            collisionTimer = 10;

            other.velX += 16 * (newOx - midX) / 96;
            other.velY += 16 * (newOy - midY) / 96;
            other.collisionTimer = 10;
            other.posX = newOx;
            other.posY = newOy;

            contactKart = other;
            other.contactKart = this;
            result = true;
        }
        return result;
    }

    /**
     * ix, iy is the centre of the 8x8 effect icon that draw places: the sprite origin (-7, -10)
     * plus iconOffset plus 4, converted to position units. The type of Actor taken from
     * Actor.acquire depends on itemType.
     */
    public boolean useItem(RaceCanvas race) {
        if (!itemReady) return false;

        int ix = posX + ((iconOffsetX[heading] + 4 - 7) << 4);
        int iy = posY + ((iconOffsetY[heading] + 4 - 10) << 4);

        switch (itemType) {
            case 0: {
                if (shell != null) {
                    return false;
                }
                // The shell launches at kart velocity plus the near offset and shows the effect
                // icon for 2 updates.
                shell = Actor.acquire(2, race);
                shell.setup(ix, iy, this);
                shell.velX = velX + nearOffsetX[heading];
                shell.velY = velY + nearOffsetY[heading];
                effectTimer = 2;
                break;
            }
            case 1: {
                Actor trap = Actor.acquire(1, race);
                trap.setup(posX, posY, this);
                break;
            }
            case 2: {
                Actor pkg = Actor.acquire(3, race);
                pkg.setup(ix, iy, this);
                pkg.velX = velX + farOffsetX[heading];
                pkg.velY = velY + farOffsetY[heading];
                pkg.setFrame(heading);
                break;
            }
            case 3: {
                // Six bombs spread around a point ten updates ahead of the kart. Each burst
                // direction is scaled by a random factor to burstD * scale / 16. For example, a
                // scale of 32 moves the bomb for burstDX 222 by 444.
                int m = 6;
                while (--m >= 0) {
                    Actor bomb = Actor.acquire(4, race);
                    int bx = posX + velX * 10 - 1920;
                    int by = posY + velY * 10 - 1920;
                    int scale = 20 + Rng.randomInt(45);
                    bx += (burstDX[m] * scale << 4 >> 8);
                    by += (burstDY[m] * scale << 4 >> 8);
                    bomb.setup(bx, by, this);
                    bomb.velX = 192;
                    bomb.velY = 192;
                }
                break;
            }
            case 4: {
                // Eight sparks leave at the even headings 0, 2, ..., 14, at speed 224 on top of
                // the kart's velocity, using frames 8 to 15. broadcastEvent is then called with
                // the kart's position.
                int count = 0;
                int idx = 0;
                while (count < 8) {
                    Actor spark = Actor.acquire(7, race);
                    spark.setup(posX, posY, this);
                    spark.velX = velX + (224 * cosTable[idx] >> 8);
                    spark.velY = velY - (224 * sinTable[idx] >> 8);
                    spark.setFrame(8 + count);
                    count++;
                    idx += 2;
                }
                race.broadcastEvent(posX, posY, this);
                break;
            }
        }

        // Without RaceCanvas.nitroOwned, the item is consumed and reverts to type 0. skillScore
        // then gains ticksSinceHit - 5: a use at 9 adds 4, and a use at 2 subtracts 3.
        if (!RaceCanvas.nitroOwned) {
            itemType = 0;
        }
        skillScore += ticksSinceHit - 5;
        ticksSinceHit = 0;
        itemPending = false;
        return true;
    }

    /**
     * Within 320 units (distSq < 100 * 1024) the kart spins out, and the spin-out and collision
     * timers are set. Between 320 and 640 it is pushed away with force falling linearly from 80 to
     * 40. For example, at dist 480 the factor is 80 * 160 / 320 = 40.
     */
    public void pushAway(int px, int py, Kart owner) {
        if (owner == this) return;
        int dx = posX - px;
        int dy = posY - py;
        int distSq = dx * dx + dy * dy;
        if (distSq < 100 * 1024) {
            spin = 40;
            spinOutTimer = 20;
            collisionTimer = 20;
        } else if (distSq < 400 * 1024) {
            int dist = RaceCanvas.approxDistance(dx, dy);
            int factor = 80 * (640 - dist) / 320;
            // dx * factor / dist is a vector of length about factor that points away from the
            // blast.
            velX += dx * factor / dist;
            velY += dy * factor / dist;
            collisionTimer = 10;
        }
    }

    /**
     * Pushes any other kart within 960 units (900 * 1024 is 960 squared) away from (x, y). The
     * force falls linearly from 192 at the centre to 0 at 960, so it is 96 at dist 480.
     */
    public void pushNearby(int x, int y, Kart owner) {
        if (owner == this) return;
        int dx = posX - x;
        int dy = posY - y;
        if (dx * dx + dy * dy < 900 * 1024) {
            int dist = RaceCanvas.approxDistance(dx, dy);
            int factor = 192 * (960 - dist) / 960;
            velX += dx * factor / dist;
            velY += dy * factor / dist;
            collisionTimer = 10;
        }
    }

    /**
     * When itemReady is set, rolls a new itemType from the weight row for the current rank via
     * Rng.pickWeighted, plus one. Either way the crossing count restarts.
     */
    public void onItemHit(Actor item) {
        if (itemReady) {
            itemType = 1 + Rng.pickWeighted(itemOdds[rank], 16);
        }
        ticksSinceHit = 0;
    }

    /**
     * Steps itemType through 0..4, wrapping from 4 to 0, and arms the item.
     */
    public void cycleItem() {
        itemType++;
        if (itemType >= 5) itemType = 0;
        itemReady = true;
    }

    /**
     * Draws a 16x16 frame with its top-left at pixel (x - 7, y - 10). The frame for heading h sits
     * in column h & 3 and row h >> 2 of the sheet. Anchor 20 is TOP | LEFT, and the clip stays set
     * to the last rectangle.
     */
    public void draw(Graphics g) {
        int ix = (posX >> 4) - 7;
        int iy = (posY >> 4) - 10;
        int tx = (heading & 3) * 16;
        int ty = (heading >> 2) * 16;
        g.setClip(ix, iy, 16, 16);
        if (highlighted) {
            g.setColor(highlightColor);
            g.fillRect(ix, iy, 16, 16);
        }
        g.drawImage(kartSprites[kind], ix - tx, iy - ty, 20);
        // The effect icon is the 8x8 cell at (8, 32) of shellSprite.
        if (effectTimer > 0) {
            int cx = ix + iconOffsetX[heading];
            int cy = iy + iconOffsetY[heading];
            g.setClip(cx, cy, 8, 8);
            g.drawImage(shellSprite, cx - 8, cy - 32, 20);
        }
    }

    /**
     * Installs a command list and runs its first command immediately.
     */
    public void startScript(short[] data, RaceCanvas race) {
        script = data;
        scriptPos = 0;
        scriptDone = false;
        runScript(race);
    }

    /**
     * Commands: 0 restarts; 1 x y heading resets at pixel (x, y); 2 heading resets in place; 3
     * speed and 5 spin heading speed set velocity and stay on that command; 4 speed x y and 6 spin
     * heading speed x y drive until a step reaches the pixel target, then snap there, stop,
     * advance and report state 0. Ops 5 and 6 take the heading from the script and fall through
     * into 3 and 4.
     */
    public void runScript(RaceCanvas race) {
        if (scriptDone) return;

        int p = scriptPos;
        short op = script[p++];
        int hd = heading;
        switch (op) {
            case 0:
                scriptPos = 0;
                break;
            case 1: {
                int x = script[p++];
                int y = script[p++];
                int heading1 = script[p++];
                // reset also clears race, item and AI state, not only the position.
                reset(x << 4, y << 4, heading1);
                scriptPos += 4;
                break;
            }
            case 2: {
                int heading2 = script[p++];
                reset(posX, posY, heading2);
                scriptPos += 2;
                break;
            }
            case 5:
            case 6:
                spin = script[p++];
                hd = script[p++];
                spinOutTimer = 1;
                collisionTimer = 1;
            case 3:
            case 4: {
                int sp = script[p++];
                velX = (sp * cosTable[hd]) >> 8;
                velY = -(sp * sinTable[hd]) >> 8;
                // Ops 3 and 5 never advance scriptPos, so they repeat on every call.
                if (op == 3 || op == 5) break;

                int tx = script[p++];
                int ty = script[p++];
                tx <<= 4;
                ty <<= 4;
                int nx = posX + velX;
                int ny = posY + velY;
                boolean reached = false;
                // The target counts as reached when this step would reach or pass it on either
                // axis. Each axis is checked from the side the kart is on.
                if (posX < tx && nx >= tx) reached = true;
                else if (posX > tx && nx <= tx) reached = true;
                else if (posY < ty && ny >= ty) reached = true;
                else if (posY > ty && ny <= ty) reached = true;

                if (reached) {
                    posX = tx;
                    posY = ty;
                    velY = velX = 0;
                    if (op < 5) scriptPos += 4;
                    else scriptPos += 6;
                    race.onCarStateChange(this, 0);
                }
                break;
            }
        }

        // Once past the end, state 2 is reported, and later calls return at once.
        if (scriptPos >= script.length) {
            scriptDone = true;
            race.onCarStateChange(this, 2);
        }

        // move runs even on the call that finishes or restarts the script.
        move();
    }

    /**
     * While set, draw fills the sprite's 16x16 box with this colour behind the kart, until
     * clearHighlight is called.
     */
    public void setHighlight(int color) {
        highlightColor = color;
        highlighted = true;
    }

    public void clearHighlight() {
        highlighted = false;
    }

}
