/**
 * Starts a thread at construction that asks the MIDlet platform to open the stored URL, ignoring
 * failures.
 */
public final class UrlOpener implements Runnable {
    public String url = "http://www.portal.example";

    public UrlOpener() {
        new Thread(this).start();
    }

    public final void run() {
        try {
            GloftSCDA.instance.platformRequest(this.url);
        } catch (Exception e) {
        }
    }
}
