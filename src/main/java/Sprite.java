import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into modules (rectangles), frames made of modules and animations made of frames.
 * Data: ubyte palettes, per palette ushort length + PNG; ubyte modules, per module short x, y, w, h;
 * ubyte frames, per frame ubyte parts, per part ubyte module, short dx, short dy.
 */
public final class Sprite {
    public static Sprite[] sprites;
    public static Image[] images;

    // Transform 1 mirrors, 2 flips, 3 does both; MIDP's codes for the same.
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
    /**
     * One table per kind: 0 for transformed frame parts, 1 for transformed tiles, 3 for frames
     * drawn with cached set.
     */
    private static final Hashtable[] caches = new Hashtable[4];
    /**
     * A size of 0, the default, makes every lookup start a new table, so nothing is kept until
     * setCacheSize.
     */
    private static final int[] cacheSizes = new int[4];
    private static Sprite[] loading;
    private static int loadIndex;

    public Image[] palettes;
    public short[] modules;
    public short[][] frames;
    public byte[][] animations;
    public Image[][] moduleImages;

    /**
     * Reads the next /image entry into sprites[i] when bit i of the mask is set and skips it
     * otherwise; false once every entry is read.
     */
    public static boolean loadNext(DataInputStream in, long mask) throws IOException {
        // A new sprites array restarts the count at entry 0.
        if (loading != sprites) {
            loading = sprites;
            loadIndex = 0;
        }
        int length = in.readUnsignedShort();
        // The mask covers entries 0 to 63, one bit each.
        if ((mask & 1L << loadIndex) != 0) {
            sprites[loadIndex] = new Sprite();
            sprites[loadIndex].load(in);
            // images[i] holds the sprite's first palette.
            images[loadIndex] = sprites[loadIndex].palettes[0];
        } else {
            in.skip(length);
        }
        return ++loadIndex < sprites.length;
    }

    /**
     * Reads /anim: per sprite a ushort length, ubyte animation count, and per animation a ubyte
     * step count and a frame number per step; entries of sprites not loaded are skipped.
     */
    public static void loadAnimations(DataInputStream in, long mask) throws IOException {
        for (int i = 0; i < sprites.length; i++) {
            int length = in.readUnsignedShort();
            // Entries not in the mask, or whose sprite is null, are skipped by their length.
            if ((mask & 1L << i) == 0 || sprites[i] == null) {
                in.skip(length);
                continue;
            }
            byte[][] animations = new byte[in.readUnsignedByte()][];
            for (int a = 0; a < animations.length; a++) {
                animations[a] = new byte[in.readUnsignedByte()];
                // Frame numbers are bytes, read back with & 0xFF, so they range from 0 to 255.
                in.readFully(animations[a]);
            }
            sprites[i].animations = animations;
        }
    }

    public void load(DataInputStream in) throws IOException {
        this.palettes = new Image[in.readUnsignedByte()];
        for (int i = 0; i < this.palettes.length; i++) {
            byte[] png = new byte[in.readUnsignedShort()];
            in.readFully(png);
            this.palettes[i] = Image.createImage(png, 0, png.length);
        }
        // Four shorts per module, x, y, width and height, found at module * 4.
        this.modules = new short[in.readUnsignedByte() * 4];
        for (int i = 0; i < this.modules.length; i++) {
            this.modules[i] = in.readShort();
        }
        this.frames = new short[in.readUnsignedByte()][];
        for (int f = 0; f < this.frames.length; f++) {
            // Three shorts per part: module, dx, dy.
            short[] parts = new short[in.readUnsignedByte() * 3];
            for (int i = 0; i < parts.length; i += 3) {
                parts[i] = (short) in.readUnsignedByte();
                parts[i + 1] = in.readShort();
                parts[i + 2] = in.readShort();
            }
            this.frames[f] = parts;
        }
    }

    /**
     * Cuts every module of palettes 0 to lastPalette into an Image of its own, since tiles are
     * drawn again at every scroll.
     */
    public void buildFrames(int lastPalette) {
        // A lastPalette past the end is cut down: 1 with a single palette builds palette 0 only.
        int count = Math.min(lastPalette + 1, this.palettes.length);
        this.moduleImages = new Image[count][this.modules.length / 4];
        for (int p = 0; p < count; p++) {
            for (int m = 0; m < this.modules.length / 4; m++) {
                this.moduleImages[p][m] = cut(p, m, 0);
            }
        }
    }

    private Image cut(int palette, int module, int transform) {
        int i = module * 4;
        return Image.createImage(this.palettes[palette], this.modules[i], this.modules[i + 1], this.modules[i + 2],
                this.modules[i + 3], TRANSFORMS[transform]);
    }

    private Image cached(int kind, int palette, int module, int transform) {
        // A full table is thrown away whole rather than trimmed.
        if (caches[kind] == null || caches[kind].size() >= cacheSizes[kind]) {
            caches[kind] = new Hashtable();
        }
        // hashCode tells sprites apart within the one table all of them share.
        String key = hashCode() + "/" + palette + "/" + module + "/" + transform;
        Image image = (Image) caches[kind].get(key);
        if (image == null) {
            image = cut(palette, module, transform);
            caches[kind].put(key, image);
        }
        return image;
    }

    /**
     * One module with its top-left corner at x, y; transform 1 mirrors, 2 flips.
     */
    public void drawTile(Graphics g, int module, int palette, int x, int y, int transform) {
        // Untransformed tiles need buildFrames to have covered this palette.
        Image image = transform == 0 ? this.moduleImages[palette][module] : cached(1, palette, module, transform);
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * A frame around its anchor x, y; a flip mirrors the offsets of its parts as well.
     */
    public void drawFrame(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame, int palette, boolean cached) {
        short[] parts = this.frames[frame];
        int transform = (flipX ? 1 : 0) | (flipY ? 2 : 0);
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i] * 4;
            int w = this.modules[m + 2];
            int h = this.modules[m + 3];
            // A flip mirrors about the anchor: dx 4 and width 10 at x 100 draw 104 to 113, or 86
            // to 95 when flipped.
            int px = flipX ? x - parts[i + 1] - w : x + parts[i + 1];
            int py = flipY ? y - parts[i + 2] - h : y + parts[i + 2];
            // Plain parts draw straight from the palette image, with no copy.
            if (cached || transform != 0) {
                g.drawImage(cached(cached ? 3 : 0, palette, parts[i], transform), px, py, Graphics.TOP | Graphics.LEFT);
            } else {
                drawRegion(g, this.palettes[palette], this.modules[m], this.modules[m + 1], w, h, 0, px, py);
            }
        }
    }

    public void draw(Graphics g, int x, int y, int anim, int step, boolean cached) {
        drawFrame(g, x, y, false, false, getFrameIndex(anim, step), 0, cached);
    }

    public int getFrameCount(int anim) {
        return this.animations[anim].length;
    }

    /**
     * The frame of an animation step; a step past the end wraps round.
     */
    public int getFrameIndex(int anim, int step) {
        byte[] steps = this.animations[anim];
        // Step 7 of a 3-step animation shows its step 1.
        return steps[step % steps.length] & 0xFF;
    }

    public static void setCacheSize(int kind, int entries) {
        cacheSizes[kind] = entries;
        // Dropped so the new limit applies from the next lookup.
        caches[kind] = null;
    }

    public static void releaseCache(int kind) {
        caches[kind] = null;
    }

    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        // Empty regions draw nothing.
        if (w > 0 && h > 0) {
            g.drawRegion(image, sx, sy, w, h, transform, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Limits drawing to the area; it paints nothing itself.
     */
    public static void fillArea(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}
