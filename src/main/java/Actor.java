/*
 * Holds one mission's actors, read once by loadActors, and runs them each frame. Per frame,
 * setViewport picks the non-player actors that take part, update handles touch and sight, tick
 * does movement, animation and the player's keys, and drawAll draws. All of them share the static
 * actors, player, actorList and pendingActors. reset must run before the live fields are used,
 * because loadActors only fills the loaded copies and leaves params null. Scripted scenes take
 * over any actor whose activeIndex is 0 or more, and runScript then moves it instead of its own
 * logic.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Everything that moves or can be touched in a mission: the player (actor 0), guards, items,
 * objectives, triggers and speakers. Data, per mission: ubyte count, then per actor a state byte,
 * short x, short y (feet), sprite byte (255 none), flags byte, param count byte and the params as
 * shorts.
 */
public final class Actor {
    /**
     * Kinds of actor kept in state. An actor that is knocked out, collected or fired becomes OUT,
     * and a finished objective becomes DONE, so its case in update no longer runs.
     */
    public static final int OUT = 1;
    public static final int PLAYER = 2;
    public static final int GUARD = 3;
    public static final int ITEM = 4;
    public static final int OBJECTIVE = 5;
    public static final int TRIGGER = 6;
    public static final int DONE = 23;
    public static final int SPEAKER = 40;

    /**
     * Poses kept in action; refreshPose gives DOWN and CROUCH smaller boxes than the others.
     */
    public static final int STAND = 0;
    public static final int WALK = 1;
    public static final int JUMP = 2;
    public static final int DOWN = 5;
    public static final int CROUCH = 11;

    /**
     * Indexed in data order, so index 0 is always the player.
     */
    public static Actor[] actors;
    public static int actorCount;
    public static Actor player;
    /**
     * The actors other than the player that take part this frame.
     */
    public static Vector actorList;
    /**
     * Actors put back in the world; they join actorList at its next rebuild, near the view or not.
     */
    public static Vector pendingActors;
    /**
     * Size of actorList after the last setViewport.
     */
    public static int activeCount;
    public static int[] actorParams;
    public static Vector spawnQueue = new Vector();
    public static Image[] slotImages = new Image[8];
    public static int[] slotIndices = new int[8];
    public static Image[] frameImages = new Image[12];
    public static Image[] iconImages = new Image[4];
    public static int[] pathData;
    public static int[] zoneData;
    public static int[] waypointData;
    public static int[] triggerData;
    public static boolean levelFlag;
    public static Actor lockedActor;
    public static int focusId;

    public int state;
    public int[] params;
    public int posX;
    public int posY;
    public int speedY;
    /**
     * Left, top, right and bottom, from the feet.
     */
    public int[] bounds = new int[4];
    public boolean facingLeft;
    public int flags;
    public int action;
    /**
     * Entry of this actor in the running script, or -1 when it is in none. While it is 0 or more,
     * update skips the actor, tick runs the script, and setViewport keeps it whatever its
     * distance.
     */
    public int activeIndex = -1;
    public int health;
    /**
     * 28 health at 4 per hit allows seven hits.
     */
    public int maxHealth = 28;
    public int itemCount;
    public boolean fixedView;

    /**
     * Position in actors; an objective writes it to linkedActorId.
     */
    private int index;
    /**
     * Index into Sprite.sprites, where 255 means the actor is never drawn.
     */
    private int sprite;
    /**
     * The loaded values stay as they are and are copied back by reset on each restart.
     */
    private int loadedState;
    private int loadedX;
    private int loadedY;
    private int loadedFlags;
    private int[] loadedParams;
    /**
     * Animation step, raised every tick and zeroed by refreshPose; getFrameIndex wraps it.
     */
    private int step;
    /**
     * Counts a guard's frames of seeing once progress is done; every 12th one fires.
     */
    private int timer;
    /**
     * Offset of the current command group in the script entry; 0 means not started, and the first
     * group sits at 5.
     */
    private int scriptPos;
    private boolean scriptDone;
    private boolean suspended;
    private boolean removed;
    /**
     * Overlap with the player at the last update, so that entering is only seen on the first
     * frame.
     */
    private boolean touching;
    private boolean seeing;

    public static void loadActors(DataInputStream in) throws IOException {
        // With a count of 0 the later read of actors[0] throws.
        actorCount = in.readUnsignedByte();
        actors = new Actor[actorCount];
        for (int i = 0; i < actorCount; i++) {
            Actor actor = new Actor();
            actor.index = i;
            actor.loadedState = in.readUnsignedByte();
            actor.loadedX = in.readShort();
            actor.loadedY = in.readShort();
            actor.sprite = in.readUnsignedByte();
            actor.loadedFlags = in.readUnsignedByte();
            // Flag bit 8 marks a fixed view.
            actor.fixedView = (actor.loadedFlags & 8) != 0;
            actor.loadedParams = new int[in.readUnsignedByte()];
            for (int p = 0; p < actor.loadedParams.length; p++) {
                actor.loadedParams[p] = in.readShort();
            }
            actors[i] = actor;
        }
        player = actors[0];
    }

    /**
     * Rebuilds actorList from the actors near the view, those in a running script and the
     * pending ones.
     */
    public static void setViewport(int camX, int camY) {
        // camX + 88 is the centre of the 176-wide view. An actor within 176 of it on both axes is
        // kept. With camX 0, an actor at x 250 gives 162 and is kept, while one at 264 gives 176
        // and is left out.
        actorList.removeAllElements();
        for (int i = 0; i < actorCount; i++) {
            Actor actor = actors[i];
            if (actor != player && !actor.removed && (actor.activeIndex >= 0
                    || Math.abs(actor.posX - camX - 88) < 176 && Math.abs(actor.posY - camY - 88) < 176)) {
                actorList.addElement(actor);
            }
        }
        // Pending actors are added whatever their distance, without doubling one already in the
        // list. The queue is then emptied, so at later rebuilds they stay only if near.
        for (int i = 0; i < pendingActors.size(); i++) {
            Object actor = pendingActors.elementAt(i);
            if (actor != player && !actorList.contains(actor)) {
                actorList.addElement(actor);
            }
        }
        pendingActors.removeAllElements();
        activeCount = actorList.size();
    }

    public static void drawAll(Graphics g, int camX, int camY) {
        // Only sets the clip, so the actors are cut to the 176 by 176 view. The player is drawn
        // last, on top.
        Sprite.fillArea(g, 0, 0, 176, 176);
        for (int i = 0; i < actorList.size(); i++) {
            ((Actor) actorList.elementAt(i)).draw(g, camX, camY);
        }
        player.draw(g, camX, camY);
        // Widens the clip again for what is drawn after the actors.
        Sprite.fillArea(g, 0, 0, 176, 204);
    }

    private void draw(Graphics g, int camX, int camY) {
        // A knocked-out guard is OUT but was loaded as GUARD, so it stays visible lying down.
        // Collected items and fired triggers disappear.
        if (this.sprite == 255 || this.removed || this.state == OUT && this.loadedState != GUARD) {
            return;
        }
        Sprite s = Sprite.sprites[this.sprite];
        s.drawFrame(g, this.posX - camX, this.posY - camY, this.facingLeft, false, s.getFrameIndex(this.action, this.step), 0, false);
    }

    /**
     * Restores the values loaded from the data.
     */
    public void reset() {
        this.state = this.loadedState;
        this.posX = this.loadedX;
        this.posY = this.loadedY;
        this.flags = this.loadedFlags;
        // A fresh copy, so changes during the mission never reach loadedParams and each reset
        // starts from the data again.
        this.params = new int[this.loadedParams.length];
        System.arraycopy(this.loadedParams, 0, this.params, 0, this.params.length);
        this.facingLeft = false;
        this.speedY = 0;
        this.health = this.maxHealth;
        this.itemCount = 0;
        // refreshPose is called directly because pose would skip it when the action is already
        // STAND, leaving old bounds and step.
        setPose(STAND);
        refreshPose();
        // TileMap.reset reads the player's params[0] as ammunition, so params must be restored
        // before this.
        if (this == player) {
            TileMap.reset();
            GameCanvas.setCameraTarget(this, 0, true);
            GameCanvas.updateHealthHud(0, false);
        }
    }

    /**
     * Restores the run-time values.
     */
    public void resetAll() {
        // Clears the script, touch and sight state; clear runs reset then this.
        this.activeIndex = -1;
        this.scriptPos = 0;
        this.scriptDone = false;
        this.suspended = false;
        this.removed = false;
        this.touching = false;
        this.seeing = false;
        this.timer = 0;
    }

    public void clear() {
        reset();
        resetAll();
    }

    public void setPose(int action) {
        this.action = action;
    }

    public void refreshPose() {
        // Standing gives a box of -6 to 6 wide and 30 high, crouching cuts the height to 16, and
        // lying down widens it to -14 to 14 with a height of 8. The bottom is always the feet.
        // Zeroing step starts the new pose at its first frame.
        this.bounds[0] = this.action == DOWN ? -14 : -6;
        this.bounds[1] = this.action == DOWN ? -8 : this.action == CROUCH ? -16 : -30;
        this.bounds[2] = -this.bounds[0];
        this.bounds[3] = 0;
        this.step = 0;
    }

    /**
     * Turns a signed distance into distance in front of the actor: positive means ahead in the way
     * it faces.
     */
    public int flipOffset(int v) {
        return this.facingLeft ? -v : v;
    }

    private static boolean isSolid(int x, int y) {
        return GameCanvas.isSolidTile(GameCanvas.getTileType(x, y));
    }

    /**
     * A solid tile under the left or the right edge of the actor, at height y.
     */
    private boolean isSolidRow(int y) {
        return isSolid(this.posX + this.bounds[0], y) || isSolid(this.posX + this.bounds[2], y);
    }

    public boolean isOnGround() {
        // Solid ground is one pixel below the feet under either edge.
        return isSolidRow(this.posY + 1);
    }

    private boolean isBlocked(int x) {
        // Tests the column at the feet, at half height and at the top; standing, that is posY,
        // posY - 15 and posY - 30.
        return isSolid(x, this.posY) || isSolid(x, this.posY + this.bounds[1] / 2) || isSolid(x, this.posY + this.bounds[1]);
    }

    /**
     * Crouched in a cell with the shadow flag 0x20, the player cannot be seen.
     */
    public boolean isHidden() {
        // The flags are read at the feet's cell.
        return this.action == CROUCH && (GameCanvas.getTileFlags(this.posX, this.posY) & 0x20) != 0;
    }

    private void moveX(int dx) {
        if (dx == 0) {
            return;
        }
        // The leading edge after the move.
        int edge = this.posX + dx + (dx < 0 ? this.bounds[0] : this.bounds[2]);
        if (!isBlocked(edge)) {
            this.posX += dx;
        } else if (dx < 0) {
            // When blocked, the actor is placed flush with the tile. Moving left from x 40 by -3
            // with bounds[0] -6 gives edge 31 in tile 1, so posX becomes 32 + 6 = 38 and the left
            // edge sits at 32. Moving right from 88 by 3 with bounds[2] 6 gives edge 97 in tile 6,
            // so posX becomes 96 - 1 - 6 = 89.
            this.posX = ((edge >> 4) + 1 << 4) - this.bounds[0];
        } else {
            this.posX = (edge >> 4 << 4) - 1 - this.bounds[2];
        }
    }

    private void fall() {
        // Gravity adds 2 before the move and caps falling at 12. A jump of -16 therefore rises
        // 14+12+10+8+6+4+2 = 56 pixels.
        this.speedY = Math.min(this.speedY + 2, 12);
        if (this.speedY < 0) {
            // Rising checks the head row; a ceiling stops the rise without moving the actor.
            if (isSolidRow(this.posY + this.bounds[1] + this.speedY)) {
                this.speedY = 0;
            } else {
                this.posY += this.speedY;
            }
        } else {
            int feet = this.posY + this.speedY;
            if (isSolidRow(feet)) {
                // Lands on the tile top: with posY 30 and speed 12, feet 42 is solid, so posY
                // becomes 31, and isOnGround then finds 32 solid.
                this.posY = (feet >> 4 << 4) - 1;
                this.speedY = 0;
            } else {
                this.posY = feet;
            }
        }
    }

    /**
     * The player in front, near, on the same floor and not hidden.
     */
    private boolean sees(Actor p) {
        // The player must be ahead, 1 to 95 pixels away, within 16 vertically, not in a script and
        // not hidden.
        int dx = flipOffset(p.posX - this.posX);
        return p.activeIndex < 0 && !p.isHidden() && dx > 0 && dx < 96 && Math.abs(p.posY - this.posY) < 16;
    }

    private boolean overlaps(Actor p) {
        if (this.state == TRIGGER) {
            // A trigger's box runs params[2] pixels right of its x and params[3] up from its y,
            // and the player's feet point must be inside it. A trigger at 100, 200 with size 32,
            // 48 covers x 100 to 131 and y 153 to 200.
            return p.posX >= this.posX && p.posX < this.posX + this.params[2] && p.posY <= this.posY
                    && p.posY > this.posY - this.params[3];
        }
        return p.posX + p.bounds[2] > this.posX + this.bounds[0] && p.posX + p.bounds[0] < this.posX + this.bounds[2]
                && p.posY + p.bounds[1] < this.posY && p.posY > this.posY + this.bounds[1];
    }

    /**
     * The actor's logic for the frame.
     */
    public void update() {
        // Suspended or scripted actors skip all touch and sight logic.
        if (this.suspended || this.activeIndex >= 0) {
            return;
        }
        Actor p = player;
        // No touches count while a script runs.
        boolean touch = GameCanvas.currentScript < 0 && overlaps(p);
        boolean entered = touch && !this.touching;
        this.touching = touch;
        switch (this.state) {
        case GUARD:
            this.seeing = sees(p);
            if (this.seeing) {
                GameCanvas.updateProgress();
                // Short-circuiting means timer only counts frames after progress is done. A shot
                // every 12th such frame empties 28 health in 84 frames.
                if (GameCanvas.progressDone && ++this.timer % 12 == 0) {
                    GameCanvas.addEffect(2, 0xffff00, this.posX + flipOffset(10), this.posY - 20, p.posX, p.posY - 16);
                    p.hit();
                }
            }
            break;

        case ITEM:
            if (touch) {
                p.itemCount++;
                GameCanvas.recordStat(2);
                GameCanvas.setCounter(this.params[0] == 5 ? 11 : 20, 20);
                // Becoming OUT means an item is collected only once.
                this.state = OUT;
            }
            break;

        case OBJECTIVE:
            // params: 4 if it ends the mission, text id, items needed, 1 if worked on by holding
            // down.
            if (this.params[3] != 0) {
                // A held objective counts only after down is kept pressed while touching for the
                // difficulty's time limit. The timer resets on success or as soon as the touch or
                // the key is lost, so partial holds are not kept.
                entered = touch && GameCanvas.isKeyDown(0x8080)
                        && ++GameCanvas.hudTimers[24] >= GameCanvas.timeLimits[GameCanvas.difficulty];
                if (entered || !touch || !GameCanvas.isKeyDown(0x8080)) {
                    GameCanvas.hudTimers[24] = 0;
                }
            }
            if (entered) {
                GameCanvas.linkedActorId = this.index;
                GameCanvas.hudTimers[12] = this.params[1];
                if (this.params[2] == 5) {
                    GameCanvas.hudTimers[14] = 1;
                } else if (this.params[2] == 3) {
                    GameCanvas.hudTimers[21] = 1;
                }
                // Without enough items the objective stays as it is and shows again on the next
                // entry.
                if (p.itemCount >= this.params[2]) {
                    this.state = DONE;
                }
                GameCanvas.setScreenState((byte) 3, 0);
            }
            break;

        case TRIGGER:
            // params: script index (-1 none), hint text id, width, height.
            if (touch) {
                // Becoming OUT means a trigger fires once; it either starts a script or shows a
                // hint.
                this.state = OUT;
                if (this.params[0] >= 0) {
                    GameCanvas.startScript(this.params[0], false, false);
                } else {
                    GameCanvas.hudTimers[13] = this.params[1];
                    GameCanvas.setScreenState((byte) 3, 0);
                }
            }
            break;
        }
    }

    /**
     * Movement and animation; the player also reads the keys here.
     */
    public void tick() {
        // step advances even while suspended or scripted.
        this.step++;
        // A scripted actor with no current script falls through to its normal logic.
        if (this.activeIndex >= 0 && GameCanvas.currentScript >= 0) {
            runScript();
            return;
        }
        if (this.suspended) {
            return;
        }
        if (this.state == GUARD) {
            // Patrols between params 0 and 1; stands while it sees the player.
            if (!this.seeing) {
                // Patrols 1 pixel per frame and turns at params 0 and 1; moveX may hold it at a
                // wall.
                moveX(this.facingLeft ? -1 : 1);
                if (this.posX <= this.params[0]) {
                    this.facingLeft = false;
                } else if (this.posX >= this.params[1]) {
                    this.facingLeft = true;
                }
            }
            pose(this.seeing ? STAND : WALK);
            return;
        }
        if (this != player) {
            return;
        }
        boolean input = GameCanvas.screenState == 0;
        boolean ground = isOnGround();
        int dir = 0;
        if (input && GameCanvas.isKeyDown(0x1008)) {
            dir = -1;
        } else if (input && GameCanvas.isKeyDown(0x2020)) {
            dir = 1;
        }
        if (dir != 0) {
            this.facingLeft = dir < 0;
        }
        boolean crouch = input && ground && GameCanvas.isKeyDown(0x8080);
        // A key press, not a hold, so holding gives one jump. Clearing ground lets fall apply the
        // jump speed this frame.
        if (input && ground && GameCanvas.isKeyJustPressed(0x4002)) {
            this.speedY = -16;
            ground = false;
        }
        if (input && GameCanvas.isKeyJustPressed(0x10010)) {
            attack();
        }
        if (!crouch) {
            // Crouching stops sideways movement. Cheat bit 8 doubles the speed from 3 to 6.
            moveX(dir * ((GameCanvas.cheatMode & 8) != 0 ? 6 : 3));
        }
        if (!ground) {
            fall();
        }
        pose(!ground ? JUMP : crouch ? CROUCH : dir != 0 ? WALK : STAND);
    }

    private void pose(int action) {
        // Only a change resets the pose, so the animation keeps running while the pose stays the
        // same.
        if (this.action != action) {
            setPose(action);
            refreshPose();
        }
    }

    /**
     * Knocks out a guard close in front that faces away, else fires a shot if there is
     * ammunition.
     */
    private void attack() {
        Actor target = null;
        for (int i = 0; i < actorList.size(); i++) {
            Actor a = (Actor) actorList.elementAt(i);
            int dx = flipOffset(a.posX - this.posX);
            // Candidates are guards not in a script, ahead and within 16 vertically.
            if (a.state != GUARD || a.activeIndex >= 0 || dx <= 0 || Math.abs(a.posY - this.posY) >= 16) {
                continue;
            }
            // The first guard in list order that is closer than 24 and faces the same way, showing
            // its back, is knocked out. This costs no ammunition, and no shot follows.
            if (dx < 24 && a.facingLeft == this.facingLeft) {
                a.knockOut();
                GameCanvas.recordStat(0);
                return;
            }
            // Otherwise the nearest candidate ahead within 160 becomes the target.
            if (dx < 160 && (target == null || dx < flipOffset(target.posX - this.posX))) {
                target = a;
            }
        }
        // Without ammunition nothing happens, even with a target.
        if (TileMap.slotValues[3][0] <= 0) {
            return;
        }
        TileMap.slotValues[3][0]--;
        GameCanvas.setCounter(22, 1);
        // The shot ends at the target or 160 ahead.
        int endX = target != null ? target.posX : this.posX + flipOffset(160);
        GameCanvas.addEffect(3, 0xffffff, this.posX + flipOffset(8), this.posY - 18, endX, this.posY - 18);
        if (target != null) {
            target.knockOut();
            GameCanvas.addEffect(1, 8, 0, 0, endX, this.posY - 18);
            GameCanvas.recordStat(0);
            GameCanvas.recordStat(1);
        }
    }

    private void knockOut() {
        // OUT ends its guard logic; the DOWN pose keeps it drawn lying.
        this.state = OUT;
        pose(DOWN);
        GameCanvas.addEffect(1, 5, 0, 0, this.posX, this.posY - 16);
    }

    /**
     * A hit costs 4 health; at 0 the mission is lost.
     */
    public void hit() {
        // Cheat bit 2 makes the player take no damage.
        if ((GameCanvas.cheatMode & 2) != 0) {
            return;
        }
        this.health = Math.max(this.health - 4, 0);
        GameCanvas.updateHealthHud(0, false);
        if (this.health == 0) {
            GameCanvas.setScreen(6);
        }
    }

    public void drawBeam(Graphics g, int x1, int y1, int x2, int y2) {
        // Two lines one pixel apart give a beam 2 pixels thick.
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    /**
     * Walks the actor's script entry: speed, start x, y and pose, then groups of command, x, y and
     * argument. Entry 0 leads the camera and ends the script once every entry is done.
     */
    private void runScript() {
        short[][] script = GameCanvas.levelScripts[GameCanvas.currentScript];
        // Element 0 is the actor's index in actors (read by the done check), 1 the speed and 4 the
        // pose; command groups of four follow from 5.
        short[] entry = script[this.activeIndex];
        if (this.scriptPos == 0) {
            this.scriptPos = 5;
            pose(entry[4]);
        }
        // Waits while a dialog or other screen state is open.
        if (GameCanvas.screenState != 0) {
            return;
        }
        if (!this.scriptDone) {
            int dx = entry[this.scriptPos + 1] - this.posX;
            int dy = entry[this.scriptPos + 2] - this.posY;
            // Each axis moves at most the speed per frame; with speed 2 and a target 10 pixels
            // right, it takes 5 frames.
            this.posX += GameCanvas.clamp(dx, -entry[1], entry[1]);
            this.posY += GameCanvas.clamp(dy, -entry[1], entry[1]);
            if (dx != 0) {
                this.facingLeft = dx < 0;
            }
            pose(dx != 0 || dy != 0 ? WALK : entry[4]);
            if (this.posX == entry[this.scriptPos + 1] && this.posY == entry[this.scriptPos + 2]) {
                int command = entry[this.scriptPos];
                int argument = entry[this.scriptPos + 3];
                // Reaching a point runs its command; other command values leave it a plain
                // waypoint.
                if (command == 10 || command == 11 || command == 12 || command == 14) {
                    GameCanvas.hudTimers[26] = this.state == SPEAKER ? 1 : 0;
                    GameCanvas.setScreenState((byte) command, argument);
                } else if (command == 17) {
                    GameCanvas.setScreenState((byte) 17, argument);
                }
                this.scriptPos += 4;
                // Done once the offset passes the end of the entry.
                this.scriptDone = this.scriptPos >= entry.length;
            }
        }
        if (this.activeIndex == 0) {
            if (GameCanvas.cameraTargetMode != 0) {
                // Entry 0 steers the camera so the actor sits 88 from the left and 130 from the
                // top, within the camera limits.
                GameCanvas.moveCameraTowards(GameCanvas.clamp(this.posX - 88, GameCanvas.cameraMinX, GameCanvas.cameraMaxX),
                        GameCanvas.clamp(this.posY - 130, GameCanvas.cameraMinY, GameCanvas.cameraMaxY), 8);
            }
            boolean done = true;
            // The script ends only when every listed actor is done.
            for (int i = 0; i < script.length; i++) {
                done &= actors[script[i][0]].scriptDone;
            }
            GameCanvas.scriptEnded = done;
        }
    }

    /**
     * Stops the actor's own behaviour for a scene; its state is kept.
     */
    public void suspend() {
        this.suspended = true;
    }

    /**
     * Event 33 ends a scene for the actor: its own behaviour goes on.
     */
    public void trigger(int event, int a, int b, int c) {
        // Other events are ignored. Resetting the position makes the next scene start the entry
        // over.
        if (event == 33) {
            this.suspended = false;
            this.scriptPos = 0;
            this.scriptDone = false;
        }
    }

    /**
     * Puts the actor back in the world, or takes it out.
     */
    public void activate(boolean on) {
        // Taking an actor out hides it at once and drops it at the next rebuild. Putting it back
        // queues it so it joins even when far.
        this.removed = !on;
        if (on) {
            pendingActors.addElement(this);
        }
    }
}
