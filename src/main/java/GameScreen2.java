/*
 * Loads packed resource chunks and renders a 240-pixel-wide game: a prebuilt stage backdrop with
 * per-frame effects, menu screens with level portraits, bubbles and animated actors, and a title
 * picture, while also starting and stopping looped music. loadChunks caches every chunk from one
 * resource, and the image helpers hand a chunk out either as the cached array (dropping it from
 * the cache) or as a copy, re-reading released chunks from the resource. initStage and loadScreen
 * set up the static state that drawStage, drawBubbles and drawScreen then advance once per call,
 * and the release methods set that state to null again. All state is static, and most methods
 * swallow exceptions, so a failure ends the current step silently.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen2 implements GameConstants {
	/**
	 * Created anew by each startKeySound that plays, released by stopSound and muted or unmuted by
	 * setSoundEnabled.
	 */
	private static MidiPlayer soundPlayer = null;

	/**
	 * Per-sprite x of the stage layout that loadStage reads, with the section origin already
	 * added; buildStageImage draws from it and then sets it to null.
	 */
	public static int[] spriteX;

	public static int[] spriteY;

	/**
	 * Index into sprites for each layout entry, filled and cleared together with spriteX and
	 * spriteY.
	 */
	public static int[] spriteIndex;

	/**
	 * Frames cut from sheet chunk 20 by loadSprites, stored by frame id.
	 */
	public static SpriteFrame[] sprites;

	/**
	 * Prerendered 240 by 300 stage backdrop built by buildStageImage; drawShakenBuffer blits it,
	 * sometimes offset by one pixel.
	 */
	public static Image buffer;

	/**
	 * Menu screen id set by loadScreen and overwritten from StageInfo on each drawScreen call;
	 * drawLevelActor draws only for ids 5 and 6.
	 */
	public static int screenId;

	/**
	 * '0' means no music key is remembered; any other char names the file that startKeySound plays
	 * and resumeSound restarts.
	 */
	public static char soundKey = '0';

	/**
	 * True while soundPlayer holds a started player that has not been released.
	 */
	public static boolean soundActive;

	/**
	 * Inverse of the last mute state sent to the player; setSoundEnabled changes it only on a real
	 * transition.
	 */
	public static boolean soundEnabled;

	/**
	 * Frame counter shared by drawStage and drawScreen for their every-nth-frame steps; initStage
	 * and beginLevel reset it to 0, and so does a switch that starts in drawScreen.
	 */
	public static int frameNumber;

	/**
	 * baseY the main actor slides toward: 188 to slide in, 320 to slide out.
	 */
	public static int slideTarget;

	/**
	 * Remaining slide steps; each drawScreen call moves the actor by the remaining distance
	 * divided by this count and then decrements it.
	 */
	public static int slideSteps;

	/**
	 * Stage index 0..4 chosen by initStage; drawStage branches on it.
	 */
	public static int stage;

	/**
	 * Level waiting to be shown once switchTime passes, or -1 when none; beginLevel clears it.
	 */
	public static int pendingLevel;

	/**
	 * Variant for the next Animator; beginLevel overrides it with 255 for a locked level.
	 */
	public static int pendingVariant;

	/**
	 * Drawn at each lit slot position by drawStage.
	 */
	public static Image lampImage;

	/**
	 * Button image from chunk 5, baked into screen backgrounds and dropped at the end of
	 * loadScreen.
	 */
	public static Image button;

	public static Image logoImage;

	public static Image lowerBg;

	/**
	 * Gradient bar made on demand by loadScreen or drawTitle, drawn as separators and set to null
	 * at the end of loadScreen.
	 */
	public static Image separatorImage;

	public static Image meterImage;

	/**
	 * 240 by 320 image rebuilt by each loadScreen and drawn first by drawScreen every frame.
	 */
	public static Image screenBackground;

	/**
	 * Five bubble images decoded once from chunk 21 by loadScreen, one per colorPairs entry used
	 * there.
	 */
	public static Image[] bubbleImages;

	/**
	 * 16 by 107 image made in initStage for stage 0; drawStage overlays it on the two gradient
	 * columns while blinkToggle is set.
	 */
	public static Image blinkStripImage;

	public static Image lockImage;

	public static Image arrowImage;

	/**
	 * Pip images: index 2 comes from the chunk as read, index 0 and 1 are decoded after the
	 * boxColors calls; drawScreen picks among them per pip.
	 */
	public static Image[] stateImages;

	public static Image portraitImage;

	/**
	 * Three level tiles decoded from one chunk with palette entry 0 rewritten between them, turned
	 * a quarter turn on screen 2.
	 */
	public static Image[] levelImages;

	public static Image emblemImage;

	/**
	 * One reusable Animation whose image drawScreen swaps for each pip.
	 */
	public static Animation stateSprite;

	/**
	 * Moves between the portrait columns on screen 2.
	 */
	public static Animation cursorSprite;

	/**
	 * Frames left in the current line sweep; restarts at 20 after each sweep.
	 */
	public static int sweepSteps;

	/**
	 * Lower end x of the first fan of lines; travels between 60 and 180 during a sweep while
	 * lineX2 travels the opposite way.
	 */
	public static int lineX1;

	public static int lineX2;

	public static int lineTarget1;

	public static int lineTarget2;

	/**
	 * Row of cycleOrder that recolours the bar grid on stage 3, advanced every sixth frame.
	 */
	public static int cycleRow;

	/**
	 * Stage 3 bar values; they start at 0..99 and, once moved, stay clamped to 15..85.
	 */
	public static int[] barPositions;

	/**
	 * Per-bar step of 2..9, re-rolled at each bounce.
	 */
	public static int[] barSpeeds;

	/**
	 * Lamp slot centres for the current stage, slotCount entries long.
	 */
	public static int[] xPositions;

	public static int[] yPositions;

	/**
	 * Number of lamp slots; 0 on stage 0, so drawStage draws no lamps there.
	 */
	public static int slotCount;

	/**
	 * Emitter origin for spawn passes on the left turn; rightX and rightY serve the other turn.
	 */
	public static int leftX;

	public static int leftY;

	public static int rightX;

	public static int rightY;

	/**
	 * Most bubbles one spawn pass may add; it also reserves room, since a spawn needs
	 * spriteList.size + dropCount <= 12.
	 */
	public static int dropCount;

	/**
	 * Highlighted ring on stage 2, cycling 0..5; value 5 matches no ring, so every sixth step
	 * shows none.
	 */
	public static int wheelStep;

	/**
	 * Direction of the current sweep: true means lineX1 moves from 60 to 180.
	 */
	public static boolean lineSwap;

	/**
	 * Lamp on/off per slot; starts alternating and all flags flip together every fifth frame, so
	 * neighbouring lamps blink in turn.
	 */
	public static boolean[] slotFlags;

	public static boolean[] barDirections;

	/**
	 * Flipped before each spawn pass, so passes alternate between the left and right emitter and
	 * their piece kinds.
	 */
	public static boolean spawnSide;

	/**
	 * When true each spawn time runs two passes, one per side.
	 */
	public static boolean fastSpawn;

	/**
	 * When true drawBubbles neither moves, draws nor spawns bubbles.
	 */
	public static boolean paused;

	public static boolean blinkToggle;

	/**
	 * Live bubble Animations; null on screens without bubbles.
	 */
	public static ObjectList spriteList;

	/**
	 * Direction kinds 0..7 a left-side pass may use; each kind is drawn at most once per pass.
	 */
	public static int[] pieceKindsLeft;

	public static int[] pieceKindsRight;

	/**
	 * Absolute time in ms after which drawScreen checks pendingLevel; -1 when no switch is
	 * scheduled.
	 */
	public static long switchTime = -1L;

	/**
	 * Time at which the unlock notice on screen 1 ends and unlockedNext is cleared; -1 when no
	 * notice is running.
	 */
	public static long unlockNoticeEnd = -1L;

	/**
	 * Time of the last spawn pass; the next one waits 750 ms from it.
	 */
	public static long nextSpawnTime;

	/**
	 * Time of the last blink flip on stage 0.
	 */
	public static long blinkTimer;

	/**
	 * Absolute end time of a screen shake; any value <= 0 means no shake.
	 */
	public static long shakeTimer = -1L;

	/**
	 * Font for the row digits on screen 1; falls back to MainCanvas.font if building it throws.
	 */
	public static BitmapFont numberFont;

	/**
	 * Cached chunk bytes, one slot per chunk; a null slot is read again from resourcePath when
	 * requested.
	 */
	public static byte[][] resourceChunks;

	public static String resourcePath;

	/**
	 * chunkCount + 1 offsets; only their differences are used, so chunk i spans chunkOffsets[i +
	 * 1] - chunkOffsets[i] bytes.
	 */
	public static int[] chunkOffsets;

	public static int chunkCount;

	// Layout: chunk count, then (count + 1) 24-bit offsets, then the chunk data.
	public static final void loadChunks(String path, boolean showSplash) {
		resourcePath = path;
		// Reads the table and caches every chunk in one pass; an exception stops it silently and
		// leaves later slots null, which readChunk then fetches from the resource on demand.
		try {
			InputStream inputStream = MainCanvas.midlet.getClass()
					.getResourceAsStream(resourcePath);
			DataInputStream stream = new DataInputStream(inputStream);
			int count = stream.readUnsignedShort();
			chunkCount = count;
			chunkOffsets = new int[count + 1];
			for (int i = 0; i <= count; i++) {
				// Each offset is 24 bits, a big-endian short shifted up by 8 plus one byte, so the
				// bytes 01 02 03 give 0x010203 = 66051.
				chunkOffsets[i] = stream.readUnsignedShort() << 8
						| stream.readUnsignedByte();
			}
			resourceChunks = new byte[count][];
			for (int i = 0; i < count; i++) {
				int chunkSize = chunkOffsets[i + 1] - chunkOffsets[i];
				resourceChunks[i] = new byte[chunkSize];
				stream.readFully(resourceChunks[i]);
				// Chunk 0 is decoded as soon as it arrives and shown centred on a filled 240 by
				// 320 back buffer; loadImage releases it, so a later request for chunk 0 reads it
				// from the resource again.
				if (showSplash && (i == 0)) {
					Image previewImage = loadImage(0);
					MainCanvas.backGraphics.setClip(0, 0, 240, 320);
					MainCanvas.backGraphics.setColor(3619221);
					MainCanvas.backGraphics.fillRect(0, 0, 240, 320);
					MainCanvas.backGraphics.drawImage(previewImage, 120, 160,
							Graphics.HCENTER | Graphics.VCENTER);
					MuppetMIDlet.canvas.refresh();
				}
				// Progress advances once for every chunk that was read successfully.
				MainCanvas.advanceProgress();
			}
			stream.close();
		} catch (Exception exception) {
		}
	}

	/**
	 * Decodes chunk index and drops it from the cache; decodeImage with release false keeps the
	 * cached bytes instead.
	 */
	public static final Image loadImage(int index) {
		return decodeImage(index, true);
	}

	/**
	 * release true hands the cached array to the decoder and frees its slot; false decodes a copy
	 * and leaves the cache as it was.
	 */
	public static final Image decodeImage(int index, boolean release) {
		return MainCanvas.createImage(readChunk(index, release));
	}

	/**
	 * A later readChunk of this index reads it from the resource again.
	 */
	public static final void releaseChunk(int index) {
		resourceChunks[index] = null;
		System.gc();
	}

	/**
	 * Returns the chunk bytes, or null if anything throws, for example after unloadChunks has set
	 * the arrays to null. A missing slot is read straight from the resource and not put back into
	 * the cache. With release false the result is always a separate array, so callers may change
	 * it without touching resourceChunks.
	 */
	public static final byte[] readChunk(int index, boolean release) {
		try {
			if (resourceChunks[index] == null) {
				InputStream inputStream = MainCanvas.midlet.getClass()
						.getResourceAsStream(resourcePath);
				DataInputStream dis = new DataInputStream(inputStream);
				// skip the header and every chunk before the requested one
				int offset = 2 + (chunkCount + 1) * 3;
				// The header holds 2 bytes of count plus 3 bytes per offset, so with 40 chunks it
				// is 2 + 41 * 3 = 125 bytes; the sizes of chunks 0..index-1 are then added on top.
				for (int i = 0; i < index; i++) {
					offset += chunkOffsets[i + 1] - chunkOffsets[i];
				}
				dis.skipBytes(offset);
				byte[] data = new byte[chunkOffsets[index + 1]
						- chunkOffsets[index]];
				dis.readFully(data);
				dis.close();
				return data;
			}
			byte[] result;
			// A cached slot is either copied or handed over; handing over sets the slot to null,
			// so only the caller holds the array afterwards.
			if (!release) {
				result = new byte[resourceChunks[index].length];
				System.arraycopy(resourceChunks[index], 0, result, 0,
						result.length);
			} else {
				result = resourceChunks[index];
				releaseChunk(index);
			}
			return result;
		} catch (Exception exception) {
			return null;
		}
	}

	/**
	 * Drops the whole cache and offset table; later readChunk calls return null until loadChunks
	 * runs again.
	 */
	public static final void unloadChunks() {
		resourceChunks = null;
		chunkOffsets = null;
		chunkCount = 0;
		System.gc();
	}

	/**
	 * Loads the lamp and meter images, builds the stage backdrop through loadStage, then sets the
	 * per-stage lamp slots and effect state that drawStage animates. An exception ends setup
	 * silently and leaves the remaining fields as they were.
	 */
	public static final void initStage(int stageIndex, int variant) {
		try {
			shakeTimer = -1L;
			lampImage = loadImage(22);
			stage = stageIndex;
			frameNumber = 0;
			meterImage = decodeImage(28, true);
			loadStage(stage, variant);
			// Stage 2 places 12 lamps along the left, top and right edges; xPositions and
			// yPositions pair up by index.
			if (stage == 2) {
				wheelStep = 0;
				slotCount = 12;
				xPositions = new int[] { 13, 13, 13, 13, 37, 61, 179, 203, 228,
						228, 228, 228 };
				yPositions = new int[] { 116, 97, 78, 52, 52, 52, 52, 52, 52,
						78, 97, 116 };
			} else if (stage == 1) {
				slotCount = 8;
				xPositions = new int[] { 11, 33, 55, 76, 165, 187, 209, 231 };
				yPositions = new int[] { 81, 81, 81, 81, 81, 81, 81, 81 };
			} else if (stage == 0) {
				slotCount = 0;
				// Stage 0 has no lamps; instead it builds a 16 px strip from two 8 px gradients
				// with the colour order swapped, matching the column pairs buildStageImage paints
				// at x 55 and 166.
				blinkStripImage = Image.createImage(16, 107);
				Graphics offscreen = blinkStripImage.getGraphics();
				MainCanvas.setClipRect(0, 0, 8, 107);
				MainCanvas
						.fillGradientHorizontal(offscreen, 9183580, 16481473);
				MainCanvas.setClipRect(8, 0, 9, 107);
				MainCanvas
						.fillGradientHorizontal(offscreen, 16481473, 9183580);
				blinkToggle = false;
				blinkTimer = System.currentTimeMillis();
			} else if (stage == 3) {
				slotCount = 6;
				xPositions = new int[] { 19, 19, 19, 221, 221, 221 };
				yPositions = new int[] { 48, 71, 95, 95, 71, 48 };
				int barCount = 15;
				barPositions = new int[barCount];
				barDirections = new boolean[barCount];
				barSpeeds = new int[barCount];
				// nextInt() >>> 1 clears the sign bit, so the modulo gives 0..99 and the speed
				// 2..9; neighbouring bars start moving in opposite directions.
				barPositions[0] = (MainCanvas.rng.nextInt() >>> 1) % 100;
				barDirections[0] = true;
				barSpeeds[0] = (MainCanvas.rng.nextInt() >>> 1) % 8 + 2;
				for (int i = 1; i < barCount; i++) {
					barPositions[i] = (MainCanvas.rng.nextInt() >>> 1) % 100;
					barDirections[i] = !barDirections[(i - 1)];
					barSpeeds[i] = (MainCanvas.rng.nextInt() >>> 1) % 8 + 2;
				}
			} else if (stage == 4) {
				slotCount = 6;
				xPositions = new int[] { 11, 11, 11, 228, 228, 228 };
				yPositions = new int[] { 67, 88, 108, 108, 88, 67 };
			}
			// Lamps start alternating, with even slots lit and odd slots dark. Stage 0 keeps
			// whatever slotFlags held, which drawStage never reads while slotCount is 0.
			if (slotCount > 0) {
				slotFlags = new boolean[slotCount];
				for (int i = 0; i < slotCount; i++) {
					slotFlags[i] = ((i & 1) == 0);
				}
			}
			// Every stage starts the sweep with lineX1 heading from 60 to 180 and lineX2 from 180
			// to 60 over 20 steps.
			lineSwap = true;
			sweepSteps = 20;
			lineX1 = 60;
			lineX2 = 180;
			lineTarget1 = 180;
			lineTarget2 = 60;
		} catch (Exception exception) {
		}
	}

	/**
	 * Blits buffer and then the header into whatever clip the caller has set, so callers use it to
	 * refresh just one area of the backdrop. While shakeTimer is positive, each axis gets a random
	 * offset of -1, 0 or +1; the first call after the deadline ends the shake.
	 */
	public static final void drawShakenBuffer(Graphics g) {
		try {

			int offsetX = 0;
			int offsetY = 0;
			if (shakeTimer > 0) {
				// Each offset is the low bit of a random int, 0 or 1, and two more random bits
				// decide whether to negate it.
				offsetX = MainCanvas.rng.nextInt() & 1;
				offsetY = MainCanvas.rng.nextInt() & 1;

				int dirMask = MainCanvas.rng.nextInt() & 3;
				if ((dirMask & 1) == 1) {
					offsetX = -offsetX;
				}

				if ((dirMask & 2) == 2) {
					offsetY = -offsetY;
				}

				if (shakeTimer - System.currentTimeMillis() <= 0) {
					shakeTimer = -1;
				}
			}
			g.drawImage(buffer, offsetX, offsetY, Graphics.TOP
					| Graphics.LEFT);
			// The meter is drawn unless the stage is in boss mode.
			drawHeader(g, !(MainCanvas.stage.bossMode));
		} catch (Exception exception) {
		}
	}

	/**
	 * Draws one frame of stage effects over the current screen and advances their state, so it
	 * must run once per frame; calling it more often speeds up every animation, and it moves the
	 * same line sweep as drawLines. tier scales the effects: it sets the stage 2 ring speed, from
	 * 5 it enables recolouring on stage 3 and fan lines on stage 4, and from 8 more lines.
	 */
	public static final void drawStage(int tier, Graphics g) {
		try {

			frameNumber++;
			// Every fifth frame all lamp flags flip, swapping lit and dark slots.
			if (frameNumber % 5 == 0) {
				for (int i = 0; i < slotCount; i++) {
					slotFlags[i] = (!(slotFlags[i]));
				}

			}

			for (int i = 0; i < slotCount; i++) {
				if (slotFlags[i]) {
					g.drawImage(lampImage, xPositions[i], yPositions[i],
							Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			if (stage == 2) {
				g.setClip(64, 72, 111, 58);
				g.setColor(4259589);
				g.fillRect(64, 72, 111, 58);
				int ovalWidth = 0;
				int ovalHeight = 0;
				int ovalX = 0;
				int ovalY = 0;
				// The tier must stay below 10. At 10 this modulo divides by zero, and the catch
				// drops the rest of the frame. A higher tier makes the wheel step more often.
				if (frameNumber % (10 - tier) == 0) {
					wheelStep++;
					if (wheelStep > 5) {
						wheelStep = 0;
					}

				}

				// Five filled ellipses are drawn largest first, so each smaller one covers the
				// centre of the one before; i 0 gives 130 by 75 at (54, 64), and i 4 gives 26 by
				// 15. The ring whose index equals wheelStep takes one fixed colour.
				for (int i = 0; i < 5; i++) {
					g.setColor(2998272 + i * 109676);
					if (i == wheelStep) {
						g.setColor(12320675);
					}

					ovalWidth = (5 - i) * 26;
					ovalHeight = (5 - i) * 15;
					ovalX = 119 - (ovalWidth >> 1);
					ovalY = 101 - (ovalHeight >> 1);
					g.fillArc(ovalX, ovalY, ovalWidth, ovalHeight, 0, 360);
				}

			} else if (stage == 0) {
				// The blink flips at most once per second, timed from the last flip rather than by
				// frames.
				if (System.currentTimeMillis() - blinkTimer >= 1000) {
					blinkToggle = (!(blinkToggle));
					blinkTimer = System.currentTimeMillis();
				}

			} else if (stage == 3) {
				if (frameNumber % 6 == 0) {
					cycleRow++;
					if (cycleRow >= cycleOrder.length) {
						cycleRow = 0;
					}

				}

				// Bars move by their speed each frame and bounce at 15 and 85 with a newly rolled
				// speed; a position of 50 gives a 16 px inner square in a 32 px cell.
				for (int i = 0; i < 15; i++) {
					if (barDirections[i]) {
						barPositions[i] -= barSpeeds[i];
					} else {
						barPositions[i] += barSpeeds[i];
					}

					if (barPositions[i] <= 15) {
						barPositions[i] = 15;
						barSpeeds[i] = (MainCanvas.rng.nextInt() >>> 1) % 8 + 2;
						barDirections[i] = (!(barDirections[i]));
					} else if (barPositions[i] >= 100 - 15) {
						barPositions[i] = 100 - 15;
						barSpeeds[i] = (MainCanvas.rng.nextInt() >>> 1) % 8 + 2;
						barDirections[i] = (!(barDirections[i]));
					}

					// Bars form a 5 by 3 grid of 32 px cells; bar 7 is column 2 of row 1, centred
					// at (120, 93).
					int centerX = 40 + 16 + 32 * (i % 5);
					int centerY = 45 + 16 + 32 * (i / 5);
					int width = 32 * barPositions[i] / 100;
					int height = width;
					// Both colours come from the position; shifting right by 8 or 16 moves the
					// value into lower bytes, so 50 << 18 = 13107200 becomes 51200 after >> 8.
					int outerColor = barPositions[i] << 18;
					int innerColor = (255 - barPositions[i]) << 16;
					if (tier >= 5
							&& cycleOrder[cycleRow][i] == 1) {
						outerColor >>= 8;
						innerColor >>= 8;
					} else if (tier >= 5
							&& cycleOrder[cycleRow][i] == 2) {
						outerColor >>= 16;
						innerColor >>= 16;
					}

					g.setClip(0, 24, 240, 276);
					g.setColor(outerColor);
					g.fillRect(centerX - 16, centerY - 16, 32, 32);
					g.setColor(innerColor);
					g.fillRect(centerX - (width >> 1), centerY
							- (height >> 1), width, height);
				}

			} else if (stage == 4) {
				// Each step moves a line end by the remaining distance divided by the steps left:
				// from 60 to 180 over 20 steps it moves 6 px each time and lands exactly on 180
				// when the last step divides by 1. The sweep then reverses and restarts at 20.
				if (sweepSteps > 0) {
					lineX1 += ((lineTarget1 - lineX1) / sweepSteps);
					lineX2 += ((lineTarget2 - lineX2) / sweepSteps);
					sweepSteps--;
					if (sweepSteps <= 0) {
						lineSwap = (!(lineSwap));
						sweepSteps = 20;
						if (lineSwap) {
							lineX1 = 60;
							lineTarget1 = 180;
							lineX2 = 180;
							lineTarget2 = 60;
						} else {
							lineX1 = 180;
							lineTarget1 = 60;
							lineX2 = 60;
							lineTarget2 = 180;
						}

					}

				}

				if (tier >= 5) {
					// Ten lines per fan, 20 px apart at the bottom edge y 300, from two points at
					// y 169.
					for (int i = -5; i < 5; i++) {
						g.setColor(16645931);
						g.drawLine(110, 169, lineX1 + 20 * i, 300);
						g.setColor(16121856);
						g.drawLine(130, 169, lineX2 + 20 * i, 300);
					}

				}

				if (tier >= 8) {
					// Six more lines per fan reach the top edge, 40 px apart, alternating two
					// colours.
					for (int i = -3; i < 3; i++) {
						if (i % 2 == 0) {
							g.setColor(1632019);
						} else {
							g.setColor(26367);
						}

						g.drawLine(110, 169, lineX1 + 40 * i, 0);
						g.drawLine(130, 169, lineX2 + 40 * i, 0);
					}

				}

			}

			// Repaints a 5 px strip of backdrop and the header over the effects so they do not
			// cover the top bar.
			g.setClip(54, 24, 129, 5);
			drawShakenBuffer(g);
			if (stage == 3) {
				// On stage 3 the backdrop box at (72, 25, 94, 48), which buildStageImage fills
				// with black, is repainted over the bar grid.
				g.setClip(72, 25, 94, 48);
				drawShakenBuffer(g);
			} else if (stage == 0 && blinkToggle) {
				// The strips sit at the x of the two gradient column pairs baked into the stage 0
				// backdrop; then the band from y 24 to 42 gets the header again over them, with
				// the meter.
				g.setClip(0, 24, 240, 155 - 24);
				g.drawImage(blinkStripImage, 55, 24, Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(blinkStripImage, 166, 24, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(0, 24, 240, 43 - 24);
				drawHeader(g, !(MainCanvas.stage.bossMode));
				g.drawImage(meterImage, 120, 2,
						Graphics.TOP | Graphics.HCENTER);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Advances the same sweep state as stage 4 in drawStage, so calling both in one frame moves
	 * the lines twice as fast. Draws two ten-line fans from (120, 43) to y 300, clipped to stay
	 * below the header.
	 */
	public static final void drawLines(Graphics g) {
		try {

			if (sweepSteps > 0) {
				lineX1 += ((lineTarget1 - lineX1) / sweepSteps);
				lineX2 += ((lineTarget2 - lineX2) / sweepSteps);
				sweepSteps--;
				if (sweepSteps <= 0) {
					lineSwap = (!(lineSwap));
					sweepSteps = 20;
					if (lineSwap) {
						lineX1 = 60;
						lineTarget1 = 180;
						lineX2 = 180;
						lineTarget2 = 60;
					} else {
						lineX1 = 180;
						lineTarget1 = 60;
						lineX2 = 60;
						lineTarget2 = 180;
					}

				}

			}

			g.setClip(0, 24, 240, 300 - 24);
			for (int i = -5; i < 5; i++) {
				g.setColor(16645931);
				g.drawLine(120, 43, lineX1 + 20 * i, 300);
				g.setColor(16121856);
				g.drawLine(120, 43, lineX2 + 20 * i, 300);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Drops the stage state built by initStage and loadStage and ends any shake; the chunk cache,
	 * bubble images and menu images are kept. With spriteList null, drawBubbles returns at once.
	 */
	public static final void releaseImages() {
		buffer = null;
		sprites = null;
		spriteX = null;
		spriteY = null;
		spriteIndex = null;
		shakeTimer = -1;
		pieceKindsLeft = null;
		pieceKindsRight = null;
		spriteList = null;
		blinkStripImage = null;
		lampImage = null;
		barPositions = null;
		barSpeeds = null;
		barDirections = null;
		xPositions = null;
		yPositions = null;
		slotFlags = null;
		meterImage = null;
	}

	/**
	 * Moves and paints every live bubble, removes those that have stopped, and spawns new bursts.
	 * A spawn needs 750 ms since the last pass and room: with dropCount 8 at most 4 live bubbles,
	 * with 5 at most 7. The room check runs once, so a fast two-pass spawn can add up to 10
	 * bubbles.
	 */
	public static final void drawBubbles(Graphics g) {
		try {

			if ((spriteList == null) || paused) {
				return;
			}

			g.setClip(0, 0, 240, 300);
			// The index advances only when nothing was removed, because remove shifts the
			// following items down.
			for (int i = 0; i < spriteList.size;) {
				Animation sprite = (Animation) spriteList.get(i);
				sprite.update();
				sprite.paint(g, 3);
				// A bubble that has stopped is still painted on that frame, then removed.
				if (!(sprite.moving)) {
					spriteList.remove(i);
				} else {
					i++;
				}

			}

			if (System.currentTimeMillis() - nextSpawnTime >= 750
					&& ((spriteList.size + dropCount) <= 12)) {
				int drops = 1;
				if (fastSpawn) {
					drops = 2;
				}

				for (int i = 0; i < drops; i++) {
					spawnSide = (!(spawnSide));
					int startX;
					int startY;
					if (spawnSide) {
						startX = leftX;
						startY = leftY;
					} else {
						startX = rightX;
						startY = rightY;
					}

					// The pool is refilled for each pass, so kinds can repeat across passes but
					// not within one.
					ObjectList pool = new ObjectList();
					if (spawnSide) {
						for (int j = 0; j < pieceKindsLeft.length; j++) {
							pool.add(new Integer(pieceKindsLeft[j]));
						}

					} else {

						for (int k = 0; k < pieceKindsRight.length; k++) {
							pool.add(new Integer(pieceKindsRight[k]));
						}

					}

					nextSpawnTime = System.currentTimeMillis();
					// Each drawn kind leaves the pool, so a pass yields as many different
					// directions as the smaller of dropCount and the pool size: all eight on
					// screens 0..2, all five elsewhere.
					for (int j = 0; (j < dropCount) && (pool.size > 0); j++) {
						int kind;
						int targetX = 0;
						int targetY = 0;
						int moveSteps = 0;

						// One non-negative random value chooses the kind, the step count, the
						// colour and the start frame; for randVal 23 and a full pool of 8 that
						// gives slot 7, 9 steps and frame 3.
						int randVal = MainCanvas.rng.nextInt() >>> 1;
						int slot = randVal % pool.size;
						kind = ((Integer) pool.get(slot)).intValue();
						pool.remove(slot);
						// The move takes 6..15 steps. Colour and start frame come from the same random
						// value.
						moveSteps = 6 + randVal % 10;

						int colorIndex = randVal % colorPairs.length;

						// Kinds stand for eight directions 47 px from the start, going clockwise
						// from left: 0 left, 2 up, 4 right, 6 down, odd kinds diagonal, with y
						// growing downward.
						if (kind == 0) {
							targetX = startX - 47;
							targetY = startY;
						} else if (kind == 1) {
							targetX = startX - 47;
							targetY = startY - 47;
						} else if (kind == 2) {
							targetX = startX;
							targetY = startY - 47;
						} else if (kind == 3) {
							targetX = startX + 47;
							targetY = startY - 47;
						} else if (kind == 4) {
							targetX = startX + 47;
							targetY = startY;
						} else if (kind == 5) {
							targetX = startX + 47;
							targetY = startY + 47;
						} else if (kind == 6) {
							targetX = startX;
							targetY = startY + 47;
						} else if (kind == 7) {
							targetX = startX - 47;
							targetY = startY + 47;
						}

						Animation bubble = new Animation(
								bubbleImages[colorIndex], 4);
						bubble.frame = randVal % 4;
						bubble.setPosition(startX, startY);
						bubble.moveTo(targetX, targetY, moveSteps);
						spriteList.add(bubble);
					}
				}

			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Builds a new 240 by 320 screenBackground for menu screen id and prepares the images, sprites
	 * and bubble emitters that drawScreen and drawBubbles use. variant matters only on screen 0,
	 * where it sets the height of the black band. Images drawn once into the background are
	 * dropped afterwards, and images drawn every frame stay in fields. Any exception stops the
	 * build silently.
	 */
	public static final void loadScreen(int id, int variant) {
		try {
			screenId = id;
			// Entering screen 5 frees the menu images of screens 1 and 2 first, leaving more
			// memory for the rebuild.
			if (id == 5) {
				stateImages = null;
				stateSprite = null;
				numberFont = null;
				lockImage = null;
				levelImages = null;
				emblemImage = null;
				cursorSprite = null;
				arrowImage = null;
				logoImage = null;
				System.gc();
			}

			// The old background is released and collected before the new full-screen image is
			// allocated, so the two need not exist together.
			screenBackground = null;
			System.gc();
			screenBackground = Image.createImage(240, 320);
			Graphics g = screenBackground.getGraphics();
			// Screens other than 4..6 get a gradient backdrop, and all of them but screen 3 add a
			// second gradient over the lower 116 px.
			if ((id != 4) && (id != 6) && (id != 5)) {
				g.setClip(0, 0, 240, 320);
				MainCanvas.setClipRect(0, 0, 240, 320);
				MainCanvas.fillGradientVertical(g, 43, 1584634);
				if (id != 3) {
					MainCanvas.setClipRect(0, 204, 240, 116);
					MainCanvas.fillGradientVertical(g, 0, 7225888);
				}

				// The separator is built only when missing; one left behind by drawTitle, 6 px
				// high, is reused as it is.
				if (separatorImage == null) {
					separatorImage = Image.createImage(240, 8);
					Graphics offscreen = separatorImage.getGraphics();
					MainCanvas.setClipRect(0, 0, 240, 4);
					MainCanvas.fillGradientVertical(offscreen, 673707, 12247039);
					MainCanvas.setClipRect(0, 2, 240, 6);
					MainCanvas
							.fillGradientVertical(offscreen, 12247039, 1274832);
				}

			}

			if (id == 3) {
				g.drawImage(separatorImage, 0, 0, Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(separatorImage, 0, 300
						- separatorImage.getHeight(), Graphics.TOP
						| Graphics.LEFT);
			} else if (id == 0) {

				button = decodeImage(5, false);
				lowerBg = decodeImage(4, false);

				int sepY;
				// Variants 3, 4 and 5 put the lower separator at 79, 95 and 111, and any other
				// value gives 127, so each step is 16 px.
				if (variant == 3) {
					sepY = 79;
				} else if (variant == 4) {
					sepY = 95;
				} else if (variant == 5) {
					sepY = 111;
				} else {
					sepY = 127;
				}
				g.setColor(0);
				g.fillRect(0, 5, 240, sepY - 5);
				g.drawImage(separatorImage, 0, 5, Graphics.TOP
						| Graphics.LEFT);
				g.fillRect(0, 13, 240, sepY - 13);
				g.drawImage(separatorImage, 0, sepY, Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(button, 17, 274, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawImage(button, 140, 274, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawImage(lowerBg, 80, 203,
						Graphics.TOP | Graphics.LEFT);
				// lowerBg is now baked into the background and no longer needed.
				lowerBg = null;
				MainCanvas.leftSprite.useOffsets = true;
				MainCanvas.leftSprite.baseX = 0;
				MainCanvas.leftSprite.baseY = 30;
				MainCanvas.leftSprite.setAction(5, true);
				MainCanvas.leftSprite.defaultAction = 5;
				MainCanvas.rightSprite.useOffsets = true;
				MainCanvas.rightSprite.baseX = 0;
				MainCanvas.rightSprite.baseY = 30;
				MainCanvas.rightSprite.setAction(5, true);
				MainCanvas.rightSprite.defaultAction = 5;
			} else if (id == 1 || id == 2) {
				button = decodeImage(5, false);

				// Lock, arrow and portrait images survive between calls for screens 1 and 2 and
				// are decoded only once.
				if (lockImage == null) {
					lockImage = decodeImage(31, false);
				}

				if (arrowImage == null) {
					arrowImage = decodeImage(6, false);
				}

				if (portraitImage == null) {
					portraitImage = decodeImage(34, false);
				}

				emblemImage = decodeImage(33, false);
				// Screen 2 turns the emblem and tiles a quarter turn, and the turned emblem
				// becomes the cursor sprite.
				if (id == 2) {
					Image original = emblemImage;
					// Sprite.TRANS_ROT90 rotates the image a quarter turn clockwise.
					emblemImage = Image.createImage(original, 0, 0,
							original.getWidth(), original.getHeight(), Sprite.TRANS_ROT90);
					cursorSprite = new Animation(emblemImage);
					cursorSprite.setPosition(30, 54);
				}

				levelImages = new Image[3];
				// readChunk with release false returns a separate array, so the setPaletteEntry
				// calls below leave the cache untouched; tile 0 uses the bytes as read, tiles 1
				// and 2 are decoded after each call.
				byte[] chunk = readChunk(32, false);
				levelImages[0] = MainCanvas.createImage(chunk);

				MainCanvas.setPaletteEntry(chunk, 0, 9043968);
				levelImages[1] = MainCanvas.createImage(chunk);
				MainCanvas.setPaletteEntry(chunk, 0, 4539717);
				levelImages[2] = MainCanvas.createImage(chunk);
				if (id == 2) {
					for (int i = 0; i < 3; i++) {
						Image orig = levelImages[i];
						levelImages[i] = Image.createImage(orig, 0, 0,
								orig.getWidth(), orig.getHeight(), Sprite.TRANS_ROT90);
					}

				}

				logoImage = decodeImage(3, false);

				// Pip images come from one chunk: index 2 is decoded first, then index 0 and 1
				// each after a createImage call with boxColors[2] or boxColors[3], whose own
				// results are not kept.
				chunk = readChunk(29, false);
				stateImages = new Image[3];
				stateImages[2] = MainCanvas.createImage(chunk);
				MainCanvas.createImage(chunk, boxColors[2], 0,
						boxColors[2].length);
				stateImages[0] = MainCanvas.createImage(chunk);
				MainCanvas.createImage(chunk, boxColors[3], 0,
						boxColors[3].length);
				stateImages[1] = MainCanvas.createImage(chunk);
				stateSprite = new Animation(stateImages[0], 4);
				if (numberFont == null) {
					try {
						numberFont = new BitmapFont(MainCanvas.pointsFontTable[0],
								MainCanvas.pointsFontTable[1]);
					} catch (Exception exception) {
						numberFont = MainCanvas.font;
					}
				}

				g.setColor(0);
				g.fillRect(0, 5, 240, 115);
				g.drawImage(separatorImage, 0, 5, Graphics.TOP
						| Graphics.LEFT);
				g.drawImage(separatorImage, 0, 120,
						Graphics.TOP | Graphics.LEFT);
				// Text 138 is shown only while no unlock notice is pending.
				if (!MainCanvas.unlockedNext) {
					MainCanvas.font.drawText(g, MainCanvas.levelText[138],
							120, 103, 1);
				}

				g.drawImage(button, 17, 274, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawImage(button, 140, 274, Graphics.BOTTOM
						| Graphics.LEFT);
			} else if ((id == 4) || (id == 5)
					|| (id == 6)) {
				// Screens 4..6 stop the music and draw a framed panel of nested rectangles, with a
				// gradient strip from y 265.
				stopSound();

				g.setClip(0, 0, 240, 300);
				g.setColor(57);
				g.fillRect(0, 0, 240, 300);
				g.setColor(541349);
				g.fillRect(15, 15, 210, 285);
				g.setColor(1078230);
				g.fillRect(16, 16, 208, 283);
				g.setColor(2729455);
				g.fillRect(17, 17, 206, 281);
				g.setColor(1078230);
				g.fillRect(19, 19, 202, 277);
				g.setColor(11919103);
				g.drawLine(17, 17, 221, 17);
				g.setColor(0);
				g.fillRect(20, 20, 200, 275);
				g.setClip(20, 30, 200, 265);
				MainCanvas.setClipRect(20, 265, 200, 285);
				MainCanvas.fillGradientVertical(g, 255, 43);
				g.setClip(0, 0, 240, 300);
				g.setColor(541349);
				g.fillRect(20, 265, 200, 1);
				g.setColor(1078230);
				g.fillRect(20, 266, 200, 5);
				g.setColor(2729455);
				g.fillRect(20, 267, 200, 3);
				g.setColor(11919103);
				g.fillRect(20, 267, 200, 1);
				button = decodeImage(5, false);
				lowerBg = decodeImage(4, false);
				// lowerBg is drawn three times, each pass under a different clip.
				g.setClip(20, 30, 200, 265);
				g.drawImage(lowerBg, 169, 207,
						Graphics.TOP | Graphics.LEFT);
				g.setClip(20, 30, 200, 265);
				g.clipRect(32, 207, lowerBg.getWidth() - 46, 28);
				g.drawImage(lowerBg, -14, 207, Graphics.TOP
						| Graphics.LEFT);
				g.setClip(20, 30, 200, 265);
				g.clipRect(-14, 235, lowerBg.getWidth(),
						lowerBg.getHeight() - 28);
				g.drawImage(lowerBg, -14, 207, Graphics.TOP
						| Graphics.LEFT);
				logoImage = null;
				MainCanvas.leftSprite.useOffsets = false;
				MainCanvas.rightSprite.useOffsets = false;
				MainCanvas.leftSprite.baseX = 207;
				MainCanvas.leftSprite.baseY = 163;
				MainCanvas.rightSprite.baseX = 25;
				MainCanvas.rightSprite.baseY = 160;
				MainCanvas.leftSprite.setAction(5, true);
				MainCanvas.leftSprite.defaultAction = 5;
				MainCanvas.rightSprite.setAction(5, true);
				MainCanvas.rightSprite.defaultAction = 5;
				g.setClip(0, 0, 240, 300);
				g.drawImage(button, 79, 184,
						Graphics.TOP | Graphics.LEFT);
				// selectedLevel -1 leaves the main actor as it is; level 4 also places its overlay
				// from entry 5 of the position tables.
				if (MainCanvas.selectedLevel >= 0) {
					MainCanvas.mainActor.useOffsets = true;
					MainCanvas.mainActor.baseX = menuActorX[MainCanvas.selectedLevel];
					MainCanvas.mainActor.baseY = menuActorY[MainCanvas.selectedLevel];
					if (MainCanvas.selectedLevel == 4) {
						MainCanvas.mainActor.overlay.useOffsets = true;
						MainCanvas.mainActor.overlay.baseX = menuActorX[5];
						MainCanvas.mainActor.overlay.baseY = menuActorY[5];
					}

				}

			}

			// Bubble images are built once and kept until releaseScreenImages; the private array
			// from readChunk means the per-colour calls never alter cached chunk 21.
			if (bubbleImages == null) {
				bubbleImages = new Image[5];
				byte[] chunk = readChunk(21, false);
				for (int i = 0; i < 5; i++) {
					MainCanvas.createImage(chunk, colorPairs[i], 0,
							colorPairs[i].length);
					bubbleImages[i] = MainCanvas.createImage(chunk);
				}

			}

			// Bubbles restart empty and paused; only the branches below unpause them.
			spriteList = null;
			paused = true;
			// Screens 0..2 use two emitters with all eight directions each. Screen 3 gets no
			// bubbles and stays paused. The other screens use one emitter that alternates a
			// set of upper directions (0..4) with a set of lower ones (0, 4..7).
			if ((id == 0) || (id == 1) || (id == 2)) {
				spriteList = new ObjectList();
				pieceKindsLeft = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };
				pieceKindsRight = pieceKindsLeft;
				leftX = 58;
				leftY = 207;
				rightX = 181;
				rightY = 207;
				dropCount = 8;
				fastSpawn = false;
				paused = false;
				nextSpawnTime = System.currentTimeMillis();
			} else if (id != 3) {
				spriteList = new ObjectList();
				pieceKindsLeft = new int[] { 0, 1, 2, 3, 4 };
				pieceKindsRight = new int[] { 0, 4, 5, 6, 7 };
				leftX = 117;
				leftY = 207;
				rightX = 117;
				rightY = 207;
				dropCount = 5;
				fastSpawn = true;
				paused = false;
				nextSpawnTime = System.currentTimeMillis();
			}

			// Separator and button are baked into the background now; dropping the separator makes
			// the next call build it again.
			separatorImage = null;
			button = null;

			// The notice lasts 5000 ms from now, and drawScreen clears unlockedNext when it ends.
			if (MainCanvas.unlockedNext) {
				unlockNoticeEnd = System.currentTimeMillis() + 5000;
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Replaces the main actor with one for level, using pendingVariant unless the level is locked,
	 * while input is locked. It then starts a slide in toward baseY 188 over 6 steps; clearing
	 * pendingLevel first keeps drawScreen from starting another switch when that slide ends.
	 */
	public static final void beginLevel(int level) {
		try {

			MainCanvas.inputLocked = true;
			pendingLevel = -1;
			// Dropping the old actor before building the new one lets its memory be collected
			// first.
			MainCanvas.mainActor = null;
			System.gc();
			MainCanvas.advanceProgress();
			// A locked level is shown with variant 255. Normal mode compares level with
			// unlockedLevels, while hard mode checks bit level of clearedMask.
			if ((!MainCanvas.hardMode && (MainCanvas.unlockedLevels < level))
					|| (MainCanvas.hardMode && ((MainCanvas.clearedMask & (1 << level)) == 0))) {
				pendingVariant = 255;
			}

			MainCanvas.mainActor = new Animator(level, pendingVariant, 120, 320);
			// Level 4 carries a second animator of kind 5 as its overlay, which drawScreen keeps
			// 11 px above the main actor while sliding.
			if (level == 4) {
				MainCanvas.mainActor.overlay = new Animator(5, pendingVariant,
						120, 320);
			}

			MainCanvas.mainActor.currentAction = 4;
			MainCanvas.advanceProgress();
			paused = false;
			System.gc();
			frameNumber = 0;
			// If the actor starts at baseY 320, the slide moves 22 px per step: (320 - 188) / 6 =
			// 22, then 110 / 5 = 22, and so on, reaching 188 on the sixth.
			slideTarget = 188;
			slideSteps = 6;
			MainCanvas.inputLocked = false;
		} catch (Exception exception) {
		}
	}

	/**
	 * Draws the main actor only on screens 5 and 6 and only while a level is selected; on screens
	 * 1 and 2 drawScreen draws it itself.
	 */
	public static final void drawLevelActor(Graphics g) {
		try {

			if ((screenId != 5) && (screenId != 6)) {
				return;
			}

			if (MainCanvas.selectedLevel >= 0) {
				g.setClip(0, 0, 240, 300);
				MainCanvas.mainActor.draw(g);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Asks drawScreen to show level kind after durationMs. Music stops at once only if the kind
	 * changes; for a change of variant alone it keeps playing, and startKeySound later leaves a
	 * key already playing alone. mainActor must exist, as its kind is read without a null check.
	 */
	public static final void scheduleActorSwitch(int kind, int durationMs) {
		// pendingVariant takes selectedVariant. drawScreen compares both values with mainActor after
		// switchTime passes and slides the animator out only when one of them differs.
		pendingLevel = kind;
		pendingVariant = MainCanvas.selectedVariant;
		switchTime = System.currentTimeMillis() + durationMs;
		if (MainCanvas.mainActor.kind != kind) {
			stopSound();
		}

	}

	/**
	 * Draws one frame of menu screen si.screenId over the prebuilt background. Screens 0, 4, 5 and
	 * 6 add only the two side sprites, and screen 3 shows the background alone. Screens 1 and 2
	 * draw the main actor, run any scheduled switch as a slide out, a beginLevel and a slide in,
	 * then draw the logo, difficulty pips and level grid.
	 */
	public static final void drawScreen(Graphics g, StageInfo si) {
		try {

			screenId = si.screenId;
			g.drawImage(screenBackground, 0, 0, Graphics.TOP
					| Graphics.LEFT);
			frameNumber++;
			// Animators step on even frames only, at half the call rate.
			if (frameNumber % 2 == 0) {
				if (MainCanvas.mainActor != null) {
					MainCanvas.mainActor.advance();
				}
				if ((screenId != 3) && (screenId != 1)
						&& (screenId != 2)) {
					if (screenId == 6) {
						// Screen 6 advances one side sprite, chosen by whether the first name
						// starts with 'S'.
						if (si.names[0].charAt(0) == 'S') {
							MainCanvas.rightSprite.advance();
						} else {
							MainCanvas.leftSprite.advance();
						}

					} else {
						MainCanvas.leftSprite.advance();
						MainCanvas.rightSprite.advance();
					}

				}

			}

			if ((screenId == 6) || (screenId == 5)
					|| (screenId == 4) || (screenId == 0)) {
				g.setClip(20, 30, 200, 265);
				MainCanvas.leftSprite.draw(g);
				MainCanvas.rightSprite.draw(g);
				return;
			} else if ((screenId != 1) && (screenId != 2)) {
				return;
			}

			// On even frames the arrows sit 1 px further apart, giving a small bob.
			int bobX = frameNumber % 2 == 0 ? 1 : 0;
			// Both helpers are rebuilt on every call, so their frame fields carry nothing from one
			// frame to the next.
			Animation arrows = new Animation(arrowImage, 2);
			Animation portraits = new Animation(portraitImage, 6);
			if (MainCanvas.mainActor != null) {
				g.setClip(0, 0, 240, 300);
				MainCanvas.mainActor.draw(g);
				// The switch fires once, since switchTime is reset before the check; only a change
				// of level or variant starts the slide out.
				if (switchTime > 0 && System.currentTimeMillis() > switchTime) {
					switchTime = -1;
					if (pendingLevel >= 0) {
						if ((pendingLevel != MainCanvas.mainActor.kind)
								|| (pendingVariant != MainCanvas.mainActor.variant)) {
							frameNumber = 0;
							if (spriteList != null) {
								spriteList.clear();
								paused = true;
							}

							// The slide out to 320 takes 5 steps; from 188 the moves are 26, 26,
							// 26, 27 and 27 px, because integer division truncates.
							slideTarget = 320;
							slideSteps = 5;
						}

					}

				}

				if (slideSteps > 0) {
					// Each step moves the remaining distance divided by the steps left, so the
					// last step, dividing by 1, lands exactly on slideTarget.
					int dy = (MainCanvas.mainActor.baseY - slideTarget) / slideSteps;
					MainCanvas.mainActor.baseY -= dy;
					if (MainCanvas.mainActor.overlay != null) {
						MainCanvas.mainActor.overlay.baseY = MainCanvas.mainActor.baseY - 11;
						MainCanvas.mainActor.overlay.baseX = MainCanvas.mainActor.baseX;
					}

					slideSteps--;
					// When the slide out ends, beginLevel swaps the actor and sets up the slide
					// in; pendingLevel is -1 afterwards, so the end of the slide in does nothing
					// here.
					if (slideSteps <= 0 && (pendingLevel >= 0)) {
						int level = pendingLevel;
						beginLevel(level);
						if ((MainCanvas.hardMode && ((MainCanvas.clearedMask & (1 << level)) != 0))
								|| (!MainCanvas.hardMode && (level <= MainCanvas.unlockedLevels))) {
							// The character at index level picks the music key for an unlocked
							// level. A locked level uses 't'. The unlock test mirrors the one in
							// beginLevel.
							startKeySound("pfkgadsw".charAt(level), true);
						} else {
							startKeySound('t', true);
						}

					}

				}

			}

			g.drawImage(logoImage, 120, 212,
					Graphics.TOP | Graphics.HCENTER);
			if (MainCanvas.menus.choosingVariant) {
				arrows.frame = 0;
				arrows.paintAt(g, 58 - bobX, 277, 2);
				arrows.frame = 1;
				arrows.paintAt(g, 173 + bobX, 277, 2);
				g.setColor(16210779);
				g.drawRect(79, 266, 83, 20);
			}

			// Four pips at x 88, 104, 120 and 136, with the middle two 1 px higher.
			int pipX = 88;
			stateSprite.frame = 3;
			for (int i = 0; i < 4; i++) {
				// A pip is unavailable when the selected level is locked or i is above that
				// level's cleared difficulty; available pips use image 0 and unavailable ones
				// image 1, and the selected pip blinks to the next image up on odd frames.
				if (((!MainCanvas.hardMode) && (MainCanvas.unlockedLevels < MainCanvas.menus.selectedIndex))
						|| ((MainCanvas.hardMode) && ((MainCanvas.clearedMask & (1 << MainCanvas.menus.selectedIndex)) == 0))
						|| (i > MainCanvas.clearedDifficulties[MainCanvas.menus.selectedIndex])) {
					// The pip at selectedVariant blinks on odd frames while an answer is awaited.
					if (MainCanvas.menus.choosingVariant && i == MainCanvas.selectedVariant
							&& frameNumber % 2 != 0) {
						stateSprite.image = stateImages[2];
					} else {
						stateSprite.image = stateImages[1];
					}

				} else if (MainCanvas.menus.choosingVariant && i == MainCanvas.selectedVariant
						&& frameNumber % 2 != 0) {
					stateSprite.image = stateImages[1];
				} else {
					stateSprite.image = stateImages[0];
				}

				stateSprite.paintAt(g, pipX, i != 0 && i != 3 ? 222 : 223, 0);
				pipX += 16;
			}

			int cellX = 30;
			g.setClip(0, 0, 240, 300);
			if (screenId == 2) {
				int strIdx;
				// Selected index 0 picks text 119, 1 and 2 pick 120, higher ones 121; it is
				// appended to text 117.
				if (MainCanvas.menus.selectedIndex == 0) {
					strIdx = 119;
				} else if (MainCanvas.menus.selectedIndex < 3) {
					strIdx = 120;
				} else {
					strIdx = 121;
				}

				MainCanvas.font.drawText(g, new StringBuffer()
						.append(MainCanvas.levelText[117])
						.append(MainCanvas.levelText[strIdx]).toString(), 120, 77,
						1);
				// This draws 12 tiles at x 25, 41 ... 201 and leaves cellX at 222, so the frame
				// below is 196 px wide, ending at x 219.
				do {
					g.drawImage(levelImages[2], cellX - 5, 45, 0);
					cellX += 16;
				} while (cellX < 210);

				if (MainCanvas.menus.choosingVariant) {
					g.setColor(11665408);
				} else {
					g.setColor(16777009);
				}
				g.drawRect(23, 43, cellX - 23 - 3, 23);
				cursorSprite.update();

				// Five columns 40 px apart start at x 30, so portraits centre at 40, 80 ... 200;
				// levels not yet cleared show frame 5.
				int columnX = 30;
				for (int i = 0; i < 5; i++) {
					if ((MainCanvas.clearedMask & (1 << i)) != 0) {
						portraits.frame = i;
					} else {
						portraits.frame = 5;
					}

					if (MainCanvas.menus.selectedIndex == i) {
						cursorSprite.paint(g, 3);
						// The cursor glides over 4 steps to the selected column whenever it is
						// elsewhere; it is painted before the check, so it starts moving on the
						// next frame.
						if (cursorSprite.x != columnX + 10) {
							cursorSprite.moveTo(columnX + 10, 54, 4);
						}

					}

					portraits.paintAt(g, columnX + 10, 41 - portraits.frameHeight, 1);
					columnX += 40;
				}

				// Locks cover the portraits of levels whose bit in clearedMask is unset.
				int lockX = 30;
				for (int i = 0; i < 5; i++) {
					if ((MainCanvas.clearedMask & (1 << i)) == 0) {
						g.drawImage(lockImage, lockX + 10, 54,
								Graphics.VCENTER | Graphics.HCENTER);
					}

					lockX += 40;
				}

			} else {
				if (MainCanvas.unlockedNext) {
					MainCanvas.comboFont.drawText(g, MainCanvas.levelText[146],
							120, 62, 3);
					// The notice stays until unlockNoticeEnd passes, and the level grid is shown
					// from the next frame on.
					if ((unlockNoticeEnd >= 0)
							&& (System.currentTimeMillis() > unlockNoticeEnd)) {
						MainCanvas.unlockedNext = false;
						unlockNoticeEnd = -1;
					}

				} else {
					// Row labels 3, 2 and 1 appear on both sides at y 47, 63 and 79, beside the
					// three tile rows.
					for (int i = 0; i < 3; i++) {
						String digit = Integer.toString(3 - i);
						numberFont.drawText(g, digit, 22, 47 + i * 16, 8);
						numberFont.drawText(g, digit, 218, 47 + i * 16, 4);
					}

					int columnX = 30;
					for (int i = 0; i < 5; i++) {
						int y = 46;
						// Here normal-mode unlocking decides the portrait: levels above
						// unlockedLevels show frame 5.
						portraits.frame = i <= MainCanvas.unlockedLevels ? i : 5;
						portraits.paintAt(g, columnX + 10, 41 - portraits.frameHeight, 1);
						if (MainCanvas.menus.selectedIndex == i) {
							if (MainCanvas.menus.choosingVariant) {
								g.setColor(11665408);
							} else {
								g.setColor(16777009);
							}
							g.drawRect(columnX - 3, 43, 25, 55);
						}

						// Rows run top to bottom for j 2, 1, 0 at y 46, 62, 78. Rows below
						// clearedDifficulties are filled, and the row equal to it is highlighted
						// unless it is row 0 of a locked level.
						for (int j = 2; j >= 0; j--) {
							// With clearedDifficulties 1, row 2 gets tile 1 and a lock, row 1 gets
							// tile 2 without a lock, and row 0 gets tile 0.
							if (MainCanvas.clearedDifficulties[i] > j) {
								g.drawImage(levelImages[0], columnX, y, 0);
							} else if ((MainCanvas.clearedDifficulties[i] == j)
									&& ((j != 0) || (i <= MainCanvas.unlockedLevels))) {
								g.drawImage(levelImages[2], columnX, y, 0);
							} else {
								g.drawImage(levelImages[1], columnX, y, 0);
							}

							// The emblem marks the difficulty currently chosen for this level.
							if (MainCanvas.menus.difficulties[i] == j) {
								g.drawImage(emblemImage, columnX + 10, y + 8,
										Graphics.VCENTER | Graphics.HCENTER);
							}

							if ((MainCanvas.clearedDifficulties[i] <= j)
									&& ((MainCanvas.clearedDifficulties[i] != j) || ((j == 0) && (i > MainCanvas.unlockedLevels)))) {
								g.drawImage(lockImage, columnX + 10, y + 8,
										Graphics.VCENTER | Graphics.HCENTER);
							}

							y += 16;
						}

						columnX += 40;
					}

				}

			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Frees every menu image and the bubble state, including the ones loadScreen keeps between
	 * calls, so the next loadScreen rebuilds them; buffer and the chunk cache remain.
	 */
	public static final void releaseScreenImages() {
		screenBackground = null;
		button = null;
		logoImage = null;
		separatorImage = null;
		meterImage = null;
		lockImage = null;
		levelImages = null;
		emblemImage = null;
		cursorSprite = null;
		stateImages = null;
		portraitImage = null;
		arrowImage = null;
		stateSprite = null;
		numberFont = null;
		spriteList = null;
		bubbleImages = null;
		pieceKindsLeft = null;
		pieceKindsRight = null;
		System.gc();
	}

	/**
	 * Paints the 20 px band below the 300 px play area with a two-line top edge, and leaves its
	 * own clip set.
	 */
	public static final void drawFooter(Graphics g) {
		g.setClip(0, 300, 240, 20);
		g.setColor(0);
		g.fillRect(0, 300, 240, 20);
		g.setColor(9211036);
		g.drawLine(0, 300, 240, 300);
		g.setColor(11384270);
		g.drawLine(0, 301, 240, 301);
	}

	/**
	 * Vibrates only while vibration is switched on and the canvas is not hidden.
	 */
	public static final void vibrate(int duration) {
		if (MainCanvas.vibrateOn && !(MainCanvas.hidden)) {
			MuppetMIDlet.display.vibrate(duration);
		}
	}

	/**
	 * Plays the music file named by noteKey unless that key is already playing. Before loading
	 * finishes, or while a resume is pending, it only records the key so that resumeSound can
	 * start it later. stopSound runs first, so the old player is released before a new one is
	 * made; if creating or playing throws, no music plays and soundKey keeps its previous value,
	 * possibly '0' after stopSound.
	 */
	public static final void startKeySound(char noteKey, boolean loop) {
		if (MainCanvas.musicOn
				&& (!soundActive || (soundActive && (noteKey != soundKey)))) {
			if (MainCanvas.loadingDone && !MainCanvas.resumePending) {
				stopSound();
				try {
					soundPlayer = new MidiPlayer();
					soundPlayer.playFile(String.valueOf(noteKey), loop);
					soundActive = true;
					soundKey = noteKey;
					return;
				} catch (Exception exception) {
					return;
				}
			}

			soundKey = noteKey;
		}
	}

	/**
	 * Restarts the remembered key after stopSound kept it, for example while the canvas was
	 * hidden; '0' means there is nothing to resume.
	 */
	public static final void resumeSound() {
		if (!soundActive && (soundKey != '0')) {
			startKeySound(soundKey, true);
		}
	}

	/**
	 * Acts only with music on and only when the state changes, muting the player when disabled;
	 * soundPlayer must exist by then, as it is used without a null check.
	 */
	public static final void setSoundEnabled(boolean enabled) {
		if (MainCanvas.musicOn) {
			if (enabled && !soundEnabled) {
				soundEnabled = true;
				soundPlayer.setMute(!soundEnabled);
			} else if (!enabled && soundEnabled) {
				soundEnabled = false;
				soundPlayer.setMute(!soundEnabled);
			}

		}
	}

	/**
	 * Forgets the music key unless the canvas is hidden or a resume is pending, which keeps it for
	 * resumeSound. An active player is muted and then released; release errors are ignored, and
	 * the player counts as inactive either way.
	 */
	public static final void stopSound() {
		if (!(MainCanvas.hidden) && !(MainCanvas.resumePending)) {
			soundKey = '0';
		}

		if (soundActive) {
			setSoundEnabled(false);
			try {
				soundPlayer.release();
			} catch (Exception exception) {
			}
			soundActive = false;
		}

	}

	/**
	 * Reads a frame table from reader entry entryId: a frame count, then for each frame its id and
	 * four rectangle values, each built from two readByte results high byte first. Frames are
	 * stored by id, or mirrored when reverse is set, so with 10 frames id 0 lands at 9. On an
	 * exception the partly filled array is returned, or null if the count was never read.
	 */
	public static final SpriteFrame[] loadSprites(Image sheet, int entryId,
			boolean reverse) {
		SpriteFrame[] keyframes = null;
		try {

			MainCanvas.seekEntry(entryId);
			int frameCount = (MainCanvas.readByte() << 8)
					| MainCanvas.readByte();
			keyframes = new SpriteFrame[frameCount];
			for (int i = 0; i < frameCount; i++) {
				int frameId = (MainCanvas.readByte() << 8)
						| MainCanvas.readByte();
				int[] rect = new int[4];
				rect[0] = (MainCanvas.readByte() << 8) | MainCanvas.readByte();
				rect[1] = (MainCanvas.readByte() << 8) | MainCanvas.readByte();
				rect[2] = (MainCanvas.readByte() << 8) | MainCanvas.readByte();
				rect[3] = (MainCanvas.readByte() << 8) | MainCanvas.readByte();

				int idx = frameId;
				if (reverse) {
					idx = frameCount - frameId - 1;
				}

				keyframes[idx] = new SpriteFrame(sheet, rect);
			}

			MainCanvas.resetReader();
		} catch (Exception exception) {
		}
		return keyframes;
	}

	/**
	 * Cuts sprites from sheet chunk 20, reads the layout for layoutId from the fc.bga resource and
	 * builds the stage backdrop. On a load error it returns before building, leaving buffer as it
	 * was.
	 */
	public static final void loadStage(int layoutId, int artId) {
		try {
			Image spriteSheet;
			try {
				spriteSheet = loadImage(20);
			} catch (Exception exception) {
				return;
			}
			try {
				sprites = loadSprites(spriteSheet, 10, false);
				InputStream inputStream = MainCanvas.midlet.getClass()
						.getResourceAsStream("/fc.bga");
				DataInputStream stream = new DataInputStream(inputStream);

				// The leading short is read and discarded.
				stream.readShort();
				// sections are read in order until the requested layout
				for (int i = 0; i < layoutId + 1; i++) {
					short count = stream.readShort();
					// Each section replaces the arrays, so only section layoutId is left when the
					// loop ends.
					spriteX = new int[count];
					spriteY = new int[count];
					spriteIndex = new int[count];
					short originX = stream.readShort();
					short originY = stream.readShort();
					for (int j = 0; j < count; j++) {
						spriteIndex[j] = stream.readShort();
						// Entries are stored relative to their section origin, so origin (10, 20)
						// and offset (5, 7) give (15, 27).
						spriteX[j] = stream.readShort() + originX;
						spriteY[j] = stream.readShort() + originY;
					}

				}

				stream.close();
			} catch (Exception exception) {
				return;
			}
			// artId picks the colour row inside this stage's block of colorTable.
			buildStageImage(layoutId, artId, 240, 300);
		} catch (Exception exception) {
		}
	}

	/**
	 * Paints the black top bar, 25 px high, with a three-line bevelled edge whose middle part from
	 * x 75 to 163 sits 4 px higher than the sides, joined by short diagonals. The meter is drawn
	 * centred at y 2 when asked.
	 */
	public static final void drawHeader(Graphics g, boolean showMeter) {
		try {

			g.setColor(0);
			g.fillRect(0, 0, 240, 25);
			g.setColor(4276545);
			g.drawLine(0, 27, 69, 27);
			g.drawLine(75, 23, 163, 23);
			g.drawLine(169, 27, 240, 27);
			g.drawLine(69, 27, 75, 23);
			g.drawLine(163, 23, 169, 27);
			g.setColor(7041907);
			g.drawLine(0, 26, 69, 26);
			g.drawLine(75, 22, 163, 22);
			g.drawLine(169, 26, 240, 26);
			g.drawLine(69, 26, 75, 22);
			g.drawLine(163, 22, 169, 26);
			g.setColor(11392726);
			g.drawLine(0, 25, 69, 25);
			g.drawLine(75, 21, 163, 21);
			g.drawLine(169, 25, 240, 25);
			g.drawLine(69, 25, 75, 21);
			g.drawLine(163, 21, 169, 25);
			g.drawLine(0, 0, 240, 0);
			if (showMeter) {
				g.drawImage(meterImage, 120, 2,
						Graphics.TOP | Graphics.HCENTER);
			}

		} catch (Exception exception) {
		}
	}

	/**
	 * Renders the static backdrop into a new buffer: a gradient background from colorTable,
	 * stage-specific shapes, the layout sprites from loadStage and the header. It reads
	 * spriteIndex, spriteX and spriteY and then sets them to null, so each build needs a fresh
	 * loadStage.
	 */
	public static final void buildStageImage(int stageIndex, int artId,
			int width, int height) {
		try {
			buffer = Image.createImage(width, height);
			Graphics g = buffer.getGraphics();
			g.setColor(0);
			g.fillRect(0, 0, width, height);
			// Each stage owns four rows of colorTable, one per artId, so stage 2 with artId 1
			// reads row 9; entries 0..3 are colours and entry 4 is the fill style.
			int row = stageIndex * 4 + artId;
			int color1 = colorTable[row][0];
			int color2 = colorTable[row][1];
			int color3 = colorTable[row][2];
			int color4 = colorTable[row][3];
			int style = colorTable[row][4];
			if (style == 0) {
				// Style 0 stacks three vertical gradients, style 1 puts three side by side, and
				// style 2 draws four 90-degree arcs, the last blending back to color1; some joins
				// overlap by one pixel.
				MainCanvas.setClipRect(0, 0, 240, 73);
				MainCanvas.fillGradientVertical(g, color1, color2);
				MainCanvas.setClipRect(0, 72, 240, 73);
				MainCanvas.fillGradientVertical(g, color2, color3);
				MainCanvas.setClipRect(0, 145, 240, 76);
				MainCanvas.fillGradientVertical(g, color3, color4);

			} else if (style == 1) {
				MainCanvas.setClipRect(0, 0, 80, 300);
				MainCanvas.fillGradientHorizontal(g, color1, color2);
				MainCanvas.setClipRect(79, 0, 80, 300);
				MainCanvas.fillGradientHorizontal(g, color2, color3);
				MainCanvas.setClipRect(159, 0, 83, 300);
				MainCanvas.fillGradientHorizontal(g, color3, color4);
			} else if (style == 2) {
				MainCanvas.setClipRect(0, 0, 240, 300);
				MainCanvas.drawGradientArc(g, 30, 0, 90, color1, color2);
				MainCanvas.drawGradientArc(g, 30, 90, 180, color2, color3);
				MainCanvas.drawGradientArc(g, 30, 180, 270, color3, color4);
				MainCanvas.drawGradientArc(g, 30, 270, 360, color4, color1);
			}

			// Stage extras: gradient ellipses in a clipped band, a solid strip on stage 0, a black
			// box on stage 3 that drawStage repaints over the bars, and a lower fill on stage 1.
			if (stageIndex == 4) {
				g.setClip(0, 171, 240, 40);
				MainCanvas.setClipRect(0, 0, 240, 300);
				MainCanvas.drawGradientArc(g, 12, 0, 360, 12189951, 2883644);
			} else if (stageIndex == 0) {
				g.setColor(6165267);
				g.fillRect(0, 130, 240, 50);
				g.setClip(0, 171, 240, 40);
				MainCanvas.setClipRect(0, 0, 240, 300);
				MainCanvas.drawGradientArc(g, 12, 0, 360, 2162749, 0);
			} else if (stageIndex == 3) {
				g.setClip(0, 171, 240, 129);
				MainCanvas.setClipRect(0, 0, 240, 300);
				MainCanvas.drawGradientArc(g, 12, 0, 360, 16711680, 6356992);
				g.setClip(72, 25, 94, 48);
				g.setColor(0);
				g.fillRect(72, 25, 94, 48);
			} else if (stageIndex == 1) {
				g.setColor(15142928);
				g.fillRect(0, 122, 240, 300);
			} else if (stageIndex == 2) {
				g.setClip(0, 126, 240, 40);
				MainCanvas.setClipRect(0, 0, 240, 300);
				MainCanvas.drawGradientArc(g, 12, 0, 360, 855551, 60);
			}

			g.setClip(0, 0, 240, 300);

			int len = spriteIndex.length;
			for (int i = 0; i < len; i++)
				sprites[spriteIndex[i]].draw(g, spriteX[i], spriteY[i],
						Graphics.TOP | Graphics.LEFT);

			g.setClip(0, 0, width, height);

			// Stage 0 gets two 16 px columns at x 55 and 166, each made of two mirrored 8 px
			// gradients, which drawStage covers with blinkStripImage while blinking.
			if (stageIndex == 0) {
				int segW = 8;
				int segH = 111;
				int leftSegX1 = 55;
				int leftSegX2 = 63;
				int rightSegX1 = 166;
				int rightSegX2 = 174;
				int segY = 24;
				int segColor1 = 6426468;
				int segColor2 = 14103032;

				MainCanvas.setClipRect(leftSegX1, segY, segW, segH);
				MainCanvas.fillGradientHorizontal(g, segColor1, segColor2);
				MainCanvas.setClipRect(leftSegX2, segY, segW, segH);
				MainCanvas.fillGradientHorizontal(g, segColor2, segColor1);
				MainCanvas.setClipRect(rightSegX1, segY, segW, segH);
				MainCanvas.fillGradientHorizontal(g, segColor1, segColor2);
				MainCanvas.setClipRect(rightSegX2, segY, segW, segH);
				MainCanvas.fillGradientHorizontal(g, segColor2, segColor1);
			}
			// The header is baked in without the meter image, which drawShakenBuffer and drawStage
			// add each frame.
			drawHeader(g, false);
			// The layout arrays are freed once drawn; buffer now holds the result.
			spriteX = null;
			spriteY = null;
			spriteIndex = null;
		} catch (Exception exception) {
		}
	}

	/**
	 * Paints the title picture straight into g in one pass; only separatorImage is kept
	 * afterwards, and loadScreen reuses it. Images and animators are created, drawn and dropped
	 * one at a time with a collection after each, keeping peak memory low.
	 */
	public static final void drawTitle(Graphics g) {
		try {
			System.gc();
			g.setClip(0, 0, 240, 320);

			MainCanvas.setClipRect(0, 0, 240, 320);
			MainCanvas.fillGradientVertical(g, 43, 1584634);
			MainCanvas.setClipRect(0, 204, 240, 116);
			MainCanvas.fillGradientVertical(g, 0, 7225888);

			g.setClip(0, 0, 240, 320);

			// Collecting after each image keeps only one decoded image in memory at a time.
			g.drawImage(decodeImage(1, true), 17, 32, Graphics.TOP | Graphics.LEFT);
			System.gc();

			Image buttonImage = decodeImage(5, false);
			g.drawImage(buttonImage, 6, 162, Graphics.TOP | Graphics.LEFT);
			g.drawImage(buttonImage, 152, 162, Graphics.TOP | Graphics.LEFT);
			System.gc();

			g.drawImage(decodeImage(4, false), 83, 160, Graphics.TOP | Graphics.LEFT);
			System.gc();

			MainCanvas.advanceProgress();

			// Both side sprites are moved to (122, 114) for the title and keep that base
			// afterwards.
			MainCanvas.leftSprite.baseX = 122;
			MainCanvas.leftSprite.baseY = 114;
			MainCanvas.leftSprite.draw(g);

			MainCanvas.rightSprite.baseX = 122;
			MainCanvas.rightSprite.baseY = 114;
			MainCanvas.rightSprite.draw(g);

			// Title actors are new animators set to fixed actions and frames, so the picture comes
			// out the same each time.
			Animator level4Actor = new Animator(4, 0, 35, 226);
			level4Actor.currentAction = 0;
			level4Actor.frameCounter = 0;
			level4Actor.draw(g);
			System.gc();

			Animator level4Overlay = new Animator(5, 0, -87, 91);
			level4Overlay.useOffsets = true;
			level4Overlay.currentAction = 0;
			level4Overlay.frameCounter = 0;
			level4Overlay.draw(g);
			System.gc();
			Animator level1Actor = new Animator(1, 0, 65, 261);
			level1Actor.currentAction = 1;
			level1Actor.frameCounter = 1;
			level1Actor.draw(g);
			System.gc();

			Animator level0Actor = new Animator(0, 0, 203, 241);
			level0Actor.currentAction = 2;
			level0Actor.frameCounter = 2;
			level0Actor.draw(g);
			System.gc();

			g.drawImage(loadImage(2), 75, 210, Graphics.TOP | Graphics.LEFT);
			System.gc();

			// A 6 px separator frames the 20 px band from y 292, drawn at its top and again at y
			// 312.
			separatorImage = Image.createImage(240, 6);
			Graphics offscreen = separatorImage.getGraphics();
			MainCanvas.setClipRect(0, 0, 240, 3);
			MainCanvas.fillGradientVertical(offscreen, 673707, 12247039);
			MainCanvas.setClipRect(0, 2, 240, 4);
			MainCanvas.fillGradientVertical(offscreen, 12247039, 1274832);
			g.setClip(0, 0, 240, 320);
			g.setColor(0);
			g.fillRect(0, 292, 240, 20);
			g.drawImage(separatorImage, 0, 292, Graphics.TOP
					| Graphics.LEFT);
			g.drawImage(separatorImage, 0, 312, Graphics.TOP | Graphics.LEFT);
			MainCanvas.font.drawText(g, "\u00a9Sample Brands Inc.", 120, 298, 1);
			System.gc();

		} catch (Exception exception) {
		}
	}
}
