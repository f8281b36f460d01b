/*
 * Draws a timed intro in which each render call paints one frame. It picks logo pieces out of a
 * single sprite sheet through clip rectangles and moves them by frame number, then draws the back
 * image over everything and advances the frame counter. The constructor loads both images and
 * prefetches a MIDI player; render starts it on frame 0 and closes it once the frame count reaches
 * the given delay. The position fields carry over between calls, so a frame's positions can depend
 * on the frames drawn before it.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SplashScreen {
	/**
	 * Count of frames drawn; incremented only when a render call finishes without a runtime
	 * exception.
	 */
	public int frame;
	public Player player;
	public Image logoImage;
	public Image backImage;
	public int logoX = 16;
	public int logoY = 82;
	public int sideX = 67;
	public int sideY = 87;
	public int titleX = 117;
	public int titleY = 81;
	
	public SplashScreen() {
		try {
			this.logoImage = Image.createImage("/mobileLogo.png");
			this.backImage = Image.createImage("/back.png");
			
			// Create the intro music player
			while (this.player == null) {
				this.player = Manager.createPlayer("".getClass().getResourceAsStream("/mm.mid"), "audio/midi");
				this.player.realize();
				this.player.prefetch();
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}
	}
	
	public final void render(Graphics g, int delay) {
		try {
			// Start music on first frame; the splash goes on silent if the music is missing or
			// fails to start.
			if (frame == 0 && GameCanvas.musicEnabled && player != null) {
				try {
					player.start();
				} catch (MediaException ex) {
					ex.printStackTrace();
				}
			}
			
			// Clear screen
			g.setColor(0xFFFFFF);
			// Clears a fixed 176x220 area; the clip is later reset to 240x320 for the overlay.
			g.fillRect(0, 0, 176, 220);
			
			// Draw intro animation
			if (frame <= 5) {
				// Draw logo pieces static
				g.setClip(logoX, logoY, 39, 40);
				// Each piece is drawn by clipping a window and offsetting the sheet, e.g. sideX 67
				// minus 76 puts the sheet at x -9, so the 50-pixel clip at 67 shows sheet columns
				// 76 to 125.
				g.drawImage(logoImage, logoX, logoY, 0);
				g.setClip(sideX, sideY, 50, 22);
				g.drawImage(logoImage, sideX - 76, sideY, 0);
				g.setClip(titleX, titleY, 46, 28);
				g.drawImage(logoImage, titleX - 126, titleY, 0);
			}
			
			// Each switch has a single case, so at most one of frames 6 to 14 draws per call.
			switch (frame) {
			case 6:
				// These adds build on the values left by earlier frames: from the start values
				// frame 6 gives logoY 112, sideY 107, titleY 91 and frame 7 then 162, 137, 111.
				logoY += 30;
				sideY += 20;
				titleY += 10;
				
				// Draw logo pieces frame 1
				g.setClip(logoX, logoY, 39, 40);
				g.drawImage(logoImage, logoX, logoY, 0);
				g.setClip(sideX, sideY, 50, 22);
				g.drawImage(logoImage, sideX - 76, sideY, 0);
				g.setClip(titleX, titleY, 46, 28);
				g.drawImage(logoImage, titleX - 126, titleY, 0);
				break;
			}
			switch (frame) {
			case 7:
				logoY += 50;
				sideY += 30;
				titleY += 20;
				
				// Draw logo pieces frame 2
				g.setClip(logoX, logoY, 39, 40);
				g.drawImage(logoImage, logoX, logoY, 0);
				g.setClip(sideX, sideY, 50, 22);
				g.drawImage(logoImage, sideX - 76, sideY, 0);
				g.setClip(titleX, titleY, 46, 28);
				g.drawImage(logoImage, titleX - 126, titleY, 0);
				break;
			}
			switch (frame) {
			case 8:
				// From frame 8 on the positions are set outright, so the result no longer depends
				// on earlier moves.
				logoY = 40;
				sideY = 82;
				titleY = 123;
				sideX = 68;
				titleX = 126;
				
				// Draw logo pieces frame 3
				g.setClip(logoX, logoY, 34, 41);
				g.drawImage(logoImage, logoX - 40, logoY, 0);
				g.setClip(sideX, sideY, 34, 41);
				g.drawImage(logoImage, sideX - 40, sideY, 0);
				g.setClip(titleX, titleY, 34, 41);
				g.drawImage(logoImage, titleX - 40, titleY, 0);
				break;
			}
			switch (frame) {
			case 9:
				titleY = 40;
				sideY = 82;
				logoY = 123;
				sideX = 68;
				titleX = 126;
				
				// Draw logo pieces frame 4
				g.setClip(logoX, logoY, 34, 41);
				g.drawImage(logoImage, logoX - 40, logoY, 0);
				g.setClip(sideX, sideY, 34, 41);
				g.drawImage(logoImage, sideX - 40, sideY, 0);
				g.setClip(titleX, titleY, 34, 41);
				g.drawImage(logoImage, titleX - 40, titleY, 0);
				break;
			}
			switch (frame) {
			case 10:
				titleY = 60;
				sideY = 82;
				logoY = 103;
				sideX = 68;
				titleX = 126;
				
				// Draw logo pieces frame 5
				g.setClip(logoX, logoY, 34, 41);
				g.drawImage(logoImage, logoX - 40, logoY, 0);
				g.setClip(sideX, sideY, 39, 40);
				g.drawImage(logoImage, sideX, sideY, 0);
				g.setClip(titleX, titleY, 34, 41);
				g.drawImage(logoImage, titleX - 40, titleY, 0);
				break;
			}
			switch (frame) {
			case 11:
				logoY = 60;
				sideY = 82;
				titleY = 103;
				sideX = 68;
				titleX = 126;
				
				// Draw logo pieces frame 6
				g.setClip(logoX, logoY, 34, 41);
				g.drawImage(logoImage, logoX - 40, logoY, 0);
				g.setClip(sideX, sideY, 39, 40);
				g.drawImage(logoImage, sideX, sideY, 0);
				g.setClip(titleX, titleY, 34, 41);
				g.drawImage(logoImage, titleX - 40, titleY, 0);
				break;
			}
			switch (frame) {
			case 12:
				logoY = 60;
				sideY = 82;
				titleY = 103;
				sideX = 68;
				titleX = 120;
				
				// Draw logo pieces frame 7
				g.setClip(sideX, sideY, 39, 40);
				g.drawImage(logoImage, sideX, sideY, 0);
				g.setClip(titleX, titleY, 47, 22);
				g.drawImage(logoImage, titleX - 78, titleY - 23, 0);
				break;
			}
			switch (frame) {
			case 13:
				logoX = 10;
				titleY = 60;
				sideY = 82;
				logoY = 103;
				sideX = 68;
				titleX = 120;
				
				// Draw logo pieces frame 8
				g.setClip(logoX, logoY, 50, 15);
				g.drawImage(logoImage, logoX - 126, logoY - 30, 0);
				g.setClip(sideX, sideY, 39, 40);
				g.drawImage(logoImage, sideX, sideY, 0);
				g.setClip(titleX, titleY, 47, 22);
				g.drawImage(logoImage, titleX - 78, titleY - 23, 0);
				break;
			}
			switch (frame) {
			case 14:
				logoX = 10;
				logoY = 60;
				sideY = 82;
				titleY = 103;
				sideX = 68;
				titleX = 120;
				
				// Draw logo pieces frame 9
				g.setClip(logoX, logoY, 50, 15);
				g.drawImage(logoImage, logoX - 126, logoY - 30, 0);
				g.setClip(sideX, sideY, 39, 40);
				g.drawImage(logoImage, sideX, sideY, 0);
				g.setClip(titleX, titleY, 47, 22);
				g.drawImage(logoImage, titleX - 78, titleY - 23, 0);
				break;
			}
			// Every frame after 14 redraws the same final layout.
			if (frame > 14) {
				logoX = 10;
				logoY = 94;
				sideY = 82;
				titleY = 87;
				sideX = 68;
				titleX = 120;
				
				// Draw static logo pieces
				g.setClip(logoX, logoY, 50, 15);
				g.drawImage(logoImage, logoX - 126, logoY - 30, 0);
				g.setClip(sideX, sideY, 39, 40);
				g.drawImage(logoImage, sideX, sideY, 0);
				g.setClip(titleX, titleY, 47, 22);
				g.drawImage(logoImage, titleX - 78, titleY - 23, 0);
			}
			
			// close runs on every frame from delay on, not only the first.
			if (frame >= delay && player != null) {
				player.close();
			}
			
			// Widens the clip again so the full-screen back image is not cut to the last piece's
			// window.
			g.setClip(0, 0, 240, 320);
			
			// Draw overlay
			g.drawImage(backImage, 0, 0, 0);
			frame++;
		} catch (RuntimeException ex) {
			// A logo or back image that failed to load draws nothing.
			ex.printStackTrace();
		}
	}
}
