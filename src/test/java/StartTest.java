/*
 * Checks the start sequence. Screen 1002 comes first; after 21 frames the left soft key turns
 * music on and shows screen 0, which 50 frames later gives way to screen 3 with item 1024. The
 * second test replaces the splash's player with a proxy whose start throws, then later removes its
 * logo and player. The splash must still advance through each of these and reach screen 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest {
    @Test
    public void soundQuestionSplashThenMenu() throws Exception {
        Phone phone = new Phone();
        assertEquals(1002, phone.screenId());
        phone.frames(21);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, phone.screenId());
        phone.frames(50);
        assertEquals(3, phone.screenId());
        assertTrue(((Boolean) phone.get("GameCanvas", "musicEnabled")).booleanValue());
        assertEquals(1024, phone.item());
    }

    @Test
    public void splashGoesOnWhenItsMusicFailsToStartOrItsPicturesAreMissing() throws Exception {
        Phone phone = new Phone();
        Object splash = phone.get("GameCanvas", "splashScreen");
        // A dynamic Player whose start throws MediaException and whose other methods all return
        // null.
        Phone.put(splash, "player", Proxy.newProxyInstance(Player.class.getClassLoader(), new Class<?>[] { Player.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("start")) {
                        throw new MediaException("busy");
                    }
                    return null;
                }));
        phone.frames(21);
        phone.press(Phone.SOFT_LEFT);
        phone.frames(3);
        // The frame counter reads 4, so the failed start did not halt the splash.
        assertEquals("frames advance", 4, Phone.num(splash, "frame"));
        Phone.put(splash, "logoImage", null);
        Phone.put(splash, "player", null);
        phone.frames(50);
        // With no logo and no player left, the splash still hands over to screen 3.
        assertEquals(3, phone.screenId());
    }
}
