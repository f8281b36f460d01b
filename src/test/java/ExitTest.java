/*
 * Checks the exit entry of the main menu. The centre key does not answer its question, the right
 * soft key opens screen 1003, and that screen's left soft key gives the portal address to the
 * emulator. Its right soft key then ends the MIDlet, seen as the static instance becoming null.
 * Both waits poll every 50 ms, at most 40 times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.app.ui.Message;

public class ExitTest {
    @Test
    public void exitAsksThenTheExitScreenLinksOrQuits() throws Exception {
        final List<String> said = new ArrayList<String>();
        // Each emulator message's text is kept so that the portal address can be looked for in it.
        Message.addListener((level, title, text, error) -> said.add(text));
        Phone phone = new Phone().toMenu();
        phone.press(Phone.LEFT, Phone.SELECT);
        assertEquals(21, phone.i("GameCanvas", "m_lastChoice"));
        phone.press(Phone.SELECT);
        assertEquals("the centre key does not answer", 3, phone.screenId());
        phone.press(Phone.SOFT_RIGHT);
        assertEquals(1003, phone.screenId());
        phone.press(Phone.SOFT_LEFT);
        for (int i = 0; i < 40 && said.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(said.toString(), said.toString().contains("http://www.portal.example"));
        phone.press(Phone.SOFT_RIGHT);
        for (int i = 0; i < 40 && phone.get("GloftSCDA", "instance") != null; i++) {
            Thread.sleep(50);
        }
        assertNull(phone.get("GloftSCDA", "instance"));
    }
}
