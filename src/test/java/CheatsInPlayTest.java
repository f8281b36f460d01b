/*
 * Plays mission 1 with cheat codes typed while paused, checking faster walking, health kept at 28
 * while a guard fires, and a level pass that ends the mission with entry 5 of scoreValues at 0.
 * Each code digit goes through Phone.press, so it costs two frames. After the first two codes,
 * three UPs and SELECT are expected to resume play on screen 4.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatsInPlayTest {
    @Test
    public void fastSpeedNoHitsAndLevelPassTypedInThePause() throws Exception {
        Phone phone = new Phone().toMenu().toMission(0);
        Object player = phone.player();
        phone.press(Phone.SOFT_RIGHT);
        phone.press('0', '6', '0', '3', '1', '0');
        phone.press('0', '6', '0', '3', '1', '8');
        phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals(4, phone.screenId());
        assertEquals(0x8a, phone.i("GameCanvas", "cheatMode"));
        int x = Phone.num(player, "posX");
        phone.hold(Phone.RIGHT, 3);
        // Three held frames add 18, 6 a frame, twice the 3 a frame that MovementTest sees without
        // cheats.
        assertEquals("fast speed", x + 18, Phone.num(player, "posX"));
        Phone.place(phone.actor(1), 250, Phone.FLOOR, true);
        Phone.place(player, 170, Phone.FLOOR, false);
        phone.frames(60);
        assertTrue((Boolean) phone.get("GameCanvas", "progressDone"));
        // GuardFireTest sees health fall to 24 within 26 frames of the same setup; here 60 frames
        // leave it at 28.
        assertEquals("no hits", 28, Phone.num(player, "health"));
        phone.press(Phone.SOFT_RIGHT);
        phone.press('0', '6', '0', '3', '1', '9');
        phone.press(Phone.UP, Phone.SELECT);
        assertEquals("level pass", 9, phone.i("GameCanvas", "screenState"));
        // Frames run until the screen leaves play screen 4, at most 40, and it must then be on
        // screen 8.
        for (int i = 0; i < 40 && phone.screenId() == 4; i++) {
            phone.frame();
        }
        assertEquals(8, phone.screenId());
        assertEquals("cheats void the score", 0, ((int[]) phone.get("GameCanvas", "scoreValues"))[5]);
    }
}
