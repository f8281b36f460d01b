import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
}
