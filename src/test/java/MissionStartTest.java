/*
 * Follows New game: SELECT then the right soft key start loading screen 5. Its loadStep passes 90
 * before play screen 4 appears within 400 frames. The curtain timer hudTimers[25] starts at 2 and
 * reads -1 twelve frames later. Three pixels of the frame drawn into Phone's screen image are then
 * checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MissionStartTest {
    @Test
    public void newGameLoadsMissionOneBehindAnOpeningCurtain() throws Exception {
        Phone phone = new Phone().toMenu();
        phone.press(Phone.SELECT, Phone.SOFT_RIGHT);
        assertEquals(5, phone.screenId());
        int loaded = 0;
        for (int i = 0; i < 400 && phone.screenId() == 5; i++) {
            loaded = Math.max(loaded, phone.i("GameCanvas", "loadStep"));
            phone.frame();
        }
        assertEquals(4, phone.screenId());
        assertTrue(loaded > 90);
        assertEquals(0, phone.i("GameCanvas", "levelIndex"));
        assertEquals("opening curtain", 2, ((int[]) phone.get("GameCanvas", "hudTimers"))[25]);
        phone.frames(12);
        assertEquals("curtain done", -1, ((int[]) phone.get("GameCanvas", "hudTimers"))[25]);
        // The floor under the player, the player, and the HUD's health bar.
        assertEquals(0x7A5A3A, phone.pixel(40, 200 - phone.i("GameCanvas", "cameraY")));
        assertEquals(0x3060C0, phone.pixel(40 - phone.i("GameCanvas", "cameraX"), 180 - phone.i("GameCanvas", "cameraY")));
        assertEquals(0x20C020, phone.pixel(7, 185));
    }
}
