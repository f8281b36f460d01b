/**
 * Static only, so just one set of texts exists at a time.
 */
public final class Dialog {
    /**
     * Texts of the dialog in use; GameCanvas clears them when a level is unloaded.
     */
    public static String[] texts = new String[1];
}
