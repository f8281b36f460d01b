/*
 * Plays the first mission's opening scene. Moving the player to x 125 starts script 0, which waits
 * for input behind a letterbox and walks actor 5 over. It then shows message 1025 with a portrait.
 * The right soft key skips to the script's wait state, and repeated select presses run the script
 * to its end, after which the keys move the player again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SceneTest {
    @Test
    public void aTriggerStartsASceneThatCanBeSkippedToItsWaitAndThenEnds() throws Exception {
        Phone phone = new Phone().toMenu().toMission(0);
        Object player = phone.player();
        Object speaker = phone.actor(5);
        Phone.place(player, 125, Phone.FLOOR, false);
        phone.frames(2);
        assertEquals(0, phone.i("GameCanvas", "currentScript"));
        assertTrue((Boolean) phone.get("GameCanvas", "waitingForInput"));
        assertEquals("letterbox", 40, phone.hud()[1]);
        // Runs up to 40 frames, stopping as soon as screenState leaves 0.
        for (int i = 0; i < 40 && phone.i("GameCanvas", "screenState") == 0; i++) {
            phone.frame();
        }
        assertEquals("the speaker walked to the player", 184, Phone.num(speaker, "posX"));
        assertEquals(11, phone.i("GameCanvas", "screenState"));
        assertEquals(1025, phone.i("GameCanvas", "messageId"));
        assertEquals("portrait", 1, phone.hud()[26]);
        phone.press(Phone.SOFT_RIGHT);
        // The skip changes the screen state but keeps script 0 running.
        assertEquals("skipped to the wait", 17, phone.i("GameCanvas", "screenState"));
        assertEquals(0, phone.i("GameCanvas", "currentScript"));
        phone.press('5');
        // Presses select up to 80 times, stopping once currentScript drops to -1, meaning no
        // script is running.
        for (int i = 0; i < 80 && phone.i("GameCanvas", "currentScript") >= 0; i++) {
            phone.press(Phone.SELECT);
        }
        assertEquals(-1, phone.i("GameCanvas", "currentScript"));
        assertEquals(232, Phone.num(speaker, "posX"));
        assertEquals(-1, Phone.num(player, "activeIndex"));
        int x = Phone.num(player, "posX");
        phone.frames(3);
        // Three frames come first so the held key starts from a settled state; four held frames
        // are expected to add 12 to posX.
        phone.hold(Phone.RIGHT, 4);
        assertEquals("the keys move the player again", x + 12, Phone.num(player, "posX"));
    }
}
