/*
 * Loads a multi-part sprite animation from a packed data chunk plus an image sheet, then steps and
 * draws it. The constructor fills a table of sequences, frames and parts from GameScreen's byte
 * and nibble reader, then decodes the sheet, either as stored, darkened, or recoloured with a
 * palette from chunk 7. advance moves counter through the current sequence and takes the next one
 * from the queue or defaultFrame. paint draws the frame that counter selects by clipping each part
 * out of the sheet. An overlay, if set, is forced onto the same sequence, then ticked and painted
 * after this one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation2 implements Tables {
	public Animation2(int kind, int variant, int x, int y) {
		frames = null; image = null; queue = new ObjectList();
		frameChanged = false; hasOffsets = false; currentFrame = 0;
		defaultFrame = 0; counter = 0; overlay = null;
		this.kind = kind; this.variant = variant; baseX = x; baseY = y;

		int currentRow = 0, currentCol = 0;
		GameScreen.loadDataChunk(kind);

		final int sequenceCount = GameScreen.readDataByteChecked();
		frames = new PackedPoint[sequenceCount][][];

		for (int sequence = 0; sequence < sequenceCount; sequence++) {
			int counts = GameScreen.readDataByteChecked();
			// Each sequence header byte holds the frame count in its high nibble and the part
			// count of every frame in its low nibble, so 0x32 gives 3 frames of 2 parts each.
			currentRow = counts >>> 4; currentCol = counts & 0xF; currentCol = currentCol < 0 ? -currentCol : currentCol;
			frames[sequence] = new PackedPoint[currentRow][];

			for (int frame = 0; frame < currentRow; frame++) {
				frames[sequence][frame] = new PackedPoint[currentCol];

				for (int part = 0; part < currentCol; part++) {
					frames[sequence][frame][part] = new PackedPoint();
				}
			}
		}

		while (true) {
			// Part records follow as nibbles until the frame nibble reads -1, which ends the list
			// and resets the reader; sequence, frame and part pick the slot filled below.
			int sequence = GameScreen.readNibble(); currentRow = GameScreen.readNibble();
			if (currentRow == -1) { GameScreen.resetDataReader(); break; }
			currentCol = GameScreen.readNibble();
			PackedPoint point = frames[sequence][currentRow][currentCol];

			// pad1 and pad2 take three nibbles each (nibbles 1, 2, 3 give 0x123 = 291), and pad3
			// and pad4 take two each, so they range 0-4095 and 0-255.
			point.pad1 = (GameScreen.readNibble() << 8) | (GameScreen.readNibble() << 4) | GameScreen.readNibble();
			point.pad2 = (GameScreen.readNibble() << 8) | (GameScreen.readNibble() << 4) | GameScreen.readNibble();
			point.pad3 = (GameScreen.readNibble() << 4) | GameScreen.readNibble();
			point.pad4 = (GameScreen.readNibble() << 4) | GameScreen.readNibble();
		}

		advance();
		GameScreen.advanceProgress();
		int imageIndex = 0;

		// Kinds 0-4 map to image chunks 7-11, kind 5 to 12 and kind 6 to 13; any other kind keeps
		// index 0.
		if (kind >= 0 && kind <= 4) {
			imageIndex = 7 + kind;
		} else if (kind == 5) {
			imageIndex = 12;
		} else if (kind == 6) {
			imageIndex = 13;
		}

		byte[] imageBytes;
		// Variant 0 uses the sheet as stored and variant 255 passes its bytes through
		// adjustPngBrightness with -255; every other variant recolours it from a palette.
		if (variant == 0 || variant == 255) {
			if (variant == 255) {
				GameScreen.adjustPngBrightness(imageBytes = GameRenderer.readChunk(imageIndex, false), -255); image = GameScreen.decodePng(imageBytes);
			} else {
				image = GameRenderer.decodeImage(imageIndex, false);
			}
		} else {
			imageBytes = GameRenderer.readChunk(imageIndex, false);
			GameScreen.loadDataChunk(7);
			// Palettes in chunk 7 sit three per kind, counted from variant 1; kind 1 variant 2
			// skips 2 + 3 - 1 = 4 palettes and reads the fifth. Each one is a count byte plus that
			// many RGB triples, so readPos and bitsRemaining move together past count * 3 bytes.
			int skipCount = variant + kind * 3 - 1;

			// skip the palettes stored before the selected one
			for (int skipIndex = 0; skipIndex < skipCount; skipIndex++) {
				int entryCount = GameScreen.readDataByteChecked();
				GameScreen.readPos += entryCount * 3; GameScreen.bitsRemaining -= entryCount * 3;
			}

			final int[] palette = new int[GameScreen.readDataByteChecked()];

			for (int colorIndex = 0; colorIndex < palette.length; colorIndex++) {
				palette[colorIndex] = (GameScreen.readDataByteChecked() << 16) | (GameScreen.readDataByteChecked() << 8) | GameScreen.readDataByteChecked();
			}
			GameScreen.resetDataReader(); GameScreen.patchPngPixels(imageBytes, palette, 0, palette.length);
			image = GameScreen.decodePng(imageBytes);
		}
		GameScreen.advanceProgress();
	}

	/**
	 * For a sequence of n frames counter runs from -(n-1) up to n-1 and paint shows frame
	 * n-1-|counter|, so frames play forward then back. With n = 3 the ticks show 0, 1, 2, 1, then
	 * counter hits 2 and the next sequence starts at frame 0. The next sequence is the queue head,
	 * reset to 0 if out of range, or defaultFrame when the queue is empty.
	 */
	public final void advance() {
		// Set when a parent forces this overlay onto a new sequence, so the count restarts for
		// that sequence's length.
		if (this.frameChanged) {
			counter = -(this.frames[currentFrame].length - 1); this.frameChanged = false;
		}
		counter++;

		if (counter >= this.frames[currentFrame].length - 1) {
			if (this.queue.size > 0) {
				currentFrame = (Integer) this.queue.get(0); this.queue.removeAt(0);
				if (currentFrame >= frames.length) { currentFrame = 0; }
			} else {
				this.currentFrame = this.defaultFrame;
			}

			this.counter = -(this.frames[currentFrame].length - 1);
			// For kinds other than 5 and 6, sequence 3 starts one tick in, skipping its first
			// frame.
			if (this.kind != 6 && this.kind != 5) {
				if (this.currentFrame == 3 || this.currentFrame == 3) { this.counter++; }
			}
		} if (overlay != null) {
			// The overlay follows this animation's sequence; a change flags it so its counter
			// restarts.
			if (overlay.currentFrame != this.currentFrame) { overlay.currentFrame = this.currentFrame; overlay.frameChanged = true; }

			overlay.advance();
		}
	}

	public final void setFrame(int index, boolean force) {
		// Without force a pending queue wins and the call is ignored. An accepted jump restarts at
		// frame 0 and drops the queue; an index at or past the sequence count changes nothing.
		if (!force && queue.size > 0) { return; }
		if (index < frames.length) {
			this.currentFrame = index; this.counter = -(this.frames[currentFrame].length - 1);

			if (this.queue.size > 0) {
				this.queue.clear();
			}
		}
	}

	public final void paint(Graphics g) {
		if (image == null) { return; }

		// The caller's clip is saved because clipRect only narrows it, and every part must start
		// from the full area.
		final int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
		final int index = this.frames[currentFrame].length - 1 - Math.abs(counter);
		final PackedPoint[] points = this.frames[currentFrame][index];
		drawX = baseX; drawY = baseY;

		// With hasOffsets, the x and y of the first part flagged packed shift the origin for all
		// parts.
		if (hasOffsets) {
			for (int i = 0; i < points.length; i++) {
				if (points[i].packed) { drawX += points[i].x; drawY += points[i].y; break; }
			}
		}

		// Parts are drawn from last to first, so part 0 ends up on top.
		for (int i = points.length - 1; i >= 0; i--) {
			final PackedPoint point = points[i];
			g.setClip(clipX, clipY, clipWidth, clipHeight);

			if (point.packed) {
				// The clip is a pad3 by pad4 box centred on the draw point, and the sheet is moved
				// so its pixel (pad1, pad2) lands on the box corner; with drawX 100, drawY 50,
				// pad1 16, pad2 32 and an 8 by 8 box, the clip starts at (96, 46) and the sheet at
				// (80, 14).
				g.clipRect(drawX - (point.pad3 >> 1), drawY - (point.pad4 >> 1), point.pad3, point.pad4);
				g.drawImage(image, drawX - point.pad1 - (point.pad3 >> 1), drawY - point.pad2 - (point.pad4 >> 1), Graphics.TOP | Graphics.LEFT);
			} else {
				// Unflagged parts add their own x, y to the shared origin.
				g.clipRect(drawX + point.x - (point.pad3 >> 1), drawY + point.y - (point.pad4 >> 1), point.pad3, point.pad4);
				g.drawImage(image, drawX - point.pad1 + point.x - (point.pad3 >> 1), drawY - point.pad2 + point.y - (point.pad4 >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(clipX, clipY, clipWidth, clipHeight);
		if (overlay != null) { overlay.paint(g); }
	}

	/**
	 * Only indices below the sequence count are queued; advance consumes them in order.
	 */
	public final void enqueue(int index) { if (index < this.frames.length) { this.queue.add(new Integer(index)); } }

	public PackedPoint[][][] frames; public Image image; public ObjectList queue;
	public boolean frameChanged, hasOffsets; public int counter, currentFrame, defaultFrame, kind, variant, baseX, baseY, drawX, drawY;
	public Animation2 overlay;
}
