/*
 * Plays cups through the Game driver and checks how race points become cup standings, records and
 * the two endings. Each test starts a cup from the main menu and ends races with
 * Game.finishByCode, which the first test shows leaves the player first, then reads the canvas's
 * fields by reflection in each state it waits for. The third test leaves a cup for the menu and
 * restarts the MIDlet in the same host, then checks that the volume, the best times and the cup in
 * progress come back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.Test;

/** Jobs 6 and 10: results, cup standings and endings; saving and continuing a cup. */
public class CupTest {
    /**
     * Reads an int field of a game object by reflection; the cast fails if the field holds
     * anything but an Integer.
     */
    static int field(Object kart, String name) {
        return (Integer) Game.get(kart, name);
    }

    @Test
    public void aCupOfFourRacesCountsPointsAndEndsOnThePodium() {
        Game.mainMenu();
        int cup = 1;
        Game.startCup(cup);
        // trackIndices holds four tracks per cup, so cup 1's races are entries 4 to 7; for example
        // race 2 is tracks[4 * 1 + 2] = tracks[6].
        byte[] tracks = (byte[]) Game.get(Game.canvas.getClass(), "trackIndices");
        int[] points = (int[]) Game.get(Game.canvas.getClass(), "positionPoints");
        Object player = Game.get("playerCar");
        for (int race = 0; race < 4; race++) {
            Game.awaitState(Game.RACE);
            assertEquals((int) tracks[4 * cup + race], Game.get("trackId"));
            // Identity maps keep each kart apart, and cupPoints are snapshotted before the race so
            // the CUP_RESULTS check can add this race's points to them.
            Map<Object, Integer> banked = new IdentityHashMap<Object, Integer>();
            for (Object kart : (Object[]) Game.get("cars")) banked.put(kart, field(kart, "cupPoints"));
            Game.finishByCode();
            Game.awaitState(Game.PLAYER_PLACE);
            assertEquals(player, ((Object[]) Game.get("rankedCars"))[0]);
            Map<Object, Integer> won = new IdentityHashMap<Object, Integer>();
            for (Object kart : (Object[]) Game.get("cars")) won.put(kart, field(kart, "racePoints"));
            assertEquals(points[0], (int) won.get(player));
            Game.awaitState(Game.CUP_RESULTS);
            for (Object kart : (Object[]) Game.get("cars")) {
                // By CUP_RESULTS each kart's racePoints have been added to its cupPoints and reset
                // to 0.
                assertEquals(banked.get(kart) + won.get(kart), field(kart, "cupPoints"));
                assertEquals(0, field(kart, "racePoints"));
            }
            Object[] standing = (Object[]) Game.get("scoreCars");
            // scoreCars is ordered by cup points, highest first, and each kart's standing is its
            // index; ties may fall either way, since the check is >=.
            for (int i = 0; i < 6; i++) {
                assertEquals(i, field(standing[i], "standing"));
                if (i > 0) assertTrue(field(standing[i - 1], "cupPoints") >= field(standing[i], "cupPoints"));
            }
            assertNotEquals(0, ((int[]) Game.get("bestTimesPerTrack"))[tracks[4 * cup + race]]);
            Game.key(Game.FIRE);
        }
        // After the fourth results, FIRE leads to state 30 rather than another race; 40 points
        // equals four first places only if positionPoints[0] is 10, which the second test's single
        // win scoring 10 also shows.
        Game.awaitState(30);
        assertEquals(40, ((int[]) Game.get("bestScores"))[cup]);
        assertEquals(0, ((int[]) Game.get("bestPlaces"))[cup]);
        assertEquals(field(player, "cupTime"), ((int[]) Game.get("bestCupTimes"))[cup]);
        Object winner = ((Object[]) Game.get("scoreCars"))[0];
        int x = field(winner, "posX");
        Game.sleep(300);
        assertNotEquals(x, field(winner, "posX"));
        Game.key(Game.FIRE);
        Game.awaitState(Game.MENU);
        // The first menu entry is label 0 again, not label 12, which the third test shows while a
        // cup is in progress.
        assertEquals(Game.menuText(0), Game.menuItems()[0]);
    }

    @Test
    public void aCupEndedBelowThirdGetsTheOtherEndingAndNoTrophy() {
        Game.mainMenu();
        int cup = 3;
        Game.startCup(cup);
        // the cup's last race, with three rivals far ahead on points
        Game.set(Game.canvas, "raceStage", 3);
        Object player = Game.get("playerCar");
        int rivals = 0;
        // Because of the short-circuit &&, rivals++ runs only for non-player karts, so exactly
        // three rivals get 50 points and the player, with 10, ends fourth (standing 3).
        for (Object kart : (Object[]) Game.get("cars")) {
            if (kart != player && rivals++ < 3) Game.set(kart, "cupPoints", 50);
        }
        Game.finishByCode();
        Game.awaitState(Game.PLAYER_PLACE);
        Game.key(Game.FIRE);
        Game.awaitState(Game.CUP_RESULTS);
        assertEquals(3, field(player, "standing"));
        assertEquals(-1, ((int[]) Game.get("bestPlaces"))[cup]);
        assertEquals(10, ((int[]) Game.get("bestScores"))[cup]);
        Game.key(Game.FIRE);
        Game.awaitState(31);
        int x = field(player, "posX");
        Game.sleep(300);
        assertNotEquals(x, field(player, "posX"));
        Game.key(Game.FIRE);
        Game.awaitState(Game.MENU);
    }

    @Test
    public void aCupLeftForTheMenuIsSavedAndContinuedAtTheNextStart() {
        Game.mainMenu();
        int cup = 2;
        Game.startCup(cup);
        Game.finishByCode();
        Game.awaitState(Game.PLAYER_PLACE);
        Game.key(Game.FIRE);
        Game.awaitState(Game.CUP_RESULTS);
        int track = (Integer) Game.get("trackId");
        int time = ((int[]) Game.get("bestTimesPerTrack"))[track];
        Game.key(Game.FIRE);
        Game.awaitState(Game.RACE);
        Game.command(Game.commandLabel(2));
        Game.awaitState(Game.MENU);
        // The label index follows the volume: 255 gives 10 - 1 = label 9, which MenuTest shows
        // setting the volume to 0.
        Game.choose(10 - (Integer) Game.get("volume") / 255);
        assertEquals(0, Game.get("volume"));
        Game.choose(14);
        assertEquals(5, Game.get("listId"));
        assertEquals(Game.menuText(16), Game.get("popupText"));
        Game.key(Game.FIRE);
        assertEquals(2, Game.get("listId"));
        Game.choose(14);
        Game.choose(4);
        assertEquals(0, Game.get("listId"));
        assertEquals(Game.menuText(12), Game.menuItems()[0]);
        // the record pages, browsed and closed, leave the cup in progress as it was
        for (int visit = 0; visit < 2; visit++) {
            // The record pages move cupIndex, here to 1, which the cup in progress also uses;
            // leaving by the back command restores it to 2.
            Game.choose(7);
            Game.choose(1);
            Game.awaitState(40);
            Game.key(Game.RIGHT);
            Game.key(Game.RIGHT);
            Game.awaitState(40);
            assertEquals(1, Game.get("cupIndex"));
            if (visit == 0) {
                Game.command(Game.commandLabel(1));
                Game.awaitState(Game.MENU);
                assertEquals(cup, Game.get("cupIndex"));
            }
        }

        // the game ends on a record page and is saved as it ends
        Game.restart();
        assertEquals(0, Game.get("volume"));
        assertEquals(time, ((int[]) Game.get("bestTimesPerTrack"))[track]);
        assertEquals(Game.menuText(12), Game.menuItems()[0]);
        // Label 12 continues the saved cup, whose standings return with the player's 10 points;
        // the countdown states 2, 3 and 4 are accepted too, since any of them may already be
        // showing when the track is read.
        Game.choose(12);
        Game.awaitState(Game.CUP_RESULTS);
        assertEquals(10, field(((Object[]) Game.get("scoreCars"))[0], "cupPoints"));
        Game.key(Game.FIRE);
        Game.awaitState(2, 3, 4, Game.RACE);
        byte[] tracks = (byte[]) Game.get(Game.canvas.getClass(), "trackIndices");
        assertEquals((int) tracks[4 * cup + 1], Game.get("trackId"));
        Game.awaitState(Game.RACE);
        Game.command(Game.commandLabel(2));
        Game.awaitState(Game.MENU);
        Game.choose(13);
        assertEquals(4, Game.get("listId"));
        assertEquals(Game.menuText(17), Game.get("popupText"));
        Game.choose(4);
        assertEquals(0, Game.get("raceStage"));
        assertEquals(Game.menuText(0), Game.menuItems()[0]);
        // The volume is 0 here, and label 10 raises it to 255, as MenuTest shows; label 15 then
        // returns to the main menu.
        Game.choose(7);
        Game.choose(10);
        Game.choose(15);
    }
}
