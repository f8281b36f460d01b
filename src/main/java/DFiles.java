public final class DFiles {
    /**
     * Paths read by index together with MAP_SIZES.
     */
    public static final String[] MAPS = { "/map0", "/map1", "/map2", "/map3", "/map4", "/map5", "/map6" };
    /**
     * One offset per path in MAPS, matched by index; both arrays must keep the same length and
     * order.
     */
    public static int[] MAP_SIZES = { 3392, 2532, 4579, 3301, 0, 4095, 5960 };
}
