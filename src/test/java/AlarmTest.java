/*
 * Drives a mission through the Phone helper with saveData[2] set to 3. The player crouches in a
 * shadow cell in front of a guard and stays unseen, then stands and is seen until the alarm ends
 * the mission. A retry sets the player back to x 40, and a second alarm leaves no retry.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** At the hardest difficulty one strike ends the mission and there is one retry. */
public class AlarmTest {
    @Test
    public void hiddenInShadowUnseenThenTheAlarmEndsTheMissionAndRetriesRunOut() throws Exception {
        Phone phone = new Phone().toMenu();
        ((byte[]) phone.get("GameCanvas", "saveData"))[2] = 3;
        phone.toMission(0);
        Object player = phone.player();
        Object guard = phone.actor(1);
        // Shadow cells: tiles 12 and 13 of the floor row, x 192 to 223.
        Phone.place(guard, 250, Phone.FLOOR, true);
        Phone.place(player, 200, Phone.FLOOR, false);
        // Holding down crouches the player, which hides it on a shadow cell.
        phone.down(Phone.DOWN);
        phone.frames(10);
        assertEquals("crouched in shadow", 0, phone.i("GameCanvas", "progressValue"));
        phone.up(Phone.DOWN);
        phone.frames(3);
        assertEquals("standing, seen", 48, phone.i("GameCanvas", "progressValue"));
        phone.frames(3);
        assertEquals(1, phone.i("GameCanvas", "strikeCount"));
        assertEquals(15, phone.i("GameCanvas", "screenState"));
        assertEquals("too many alarms", 73, phone.i("GameCanvas", "messageId"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(9, phone.screenId());
        phone.frames(12);
        assertEquals(4, phone.screenId());
        assertEquals(1, phone.i("GameCanvas", "retryCount"));
        assertEquals("set back", 40, Phone.num(player, "posX"));
        assertEquals(1, phone.stats()[4]);
        // Places both actors again to repeat the alarm on the last try.
        Phone.place(guard, 250, Phone.FLOOR, true);
        Phone.place(player, 200, Phone.FLOOR, false);
        phone.frames(6);
        assertEquals(15, phone.i("GameCanvas", "screenState"));
        phone.press(Phone.SOFT_RIGHT);
        assertEquals("no retries left", 4, phone.screenId());
        phone.press(Phone.SOFT_LEFT);
        assertEquals(3, phone.screenId());
    }
}
