/*
 * Sets save byte 1 to 3 so that the mission list, opened from the entry right of 1024, shows three
 * rows. Then toMission starts list rows 4 and 5, which load levelIndex 5 with tileVariant 1 and
 * levelIndex 6 in bonusMode. Between the two, the pause list's main-menu row and its yes lead back
 * to screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionListTest {
    @Test
    public void listShowsUnlockedMissionsAndRowsFourAndFiveLoadFiveAndSix() throws Exception {
        Phone phone = new Phone().toMenu();
        byte[] save = (byte[]) phone.get("GameCanvas", "saveData");
        // The list shows as many rows as this byte holds, here 3, as getVisibleItemCount confirms.
        save[1] = 3;
        phone.press(Phone.RIGHT, Phone.SELECT);
        assertSame(phone.get("GameCanvas", "s_missionItems"), phone.get("GameCanvas", "currentItems"));
        assertEquals(3, phone.call("GameCanvas", "getVisibleItemCount"));
        phone.press(Phone.SOFT_LEFT);
        phone.toMission(4);
        assertEquals(5, phone.i("GameCanvas", "levelIndex"));
        assertEquals("tile palette 1", 1, phone.i("GameCanvas", "tileVariant"));
        // Pause, main menu, yes; then the last row.
        phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals(3, phone.screenId());
        phone.toMission(5);
        assertEquals(6, phone.i("GameCanvas", "levelIndex"));
        assertTrue("bonus mission", (Boolean) phone.get("GameCanvas", "bonusMode"));
    }
}
