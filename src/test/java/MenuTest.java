/*
 * Drives the main menu, help pages, options list and quit through keys and soft-key commands,
 * checking the canvas's list, cursor and page fields after each step. Entries are reached by label
 * index through Game.choose, which presses DOWN until the cursor is on the wanted entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2, 8, 9 and 11: the main menu, help, options and quit. */
public class MenuTest {
    static int selected() {
        return (Integer) Game.get("selected");
    }

    @Test
    public void mainMenuMovesWithWrapAndChooses() {
        Game.mainMenu();
        int last = Game.menuItems().length - 1;
        assertEquals(Game.menuText(2), Game.menuItems()[last]);
        assertEquals(0, selected());
        // UP on the first entry wraps to the last, and DOWN from there wraps back to 0.
        Game.key(Game.UP);
        assertEquals(last, selected());
        Game.key(Game.DOWN);
        assertEquals(0, selected());
        Game.key(Game.DOWN);
        assertEquals(1, selected());
        Game.key(Game.UP);
        // left soft chooses, as FIRE does
        Game.command(Game.commandLabel(0));
        // State 10 is the one Game.toCupSelect waits for after choosing entry 0, so the left soft
        // key ran entry 0.
        Game.awaitState(10);
        Game.command(Game.commandLabel(1));
        Game.awaitState(Game.MENU);
    }

    @Test
    public void helpPagesWithItsIconsAndClosesWithRightSoft() {
        Game.mainMenu();
        Game.choose(8);
        Game.awaitState(Game.TEXT_PAGE);
        assertEquals(Game.message(5), Game.get("text"));
        Object tank = ((Object[]) Game.get("helpIcons"))[0];
        int frame = (Integer) Game.get(tank, "frame");
        Game.sleep(300);
        assertNotEquals(frame, Game.get(tank, "frame"));
        int pages = 1;
        // Bit 2 of getFlags stays set while another page follows; odd counts press DOWN and even
        // ones FIRE, so both must turn the page: DOWN, FIRE, DOWN, FIRE leave depth 4, and the
        // loop ends with pages at 5.
        while (((Integer) Game.call(Game.canvas, "getFlags") & 2) != 0 && pages < 10) {
            Game.key(pages % 2 == 0 ? Game.FIRE : Game.DOWN);
            assertEquals(pages++, Game.get("depth"));
        }
        assertEquals(5, pages);
        Game.key(Game.UP);
        assertEquals(3, Game.get("depth"));
        Game.command(Game.commandLabel(1));
        Game.awaitState(Game.MENU);
        assertEquals(0, Game.get("listId"));
    }

    @Test
    public void optionsToggleSoundBrowseRecordsAndShowAbout() {
        Game.mainMenu();
        Game.choose(7);
        assertEquals(3, Game.get("listId"));
        int volume = (Integer) Game.get("volume");
        Game.choose(volume > 0 ? 9 : 10);
        assertEquals(255 - volume, Game.get("volume"));
        Game.choose(volume > 0 ? 10 : 9);
        assertEquals(volume, Game.get("volume"));

        Game.choose(1);
        Game.awaitState(40);
        assertEquals(0, Game.get("cupIndex"));
        // Each RIGHT or LEFT steps one record page, with states 40 and 41 alternating; LEFT from
        // cup 1's state-40 page lands on state 41 with cupIndex 0.
        Game.key(Game.RIGHT);
        Game.awaitState(41);
        Game.key(Game.RIGHT);
        Game.awaitState(40);
        assertEquals(1, Game.get("cupIndex"));
        Game.key(Game.LEFT);
        Game.awaitState(41);
        assertEquals(0, Game.get("cupIndex"));
        Game.command(Game.commandLabel(1));
        Game.awaitState(Game.MENU);

        Game.choose(7);
        Game.choose(3);
        Game.awaitState(92);
        int scroll = (Integer) Game.get("scrollY");
        Game.sleep(300);
        // scrollY falling over 300 ms shows that state 92 scrolls its text up by itself.
        assertTrue((Integer) Game.get("scrollY") < scroll);
        Game.key(Game.FIRE);
        Game.awaitState(Game.MENU);
        assertEquals(3, Game.get("listId"));
        Game.choose(15);
        assertEquals(0, Game.get("listId"));
    }

    @Test
    public void quitAsksFirstThenSavesAndEnds() throws Exception {
        Game.mainMenu();
        Game.choose(2);
        assertEquals(1, Game.get("listId"));
        // Quit opens list 1 with the cursor on its second entry, and FIRE there returns to the
        // main menu without ending.
        assertEquals(1, selected());
        Game.key(Game.FIRE);
        assertEquals(0, Game.get("listId"));
        Game.choose(2);
        // The stores are deleted first, so the single record found afterwards was written while
        // quitting.
        MIDletBridge.getRecordStoreManager().deleteStores();
        Game.choose(4);
        long end = System.currentTimeMillis() + 5000;
        while (Game.running() && System.currentTimeMillis() < end) Game.sleep(20);
        assertFalse(Game.running());
        assertFalse((Boolean) Game.get("running"));
        RecordStore store = RecordStore.openRecordStore("RS", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
