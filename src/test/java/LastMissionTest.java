/*
 * Plays list row 5 and works the objective with DOWN held after moving to x 600. hudTimers[24]
 * reads 100 after 100 frames, and the objective, actor 3, goes from state 5 to 23 on frame 210.
 * Dismissing the message and leaving play, then two presses of key 5, reach main-menu screen 3
 * with subScreen 88, and save bytes 3 and 4 hold 2 and 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The last mission's objective is worked on by holding down; it unlocks the next difficulty. */
public class LastMissionTest {
    @Test
    public void workingTheVaultEndsTheGameWithCreditsAndTheNextDifficulty() throws Exception {
        Phone phone = new Phone().toMenu().toMission(5);
        Object player = phone.player();
        Phone.put(phone.actor(1), "state", 1);
        Phone.put(phone.actor(2), "state", 1);
        // Moving to x 560 first and running 40 frames lets the view and actors follow, as in
        // ItemsTest, before stepping onto the objective.
        Phone.place(player, 560, Phone.FLOOR, false);
        phone.frames(40);
        Phone.place(player, 600, Phone.FLOOR, false);
        phone.down(Phone.DOWN);
        phone.frames(100);
        assertEquals("the bar fills", 100, phone.hud()[24]);
        // Frames 100 plus 109 leave the objective in state 5; the 210th frame, run before DOWN is
        // released, changes it.
        phone.frames(109);
        assertEquals(5, Phone.num(phone.actor(3), "state"));
        phone.frame();
        phone.up(Phone.DOWN);
        assertEquals("done after 210 frames", 23, Phone.num(phone.actor(3), "state"));
        assertEquals(3, phone.i("GameCanvas", "screenState"));
        phone.press(Phone.SELECT);
        for (int i = 0; i < 40 && phone.screenId() == 4; i++) {
            phone.frame();
        }
        phone.press('5', '5');
        assertEquals(3, phone.screenId());
        assertEquals("credits", 88, phone.i("GameCanvas", "subScreen"));
        byte[] save = (byte[]) phone.get("GameCanvas", "saveData");
        assertEquals(2, save[3]);
        assertEquals(1, save[4]);
    }
}
