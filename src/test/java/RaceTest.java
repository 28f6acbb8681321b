/*
 * Drives tank select, cup select, a full race, items, pausing and typed key codes through Game,
 * checking the fields of the canvas and the karts by reflection. The race test steers the player's
 * tank with Game.drive until it finishes; the others leave or end the race through the pause menu.
 * Typed codes set static flags on the canvas class, so the last test clears them in a finally
 * block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 3, 4, 5, 7 and 12: tank and cup select, the race, pause and the key codes. */
public class RaceTest {
    static Object player() {
        return Game.get("playerCar");
    }

    static int kind() {
        return (Integer) Game.get(player(), "kind");
    }

    @Test
    public void tankSelectSlidesThroughTheSixTanksAndPicks() {
        Game.mainMenu();
        Game.choose(0);
        Game.awaitState(10);
        // kind wraps over six values: RIGHT adds one, and two LEFTs from there land one below the
        // first; for example, 0 goes to 1 and then to 5.
        int first = kind();
        Game.key(Game.RIGHT);
        Game.awaitState(10);
        assertEquals((first + 1) % 6, kind());
        Game.key(Game.LEFT);
        Game.awaitState(10);
        Game.key(Game.LEFT);
        Game.awaitState(10);
        assertEquals((first + 5) % 6, kind());
        assertEquals(kind(), Game.get("playerIndex"));
        Game.command(Game.commandLabel(1));
        Game.awaitState(Game.MENU);
        // Backing out and entering again keeps the last tank, since toCupSelect confirms with FIRE
        // without moving.
        Game.toCupSelect();
        assertEquals((first + 5) % 6, kind());
    }

    @Test
    public void cupSelectGoesRoundTheFourCupsAndStartsOne() {
        Game.mainMenu();
        Game.toCupSelect();
        byte[] tracks = (byte[]) Game.get(Game.canvas.getClass(), "trackIndices");
        // LEFT from cup 0 wraps to 3, whose four track names come from trackIndices entries 4 * 3
        // + i, that is 12 to 15.
        Game.key(Game.LEFT);
        assertEquals(3, Game.get("cupIndex"));
        assertEquals(Game.call(Game.canvas, "readStringAt", "/cups.bin", 3), Game.get("cupName"));
        String[] names = (String[]) Game.get("trackNames");
        for (int i = 0; i < 4; i++) {
            assertEquals(Game.call(Game.canvas, "readStringAt", "/tracks.bin", (int) tracks[12 + i]), names[i]);
        }
        Game.key(Game.RIGHT);
        Game.key(Game.RIGHT);
        assertEquals(1, Game.get("cupIndex"));
        Game.command(Game.commandLabel(1));
        Game.awaitState(10);
        Game.key(Game.FIRE);
        Game.awaitState(12);
        // After leaving, cup select starts again at cup 0, so one RIGHT picks cup 1, whose first
        // track is trackIndices[4].
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        Game.awaitState(2);
        assertEquals((int) tracks[4], Game.get("trackId"));
        assertEquals(0, Game.get("raceStage"));
    }

    @Test
    public void raceRunsFromCountdownToTheFinishAfterItsLaps() {
        Game.mainMenu();
        Game.toCupSelect();
        Game.key(Game.FIRE);
        List<Integer> seen = new ArrayList<Integer>();
        while (Game.state() != Game.RACE) {
            // Polling every 5 ms records each distinct state once, so the countdown must pass
            // through 2, 3 and 4 in that order.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != Game.state()) seen.add(Game.state());
            Game.sleep(5);
        }
        assertEquals(Arrays.asList(2, 3, 4), seen);
        Object car = player();
        Game.key(Game.DOWN);
        assertEquals(0, Game.get(car, "throttle"));
        Game.key(Game.UP);
        assertTrue((Integer) Game.get(car, "throttle") > 0);
        // Without a typed code, key 3 gives no item; keyCodesTypedInAMenu shows it giving item 2
        // once the codes are typed.
        Game.key('3');
        assertEquals(0, Game.get(car, "itemType"));
        Game.drive();
        assertEquals(Game.RACE_RESULTS, Game.state());
        int laps = ((byte[]) Game.get(Game.canvas.getClass(), "lapCounts"))[(Integer) Game.get("trackId")];
        assertEquals(laps, Game.get(car, "lapCount"));
        assertTrue((Boolean) Game.get(car, "finished"));
        assertEquals(Game.message(19), Game.get("lapText"));
        for (Object kart : (Object[]) Game.get("cars")) {
            // progress above 8 for every kart shows that all of them moved, not only the player.
            assertTrue((Integer) Game.get(kart, "progress") > 8);
        }
        Game.awaitState(Game.PLAYER_PLACE);
    }

    @Test
    public void itemsAreUsedWithFire() {
        Game.mainMenu();
        Game.startCup(0);
        Object car = player();
        long end = System.currentTimeMillis() + 30000;
        while (!(Boolean) Game.get(car, "itemReady") && System.currentTimeMillis() < end) Game.drive(1);
        assertTrue((Boolean) Game.get(car, "itemReady"));
        int item = (Integer) Game.get(car, "itemType");
        // actorOfItem maps itemType 0 to 4 onto an Actor pool index, for example item 1 to
        // poolCounts[1]; the array is read again after FIRE to see its count rise.
        int[] actorOfItem = {2, 1, 3, 4, 7};
        int[] counts = (int[]) Game.get(Game.gameClass("Actor"), "poolCounts");
        int before = counts[actorOfItem[item]];
        Game.key(Game.FIRE);
        assertTrue(counts[actorOfItem[item]] > before);
        assertEquals(0, Game.get(car, "itemType"));
    }

    @Test
    public void pauseOpensFromTheRaceAndFromTheHost() {
        Game.mainMenu();
        Game.startCup(0);
        Game.command(Game.commandLabel(2));
        Game.awaitState(Game.MENU);
        assertEquals(2, Game.get("listId"));
        int progress = (Integer) Game.get(player(), "progress");
        Game.choose(8);
        Game.awaitState(Game.TEXT_PAGE);
        Game.command(Game.commandLabel(1));
        Game.awaitState(Game.MENU);
        assertEquals(2, Game.get("listId"));
        int volume = (Integer) Game.get("volume");
        Game.choose(volume > 0 ? 9 : 10);
        assertEquals(255 - volume, Game.get("volume"));
        // Unchanged progress after the help page and the sound toggle shows that the race stands
        // still while paused.
        assertEquals(progress, Game.get(player(), "progress"));
        Game.choose(12);
        Game.awaitState(Game.RACE);
        // pauseApp from the host switches to the pause list at once, as the next line checks
        // without waiting.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(Game.MENU, Game.state());
        assertEquals(2, Game.get("listId"));
        Game.choose(12);
        Game.awaitState(Game.RACE);
        Displayable canvas = Game.display().getCurrent();
        Game.display().setCurrent(new Form("another screen"));
        Game.awaitState(Game.MENU);
        Game.display().setCurrent(canvas);
        assertEquals(2, Game.get("listId"));
        // with no race of the cup finished, leaving goes straight to the main menu
        Game.choose(13);
        assertEquals(0, Game.get("listId"));
        assertEquals(0, Game.get("raceStage"));
    }

    @Test
    public void keyCodesTypedInAMenu() {
        Game.mainMenu();
        Class<?> race = Game.canvas.getClass();
        Game.type("1004");
        Game.type("2901");
        assertTrue((Boolean) Game.get(race, "nitroOwned"));
        assertTrue((Boolean) Game.get(race, "repairOwned"));
        // Codes 1004 and 2901 set both owned flags but leave resetRequested unset.
        assertFalse((Boolean) Game.get(race, "resetRequested"));
        try {
            Game.startCup(0);
            Object car = player();
            Game.key('3');
            Game.key('3');
            assertEquals(2, Game.get(car, "itemType"));
            Game.key(Game.FIRE);
            assertEquals(2, Game.get(car, "itemType"));
            Object other = ((Object[]) Game.get("cars"))[(Integer) Game.get(car, "kind") == 0 ? 1 : 0];
            Game.set(other, "posX", Game.get(car, "posX"));
            Game.set(other, "posY", Game.get(car, "posY"));
            // With both karts at one position, collideWith returns false while these codes are
            // set.
            assertFalse((Boolean) Game.call(car, "collideWith", other));
            Game.finishByCode();
            assertNotEquals(Game.get(car, "lapCount"), Game.get("lapTotal"));
            assertTrue((Boolean) Game.get(car, "finished"));
        } finally {
            // The flags are static on the canvas class, so they are cleared even when an assertion
            // fails.
            Game.set(race, "nitroOwned", false);
            Game.set(race, "repairOwned", false);
        }
    }
}
