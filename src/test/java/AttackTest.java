/*
 * Checks both attack paths. A guard close in front facing away is knocked out without using
 * ammunition. A guard farther ahead facing the player is shot, which uses one round and counts
 * both stats. With no ammunition, pressing attack leaves the guard standing.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AttackTest {
    @Test
    public void knockOutFromBehindAndShootFromInFrontWhileThereIsAmmunition() throws Exception {
        Phone phone = new Phone().toMenu().toMission(0);
        Object player = phone.player();
        Object first = phone.actor(1);
        Object second = phone.actor(2);
        // Both face right and the player is 15 behind, under 24 with the same facing, so this is a
        // knock-out.
        Phone.place(first, 250, Phone.FLOOR, false);
        Phone.place(player, 235, Phone.FLOOR, false);
        phone.frame();
        phone.press(Phone.SELECT);
        assertEquals("knocked out", 1, Phone.num(first, "state"));
        // The knock-out's effect finishes while every effect slot is taken.
        while (phone.i("GameCanvas", "effectCount") < 20) {
            phone.call("GameCanvas", "addEffect", 1, 5, 0, 5, 0, 0);
        }
        phone.frames(30);
        assertEquals(0, phone.i("GameCanvas", "effectCount"));
        assertEquals(5, Phone.num(first, "action"));
        // Ammunition stays at 3 because a knock-out uses none.
        assertEquals(3, ((int[][]) phone.get("TileMap", "slotValues"))[3][0]);
        // Facing left at 120 ahead, beyond the 24 knock-out range but within 160, so it is shot.
        Phone.place(second, 480, Phone.FLOOR, true);
        Phone.place(player, 360, Phone.FLOOR, false);
        // The view follows, and the guard joins the actors in play.
        phone.frames(20);
        phone.press('5');
        assertEquals("shot", 1, Phone.num(second, "state"));
        assertEquals(2, ((int[][]) phone.get("TileMap", "slotValues"))[3][0]);
        assertEquals(1, phone.hud()[22]);
        assertEquals(2, phone.stats()[0]);
        assertEquals(1, phone.stats()[1]);
        ((int[][]) phone.get("TileMap", "slotValues"))[3][0] = 0;
        // Puts the guard back as a guard with no ammunition left.
        Phone.put(second, "state", 3);
        phone.press('5');
        assertEquals("no shot without ammunition", 3, Phone.num(second, "state"));
    }
}
