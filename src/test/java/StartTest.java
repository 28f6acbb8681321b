/*
 * Drives the game's start from launch. One test watches the state step through loading into the
 * main menu and checks the menu's entries. The other swaps in a record store manager that refuses
 * every store, restarts, and expects the save-failed page. It puts the host's manager back in a
 * finally block, so later tests can save again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MicroEmulator;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.RecordStoreImpl;

/** Job 1: the start, from the logo to the main menu, or to the save-failed page. */
public class StartTest {
    @Test
    public void loadsStepByStepIntoTheMainMenu() {
        Game.launch();
        List<Integer> seen = new ArrayList<Integer>();
        // Polls every 5 ms for up to 30 s.
        long end = System.currentTimeMillis() + 30000;
        while (Game.state() != Game.MENU && System.currentTimeMillis() < end) {
            int state = Game.state();
            // Only a change is recorded, so a state held over many polls appears once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != state) seen.add(state);
            Game.sleep(5);
        }
        seen.add(Game.state());
        // Loading states 64 to 67 must come in order, with none skipped, before the menu.
        assertEquals(Arrays.asList(64, 65, 66, 67, Game.MENU), seen);
        // The menu lists four entries, taken from message indexes 0, 8, 7 and 2.
        assertArrayEquals(new String[] {Game.menuText(0), Game.menuText(8), Game.menuText(7), Game.menuText(2)},
                Game.menuItems());
    }

    /** A host whose record store can be neither read nor written. */
    static class NoRecordStore implements RecordStoreManager {
        public String getName() { return "none"; }
        public void deleteRecordStore(String name) throws RecordStoreException { throw new RecordStoreException(); }
        /**
         * Every open fails, so the game can neither load nor save.
         */
        public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
            throw new RecordStoreException("no room");
        }
        public String[] listRecordStores() { return new String[0]; }
        public void saveChanges(RecordStoreImpl store) { }
        public int getSizeAvailable(RecordStoreImpl store) { return 0; }
        public void init(MicroEmulator emulator) { }
        public void deleteStores() { }
        public void setRecordListener(ExtendedRecordListener listener) { }
        public void fireRecordStoreListener(int type, String name) { }
    }

    @Test
    public void showsTheSaveFailedPageWhenNoRecordCanBeKept() {
        Game.start();
        Common host = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager kept = host.getRecordStoreManager();
        // Swapped in before the restart so that loading meets the failure.
        host.setRecordStoreManager(new NoRecordStore());
        try {
            Game.restart();
        } finally {
            host.setRecordStoreManager(kept);
        }
        assertEquals(Game.TEXT_PAGE, Game.state());
        // The page shows message 12, and saveFailed is set.
        assertEquals(Game.message(12), Game.get("text"));
        assertTrue((Boolean) Game.get("saveFailed"));
        // Command 1 on this page leads to the main menu.
        Game.command(Game.commandLabel(1));
        Game.awaitState(Game.MENU);
    }
}
