/**
 * Per-mission state of the map: the mode it is drawn in and the counters kept in slots.
 */
public final class TileMap {
    /**
     * The mission number; mission 6 draws sprite 8 in palette 1.
     */
    public static int mapMode;
    /**
     * Slot 3, value 0 is the player's ammunition, which the HUD shows as "xN".
     */
    public static int[][] slotValues;

    /**
     * Runs at mission start, after the actors are reset; the player's first parameter is its
     * ammunition.
     */
    public static void reset() {
        mapMode = GameCanvas.levelIndex;
        // Four slots of one value each; only slot 3 is filled here.
        slotValues = new int[4][1];
        // Needs the player's params already copied by its reset.
        slotValues[3][0] = Actor.player.params[0];
        GameCanvas.setCounter(22, slotValues[3][0]);
    }
}
