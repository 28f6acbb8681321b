/*
 * Checks the game's core rules by calling its members by name through the Game helpers, always
 * with the one shared canvas as target or context. Nothing on that canvas moves unless a test
 * calls it, so each assertion follows directly from the calls before it. Every test works on the
 * same canvas, and several touch static fields of the game's classes. So tests that change shared
 * state put it back in a finally block, or reload the level they rely on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, on a RaceCanvas of the running MIDlet whose thread is not started. */
public class RulesTest {
    /**
     * Created once for the whole class, so state left by one test is seen by the next; every
     * helper below acts on it.
     */
    static Object race = Game.quietCanvas();

    static int call(Object target, String name, Object... args) {
        // Unboxes the reflective result, so it only suits members that return an int.
        return (Integer) Game.call(target, name, args);
    }

    static int time(int minutes, int seconds, int millis) {
        // Uses the game's own packing, so tests compare packed values without restating the
        // format.
        return call(race, "packTime", minutes, seconds, millis);
    }

    static int[] pixels(Object font, String text, int time) {
        // 100 by 12 pixels holds one line of the font; both branches draw at the origin with
        // anchor 20, which is Graphics.TOP | Graphics.LEFT.
        Image image = Image.createImage(100, 12);
        // A null text draws the packed time through the canvas, and any other text draws the
        // string directly, so the two results can be compared pixel for pixel.
        if (text == null) {
            Game.call(race, "drawTime", image.getGraphics(), font, time, 0, 0, 20);
        } else {
            Game.call(font, "drawText", image.getGraphics(), text, 0, 0, 20);
        }
        int[] rgb = new int[100 * 12];
        // Returns the whole image as ARGB ints, row by row with a scan length of 100.
        image.getRGB(rgb, 0, 100, 0, 0, 100, 12);
        return rgb;
    }

    @Test
    public void packedTimesAddCompareAndPrintPadded() {
        // Fixes the packed form of 1 minute 5 seconds 250 ms as a single int.
        assertEquals(141562, time(1, 5, 250));
        // 1:50.700 plus 0:20.500 carries 1200 ms into a second and 71 s into a minute, giving
        // 2:11.200.
        assertEquals(time(2, 11, 200), call(race, "addTimes", time(1, 50, 700), time(0, 20, 500)));
        // 65250 ms is 65 s and 250 ms, that is 1:05.250.
        assertEquals(time(1, 5, 250), call(race, "timeFromMillis", 65250));
        // Each pair is one millisecond apart, crossing a minute, a second and no boundary in turn,
        // so isFaster must weigh every field.
        int[][] laterPairs = {{time(0, 59, 999), time(1, 0, 0)}, {time(1, 4, 999), time(1, 5, 0)}, {time(1, 5, 6), time(1, 5, 7)}};
        for (int[] pair : laterPairs) {
            assertTrue((Boolean) Game.call(race, "isFaster", pair[0], pair[1]));
            assertFalse((Boolean) Game.call(race, "isFaster", pair[1], pair[0]));
        }
        // Equal times are not faster, so the comparison is strict.
        assertFalse((Boolean) Game.call(race, "isFaster", time(1, 5, 7), time(1, 5, 7)));
        Object font = Game.get(race, "font");
        // Seconds are padded to two digits and milliseconds to three.
        assertArrayEquals(pixels(font, null, time(1, 5, 7)), pixels(font, "1:05:007", 0));
        assertArrayEquals(pixels(font, null, time(0, 10, 40)), pixels(font, "0:10:040", 0));
        // A zero time prints as a single dash.
        assertArrayEquals(pixels(font, null, 0), pixels(font, "-", 0));
    }

    static void press(char... keys) {
        for (char key : keys) {
            // Each key is pressed and then released; the cast passes the character's code as the
            // key code.
            Game.call(race, "keyPressed", (int) key);
            Game.call(race, "keyReleased", (int) key);
        }
    }

    static int poll() {
        // Returns the oldest unread event, or 0 when the ring is empty.
        return call(race, "pollKey");
    }

    @Test
    public void keyRingBufferKeepsTheNewestEventsInOrder() {
        char[] digits = {'0', '1', '3', '7', '9'};
        int[] events = {0x80001, 0x80002, 0x80008, 0x80080, 0x80200};
        // 21 presses cycle through the five digits; the first two are lost, so the ring holds the
        // newest 19.
        for (int i = 0; i < 21; i++) press(digits[i % 5]);
        // Polling yields presses 2 to 20 in the order they were made.
        for (int i = 2; i < 21; i++) assertEquals(events[i % 5], poll());
        assertEquals(0, poll());
        // Pressing 2 puts two events in the ring, read back below in this order.
        press('2');
        assertEquals(0x100404, poll());
        assertEquals(0x80004, poll());
        // Key code -7 adds no event to the ring.
        Game.call(race, "keyPressed", -7);
        assertEquals(0, poll());
        // Key code -3 shows only in keyState.
        Game.call(race, "keyPressed", -3);
        assertEquals(0x1000, Game.get(race, "keyState"));
        // clearKeys empties both the ring and keyState.
        Game.call(race, "clearKeys");
        assertEquals(0, poll());
        assertEquals(0, Game.get(race, "keyState"));
    }

    @Test
    public void keySequencesMatchOnlyInAListAndWhole() {
        Class<?> type = race.getClass();
        try {
            press('1', '0', '0', '4');
            // In mode 0 the sequence has no effect.
            assertFalse((Boolean) Game.get(type, "nitroOwned"));
            Game.set(race, "mode", 1);
            // The second 1 breaks the progress made by the first and does not count as a fresh
            // start, so the 0 0 4 after it completes nothing.
            press('1', '1', '0', '0', '4');
            assertFalse((Boolean) Game.get(type, "nitroOwned"));
            // each sequence keeps its own progress: the 1 ends 2 9 0 1 and starts 1 0 0 4
            press('2', '9', '0', '1');
            assertTrue((Boolean) Game.get(type, "repairOwned"));
            assertFalse((Boolean) Game.get(type, "nitroOwned"));
            press('0', '0', '4');
            assertTrue((Boolean) Game.get(type, "nitroOwned"));
        } finally {
            Game.set(race, "mode", 0);
            Game.set(type, "nitroOwned", false);
            Game.set(type, "repairOwned", false);
            Game.call(race, "clearKeys");
        }
    }

    @Test
    public void textIsLaidOutInLinesAndSpritesAndPaged() {
        Object font = Game.get(race, "font");
        Object sprites = Game.get(Game.canvas, "helpIcons");
        String text = "<spr=0;hal=1;>one two three four five six seven<pag>eight";
        // The layout is an int array: the total height at index 0, then records for sprites, lines
        // and page breaks, laid out to a width of 60.
        int[] layout = (int[]) Game.call(race, "layoutText", font, text, sprites, 60);
        // The sprite comes first, as a four-int record beginning with 1.
        assertArrayEquals(new int[] {1, 22, 0, 0}, new int[] {layout[1], layout[2], layout[3], layout[4]});
        int i = 5;
        int y = 16;
        int lineSpacing = (Integer) Game.get(font, "lineSpacing");
        StringBuilder words = new StringBuilder();
        // Each line record is five ints beginning with 0, with y at offset 2 and its text's start
        // and length at offsets 3 and 4; lines begin at y 16, below the sprite.
        while (layout[i] == 0) {
            assertEquals(y, layout[i + 2]);
            String line = text.substring(layout[i + 3], layout[i + 3] + layout[i + 4]);
            // No line is wider than the layout width.
            assertTrue(call(font, "stringWidth", line) <= 60);
            words.append(line).append(' ');
            y += lineSpacing;
            i += 5;
        }
        // At this width the words need more than one line.
        assertTrue(y > 16 + lineSpacing);
        assertEquals("one two three four five six seven ", words.toString());
        // A page break is a single int 2, followed directly by the line record for the next page.
        assertEquals(2, layout[i]);
        assertEquals(0, layout[i + 1]);
        assertEquals("eight", text.substring(layout[i + 4], layout[i + 4] + layout[i + 5]));
        // The total height is the y the loop reached plus one font height.
        assertEquals(y + (Integer) Game.get(font, "height"), layout[0]);
        // the last line, laid out again below a wrapped sprite, is kept
        int[] wrapped = (int[]) Game.call(race, "layoutText", font, "<spr=0;wrp=1;>abc defgh", sprites, 60);
        // The height, a four-int sprite record and two five-int line records make 15 ints.
        assertEquals(15, wrapped.length);
        // defgh starts at text index 18, after the 14-character tag and "abc ", and sits at y 16.
        assertArrayEquals(new int[] {0, 0, 16, 18, 5}, java.util.Arrays.copyOfRange(wrapped, 10, 15));

        // Loads this layout into the text page that paintText draws.
        Game.call(race, "setupText", 0, text, layout, font, sprites, 5);
        Image screen = Image.createImage(128, 128);
        Game.call(race, "paintText", screen.getGraphics(), 0, 0, 60, 100, false);
        // Painting the first page leaves the flags at 2.
        assertEquals(2, call(race, "getFlags"));
        Game.call(race, "keyPressed", Game.DOWN);
        Game.call(race, "handleKeys", 0);
        Game.call(race, "paintText", screen.getGraphics(), 0, 0, 60, 100, false);
        // Once DOWN is handled and the page is painted again, the flags read 1.
        assertEquals(1, call(race, "getFlags"));
        // Undoes the text page and key state this test set up.
        Game.call(race, "closeMenu");
        Game.call(race, "clearKeys");
    }

    static int nextPage(String text, int height) {
        Object font = Game.get(race, "font");
        Object sprites = Game.get(Game.canvas, "helpIcons");
        int[] layout = (int[]) Game.call(race, "layoutText", font, text, sprites, 60);
        Game.call(race, "setupText", 0, text, layout, font, sprites, 5);
        Game.call(race, "paintText", Image.createImage(128, 128).getGraphics(), 0, 0, 60, height, true);
        Game.call(race, "closeMenu");
        // After a page of the given height is painted, stack[1] holds the layout index where the
        // next page begins.
        return ((int[]) Game.get(race, "stack"))[1];
    }

    @Test
    public void aPageEndsAtTheFirstLineOrSpriteThatDoesNotFit() {
        // lines at y 0, 12 and 24 from layout index 1, 6 and 11, the sprite at y 36 from 16, a break at 25
        String text = "one two three four five six<spr=0;>seven<pag>eight";
        // The line at y 24 does not fit in 30, so the next page starts at its record, index 11.
        assertEquals(11, nextPage(text, 30));
        // In 40 all three lines fit but the sprite at y 36 does not, giving 16.
        assertEquals(16, nextPage(text, 40));
        // With room for everything, the page stops at the break at 25 and the next page starts
        // just past it, at 26.
        assertEquals(26, nextPage(text, 120));
    }

    @Test
    public void anAnimationPlayedOnceHoldsItsLastFrame() throws Exception {
        Object animation = Game.gameClass("Animation").getConstructors()[0].newInstance(null, 8, 8, 2);
        Game.call(animation, "setSequence", 0, 2, 100);
        Game.call(animation, "restart", 1);
        // Five steps of 100 run past the end of the sequence; the animation stays on frame 2 and
        // reports finished instead of wrapping.
        for (int i = 0; i < 5; i++) Game.call(animation, "advance", 100);
        assertEquals(2, Game.get(animation, "frame"));
        assertTrue((Boolean) Game.get(animation, "finished"));
    }

    @Test
    public void blocksAreReadWholeFromAStreamThatGivesOneByteAtATime() throws Exception {
        // Two blocks, each a big-endian int length followed by that many bytes.
        final byte[] data = {0, 0, 0, 3, 1, 2, 3, 0, 0, 0, 2, 4, 5};
        // Returns at most one byte per read, so readBytes must keep reading until a block is
        // complete.
        java.io.InputStream trickle = new java.io.InputStream() {
            int at;

            public int read() {
                // Masks to 0..255 so that byte values are not read as negative or as end of
                // stream.
                return at < data.length ? data[at++] & 0xff : -1;
            }

            public int read(byte[] b, int off, int len) {
                if (len == 0) return 0;
                int c = read();
                if (c < 0) return -1;
                b[off] = (byte) c;
                return 1;
            }
        };
        java.io.DataInputStream in = new java.io.DataInputStream(trickle);
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Game.call(race, "readBytes", in));
        // The second call starts exactly where the first block ended.
        assertArrayEquals(new byte[] {4, 5}, (byte[]) Game.call(race, "readBytes", in));
    }

    @Test
    public void theStartGridFacesAwayFromItsRowsForEachLineDirection() {
        int[] sin = (int[]) Game.get(Game.gameClass("Kart"), "sinTable"), cos = (int[]) Game.get(Game.gameClass("Kart"), "cosTable");
        // One start-line vector along each axis direction, scaled by 32 before it is passed.
        int[][] lines = {{64, 0}, {-64, 0}, {0, 64}, {0, -64}};
        for (int[] line : lines) {
            Game.call(race, "setupStartGrid", 512, 512, line[0] << 5, line[1] << 5);
            // laneSide is used as a heading index into the sine and cosine tables.
            int heading = (Integer) Game.get(race, "laneSide");
            int[] x = (int[]) Game.get(race, "laneX"), y = (int[]) Game.get(race, "laneY");
            // forward is (cos, -sin); the second row lies behind the first
            assertTrue(cos[heading] * (x[2] - x[0]) - sin[heading] * (y[2] - y[0]) < 0);
        }
    }

    /** A tank of the quiet canvas other than its player's, set on track 0 as the player's is in a race. */
    static Object kart() {
        Object[] cars = (Object[]) Game.get(race, "cars");
        // Picks whichever of the first two cars is not the player's.
        Object kart = cars[0] == Game.get(race, "playerCar") ? cars[1] : cars[0];
        Game.call(race, "loadLevel", 0);
        Game.set(kart, "driver", 0);
        // Positions are in sixteenths of a pixel, so this places the tank at (48, 120), below the
        // start line.
        Game.call(kart, "reset", 48 << 4, 120 << 4, 0);
        return kart;
    }

    static void moveTo(Object kart, int x, int y) {
        // x and y are given in pixels and shifted into sixteenths.
        Game.set(kart, "posX", x << 4);
        Game.set(kart, "posY", y << 4);
        // One update runs the lap and checkpoint logic for the new position.
        Game.call(kart, "update", race);
    }

    @Test
    public void aLapCountsForwardAndIsTakenBackOverTheLine() {
        // track 0's start line runs from (16, 96) to (80, 96), crossed upward
        Object kart = kart();
        int lapTotal = (Integer) Game.get(race, "lapTotal");
        int last = (Integer) Game.get(race, "checkpointCount") - 1;
        // Crossing upward from y 120 to 92 starts lap 0 on segment 0.
        moveTo(kart, 48, 92);
        assertEquals(0, Game.get(kart, "lapCount"));
        assertEquals(0, Game.get(kart, "segment"));
        assertEquals(1, Game.get(kart, "progress"));
        // Going back over the line to y 100 takes the lap back, sets the last segment and flags
        // wrong way.
        moveTo(kart, 48, 100);
        assertEquals(-1, Game.get(kart, "lapCount"));
        assertEquals(last, Game.get(kart, "segment"));
        assertTrue((Boolean) Game.get(kart, "wrongWay"));
        // Moving further back does not take a second lap.
        moveTo(kart, 48, 104);
        assertEquals(-1, Game.get(kart, "lapCount"));
        // With lapCount one short, crossing forward again clears wrong way but does not finish.
        Game.set(kart, "lapCount", lapTotal - 1);
        moveTo(kart, 48, 92);
        assertFalse((Boolean) Game.get(kart, "wrongWay"));
        assertFalse((Boolean) Game.get(kart, "finished"));

        // From a fresh reset, the same forward crossing with one lap left finishes the race.
        Game.call(kart, "reset", 48 << 4, 120 << 4, 0);
        Game.set(kart, "lapCount", lapTotal - 1);
        moveTo(kart, 48, 92);
        assertTrue((Boolean) Game.get(kart, "finished"));
    }

    @Test
    public void wallsStopATankAtTheirEdge() {
        Object kart = kart();
        Game.set(kart, "prevX", 20 << 4);
        Game.set(kart, "posX", 12 << 4);
        // The tank moved left from x 20 to 12 at 8 pixels per step.
        Game.set(kart, "velX", -8 << 4);
        assertTrue((Boolean) Game.call(kart, "collideWithTrack", race));
        int x = (Integer) Game.get(kart, "posX") >> 4;
        // It ends between the wall edge at 16 and its old x of 20, on a tile with bit 0x80 clear.
        assertTrue(x >= 16 && x <= 20);
        assertEquals(0, call(race, "tileAt", x >> 4, 120 >> 4) & 0x80);
        // A move right on open track from 40 to 44 reports no hit.
        Game.set(kart, "prevX", 40 << 4);
        Game.set(kart, "posX", 44 << 4);
        assertFalse((Boolean) Game.call(kart, "collideWithTrack", race));
    }

    @Test
    public void rankChangesOnlyAfterItHoldsForFourMoreFrames() {
        Object kart = ((Object[]) Game.get(race, "cars"))[1];
        Game.set(kart, "startGrid", 2);
        // With startGrid 2, the rank starts at 2 after the reset.
        Game.call(kart, "reset", 0, 0, 0);
        // Four reports of 3 are not enough.
        for (int i = 0; i < 4; i++) Game.call(kart, "updateRank", 3);
        assertEquals(2, Game.get(kart, "rank"));
        // The fifth in a row changes the rank.
        Game.call(kart, "updateRank", 3);
        assertEquals(3, Game.get(kart, "rank"));
        for (int i = 0; i < 3; i++) Game.call(kart, "updateRank", 4);
        // A single 3 breaks the run of 4s, so the count starts again.
        Game.call(kart, "updateRank", 3);
        for (int i = 0; i < 4; i++) Game.call(kart, "updateRank", 4);
        assertEquals(3, Game.get(kart, "rank"));
        // Only the fifth 4 in an unbroken row takes effect.
        Game.call(kart, "updateRank", 4);
        assertEquals(4, Game.get(kart, "rank"));
    }

    @Test
    public void actorPoolsReuseTheOldestAndTakeBackReleasedOnes() {
        Class<?> actor = Game.gameClass("Actor");
        // Live counts per pool type, in a static array that the pool methods update.
        int[] counts = (int[]) Game.get(actor, "poolCounts");
        Game.call(actor, "reset");
        try {
            Object[] shells = new Object[6];
            for (int i = 0; i < 6; i++) {
                shells[i] = Game.call(actor, "acquire", 2, race);
                // Gives each shell a distinct age, with shells[3] the oldest at 9.
                Game.set(shells[i], "age", i == 3 ? 9 : i);
            }
            assertEquals(6, counts[2]);
            // Pool 2 holds six, so when full, acquire hands back the one with the greatest age and
            // the count stays at 6.
            assertSame(shells[3], Game.call(actor, "acquire", 2, race));
            assertEquals(6, counts[2]);
            // Release drops both the pool count and the total active count to 5.
            Game.call(actor, "release", shells[1]);
            assertEquals(5, counts[2]);
            assertEquals(5, Game.get(actor, "activeCount"));
            // The released actor moves to slot 5, just past the live ones, and is the next one
            // acquired.
            assertSame(shells[1], ((Object[][]) Game.get(actor, "pools"))[2][5]);
            assertSame(shells[1], Game.call(actor, "acquire", 2, race));
        } finally {
            // Pools are static, so they are emptied again for the other tests.
            Game.call(actor, "reset");
        }
    }

    @Test
    public void sparksGoOutAroundTheTankAndKeepItsVelocity() {
        Class<?> actor = Game.gameClass("Actor");
        Object kart = kart();
        try {
            Game.call(actor, "reset");
            Game.set(kart, "itemType", 4);
            Game.set(kart, "itemReady", true);
            Game.set(kart, "velX", 160);
            // Using item 4 puts eight sparks in pool 7.
            assertTrue((Boolean) Game.call(kart, "useItem", race));
            Object[] sparks = ((Object[][]) Game.get(actor, "pools"))[7];
            assertEquals(8, ((int[]) Game.get(actor, "poolCounts"))[7]);
            int[] cos = (int[]) Game.get(Game.gameClass("Kart"), "cosTable");
            for (int i = 0; i < 8; i++) {
                // Spark i leaves at table angle 2i, its cosine scaled by 224/256 and added to the
                // tank's velX of 160; the shift binds after the multiply.
                assertEquals(160 + (224 * cos[2 * i] >> 8), Game.get(sparks[i], "velX"));
            }
        } finally {
            Game.call(actor, "reset");
        }
    }

    @Test
    public void aRaceEndsInItsLastOrderWithTimesScaledAndTheFastestTimeKept() {
        Object[] cars = (Object[]) Game.get(race, "cars");
        Object[] ranked = (Object[]) Game.get(race, "rankedCars");
        Object player = Game.get(race, "playerCar");
        Game.call(race, "loadLevel", 0);
        int place = 1;
        for (Object kart : cars) {
            // the player finished first; 2nd has just passed 3rd and its shown rank lags on 3
            int at = kart == player ? 0 : place++;
            ranked[at] = kart;
            Game.set(kart, "finished", at == 0);
            // The car at place 2 gets rank 3, and every other car's rank equals its place.
            Game.set(kart, "rank", at == 2 ? 3 : at);
            Game.set(kart, "lapCount", 1);
            Game.set(kart, "segment", 0);
            Game.set(kart, "segmentOffset", 0);
        }
        // Kept to show that finishRace does not re-sort by the lagging rank.
        Object[] order = ranked.clone();
        // a 2 minute 30 race, tanks half way round track 0's two laps
        Game.set(player, "finishTime", time(2, 30, 0));
        int[] best = (int[]) Game.get(race, "bestTimesPerTrack");
        best[0] = time(2, 0, 0);
        Game.set(race, "finishCount", 0);
        // The race clock reads 2:30.000.
        Game.set(race, "minuteCount", 2);
        Game.set(race, "secondCount", 30);
        Game.set(race, "millisCount", 0);
        Game.set(race, "saveFailed", true);
        Game.call(race, "finishRace");
        assertArrayEquals(order, ranked);
        // Each tank still racing gets the clock doubled for the remaining half, 5:00.000.
        for (int at = 1; at < 6; at++) assertEquals(time(5, 0, 0), Game.get(ranked[at], "finishTime"));
        // 2:30 is slower than the kept 2:00, so the best time stays.
        assertEquals(time(2, 0, 0), best[0]);
        Game.set(player, "finishTime", time(1, 50, 0));
        Game.call(race, "finishRace");
        // 1:50 beats 2:00 and replaces it.
        assertEquals(time(1, 50, 0), best[0]);
    }

    @Test
    public void boxesGiveItemsByRankOnlyWhenReady() {
        Object kart = ((Object[]) Game.get(race, "cars"))[2];
        Game.call(kart, "reset", 0, 0, 0);
        // A fresh reset leaves no item ready, so a box hit gives nothing; the cast makes the
        // varargs call pass one null argument.
        Game.call(kart, "onItemHit", (Object) null);
        assertEquals(0, Game.get(kart, "itemType"));
        Game.set(kart, "itemReady", true);
        Set<Integer> leader = new HashSet<Integer>();
        Set<Integer> last = new HashSet<Integer>();
        // Item choice is random, so 300 hits per rank are made to see every item each rank can
        // get.
        for (int i = 0; i < 300; i++) {
            Game.set(kart, "rank", 0);
            Game.call(kart, "onItemHit", (Object) null);
            leader.add((Integer) Game.get(kart, "itemType"));
            Game.set(kart, "rank", 5);
            Game.call(kart, "onItemHit", (Object) null);
            last.add((Integer) Game.get(kart, "itemType"));
        }
        // Item 3 never goes to the leader.
        assertFalse(leader.contains(3));
        assertTrue(leader.containsAll(java.util.Arrays.asList(1, 2, 4)));
        assertTrue(last.containsAll(java.util.Arrays.asList(1, 2, 3, 4)));
        // The leader and the last tank draw from different sets.
        assertNotEquals(leader, last);
    }
}
