import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation2 implements Tables {
	public Animation2(int type, int id, int x, int y) {
		frames = null; image = null; queue = new ObjectList();
		frameChanged = false; hasOffsets = false; currentFrame = 0;
		defaultFrame = 0; counter = 0; overlay = null;
		this.type = type; this.id = id; baseX = x; baseY = y;

		int currentRow = 0, currentCol = 0;
		GameScreen.loadDataChunk(type);

		final int len = GameScreen.readDataByteChecked();
		frames = new PackedPoint[len][][];

		for (int index = 0; index < len; index++) {
			int r1 = GameScreen.readDataByteChecked();
			currentRow = r1 >>> 4; currentCol = r1 & 0xF; currentCol = currentCol < 0 ? -currentCol : currentCol;
			frames[index] = new PackedPoint[currentRow][];

			for (int i2 = 0; i2 < currentRow; i2++) {
				frames[index][i2] = new PackedPoint[currentCol];

				for (int i3 = 0; i3 < currentCol; i3++) {
					frames[index][i2][i3] = new PackedPoint();
				}
			}
		}

		while (true) {
			int frameIndex = GameScreen.readNibble(); currentRow = GameScreen.readNibble();
			if (currentRow == -1) { GameScreen.resetDataReader(); break; }
			currentCol = GameScreen.readNibble();
			PackedPoint pp = frames[frameIndex][currentRow][currentCol];

			pp.pad1 = (GameScreen.readNibble() << 8) | (GameScreen.readNibble() << 4) | GameScreen.readNibble();
			pp.pad2 = (GameScreen.readNibble() << 8) | (GameScreen.readNibble() << 4) | GameScreen.readNibble();
			pp.pad3 = (GameScreen.readNibble() << 4) | GameScreen.readNibble();
			pp.pad4 = (GameScreen.readNibble() << 4) | GameScreen.readNibble();
		}

		advance();
		GameScreen.advanceProgress();
		int itemIndex = 0;

		if (type >= 0 && type <= 4) {
			itemIndex = 7 + type;
		} else if (type == 5) {
			itemIndex = 12;
		} else if (type == 6) {
			itemIndex = 13;
		}

		byte[] map;
		if (id == 0 || id == 255) {
			if (id == 255) {
				GameScreen.adjustPngBrightness(map = GameRenderer.readChunk(itemIndex, false), -255); image = GameScreen.decodePng(map);
			} else {
				image = GameRenderer.decodeImage(itemIndex, false);
			}
		} else {
			map = GameRenderer.readChunk(itemIndex, false);
			GameScreen.loadDataChunk(7);
			int off = id + type * 3 - 1;

			// skip the palettes stored before the selected one
			for (int xx = 0; xx < off; xx++) {
				int s = GameScreen.readDataByteChecked();
				GameScreen.readPos += s * 3; GameScreen.bitsRemaining -= s * 3;
			}

			final int[] b = new int[GameScreen.readDataByteChecked()];

			for (int xx = 0; xx < b.length; xx++) {
				b[xx] = (GameScreen.readDataByteChecked() << 16) | (GameScreen.readDataByteChecked() << 8) | GameScreen.readDataByteChecked();
			}
			GameScreen.resetDataReader(); GameScreen.patchPngPixels(map, b, 0, b.length);
			image = GameScreen.decodePng(map);
		}
		GameScreen.advanceProgress();
	}

	public final void advance() {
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
			if (this.type != 6 && this.type != 5) {
				if (this.currentFrame == 3 || this.currentFrame == 3) { this.counter++; }
			}
		} if (overlay != null) {
			if (overlay.currentFrame != this.currentFrame) { overlay.currentFrame = this.currentFrame; overlay.frameChanged = true; }

			overlay.advance();
		}
	}

	public final void setFrame(int f, boolean f2) {
		if (!f2 && queue.size > 0) { return; }
		if (f < frames.length) {
			this.currentFrame = f; this.counter = -(this.frames[currentFrame].length - 1);

			if (this.queue.size > 0) {
				this.queue.clear();
			}
		}
	}

	public final void paint(Graphics g) {
		if (image == null) { return; }

		final int oX = g.getClipX(), oY = g.getClipY(), oW = g.getClipWidth(), oH = g.getClipHeight();
		final int index = this.frames[currentFrame].length - 1 - Math.abs(counter);
		final PackedPoint[] points = this.frames[currentFrame][index];
		drawX = baseX; drawY = baseY;

		if (hasOffsets) {
			for (int i = 0; i < points.length; i++) {
				if (points[i].packed) { drawX += points[i].x; drawY += points[i].y; break; }
			}
		}

		for (int i = points.length - 1; i >= 0; i--) {
			final PackedPoint point = points[i];
			g.setClip(oX, oY, oW, oH);

			if (point.packed) {
				g.clipRect(drawX - (point.pad3 >> 1), drawY - (point.pad4 >> 1), point.pad3, point.pad4);
				g.drawImage(image, drawX - point.pad1 - (point.pad3 >> 1), drawY - point.pad2 - (point.pad4 >> 1), Graphics.TOP | Graphics.LEFT);
			} else {
				g.clipRect(drawX + point.x - (point.pad3 >> 1), drawY + point.y - (point.pad4 >> 1), point.pad3, point.pad4);
				g.drawImage(image, drawX - point.pad1 + point.x - (point.pad3 >> 1), drawY - point.pad2 + point.y - (point.pad4 >> 1), Graphics.TOP | Graphics.LEFT);
			}
		}

		g.setClip(oX, oY, oW, oH);
		if (overlay != null) { overlay.paint(g); }
	}

	public final void enqueue(int index) { if (index < this.frames.length) { this.queue.add(new Integer(index)); } }

	public PackedPoint[][][] frames; public Image image; public ObjectList queue;
	public boolean frameChanged, hasOffsets; public int counter, currentFrame, defaultFrame, type, id, baseX, baseY, drawX, drawY;
	public Animation2 overlay;
}
