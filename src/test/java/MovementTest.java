/*
 * Drives the player of mission 1 by keys on one shared Phone. Tests run in name order, so each
 * starts where the last left the player: walking, jumping, crouching, the left wall and a
 * platform. The last two tests call loaded objects directly: a Sprite's frame count and animation
 * steps, and drawTile's three transforms drawn side by side into a 48 by 16 image.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The player in mission 1 (its triggers taken out) and the sprites the mission loaded. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MovementTest {
    static Phone phone;
    static Object player;

    @BeforeClass
    public static void start() throws Exception {
        phone = new Phone().toMenu().toMission(0);
        // Only actors whose state is 6 are changed, to 1; all others keep their state.
        for (Object actor : (Object[]) phone.get("Actor", "actors")) {
            if (Phone.num(actor, "state") == 6) {
                Phone.field(actor.getClass(), "state").set(actor, 1);
            }
        }
        player = phone.player();
    }

    static int x() throws Exception {
        return Phone.num(player, "posX");
    }

    static int y() throws Exception {
        return Phone.num(player, "posY");
    }

    @Test
    public void aWalksAndTheViewLooksAhead() throws Exception {
        int x0 = x();
        int camera = phone.i("GameCanvas", "cameraX");
        phone.hold(Phone.RIGHT, 10);
        // Ten frames with RIGHT held move 30, 3 a frame; two frames of key 4 then move back 6 and
        // turn the player left.
        assertEquals(x0 + 30, x());
        assertFalse((Boolean) Phone.of(player, "facingLeft"));
        assertTrue(phone.i("GameCanvas", "cameraX") > camera);
        phone.hold('4', 2);
        assertEquals(x0 + 24, x());
        assertTrue((Boolean) Phone.of(player, "facingLeft"));
    }

    @Test
    public void bJumpsAndLandsOnTheFloor() throws Exception {
        phone.press(Phone.UP);
        int top = y();
        for (int i = 0; i < 20; i++) {
            phone.frame();
            top = Math.min(top, y());
        }
        // The jump peaks 56 above FLOOR, at y 135, and lands back on FLOOR within the 20 frames.
        assertEquals(Phone.FLOOR - 56, top);
        assertEquals(Phone.FLOOR, y());
        assertTrue((Boolean) Phone.invoke(player.getClass(), player, "isOnGround"));
    }

    @Test
    public void cCrouches() throws Exception {
        int x0 = x();
        // With DOWN and RIGHT both held, action 11 keeps the player in place and bounds[1] becomes
        // -16.
        phone.down(Phone.DOWN);
        phone.down(Phone.RIGHT);
        phone.frames(3);
        assertEquals(11, Phone.num(player, "action"));
        assertEquals(-16, ((int[]) Phone.of(player, "bounds"))[1]);
        assertEquals("no walking while crouched", x0, x());
        phone.up(Phone.DOWN);
        phone.up(Phone.RIGHT);
        phone.frames(2);
        // Two frames after both keys are released, action is back to 0.
        assertEquals(0, Phone.num(player, "action"));
    }

    @Test
    public void dStopsAtTheWall() throws Exception {
        phone.hold(Phone.LEFT, 40);
        // Forty frames at 3 a frame is more than the walk needs, so x ends at the wall limit.
        assertEquals("left wall ends at 16, the player is 6 to each side", 22, x());
    }

    @Test
    public void eLandsOnAPlatformAndFallsOffItsEdge() throws Exception {
        // Platform: tiles 8 to 11 of row 9, so x 128 to 191 and its top at y 144.
        Phone.place(player, 104, Phone.FLOOR, false);
        phone.down(Phone.RIGHT);
        phone.press(Phone.UP);
        phone.frames(4);
        phone.up(Phone.RIGHT);
        phone.frames(20);
        assertEquals(143, y());
        assertTrue((Boolean) Phone.invoke(player.getClass(), player, "isOnGround"));
        // At x 190, near the platform's right end at 191, six frames of walking right leave the
        // platform, and the player falls back to FLOOR.
        Phone.place(player, 190, 143, false);
        phone.hold(Phone.RIGHT, 6);
        assertFalse((Boolean) Phone.invoke(player.getClass(), player, "isOnGround"));
        phone.frames(20);
        assertEquals(Phone.FLOOR, y());
    }

    @Test
    public void spritesFollowTheMaskAndAnimationStepsWrap() throws Exception {
        Object[] sprites = (Object[]) phone.get("Sprite", "sprites");
        assertNotNull(sprites[0]);
        assertNull("not in the map's mask", sprites[7]);
        assertNotNull("added by the loader", sprites[9]);
        Object hud = sprites[18];
        // For sprite 18, getFrameCount(2) is 8, and getFrameIndex(9, step) differs between steps 0
        // and 1 but gives step 0's frame again at step 2, so that animation wraps after two steps.
        assertEquals(8, Phone.invoke(hud.getClass(), hud, "getFrameCount", 2));
        Object f0 = Phone.invoke(hud.getClass(), hud, "getFrameIndex", 9, 0);
        Object f1 = Phone.invoke(hud.getClass(), hud, "getFrameIndex", 9, 1);
        assertFalse(f0.equals(f1));
        assertEquals(f0, Phone.invoke(hud.getClass(), hud, "getFrameIndex", 9, 2));
    }

    @Test
    public void tilesMirrorAndFlip() throws Exception {
        // drawTile gets destination x 16 * transform, so transforms 0, 1 and 2 fill columns 0 to
        // 15, 16 to 31 and 32 to 47.
        Object wall = ((Object[]) phone.get("GameCanvas", "layerSprites"))[1];
        Image image = Image.createImage(48, 16);
        Graphics g = image.getGraphics();
        for (int transform = 0; transform < 3; transform++) {
            Phone.invoke(wall.getClass(), wall, "drawTile", g, 0, 0, 16 * transform, 0, transform);
        }
        int mark = 0x6A7078;
        // The mark is at the top left of tile 0, the top right of tile 1 (mirrored) and the bottom
        // left of tile 2 (flipped); each plain point must hold the other colour.
        int[][] marked = { { 0, 0 }, { 31, 0 }, { 32, 15 } };
        int[][] plain = { { 15, 0 }, { 16, 0 }, { 32, 0 } };
        int[] rgb = new int[1];
        for (int i = 0; i < 3; i++) {
            image.getRGB(rgb, 0, 1, marked[i][0], marked[i][1], 1, 1);
            assertEquals("transform " + i, mark, rgb[0] & 0xffffff);
            image.getRGB(rgb, 0, 1, plain[i][0], plain[i][1], 1, 1);
            assertEquals("transform " + i, 0x3A4048, rgb[0] & 0xffffff);
        }
    }
}
