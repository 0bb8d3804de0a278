import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// This class represents a sprite (animated image).

public final class Sprite {
	int frameIndex; // The index of the current frame.
	int cellIndex; // The index of the current visible cell.
	int offsetX;
	int offsetY;
	int[] frameWidths; // The width of each frame.
	int[] frameHeights; // The height of each frame.
	int[] frameColumns; // The number of columns in each frame.
	int shiftX; // A horizontal offset of the current frame.
	int shiftY; // A vertical offset of the current frame.
	boolean visible = true; // Whether the sprite is visible.
	Image[] frames; // Each image holds all the cells for that frame.
	int baseWidth;
	int baseHeight;
	int currentWidth;
	int currentHeight;
	boolean fixedSize; // If true, `currentWidth` and `currentHeight` won't be modified when the frame is changed.
	boolean[] loops = new boolean[0]; // Whether each sequence loops.
	boolean[][] frameFlagsX;
	boolean[][] frameFlagsY;
	byte[][] frameIndices; // The frame selected at each step of each sequence.
	short[][] frameDurations; // The duration of each frame in each sequence.
	short[][] frameOffsetsX; // The horizontal offset for each frame in each sequence.
	short[][] frameOffsetsY; // The vertical offset for each frame in each sequence.
	short[][] cellIndices; // The cell shown at each step of each sequence.
	int sequenceIndex;
	int frameInSequence;
	int elapsed;

	// Copies details from another Sprite, without creating a new one.
	public final void copyFrom(Sprite sprite) {
		frames = sprite.frames;
		frameWidths = sprite.frameWidths;
		frameHeights = sprite.frameHeights;
		frameColumns = sprite.frameColumns;
		fixedSize = sprite.fixedSize;
		baseWidth = sprite.baseWidth;
		baseHeight = sprite.baseHeight;
		currentWidth = sprite.currentWidth;
		currentHeight = sprite.currentHeight;
	}

	// Allocates arrays for the specified number of frames.
	protected final void allocateFrames(int length) {
		frames = new Image[length];
		frameWidths = new int[length];
		frameHeights = new int[length];
		frameColumns = new int[length];
	}

	// Sets all the necessary values for a frame.
	protected final void setFrame(int index, Image image, int width, int columns, int height) {
		frames[index] = image;
		frameWidths[index] = width;
		frameHeights[index] = height;
		frameColumns[index] = columns;
	}

	// Sets the visible cell.
	// If a sprite's frames use more than one cell in them, this would offset the visible rectangle by whole multiples of its width and height.
	public final void setCell(int cellIndex) {
		this.cellIndex = cellIndex;
	}

	// Sets the offset for the current frame.
	public final void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	// Returns the height of the current frame.
	public final int getFrameHeight() {
		return frameHeights[frameIndex];
	}

	// Returns the vertical offset.
	public final int getOffsetY() {
		return offsetY;
	}

	// Paints the current frame to the screen.
	public final void paintFrame(GameScreen screen, Graphics graphics, int offsetX, int offsetY) {
		if (visible) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			offsetX += this.offsetX + shiftX;
			offsetY += this.offsetY + shiftY;
			Image image = frames[frameIndex];
			int frameWidth = frameWidths[frameIndex];
			int frameHeight = frameHeights[frameIndex];
			// The frame image is a grid of cells. With 3 columns, width 16 and height 20, cell 5
			// sits at column 2, row 1, so the image is drawn 32 left and 20 up.
			int columnX = (cellIndex % frameColumns[frameIndex]) * frameWidth;
			int rowY = (cellIndex / frameColumns[frameIndex]) * frameHeight;
			// clipRect intersects with the caller's clip so only the chosen cell shows; the saved
			// clip is restored afterwards.
			graphics.clipRect(offsetX, offsetY, frameWidth, frameHeight);
			graphics.drawImage(image, offsetX - columnX, offsetY - rowY, Graphics.LEFT | Graphics.TOP);
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	// Throws a new IOException when a certain condition is met.
	protected final void failIf(boolean condition) throws IOException {
		if (condition) {
			throw new IOException();
		}
	}

	// Chooses the frame that will be shown, and sets the sprite's current width and height if necessary.
	public final void selectFrame(int index) {
		frameIndex = index;
		if (!fixedSize) {
			currentWidth = frameWidths[index];
			currentHeight = frameHeights[index];
		}
	}

	// Sets an arbitrary offset for the visible rectangle. It's applied together with the offset set using setOffset.
	protected final void setShift(int shiftX, int shiftY) {
		this.shiftX = shiftX;
		this.shiftY = shiftY;
	}

	Sprite() {
	}

	/**
	 * Frame images and sequence arrays are shared with the source by reference, not copied; only
	 * playback position is separate.
	 */
	public Sprite(Sprite sprite) {
		copyFrom(sprite);
		loops = sprite.loops;
		frameIndices = sprite.frameIndices;
		cellIndices = sprite.cellIndices;
		frameOffsetsX = sprite.frameOffsetsX;
		frameOffsetsY = sprite.frameOffsetsY;
		frameDurations = sprite.frameDurations;
		frameFlagsX = sprite.frameFlagsX;
		frameFlagsY = sprite.frameFlagsY;
		if (loops.length > 0) {
			update(0L);
		}
	}

	// Loads a sprite, and returns an instance of the class.
	public static final Sprite loadSprite(GameScreen screen, int resourceId) throws IOException {
		InputStream inputStream = GameMidlet.openResource(GameMidlet.buildResourceName(resourceId, "sex"));
		if (inputStream == null) {
			inputStream = GameMidlet.openResourceEntry(resourceId);
		}

		DataInputStream dataInputStream = new DataInputStream(inputStream);
		dataInputStream.readInt();
		Sprite sprite = new Sprite();
		int length = 0;
		int[] imageData = null;
		// Only a header value of 4096 is parsed; any other value returns a sprite with no frames
		// and no sequences, whose update does nothing.
		if (dataInputStream.readShort() == 4096) {
			boolean useImageBank = dataInputStream.readBoolean();
			// Throws when the image-bank flag is set, so the rest of the loader only handles
			// images listed in this file.
			sprite.failIf(useImageBank);
			// This flag is read but not used.
			dataInputStream.readBoolean();
			if (!useImageBank) {
				// Bytes are masked with 255 so counts and ids read as 0..255 rather than negative.
				length = dataInputStream.readByte() & 255;
				// Three values are kept per frame: image id, cell count and height. Frame 2 uses
				// entries 6, 7 and 8.
				imageData = new int[length * 3];
				sprite.allocateFrames(length);
				for (int currentFrame = 0; currentFrame < length; ++currentFrame) {
					imageData[currentFrame * 3 + 0] = dataInputStream.readByte() & 255;
					imageData[currentFrame * 3 + 1] = dataInputStream.readByte() & 255;
					imageData[currentFrame * 3 + 2] = dataInputStream.readByte() & 255;
				}
			}

			int sequences = dataInputStream.readByte() & 255;
			sprite.allocateSequences(sequences);
			for (int sequenceIndex = 0; sequenceIndex < sequences; ++sequenceIndex) {
				int frameAmount;
				sprite.loops[sequenceIndex] = dataInputStream.readBoolean();
				frameAmount = dataInputStream.readByte() & 255;
				sprite.allocateSequenceFrames(sequenceIndex, frameAmount);
				for (int frameIndex = 0; frameIndex < frameAmount; ++frameIndex) {
					// Stored signed here; update masks it with 255 when selecting the frame.
					sprite.frameIndices[sequenceIndex][frameIndex] = dataInputStream.readByte();
					sprite.cellIndices[sequenceIndex][frameIndex] = (short)(dataInputStream.readByte() & 255);
					sprite.frameOffsetsX[sequenceIndex][frameIndex] = dataInputStream.readShort();
					sprite.frameOffsetsY[sequenceIndex][frameIndex] = dataInputStream.readShort();
					sprite.frameDurations[sequenceIndex][frameIndex] = dataInputStream.readShort();
					sprite.frameFlagsX[sequenceIndex][frameIndex] = dataInputStream.readBoolean();
					sprite.frameFlagsY[sequenceIndex][frameIndex] = dataInputStream.readBoolean();
				}
			}

			// Runs after the sequence arrays are built and before any frame image is decoded.
			System.gc();
			if (!useImageBank) {
				for (int currentFrame = 0; currentFrame < length; ++currentFrame) {
					Image frameImage = GameMidlet.loadImage(imageData[currentFrame * 3 + 0]);
					int nbCells = imageData[currentFrame * 3 + 1];
					sprite.setFrame(
							currentFrame, frameImage, frameImage.getWidth() / nbCells, nbCells, imageData[currentFrame * 3 + 2]);
				}
			}

			// Applies the first step of sequence 0 so the frame, cell and shift are set before the
			// first paint.
			if (sequences > 0) {
				sprite.update(0L);
			}
		}

		dataInputStream.close();
		return sprite;
	}

	// Allocates arrays for any number of sequences, to be filled with details using allocateSequenceFrames.
	final void allocateSequences(int count) {
		loops = new boolean[count];
		frameIndices = new byte[count][];
		cellIndices = new short[count][];
		frameOffsetsX = new short[count][];
		frameOffsetsY = new short[count][];
		frameDurations = new short[count][];
		frameFlagsX = new boolean[count][];
		frameFlagsY = new boolean[count][];
	}

	// Allocates arrays for a sequence.
	final void allocateSequenceFrames(int index, int length) {
		frameIndices[index] = new byte[length];
		cellIndices[index] = new short[length];
		frameOffsetsX[index] = new short[length];
		frameOffsetsY[index] = new short[length];
		frameDurations[index] = new short[length];
		frameFlagsX[index] = new boolean[length];
		frameFlagsY[index] = new boolean[length];
	}

	// Returns the length of the member array `loops`.
	public final int getSequenceCount() {
		return loops.length;
	}

	// Advances the current sequence by the given time and applies the resulting frame.
	public final void update(long time) {
		// Sprites without sequences have null sequence arrays.
		if (frameIndices == null) {
			return;
		}
		
		// The loop can skip several steps when time exceeds more than one duration.
		elapsed = (int) (elapsed + time);
		while (elapsed >= frameDurations[sequenceIndex][frameInSequence]) {
			elapsed -= frameDurations[sequenceIndex][frameInSequence];
			if (++frameInSequence == cellIndices[sequenceIndex].length) {
				if (loops[sequenceIndex]) {
					// A looping sequence wraps back to step 0.
					frameInSequence %= cellIndices[sequenceIndex].length;
				} else {
					// A non-looping sequence stays on its last step, and the time left over is
					// dropped, so a last step of zero duration cannot hold the loop.
					--frameInSequence;
					elapsed = 0;
					break;
				}
			}
		}
		
		// Masked so stored bytes 128..255 select frames 128..255.
		selectFrame(frameIndices[sequenceIndex][frameInSequence] & 255);
		setCell(cellIndices[sequenceIndex][frameInSequence]);
		setShift(frameOffsetsX[sequenceIndex][frameInSequence], frameOffsetsY[sequenceIndex][frameInSequence]);
	}

	public final void paint(Graphics graphics) {
		paintFrame(null, graphics, 0, 0);
	}

	public final void paint(Graphics graphics, int offsetX, int offsetY) {
		paintFrame(null, graphics, offsetX, offsetY);
	}

	// Sets the current sequence.
	public final void setSequence(int index) {
		sequenceIndex = index;
		// Playback restarts at the first step with no carried-over time.
		elapsed = 0;
		frameInSequence = 0;
		update(0L);
	}

	// Sets how long each step of the current sequence lasts.
	public final void setDelay(long delay) {
		for (int i = 0; i < frameDurations[sequenceIndex].length; ++i) {
			frameDurations[sequenceIndex][i] = (short) delay;
		}
	}

	public final int getSequence() {
		return sequenceIndex;
	}

	public final void setFrameIndex(int index) {
		frameInSequence = index;
		elapsed = 0;
		update(0L);
	}

	// Returns the length of the current sequence.
	public final int getFrameCount() {
		return cellIndices[sequenceIndex].length;
	}

	// Returns whether the current sequence does not loop and has reached its last frame.
	public final boolean isFinished() {
		// A looping sequence never reports finished.
		if (!loops[sequenceIndex] && frameInSequence == cellIndices[sequenceIndex].length - 1) {
			return true;
		}

		return false;
	}
}
