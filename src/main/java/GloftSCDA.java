/*
 * MIDlet entry point that builds one GameCanvas on first start, shows it and runs it on its own
 * thread; the static instance lets other code reach the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSCDA extends MIDlet {
	public static GameCanvas gameCanvas;
	public static GloftSCDA instance;
	public static long seed = 1161981756646125696L;
	
	public GloftSCDA() {
		instance = this;
		seed++;
	}
	
	public final void startApp() {
		if (gameCanvas == null) {
			try {
				gameCanvas = new GameCanvas();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			Display.getDisplay(this).setCurrent(gameCanvas);
			
			// Create and start game thread
			new Thread(gameCanvas).start();
		}
	}
	
	public final void pauseApp() {
		notifyPaused();
	}
	
	/**
	 * Clearing gameCanvas lets a later startApp build a fresh canvas.
	 */
	public final void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
		notifyDestroyed();
		
		// Clean up
		gameCanvas = null;
	}
}
