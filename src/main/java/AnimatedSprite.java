/*
 * Draws 24-by-24 sprite frames from a shared static image cache and steps each sprite through an
 * animation row of frameTable. loadFrames fills 20 slots in pairs, two per image index.
 * releaseFrame and releaseFrames drop images, and fillFrames reloads only the slots left null, so
 * it needs the array that loadFrames creates. paint chooses a row from the state and facing, draws
 * the current frame, then counts ticks to move to the next frame. A ticks value of -1 marks a
 * finished row that does not loop, and restartIfFinished resets it to state 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite {
	private static Image[] frames;
	protected int imageIndex;
	/**
	 * Maps a sprite type to an image pair: the image slot is imageIndex * 2, plus 1 for the
	 * flipped copy, so type 1 gives index 5 and slots 10 and 11.
	 */
	public static final int[] typeImageIndexes = new int[] { 0, 5, 9, 6, 8, 3, 4, 2, 9, 5, 5, 4, 3, 1, 9, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 4, 7, 2, 8, 3, 6, 5, 6, 9 };
	

	
	
	/**
	 * Rows come in groups of four, one per facing, and are read at group * 4 + facingRow; for
	 * example state 2 with facing 3 reads row 1 * 4 + 2 = 6.
	 */
	private final static byte[][] frameTable = new byte[][] {
										{ 1,  50,  50,  50, },
										{ 1,  48,  48,  48, },
										{ 1, -79, -79, -79, },
										{ 1,  49,  49,  49, },
										{ 0,  50,  50,  50,  50, },
										{ 0,  48,  48,  53,  48, },
										{ 0, -79, -79, -74, -79, },
										{ 0,  49,  49,  54,  49, },
										{ 0,  50,  50,  50,  50,  50,  50, },
										{ 0,  48,  48,  48,  48,  48,  48, },
										{ 0, -79, -79, -79, -79, -79, -79, },
										{ 0,  49,  49,  49,  49,  49,  49, },
										{ 1,  52,  52,  52, },
										{ 1,  52,  52,  52, },
										{ 1,  52,  52,  52, },
										{ 1,  52,  52,  52, },
										};
	
	// The first value of a row is 1 if the animation loops, 0 if it stops at the end.
	// Each following value describes one frame: bit 7 mirrors the image,
	// bits 4-6 give the ticks the frame is held, bits 2-3 the image row
	// and bits 0-1 the image column.
	
	
	protected int frame;
	protected int facingRow; // The facing minus one: the row within a group of frameTable
	protected boolean flipped;
	protected int type;

	public static void releaseFrames() {
		
		frames = null;
	}
	
	public static void releaseFrame(int slot) {
		frames[slot] = null;
	}
	
	
	
	public static void fillFrames() {
		for (int i = 0; i < 10; i++) {
			if (i == 0 || i == 1) {
				// Pairs 0 and 1 come from loadImage(14) and loadImage(15), and both slots of a
				// pair share one image, so a missing half is copied from the other.
				if (frames[i*2 + 1] == null && frames[i*2] == null) { frames[i*2+1] = frames[i*2] = GameCanvas.loadImage(i+14); }
				else if (frames[i*2 + 1] == null) { frames[i*2+1] = frames[i*2]; }
				else if (frames[i * 2] == null) { frames[i*2] = frames[i*2+1]; }
				
				continue;
			}
			
			if (frames[i*2] == null || frames[i*2+1] == null) {
				// The raw bytes at i - 2 are read only when a slot of the pair is empty, so the
				// recolored copy is built from the same data as the plain image.
				final byte[] data = GameCanvas.loadResourceBytes(i - 2);
				if (frames[i*2] == null) { frames[i*2] = GameCanvas.createImageFromBytes(data); }
				if (frames[i*2+1] == null) { frames[i*2+1] = GameCanvas.recolorPng(data); }
			}
		}
	}
	
	public static void loadFrames() {
		// Loads only when the cache is null; single slots emptied by releaseFrame are not refilled
		// here.
		if (frames == null) {
			frames = new Image[20];
			for (int i = 0; i < 10; i++) {
				if (i == 0 || i == 1) {
					frames[i*2+1] = frames[i*2] = GameCanvas.loadImage(i+14);
				}
				else {
					final byte[] data = GameCanvas.loadResourceBytes(i - 2);
					frames[i*2] = GameCanvas.createImageFromBytes(data);
					frames[i*2+1] = GameCanvas.recolorPng(data);
				}
			}
		}
	}
	
	public AnimatedSprite(final int state, final int type, final int facing, final boolean flipped) {
		this.state = state;
		this.type = type;
		// Facings start at 1, while rows within a group start at 0.
		this.facingRow = facing - 1;
		this.imageIndex = AnimatedSprite.typeImageIndexes[this.type];
		this.flipped = flipped;
	}
	public AnimatedSprite() { }
	
	public final void restartIfFinished() {
		if (ticks < 0) { setState(0); }
	}
	
	public final void setState(final int state) {
		this.state = state;
		ticks = frame = 0;
	}
	
	public final void setFacing(final int facing) {
		facingRow = facing - 1;
	}
	
	public final int getState() { return state;	}
	
	public final void paint(final Graphics graphics, final int x, final int y, final boolean flipped) {
		graphics.setClip(x, y, 24, 24);
		
		// Pick the group of animation rows for the current state
		int group = 0;
		switch (state) {
			case 0: case 1: case 5: group = 0; break;
			case 2:        		 	group = 1; break;
			// Group 3 is used only when the flipped argument differs from the sprite's own flipped
			// field.
			case 3:                 group = (!this.flipped == flipped) ? 3 : 0; break;
			default:                group = 2; break;
		}
		
		
		
		// Getting frame pieces
		final boolean loops = frameTable[group*4 + facingRow][0] > 0;
		final int numFrames = frameTable[group*4 + facingRow].length - 1;
		// A set bit 7 gives transform 2, which is passed to drawImageRegion.
		final int flip = ((frameTable[group*4 + facingRow][frame + 1] & 0x80) == 0) ? 0 : 0x2;
		final int time = (frameTable[group*4 + facingRow][frame + 1] & 0x70) >> 4;
		final int imageRow = (frameTable[group*4 + facingRow][frame + 1] & 0xC) >> 2;
		final int imageCol = frameTable[group*4 + facingRow][frame + 1] & 3;


		
		
		// State 7 draws only on even frames, so the sprite blinks, while ticks still advance.
		if (state == 7) { if (frame % 2 == 0) { GameCanvas.drawImageRegion(graphics, frames[imageIndex * 2 + (this.flipped ? 1 : 0)], imageCol*24, imageRow*24, 24, 24, flip, x, y); } }
		else GameCanvas.drawImageRegion(graphics, frames[imageIndex * 2 + (this.flipped ? 1 : 0)], imageCol*24, imageRow*24, 24, 24, flip, x, y);
		
		++ticks;
		// On the last frame a looping row wraps to frame 0, and any other row sets ticks to -1.
		if (ticks == time) {
			if (frame == numFrames - 1) {
				if (loops) {
					ticks = 0;
					frame = 0;
				}
				else {
					ticks = -1;
					return;
				}
			} else {
				ticks = 0;
				frame++;
			}
		}
	}
	
	/**
	 * Frame 2 at tick 1 gives 1 + 2 * 3 = 7.
	 */
	public final int getProgress() { return ticks + frame * 3; }
	public final int getFacing() { return facingRow + 1; }
}
