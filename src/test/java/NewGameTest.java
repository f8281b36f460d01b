/*
 * Checks that New game records its progress in the record store and erases it only once confirmed.
 * Starting on easy sets save byte 1 to 1, and loadSave reads 1 back after memory is zeroed. After
 * play and a return to the main menu, the left soft key cancels and byte 1 stays 1. The right soft
 * key erases it to 0, which loadSave reads back over a 5 written in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameAsksBeforeErasingProgressWhichTheStoreKeeps() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.press(Phone.SELECT);
        // SELECT on the first entry opens the save-slot list, whose two rows getVisibleItemCount
        // reports.
        assertSame(phone.get("GameCanvas", "s_saveSlotItems"), phone.get("GameCanvas", "currentItems"));
        assertEquals(2, phone.call("GameCanvas", "getVisibleItemCount"));
        // Easy starts mission 1 and records the progress.
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(5, phone.screenId());
        byte[] save = (byte[]) phone.get("GameCanvas", "saveData");
        assertEquals(1, save[1]);
        // The byte is zeroed in memory first, so a 1 after loadSave can only come from the store.
        save[1] = 0;
        phone.call("GameCanvas", "loadSave");
        assertEquals("read back from record store SC4", 1, save[1]);
        for (int i = 0; i < 400 && phone.screenId() != 4; i++) {
            phone.frame();
        }
        // Pause, main menu, yes.
        phone.frames(20);
        // Here four downs reach the pause list's main-menu row, which other tests reach with two
        // ups, and the following UP and SELECT answer yes.
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        phone.press(Phone.UP, Phone.SELECT);
        assertEquals(3, phone.screenId());
        phone.press(Phone.LEFT, Phone.SELECT);
        assertEquals(1024, phone.i("GameCanvas", "m_lastChoice"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1024, phone.item());
        assertEquals(1, save[1]);
        // The right soft key confirms, and byte 1 is 0 as soon as the save-slot list is shown
        // again.
        phone.press(Phone.SELECT, Phone.SOFT_RIGHT);
        assertSame(phone.get("GameCanvas", "s_saveSlotItems"), phone.get("GameCanvas", "currentItems"));
        assertEquals(0, save[1]);
        save[1] = 5;
        // Writing 5 and reloading shows that the store holds 0 as well.
        phone.call("GameCanvas", "loadSave");
        assertEquals("erased in the store too", 0, save[1]);
    }
}
