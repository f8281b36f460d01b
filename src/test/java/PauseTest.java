/*
 * Walks the pause list of mission 1 on one Phone. SELECT on the first row resumes, two downs open
 * help, and the next row toggles sound. The row two up from sound asks for confirmation, and its
 * first choice says no. Retry then goes through screen 9 back to play with retryCount 1, and the
 * main-menu and exit rows lead to screens 3 and 1003.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PauseTest {
    /**
     * Returns the list shown now, so assertSame can tell which static item list is current.
     */
    int[] items(Phone phone) throws Exception {
        return (int[]) phone.get("GameCanvas", "currentItems");
    }

    @Test
    public void pauseResumesRetriesHelpsSwitchesSoundAndLeaves() throws Exception {
        Phone phone = new Phone().toMenu().toMission(0);
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(7, phone.screenId());
        assertSame(phone.get("GameCanvas", "s_pauseItems"), items(phone));
        phone.press(Phone.SELECT);
        assertEquals("resume", 4, phone.screenId());
        phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals("help", 93, phone.i("GameCanvas", "subScreen"));
        // Leaving help returns to the pause list, and one down reaches sound, labelled 20 while
        // music is off.
        phone.press(Phone.SOFT_LEFT, Phone.DOWN);
        assertEquals(20, phone.item());
        phone.press(Phone.SELECT);
        assertEquals("sound on", 19, phone.item());
        phone.press(Phone.UP, Phone.UP, Phone.SELECT);
        assertEquals("are you sure", 91, phone.item());
        phone.press(Phone.SELECT);
        assertEquals("no: back to the pause list", 24, phone.item());
        phone.press(Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals("retry", 9, phone.screenId());
        phone.frames(12);
        assertEquals(4, phone.screenId());
        assertEquals(1, phone.i("GameCanvas", "retryCount"));
        phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals("main menu", 3, phone.screenId());
        phone.toMission(0);
        // The exit row is one up from the top and the main-menu row two up; both ask first and
        // take UP then SELECT as yes.
        phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.SELECT, Phone.UP, Phone.SELECT);
        assertEquals("exit screen", 1003, phone.screenId());
    }
}
