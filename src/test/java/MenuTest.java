/*
 * Runs every main-menu test on one Phone started once, in method-name order. Each test walks back
 * to entry 1024 so that the next one starts there. walk presses one key repeatedly and records the
 * selected entry after each press, which lets the ring of entries be compared in both directions.
 * The other tests open sound, more games, help, high scores and about, and type a cheat code,
 * reading GameCanvas statics by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/** The main menu and the screens it opens; each test starts and ends on the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * One emulator serves the whole class, so statics such as musicEnabled and saveData carry from
     * test to test.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone().toMenu();
    }

    /**
     * Entry i of the result is the item id selected after i + 1 presses, read from currentItems at
     * selectedIndex.
     */
    int[] walk(int key, int steps) throws Exception {
        int[] seen = new int[steps];
        for (int i = 0; i < steps; i++) {
            phone.press(key);
            seen[i] = phone.item();
        }
        return seen;
    }

    @Test
    public void eightItemsMissionsSkippedWhileNothingIsUnlocked() throws Exception {
        assertEquals(1024, phone.item());
        // Seven RIGHT presses come back to 1024, so seven entries are reachable, and LEFT visits
        // them in reverse; keys 6 and 4 move like RIGHT and LEFT.
        assertArrayEquals(new int[] { 20, 1058, 93, 1028, 1026, 21, 1024 }, walk(Phone.RIGHT, 7));
        assertArrayEquals(new int[] { 21, 1026, 1028, 93, 1058, 20, 1024 }, walk(Phone.LEFT, 7));
        assertArrayEquals(new int[] { 20, 1058 }, walk('6', 2));
        walk('4', 2);
    }

    @Test
    public void soundItemSwitchesMusicAndLabel() throws Exception {
        phone.press(Phone.RIGHT, Phone.SELECT);
        // SELECT on entry 20 turned on the music that toMenu leaves off, and the label became 19.
        assertEquals(19, phone.item());
        assertTrue(((Boolean) phone.get("GameCanvas", "musicEnabled")).booleanValue());
        // Key 5 works like SELECT here, turning music off and the label back to 20.
        phone.press('5');
        assertEquals(20, phone.item());
        assertFalse(((Boolean) phone.get("GameCanvas", "musicEnabled")).booleanValue());
        phone.press(Phone.LEFT);
    }

    @Test
    public void moreGamesHandsThePortalToThePhone() throws Exception {
        final List<String> said = new ArrayList<String>();
        Message.addListener((level, title, text, error) -> said.add(text));
        // Entry 1058, two to the right of 1024, sends the portal address to the emulator, seen as
        // a message.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.SELECT);
        for (int i = 0; i < 40 && said.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertTrue(said.toString(), said.toString().contains("http://www.portal.example"));
        phone.press(Phone.LEFT, Phone.LEFT);
    }

    @Test
    public void helpHasThreePages() throws Exception {
        // Four LEFT presses follow the ring 21, 1026, 1028 and 93, ending on help.
        walk(Phone.LEFT, 4);
        assertEquals(93, phone.item());
        phone.press(Phone.SELECT);
        assertEquals(93, phone.i("GameCanvas", "subScreen"));
        int[] pages = new int[4];
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
            pages[i] = phone.i("GameCanvas", "scrollPage");
        }
        phone.press(Phone.UP);
        pages[3] = phone.i("GameCanvas", "scrollPage");
        // The first down shows page 1, the second page 2, and a third stays on 2 as the last page;
        // UP goes back to 1.
        assertArrayEquals(new int[] { 1, 2, 2, 1 }, pages);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.i("GameCanvas", "subScreen"));
        assertEquals(93, phone.item());
        walk(Phone.RIGHT, 4);
    }

    @Test
    public void highScoresShowTheTotalPerDifficulty() throws Exception {
        byte[] save = (byte[]) phone.get("GameCanvas", "saveData");
        // Mission 0 and mission 5 at difficulty 1: 300 and 40.
        save[(0 + 7) * 3 + 5 + 2] = (byte) 300;
        // Each mission has three save bytes starting at (mission + 7) * 3 + 5: 26 to 28 for
        // mission 0 and 41 to 43 for mission 5.
        save[(0 + 7) * 3 + 5 + 1] = 1;
        save[(5 + 7) * 3 + 5 + 2] = 40;
        walk(Phone.LEFT, 3);
        phone.press(Phone.SELECT);
        assertEquals(1028, phone.i("GameCanvas", "subScreen"));
        // strings[34] holds the total for the difficulty shown: 0 for index 0, and 340 once RIGHT
        // moves m_submenuIndex to 1.
        assertEquals("0", ((String[]) phone.get("GameCanvas", "strings"))[34]);
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.i("GameCanvas", "m_submenuIndex"));
        assertEquals("340", ((String[]) phone.get("GameCanvas", "strings"))[34]);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // Three downs stop at scrollOffset 2 and one up returns to 1, so the list moves one row a
        // press up to a limit of 2.
        assertEquals(2, phone.i("GameCanvas", "scrollOffset"));
        phone.press(Phone.UP);
        assertEquals(1, phone.i("GameCanvas", "scrollOffset"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1028, phone.item());
        walk(Phone.RIGHT, 3);
    }

    @Test
    public void aboutScrollsWithTheSuiteVersion() throws Exception {
        String version = null;
        // The expected version comes from the MIDlet-Version line of the JAD the emulator runs;
        // substring(15) drops the 15-character key with its colon.
        for (String line : Files.readAllLines(Paths.get("target/gloftscda.jad"))) {
            if (line.startsWith("MIDlet-Version:")) {
                version = line.substring(15).trim();
            }
        }
        walk(Phone.LEFT, 2);
        phone.press(Phone.SELECT);
        assertEquals(1026, phone.i("GameCanvas", "subScreen"));
        String about = (String) phone.call("GameCanvas", "getString", 1047);
        assertTrue(about, about.contains("Version " + version));
        int top = phone.i("GameCanvas", "listY");
        // Ten frames move listY up by 40, 4 pixels a frame.
        phone.frames(10);
        assertEquals(top - 40, phone.i("GameCanvas", "listY"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1026, phone.item());
        walk(Phone.RIGHT, 2);
    }

    @Test
    public void cheatCodeTogglesItsMessage() throws Exception {
        // Typed on the main menu, the code makes the low seven bits of cheatMode 4 and shows its
        // name in strings[34]; typed again, it clears them.
        phone.press('0', '6', '0', '3', '1', '9');
        assertEquals(4, phone.i("GameCanvas", "cheatMode") & 0x7f);
        assertEquals("level pass", ((String[]) phone.get("GameCanvas", "strings"))[34]);
        phone.press('0', '6', '0', '3', '1', '9');
        assertEquals(0, phone.i("GameCanvas", "cheatMode") & 0x7f);
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(1024, phone.item());
    }
}
