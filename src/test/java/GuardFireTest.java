/*
 * Puts a guard at x 250 facing left toward the player at 170 in mission 1. The alarm is full after
 * 14 frames, health then falls from 28 to 24 over 12 frames, and it reaches 0 with lost screen 6
 * within 100 frames. The right soft key retries through screen 9, which after 12 frames restores
 * health, the player's x of 40, the guard near its start at 260 and a zero progressValue.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GuardFireTest {
    @Test
    public void withTheAlarmFullGuardsShootUntilThePlayerDiesAndRetryResetsTheMission() throws Exception {
        Phone phone = new Phone().toMenu().toMission(0);
        Object player = phone.player();
        Object guard = phone.actor(1);
        Phone.place(guard, 250, Phone.FLOOR, true);
        Phone.place(player, 170, Phone.FLOOR, false);
        phone.frames(14);
        assertTrue("easy: 8 a frame", (Boolean) phone.get("GameCanvas", "progressDone"));
        assertEquals(28, Phone.num(player, "health"));
        // Health stays whole while the alarm fills and only then falls, by 4 over these 12 frames.
        phone.frames(12);
        assertEquals(24, Phone.num(player, "health"));
        for (int i = 0; i < 100 && phone.screenId() == 4; i++) {
            phone.frame();
        }
        assertEquals(0, Phone.num(player, "health"));
        assertEquals("mission lost", 6, phone.screenId());
        phone.frames(40);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, phone.screenId());
        phone.frames(12);
        assertEquals(4, phone.screenId());
        assertEquals(28, Phone.num(player, "health"));
        assertEquals(40, Phone.num(player, "posX"));
        assertTrue("the guard patrols from its start again", Math.abs(Phone.num(guard, "posX") - 260) < 10);
        assertEquals(0, phone.i("GameCanvas", "progressValue"));
    }
}
