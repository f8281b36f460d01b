/*
 * Plays the mission of list row 1 with actors 1 and 2 set to state 1. Items are taken by moving
 * the player onto them and running frames. A visit to the objective at x 600 with one item brings
 * screenState 3 and objective state 5, which SELECT dismisses. With five items it reaches state
 * 23, and SELECT leads through screenState 9 to stats screen 8, then back to the mission list.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Mission 2 asks for five items: the objective says what is missing, then ends the mission. */
public class ItemsTest {
    @Test
    public void itemsCountTowardsTheObjectiveWhichEndsTheMissionWithItsScore() throws Exception {
        Phone phone = new Phone().toMenu().toMission(1);
        Object player = phone.player();
        Phone.put(phone.actor(1), "state", 1);
        Phone.put(phone.actor(2), "state", 1);
        Object objective = phone.actor(8);
        Phone.place(player, 100, Phone.FLOOR, false);
        phone.frame();
        // The item at x 100 is taken in the single frame after the move; it counts both in
        // itemCount and in statValues[2].
        assertEquals(1, Phone.num(player, "itemCount"));
        assertEquals(1, phone.stats()[2]);
        assertEquals("the HUD shows n/5", 20, phone.hud()[11]);
        // Near the objective first, so that the view and its actors follow.
        Phone.place(player, 560, Phone.FLOOR, false);
        phone.frames(40);
        Phone.place(player, 600, Phone.FLOOR, false);
        phone.frames(2);
        assertEquals(3, phone.i("GameCanvas", "screenState"));
        assertEquals(1, phone.hud()[14]);
        assertEquals("not done with one item", 5, Phone.num(objective, "state"));
        phone.press(Phone.SELECT);
        assertEquals(0, phone.i("GameCanvas", "screenState"));
        // The other four items, each as an x and a feet y; 143 stands on the platform whose top is
        // at y 144, and FLOOR is 191.
        int[][] items = { { 260, 143 }, { 380, Phone.FLOOR }, { 480, Phone.FLOOR }, { 440, 143 } };
        for (int[] item : items) {
            Phone.place(player, item[0], item[1], false);
            phone.frames(40);
        }
        assertEquals(5, Phone.num(player, "itemCount"));
        Phone.place(player, 600, Phone.FLOOR, false);
        phone.frames(2);
        assertEquals(23, Phone.num(objective, "state"));
        phone.press(Phone.SELECT);
        assertEquals(9, phone.i("GameCanvas", "screenState"));
        for (int i = 0; i < 40 && phone.screenId() == 4; i++) {
            phone.frame();
        }
        assertEquals("stats", 8, phone.screenId());
        int[] scores = (int[]) phone.get("GameCanvas", "scoreValues");
        assertEquals(5000, scores[2]);
        assertEquals(4000, scores[5]);
        // Two presses of key 5 leave the stats screen for main-menu screen 3, with the mission
        // list current and its next row selected.
        phone.press('5', '5');
        assertEquals(3, phone.screenId());
        assertSame(phone.get("GameCanvas", "s_missionItems"), phone.get("GameCanvas", "currentItems"));
        assertEquals("the next mission is chosen", 2, phone.i("GameCanvas", "selectedIndex"));
        byte[] save = (byte[]) phone.get("GameCanvas", "saveData");
        // Save byte 1 goes from the 1 that toMission writes to 3 after this mission.
        assertEquals(3, save[1]);
        // The 9000 equals the two entries just checked, 5000 plus 4000.
        assertEquals(9000, phone.call("GameCanvas", "getScore", 1, 0));
    }
}
