/*
 * Reads a packed resource file of byte chunks and decodes images from it, then draws the game's
 * backgrounds, header, level-select grid and title on a 128-pixel-wide screen, and starts and
 * stops sound and vibration. loadData loads the chunk table and payloads. readChunk and
 * decodeImage then hand chunks out in one of three ways: by copying, by taking and releasing, or
 * by re-reading from the resource once a chunk has been released. setMode loads the images for a
 * screen mode into static fields, and drawFrame paints them each frame. setScreenType builds the
 * header that drawAnimation shows. All state is static and shared with GameScreen, whose sprites
 * and flags are read and changed here.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static-only renderer and asset cache; the fields below hold images and counters that persist
 * between frames and screens.
 */
public final class GameRenderer implements Tables {
    /**
     * Current layout selector, written by setMode and overwritten by drawFrame from page.speed;
     * drawFrame treats 0, 3, 4, 5, 6 and the pair 1/2 as distinct layouts.
     */
    public static int mode;
    /**
     * Three variants of chunk 21: index 2 is the unpatched image, index 0 is patched with
     * colors[2], and index 1 is patched with colors[3] on top of that.
     */
    public static Image[] buttonImages;
    public static Image arrowImage;
    public static Image barImage;
    public static Image starImage;
    public static Image edgeImage;
    public static Image labelImage;
    public static Image iconImage;
    public static Image headerImage;
    /**
     * Created only when setMode enters mode 2; drawFrame eases it towards the selected icon.
     */
    public static Animation cursorSprite;
    public static Animation buttonSprite;
    /**
     * Selects one of the four backgrounds in drawAnimation (0 ellipses, 1 rectangles, 2 cell wave,
     * 3 rotating arcs).
     */
    public static int screenType;
    /**
     * Frame counter shared by drawAnimation and drawFrame; reset by setScreenType, by loadLevel
     * and when a banner slide-out starts, so blink and growth phases restart there.
     */
    public static int frameCount;
    /**
     * Number of concentric shapes; setScreenType sets 5 for type 0 and 8 for type 1, and other
     * types keep the previous value.
     */
    public static int slotCount = 6;
    /**
     * Highlighted shape position, cycling through 0..slotCount inclusive.
     */
    public static int slotIndex;
    /**
     * Wave front position for screen type 2, cycling 0..24.
     */
    public static int wave;
    /**
     * Rotation in degrees for screen type 3, kept in 0..359.
     */
    public static int angle;
    /**
     * Banner slide: slideTarget is the baseY being approached and slideSteps the easing steps
     * left; 0 steps means no slide is running.
     */
    public static int slideTarget;
    public static int slideSteps;
    private static SoundPlayer soundPlayer = null;
    public static boolean soundActive;
    /**
     * Code of the sound to resume; '0' means none, which replaySound checks.
     */
    public static char lastSoundCode = '0';
    /**
     * Time after which drawFrame acts on pendingIndex; -1 means no deadline is armed.
     */
    public static long deadlineMillis = -1L;
    /**
     * Time after which drawFrame clears GameScreen.nextLevelReady; -1 means disarmed.
     */
    public static long endMillis = -1L;
    /**
     * Variant passed to new banner sprites; selectItem sets it from stepCount and loadLevel forces
     * 255 for locked levels.
     */
    public static int colorLevel;
    /**
     * Level waiting to be loaded after a slide-out; -1 means nothing is pending.
     */
    public static int pendingIndex;
    public static long frameTime;
    /**
     * Chunk payloads kept in memory; an entry becomes null once released, after which readChunk
     * re-reads it from resourcePath.
     */
    public static byte[][] chunks;
    public static String resourcePath;
    /**
     * chunkCount + 1 cumulative offsets, so chunk i spans chunkOffsets[i] up to chunkOffsets[i +
     * 1].
     */
    public static int[] chunkOffsets;
    public static int chunkCount;

    /**
     * File layout is an unsigned short chunk count, then count + 1 three-byte offsets, then the
     * chunk bytes back to back; when showSplash is set, chunk 0 is drawn as a splash as soon as it
     * is read.
     */
    public static final void loadData(String path, boolean showSplash) {
        resourcePath = path;

        try {
            DataInputStream stream;
            chunkCount = (stream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream(path))).readUnsignedShort();
            // One extra offset is kept so the end of the last chunk is known.
            chunkOffsets = new int[chunkCount + 1];

            int i;
            // each offset is stored as a 3-byte big-endian value
            for(i = 0; i <= chunkCount; ++i) {
                chunkOffsets[i] = stream.readUnsignedShort() << 8 | stream.readUnsignedByte();
            }

            chunks = new byte[chunkCount][];

            for(i = 0; i < chunkCount; ++i) {
                // Example: offsets 0, 120, 300 give chunk 0 a size of 120 bytes and chunk 1 a size
                // of 180.
                int size = chunkOffsets[i + 1] - chunkOffsets[i];
                chunks[i] = new byte[size];
                stream.readFully(chunks[i]);
                // loadImage releases chunk 0 straight after decoding it, so later requests for
                // chunk 0 re-read it from the resource.
                if (showSplash && i == 0) {
                    Image splash = loadImage(0);
                    // The whole 128x128 buffer is filled before the splash is drawn centred
                    // (anchor 3 is HCENTER|VCENTER), and repaintNow shows it while loading
                    // continues.
                    GameScreen.bufferGraphics.setClip(0, 0, 128, 128);
                    GameScreen.bufferGraphics.setColor(3552900);
                    GameScreen.bufferGraphics.fillRect(0, 0, 128, 128);
                    GameScreen.bufferGraphics.drawImage(splash, 64, 64, 3);
                    MuppetMIDlet.canvas.repaintNow();
                }

                // Progress advances once per chunk, so the progress display steps chunkCount
                // times.
                GameScreen.advanceProgress();
            }

            stream.close();
        } catch (Exception e) {
        }
    }

    /**
     * One-shot image load: the in-memory chunk is dropped after decoding.
     */
    public static final Image loadImage(int index) {
        return decodeImage(index, true);
    }

    /**
     * With release false the chunk stays cached for later decodes; with true it is freed after
     * this decode.
     */
    public static final Image decodeImage(int index, boolean release) {
        return GameScreen.decodePng(readChunk(index, release));
    }

    /**
     * Drops the cached payload and asks for collection; readChunk can still rebuild it from the
     * resource file.
     */
    public static final void releaseChunk(int index) {
        chunks[index] = null;
        System.gc();
    }

    /**
     * Three paths: a released chunk is re-read by skipping to its offset in a fresh stream; a
     * cached chunk is copied when release is false; or the cached array itself is handed over and
     * the cache entry cleared.
     */
    public static final byte[] readChunk(int index, boolean release) {
        try {
            byte[] data;
            if (chunks[index] == null) {
                DataInputStream stream = new DataInputStream(GameScreen.midlet.getClass().getResourceAsStream(resourcePath));
                // skip the header and all chunks before the requested one
                int skip = 2 + (chunkCount + 1) * 3;

                // Example: with chunkCount 2 the header is 2 + 3 * 3 = 11 bytes; for index 1,
                // chunk 0's size is added to skip past it.
                for(int i = 0; i < index; ++i) {
                    skip += chunkOffsets[i + 1] - chunkOffsets[i];
                }

                stream.skipBytes(skip);
                data = new byte[chunkOffsets[index + 1] - chunkOffsets[index]];
                stream.readFully(data);
                stream.close();
            } else if (!release) {
                // A copy is returned so callers such as setMode can patch the bytes without
                // changing the cached chunk.
                data = new byte[chunks[index].length];
                System.arraycopy(chunks[index], 0, data, 0, data.length);
            } else {
                // The cached array is handed out and the cache entry is cleared, so the caller
                // becomes its only holder.
                data = chunks[index];
                releaseChunk(index);
            }

            return data;
        } catch (Exception e) {
            // Any read failure yields null, including calls made after clearData has removed the
            // offsets.
            return null;
        }
    }

    /**
     * Drops the whole chunk table; readChunk returns null until loadData runs again.
     */
    public static final void clearData() {
        chunks = null;
        chunkOffsets = null;
        chunkCount = 0;
        System.gc();
    }

    /**
     * Builds a fresh 50x18 header image from three arc gradients and resets the animation
     * counters; slotCount changes only for types 0 and 1.
     */
    public static final void setScreenType(int type, int unused) {
        screenType = type;
        frameCount = 0;
        headerImage = Image.createImage(50, 18);
        Graphics graphics = headerImage.getGraphics();
        graphics.setClip(0, 0, 50, 18);
        // The gradient area is shifted 39 pixels left so that the 50-pixel image holds a central
        // part of a 128-wide arc.
        GameScreen.setGradientArea(-39, 0, 128, 128);
        GameScreen.drawArcGradient(graphics, 12, 68, 82, 65280, 16776960);
        GameScreen.drawArcGradient(graphics, 12, 82, 96, 16776960, 16776960);
        GameScreen.drawArcGradient(graphics, 12, 96, 112, 16756224, 16711680);
        angle = 0;
        slotIndex = 0;
        wave = 0;
        if (screenType == 1) {
            slotCount = 8;
        } else if (screenType == 0) {
            slotCount = 5;
        }

    }

    /**
     * The header image is shown unless gameplay is in its final phase; three 16x16 boxes follow at
     * x 40, 56 and 72 (48 + 16 * i - 8), each black with a white border.
     */
    public static final void drawButtons(Graphics graphics) {
        drawHeader(graphics, !GameScreen.gameplay.finalPhase);

        for(int i = 0; i < 3; ++i) {
            graphics.setColor(0);
            graphics.fillRect(48 + 16 * i - 8, 24, 16, 16);
            graphics.setColor(16777215);
            graphics.drawRect(48 + 16 * i - 8, 24, 16, 16);
        }

    }

    /**
     * Paints the screen-type background inside rows 14..116, then the header and boxes; speed sets
     * the rotation rate for type 3 and the ring period for types 0 and 1.
     */
    public static final void drawAnimation(int speed, Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 14, 128, 103);
        ++frameCount;
        if (screenType == 3) {
            graphics.fillRect(0, 0, 128, 117);
            // Rotation step is 2 + speed / 2 degrees per frame, e.g. speed 4 turns 4 degrees.
            angle += 2 + (speed >> 1);
            if (angle >= 360) {
                angle %= 360;
            }

            int first = angle;
            int second = first + 90;
            int third = second + 90;
            int fourth = third + 90;
            GameScreen.setGradientArea(0, 0, 128, 234);
            graphics.setClip(0, 14, 128, 103);
            // Each 90-degree quarter is drawn only when one of its ends, taken mod 360, lies in
            // 0..179, so a quarter with both ends in 180..359 is skipped.
            if (first % 360 < 180 || second % 360 < 180) {
                GameScreen.drawArcGradient(graphics, 6, first, second, 16711680, 16776960);
            }

            if (second % 360 < 180 || third % 360 < 180) {
                GameScreen.drawArcGradient(graphics, 6, second, third, 16776960, 65535);
            }

            if (third % 360 < 180 || fourth % 360 < 180) {
                GameScreen.drawArcGradient(graphics, 6, third, fourth, 65535, 16711935);
            }

            if (fourth % 360 < 180 || first % 360 < 180) {
                GameScreen.drawArcGradient(graphics, 6, fourth, fourth + 90, 16711935, 16711680);
            }
        } else if (screenType == 2) {
            ++wave;
            if (wave > 24) {
                wave = 0;
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 117);

            // Twelve 33x40 cells in a 4x3 grid; cells at or behind the wave front fade by 15 per
            // cell of distance, clamped at 0, and cells ahead of it stay black.
            for(int cell = 0; cell < 12; ++cell) {
                if (cell <= wave) {
                    // Example: wave 5 and cell 3 give red 255 - 30 = 225 and green 75 - 30 = 45,
                    // and blue clamps to 0.
                    int red = 255 - 15 * (wave - cell);
                    int green = 75 - 15 * (wave - cell);
                    int blue = 0 - 15 * (wave - cell);
                    if (red < 0) {
                        red = 0;
                    }

                    if (green < 0) {
                        green = 0;
                    }

                    if (blue < 0) {
                        blue = 0;
                    }

                    graphics.setColor(red << 16 | green << 8 | blue);
                } else {
                    graphics.setColor(0);
                }

                graphics.fillRect(cell % 4 * 33, cell / 4 * 40, 33, 40);
            }
        } else if (screenType == 0 || screenType == 1) {
            if (screenType == 1) {
                graphics.setColor(0);
            } else {
                graphics.setColor(12320883);
            }

            graphics.fillRect(0, 0, 128, 117);
            // Type 0 advances faster as speed rises (period 10 - speed); type 1 uses speed
            // directly as its period.
            int period = 10 - speed;
            if (screenType == 1) {
                period = speed;
            }

            // The period check guards the modulo; a zero period freezes both the highlight and the
            // growth.
            if (period != 0 && frameCount % period == 0) {
                ++slotIndex;
                if (slotIndex > slotCount) {
                    slotIndex = 0;
                }
            }

            int stepX = 128;
            if (0 != slotCount) {
                // Spacing between shapes, e.g. slotCount 8 gives 128 / 8 = 16 pixels.
                stepX = 128 / slotCount;
            }

            int stepY = stepX;

            for(int slot = 0; slot < slotCount; ++slot) {
                // The shape whose size rank (slotCount - slot) equals slotIndex is highlighted;
                // the others get a colour offset by 12288 per step of distance from it.
                if (slotCount - slot == slotIndex) {
                    graphics.setColor(16758755);
                } else {
                    int distance;
                    if (slotIndex > slotCount - slot) {
                        distance = slotIndex - (slotCount - slot);
                    } else {
                        distance = slotCount - slot - slotIndex;
                    }

                    graphics.setColor(16656550 + 12288 * distance);
                }

                // Slot 0 is the largest and is drawn first, so smaller shapes are painted over it;
                // with 8 slots and a step of 16, slot 0 is 16 + 8 * 16 = 144 wide.
                int width = stepX + (slotCount - slot) * stepX;
                int height = stepY + (slotCount - slot) * stepY;
                if (0 != period) {
                    // Between advances each shape grows by up to stepX * (period - 1) / period,
                    // which makes the rings appear to expand smoothly.
                    width += stepX * (frameCount % period) / period;
                    height += stepY * (frameCount % period) / period;
                }

                if (screenType == 0) {
                    // Shapes are centred on (64, 58); type 0 fills ellipses and type 1 outlines
                    // rectangles.
                    graphics.fillArc(64 - (width >> 1), 58 - (height >> 1), width, height, 0, 360);
                } else if (screenType == 1) {
                    graphics.drawRect(64 - (width >> 1), 58 - (height >> 1), width, height);
                }
            }
        }

        // The clip is widened to start at row 12 before drawButtons, which paints the header area.
        graphics.setClip(0, 12, 128, 105);
        drawButtons(graphics);
    }

    /**
     * drawHeader draws headerImage whenever showHeader is true, so setScreenType must rebuild it
     * before that happens again.
     */
    public static final void clearHeader() {
        headerImage = null;
    }

    /**
     * Prepares the images and sprite placement that drawFrame uses for newMode; mode 5 first frees
     * selection assets, modes 1 and 2 load selection assets, and modes 4 to 6 load panel assets
     * and stop sound.
     */
    public static final void setMode(int newMode, int unused) {
        mode = newMode;
        if (newMode == 5) {
            starImage = null;
            cursorSprite = null;
            arrowImage = null;
            labelImage = null;
            System.gc();
        }

        // Every mode except 4, 5 and 6 gets the 128x6 edge strip, built once from two overlapping
        // gradients, and ensures both side sprites exist.
        if (newMode != 4 && newMode != 6 && newMode != 5) {
            if (edgeImage == null) {
                edgeImage = Image.createImage(128, 6);
                Graphics graphics = edgeImage.getGraphics();
                GameScreen.setGradientArea(0, 0, 128, 3);
                GameScreen.fillGradientVertical(graphics, 673707, 12247039);
                GameScreen.setGradientArea(0, 2, 128, 4);
                GameScreen.fillGradientVertical(graphics, 12247039, 1274832);
            }

            if (GameScreen.leftSprite == null || GameScreen.rightSprite == null) {
                GameScreen.leftSprite = new Animation2(6, 0, 0, 0);
                GameScreen.rightSprite = new Animation2(5, 0, 0, 0);
                GameScreen.leftSprite.setFrame(4, true);
                GameScreen.rightSprite.setFrame(4, true);
                GameScreen.leftSprite.defaultFrame = 4;
                GameScreen.rightSprite.defaultFrame = 4;
            }
        }

        if (newMode == 0) {
            if (GameScreen.leftSprite == null || GameScreen.rightSprite == null) {
                GameScreen.leftSprite = new Animation2(6, 0, 0, 0);
                GameScreen.rightSprite = new Animation2(5, 0, 0, 0);
            }

            // Mode 0 decodes the label afresh each time it is entered, whereas modes 4 to 6 reuse
            // a label already loaded.
            labelImage = decodeImage(15, false);
            GameScreen.leftSprite.hasOffsets = true;
            GameScreen.leftSprite.baseX = 0;
            GameScreen.leftSprite.baseY = 0;
            GameScreen.leftSprite.setFrame(4, true);
            GameScreen.leftSprite.defaultFrame = 4;
            GameScreen.rightSprite.hasOffsets = true;
            GameScreen.rightSprite.baseX = 0;
            GameScreen.rightSprite.baseY = 0;
            GameScreen.rightSprite.setFrame(4, true);
            GameScreen.rightSprite.defaultFrame = 4;
        } else if (newMode != 1 && newMode != 2) {
            // Sprites are created at (104, 82) and (24, 82) when missing, and their bases are
            // reset to those points in case they came from an offset layout.
            if (newMode == 4 || newMode == 5 || newMode == 6) {
                stopSound();
                if (labelImage == null) {
                    labelImage = decodeImage(15, false);
                }

                if (barImage == null) {
                    barImage = decodeImage(1, false);
                }

                if (GameScreen.leftSprite == null || GameScreen.rightSprite == null) {
                    GameScreen.leftSprite = new Animation2(6, 0, 104, 82);
                    GameScreen.rightSprite = new Animation2(5, 0, 24, 82);
                }

                GameScreen.leftSprite.hasOffsets = false;
                GameScreen.leftSprite.baseX = 104;
                GameScreen.leftSprite.baseY = 82;
                GameScreen.leftSprite.setFrame(4, true);
                GameScreen.leftSprite.defaultFrame = 4;
                GameScreen.rightSprite.hasOffsets = false;
                GameScreen.rightSprite.baseX = 24;
                GameScreen.rightSprite.baseY = 82;
                GameScreen.rightSprite.setFrame(4, true);
                GameScreen.rightSprite.defaultFrame = 4;
                // With a level selected, the banner is pinned at (0, 14) with offsets; level 3's
                // overlay gets the same placement.
                if (GameScreen.selectedIndex >= 0) {
                    GameScreen.bannerSprite.hasOffsets = true;
                    GameScreen.bannerSprite.baseX = 0;
                    GameScreen.bannerSprite.baseY = 14;
                    if (GameScreen.selectedIndex == 3) {
                        GameScreen.bannerSprite.overlay.hasOffsets = true;
                        GameScreen.bannerSprite.overlay.baseX = 0;
                        GameScreen.bannerSprite.overlay.baseY = 14;
                    }
                }
            }
        } else {
            // Selection modes drop the side sprites and collect garbage before decoding several
            // images, which lowers peak memory.
            GameScreen.leftSprite = null;
            GameScreen.rightSprite = null;
            System.gc();
            if (starImage == null) {
                starImage = decodeImage(4, false);
            }

            if (arrowImage == null) {
                arrowImage = decodeImage(3, false);
            }

            if (iconImage == null) {
                iconImage = decodeImage(22, false);
            }

            if (newMode == 2) {
                cursorSprite = new Animation();
                cursorSprite.setPosition(19, 40);
            }

            labelImage = decodeImage(15, false);
            // readChunk with release false returns a copy, so the patches below leave the cached
            // chunk unchanged; the two patches are cumulative on the same array.
            byte[] data = readChunk(21, false);
            buttonImages = new Image[3];
            buttonImages[2] = GameScreen.decodePng(data);
            GameScreen.patchPngPixels(data, colors[2], 1, colors[2].length);
            buttonImages[0] = GameScreen.decodePng(data);
            GameScreen.patchPngPixels(data, colors[3], 1, colors[3].length);
            buttonImages[1] = GameScreen.decodePng(data);
            buttonSprite = new Animation(buttonImages[0], 4);
        }

        // Arms a five-second timer after which drawFrame clears nextLevelReady.
        if (GameScreen.nextLevelReady) {
            endMillis = System.currentTimeMillis() + 5000L;
        }

    }

    /**
     * Replaces the banner sprite for level: input is locked while the old sprite is dropped and a
     * new one is built, then a four-step slide-in towards y 100 begins.
     */
    public static final void loadLevel(int level) {
        GameScreen.inputLocked = true;
        pendingIndex = -1;
        GameScreen.bannerSprite = null;
        System.gc();
        GameScreen.advanceProgress();
        // A level is locked in normal mode when unlockCount is below it (e.g. unlockCount 1 and
        // level 2), and in hard mode when bit level of unlockMask is clear; locked levels use
        // variant 255.
        if (!GameScreen.hardMode && GameScreen.unlockCount < level || GameScreen.hardMode && (GameScreen.unlockMask & 1 << level) == 0) {
            colorLevel = 255;
        }

        GameScreen.bannerSprite = new Animation2(level, colorLevel, 64, 128);
        if (level == 3) {
            // Level 3 alone gets a second sprite of kind 4 as an overlay.
            GameScreen.bannerSprite.overlay = new Animation2(4, colorLevel, 64, 128);
        }

        GameScreen.bannerSprite.currentFrame = 4;
        GameScreen.advanceProgress();
        System.gc();
        frameCount = 0;
        // The slide eases baseY toward 100 over 4 frames; from 128 it moves by (128 - 100) / 4 = 7
        // to 121, then 7 each step to 114, 107 and 100.
        slideTarget = 100;
        slideSteps = 4;
        GameScreen.inputLocked = false;
    }

    /**
     * Queues a switch to level index after delay milliseconds; drawFrame checks the deadline,
     * slides the current banner out and then calls loadLevel.
     */
    public static final void selectItem(int index, int delay) {
        pendingIndex = index;
        colorLevel = GameScreen.stepCount;
        deadlineMillis = System.currentTimeMillis() + delay;
        // Sound stops only when the selection differs from the banner's current kind.
        if (GameScreen.bannerSprite.kind != index) {
            stopSound();
        }

    }

    /**
     * Paints the frame for page.speed: a background for the layout, sprite advancing, then the
     * side sprites for modes 0, 4, 5 and 6, or the selection UI for modes 1 and 2.
     */
    public static final void drawFrame(Graphics graphics, MenuPage page) {
        mode = page.speed;
        graphics.setClip(0, 0, 128, 117);
        graphics.setColor(108);
        graphics.fillRect(0, 0, 128, 117);
        if (mode == 3) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 128, 5);
            // Mode 3 blacks out a top band, places the edge strip at top and bottom, and leaves
            // the middle in the background colour.
            graphics.fillRect(0, 175, 128, -58);
            graphics.drawImage(edgeImage, 0, 0, 20);
            graphics.drawImage(edgeImage, 0, 117 - edgeImage.getHeight(), 20);
        } else {
            if (mode == 0) {
                int lineCount;
                int bottom;
                // The black panel grows by 10 pixels per page line, from a bottom edge at 54 for
                // three lines to 84 for six or more.
                if ((lineCount = page.lines.length) == 3) {
                    bottom = 54;
                } else if (lineCount == 4) {
                    bottom = 64;
                } else if (lineCount == 5) {
                    bottom = 74;
                } else {
                    bottom = 84;
                }

                graphics.setColor(0);
                graphics.fillRect(0, 4, 128, bottom - 4);
                graphics.drawImage(edgeImage, 0, 4, 20);
                graphics.fillRect(0, 10, 128, bottom - 10);
                graphics.drawImage(edgeImage, 0, bottom, 20);
                graphics.setColor(0);
                // The label sits centred at (64, 101) on a black area as tall as the label image,
                // with a 15-pixel red band behind its top.
                graphics.fillRect(25, 101, 78, labelImage.getHeight());
                graphics.setColor(16711680);
                graphics.fillRect(25, 101, 78, 15);
                graphics.drawImage(labelImage, 64, 101, 17);
            } else if (mode != 1 && mode != 2) {
                // Modes 4 to 6 draw a nested bevelled frame with a black inner panel and a divider
                // at row 85, then two clipped copies of the label that stick out at the panel's
                // left and right edges.
                if (mode == 4 || mode == 5 || mode == 6) {
                    graphics.setClip(0, 0, 128, 117);
                    graphics.setColor(57);
                    graphics.fillRect(0, 0, 128, 117);
                    graphics.setColor(541349);
                    graphics.fillRect(4, 4, 120, 113);
                    graphics.setColor(1078230);
                    graphics.fillRect(5, 5, 118, 111);
                    graphics.setColor(2729455);
                    graphics.fillRect(6, 6, 116, 109);
                    graphics.setColor(1078230);
                    graphics.fillRect(8, 8, 112, 105);
                    graphics.setColor(11919103);
                    graphics.drawLine(6, 6, 120, 6);
                    graphics.setColor(0);
                    graphics.fillRect(9, 9, 110, 103);
                    graphics.setColor(541349);
                    graphics.fillRect(9, 85, 110, 1);
                    graphics.setColor(1078230);
                    graphics.fillRect(9, 86, 110, 5);
                    graphics.setColor(2729455);
                    graphics.fillRect(9, 87, 110, 3);
                    graphics.setColor(11919103);
                    graphics.fillRect(9, 87, 110, 1);
                    // The clip keeps the two offset label copies inside the inner panel, so only
                    // their inner ends show.
                    graphics.setClip(9, 16, 110, 95);
                    graphics.setColor(0);
                    graphics.fillRect(88, 89, 78, labelImage.getHeight());
                    graphics.setColor(16711680);
                    graphics.fillRect(88, 89, 78, 15);
                    graphics.drawImage(labelImage, 88, 89, 20);
                    graphics.setColor(0);
                    graphics.fillRect(-38, 89, 78, labelImage.getHeight());
                    graphics.setColor(16711680);
                    graphics.fillRect(-38, 89, 78, 15);
                    graphics.drawImage(labelImage, -38, 89, 20);
                    graphics.setClip(0, 0, 128, 117);
                    graphics.drawImage(barImage, 64, 117 - barImage.getHeight(), 17);
                }
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 4, 128, 84);
                graphics.drawImage(edgeImage, 0, 4, 20);
                graphics.drawImage(edgeImage, 0, 88, 20);
                // The text entry 138 is drawn only while no next-level message is due.
                if (!GameScreen.nextLevelReady) {
                    GameScreen.font.drawText(graphics, GameScreen.textTable[138], 64, 75, 1);
                }
            }
        }

        if (++frameCount % 1 == 0) {
            if (GameScreen.bannerSprite != null) {
                GameScreen.bannerSprite.advance();
            }

            if (mode != 3 && mode != 1 && mode != 2) {
                // In mode 6 only one side sprite animates, chosen by whether the page's first line
                // begins with 's'.
                if (mode == 6) {
                    if (page.lines[0].charAt(0) == 's') {
                        GameScreen.rightSprite.advance();
                    } else {
                        GameScreen.leftSprite.advance();
                    }
                } else {
                    GameScreen.leftSprite.advance();
                    GameScreen.rightSprite.advance();
                }
            }
        }

        // Modes 0, 4, 5 and 6 only paint the side sprites, clipped to the inner panel; mode 3
        // draws nothing more here.
        if (mode != 5 && mode != 4 && mode != 6 && mode != 0) {
            if (mode == 1 || mode == 2) {
                // blink alternates 1 and 0 each frame, shifting the side arrows outward by a pixel
                // to make them pulse.
                int blink = frameCount % 2 == 0 ? 1 : 0;
                Animation arrows = new Animation(arrowImage, 2);
                Animation icons = new Animation(iconImage, 6);
                if (GameScreen.bannerSprite != null) {
                    GameScreen.bannerSprite.paint(graphics);
                    // When the deadline passes, a slide-out to y 128 in 3 steps starts, but only
                    // if the pending level or variant differs from the banner on screen; otherwise
                    // the deadline simply lapses.
                    if (deadlineMillis > 0L && System.currentTimeMillis() > deadlineMillis) {
                        deadlineMillis = -1L;
                        if (pendingIndex >= 0 && (pendingIndex != GameScreen.bannerSprite.kind || colorLevel != GameScreen.bannerSprite.variant)) {
                            frameCount = 0;
                            slideTarget = 128;
                            slideSteps = 3;
                        }
                    }

                    if (slideSteps > 0) {
                        // Each step moves a 1/slideSteps share of the remaining distance, with
                        // integer division truncating toward zero; from 100 toward 128 in 3 steps
                        // the positions are 109, 118 and 128, so the final step lands exactly.
                        GameScreen.bannerSprite.baseY -= (GameScreen.bannerSprite.baseY - slideTarget) / slideSteps;
                        if (GameScreen.bannerSprite.overlay != null) {
                            // The overlay follows the banner at a fixed offset of (64, 58).
                            GameScreen.bannerSprite.overlay.baseY = GameScreen.bannerSprite.baseY + 58;
                            GameScreen.bannerSprite.overlay.baseX = GameScreen.bannerSprite.baseX + 64;
                        }

                        --slideSteps;
                        // Once the slide-out finishes, the pending level is loaded; loadLevel
                        // clears pendingIndex and starts its own slide-in, so the reload fires
                        // only once.
                        if (slideSteps <= 0 && pendingIndex >= 0) {
                            int next;
                            loadLevel(next = pendingIndex);
                            // Unlocked levels play their own code, taken from a seven-character
                            // string indexed by level, and locked levels play 't'; both loop.
                            if (GameScreen.hardMode && (GameScreen.unlockMask & 1 << next) != 0 || !GameScreen.hardMode && next <= GameScreen.unlockCount) {
                                playSound("pkgadsw".charAt(next), true);
                            } else {
                                playSound('t', true);
                            }
                        }
                    }
                }

                graphics.setColor(0);
                graphics.fillRect(25, 100, 78, labelImage.getHeight());
                graphics.setColor(16711680);
                graphics.fillRect(25, 100, 78, 15);
                graphics.drawImage(labelImage, 64, 100, 17);
                graphics.setColor(16777215);
                graphics.fillRect(38, 105, 52, 12);
                graphics.setColor(0);
                graphics.fillRect(39, 106, 50, 10);
                // With the selector highlighted, pulsing arrows flank the step box and a frame is
                // drawn around it.
                if (GameScreen.stage.highlighted) {
                    arrows.frame = 0;
                    arrows.paintAt(graphics, 23 - blink, 107, 2);
                    arrows.frame = 1;
                    arrows.paintAt(graphics, 96 + blink, 107, 2);
                    graphics.setColor(16210779);
                    graphics.drawRect(39, 106, 49, 9);
                }

                int buttonX = 44;
                Animation buttons = buttonSprite;
                buttons.frame = 3;

                // Four buttons at x 44, 56, 68 and 80, with the outer two a pixel lower; a locked
                // level, or a button beyond the level's attempt count, uses the dimmer pair of
                // images, and the button at stepCount blinks on odd frames while highlighted.
                for(int button = 0; button < 4; ++button) {
                    if (!GameScreen.hardMode && GameScreen.unlockCount < GameScreen.stage.selectedIndex || GameScreen.hardMode && (GameScreen.unlockMask & 1 << GameScreen.stage.selectedIndex) == 0 || button > GameScreen.attemptCounts[GameScreen.stage.selectedIndex]) {
                        if (GameScreen.stage.highlighted && button == GameScreen.stepCount && frameCount % 2 != 0) {
                            buttons.image = buttonImages[2];
                        } else {
                            buttons.image = buttonImages[1];
                        }
                    } else if (GameScreen.stage.highlighted && button == GameScreen.stepCount && frameCount % 2 != 0) {
                        buttons.image = buttonImages[1];
                    } else {
                        buttons.image = buttonImages[0];
                    }

                    int buttonY = button != 0 && button != 3 ? 100 : 101;
                    buttons.paintAt(graphics, buttonX, buttonY, 0);
                    buttonX += 12;
                }

                int x = 19;
                graphics.setClip(0, 0, 128, 117);
                if (mode == 2) {
                    int suffix;
                    // The heading adds a suffix to text entry 117 by selection: 119 for index 0,
                    // 120 for 1 and 2, and 121 for the rest.
                    if (GameScreen.stage.selectedIndex == 0) {
                        suffix = 119;
                    } else if (GameScreen.stage.selectedIndex < 3) {
                        suffix = 120;
                    } else {
                        suffix = 121;
                    }

                    GameScreen.font.drawText(graphics, GameScreen.textTable[117] + GameScreen.textTable[suffix], 64, 56, 1);

                    // Draws vertical arrows at x 14, 26, ... 98 (eight in all), leaving x at 115,
                    // so the frame below spans x 12 to 112 (width 100).
                    do {
                        drawArrow(graphics, x - 5, 33, 4539717, true);
                        x += 12;
                    } while(x < 109);

                    graphics.setClip(0, 0, 128, 117);
                    if (GameScreen.stage.highlighted) {
                        graphics.setColor(11665408);
                    } else {
                        graphics.setColor(16777009);
                    }

                    graphics.drawRect(12, 31, x - 12 - 3, 19);
                    cursorSprite.update();
                    int iconX = 19;

                    int slot;
                    for(slot = 0; slot < 4; ++slot) {
                        // Icons show their own frame only when the slot's bit is set in
                        // unlockMask; locked slots show frame 4 with a star drawn over them in the
                        // second loop.
                        if ((GameScreen.unlockMask & 1 << slot) != 0) {
                            icons.frame = slot;
                        } else {
                            icons.frame = 4;
                        }

                        if (GameScreen.stage.selectedIndex == slot) {
                            // moveTo is called only when the target changes, so the cursor's
                            // easing is not restarted every frame.
                            if (cursorSprite.moveTargetX != iconX + 7) {
                                cursorSprite.moveTo(iconX + 7, 40, 4);
                            }

                            int cursorX = cursorSprite.x;
                            int cursorY = cursorSprite.y;
                            graphics.setColor(20890);
                            graphics.fillRect(cursorX - 2, cursorY - 6, 5, 13);
                            graphics.setColor(34815);
                            graphics.fillRect(cursorX - 2 + 1, cursorY - 6 + 1, 3, 11);
                            graphics.setColor(16776960);
                            graphics.drawLine(cursorX, cursorY - 6, cursorX, cursorY + 6);
                        }

                        icons.paintAt(graphics, iconX + 7, 29 - icons.frameHeight, 1);
                        iconX += 25;
                    }

                    iconX = 19;

                    for(slot = 0; slot < 4; ++slot) {
                        if ((GameScreen.unlockMask & 1 << slot) == 0) {
                            graphics.drawImage(starImage, iconX + 7, 40, 3);
                        }

                        iconX += 25;
                    }
                } else if (GameScreen.nextLevelReady) {
                    GameScreen.activeFont.drawText(graphics, GameScreen.textTable[146], 64, 46, 3);
                    // The message shows until endMillis passes, after which the flag and the timer
                    // are both cleared.
                    if (endMillis >= 0L && System.currentTimeMillis() > endMillis) {
                        GameScreen.nextLevelReady = false;
                        endMillis = -1L;
                    }
                } else {
                    // Row labels run 3, 2, 1 from top to bottom on both sides, matching levels 2,
                    // 1, 0 drawn from y 34 downward.
                    for(int row = 0; row < 3; ++row) {
                        int rank = 2 - row;
                        String rankText = Integer.toString(rank + 1);
                        GameScreen.font.drawText(graphics, rankText, 11, 34 + (row * 12 + 1), 8);
                        GameScreen.font.drawText(graphics, rankText, 117, 34 + (row * 12 + 1), 4);
                    }

                    x = 19;

                    for(int column = 0; column < 4; ++column) {
                        int y = 34;
                        graphics.setClip(0, 0, 128, 117);
                        // Unlike mode 2, this grid decides icon locking by unlockCount rather than
                        // by unlockMask.
                        icons.frame = column <= GameScreen.unlockCount ? column : 4;
                        icons.paintAt(graphics, x + 7, 29 - icons.frameHeight, 1);
                        if (GameScreen.stage.selectedIndex == column) {
                            if (GameScreen.stage.highlighted) {
                                graphics.setColor(11665408);
                            } else {
                                graphics.setColor(16777009);
                            }

                            graphics.drawRect(x - 3, 31, 20, 43);
                        }

                        for(int level = 2; level >= 0; --level) {
                            // Levels below the attempt count use the first colour; the level equal
                            // to it uses the second unless it is level 0 of a locked column; every
                            // other cell uses the third.
                            if (GameScreen.attemptCounts[column] > level) {
                                drawArrow(graphics, x, y, 3123712, false);
                            } else if (GameScreen.attemptCounts[column] == level && (level != 0 || column <= GameScreen.unlockCount)) {
                                drawArrow(graphics, x, y, 4539717, false);
                            } else {
                                drawArrow(graphics, x, y, 9043968, false);
                            }

                            // Marks the column's current level with a horizontal cursor bar
                            // centred on the arrow.
                            if (GameScreen.stage.levels[column] == level) {
                                int markX = x + 7;
                                int markY = y + 6;
                                graphics.setColor(20890);
                                graphics.fillRect(markX - 6, markY - 2, 13, 5);
                                graphics.setColor(34815);
                                graphics.fillRect(markX - 6 + 1, markY - 2 + 1, 11, 3);
                                graphics.setColor(16776960);
                                graphics.drawLine(markX - 6, markY, markX + 6, markY);
                            }

                            // This condition is the exact complement of the first two colour
                            // branches, so stars appear on precisely the cells drawn in the third
                            // colour.
                            if (GameScreen.attemptCounts[column] <= level && (GameScreen.attemptCounts[column] != level || level == 0 && column > GameScreen.unlockCount)) {
                                graphics.drawImage(starImage, x + 7, y + 6, 3);
                            }

                            y += 12;
                        }

                        x += 25;
                    }
                }
            }
        } else {
            graphics.setClip(9, 16, 110, 95);
            GameScreen.leftSprite.paint(graphics);
            GameScreen.rightSprite.paint(graphics);
        }

    }

    /**
     * Draws a 15x13 horizontal or 13x15 vertical glyph: a black box, white outer strokes and a
     * centre line, and five coloured dash pairs two pixels apart. It leaves the clip set to its
     * own box, so callers reset the clip afterwards.
     */
    public static final void drawArrow(Graphics graphics, int x, int y, int color, boolean vertical) {
        int width = 15;
        int height = 13;
        if (vertical) {
            width = 13;
            height = 15;
        }

        graphics.setClip(x, y, width, height);
        graphics.setColor(0);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16777215);
        if (!vertical) {
            graphics.drawLine(x, y, x + 4, y);
            graphics.drawLine(x + 10, y, x + 15, y);
            graphics.drawLine(x, y + 12, x + 4, y + 12);
            graphics.drawLine(x + 10, y + 12, x + 15, y + 12);
            graphics.drawLine(x + 7, y, x + 7, y + 12);
            y += 2;
            graphics.setColor(color);

            for(int i = 0; i < 5; ++i) {
                graphics.drawLine(x + 2, y, x + 4, y);
                graphics.drawLine(x + 10, y, x + 12, y);
                y += 2;
            }
        } else {
            graphics.drawLine(x, y, x, y + 4);
            graphics.drawLine(x, y + 10, x, y + 15);
            graphics.drawLine(x + 12, y, x + 12, y + 4);
            graphics.drawLine(x + 12, y + 10, x + 12, y + 15);
            graphics.drawLine(x, y + 7, x + 12, y + 7);
            x += 2;
            graphics.setColor(color);

            for(int i = 0; i < 5; ++i) {
                graphics.drawLine(x, y + 2, x, y + 4);
                graphics.drawLine(x, y + 10, x, y + 12);
                x += 2;
            }
        }

    }

    /**
     * Drops every cached screen image and sprite; setMode reloads whatever it finds null.
     */
    public static final void clearImages() {
        barImage = null;
        labelImage = null;
        edgeImage = null;
        starImage = null;
        cursorSprite = null;
        buttonImages = null;
        arrowImage = null;
        iconImage = null;
        buttonSprite = null;
        System.gc();
    }

    /**
     * Fills the strip from row 117 downward with two coloured lines and then black.
     */
    public static final void drawBottomBar(Graphics graphics) {
        graphics.setClip(0, 117, 128, 11);
        graphics.setColor(9211036);
        graphics.drawLine(0, 117, 128, 117);
        graphics.setColor(11384270);
        graphics.drawLine(0, 118, 128, 118);
        graphics.setColor(0);
        graphics.fillRect(0, 119, 128, 11);
    }

    /**
     * Vibrates at level 10 for duration milliseconds when GameScreen.musicEnabled is set; device
     * errors are ignored.
     */
    public static final void vibrate(int duration) {
        if (GameScreen.musicEnabled) {
            try {
                DeviceControl.startVibra(10, duration);
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /**
     * Starts sound code unless it is 's', sound is off, or that code is already playing; while the
     * bar is shown or an overlay is up it only records the code for replaySound. Being
     * synchronized with stopSound keeps soundPlayer and soundActive consistent.
     */
    public static final synchronized void playSound(char code, boolean loop) {
        if (code != 's') {
            if (GameScreen.soundEnabled) {
                if (!soundActive || soundActive && code != lastSoundCode) {
                    if (!GameScreen.barHidden || GameScreen.overlayShown) {
                        lastSoundCode = code;
                        return;
                    }

                    // The previous player is stopped before a new one is made, so only one plays
                    // at a time.
                    stopSound();

                    try {
                        soundPlayer = new SoundPlayer();
                        soundPlayer.playLooped(String.valueOf(code), loop);
                        soundActive = true;
                        lastSoundCode = code;
                    } catch (Exception e) {
                    }

                }
            }
        }
    }

    /**
     * Resumes the last recorded code, looped, when nothing is playing.
     */
    public static final void replaySound() {
        if (!soundActive && lastSoundCode != '0') {
            playSound(lastSoundCode, true);
        }

    }

    public static final synchronized void stopSound() {
        // The code is kept while paused or an overlay is up, so replaySound can resume it
        // afterwards.
        if (!GameScreen.paused && !GameScreen.overlayShown) {
            lastSoundCode = '0';
        }

        if (soundActive && soundPlayer != null) {
            soundActive = false;
            soundPlayer.stopPlayback();
        }

    }

    /**
     * Blacks out the top 19 rows and draws a three-shade bevel whose middle section (x 36..97)
     * sits 4 pixels higher than the sides, joined by diagonals; headerImage is centred at the top
     * (anchor 17 is HCENTER|TOP) when showHeader is set.
     */
    public static final void drawHeader(Graphics graphics, boolean showHeader) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 19);
        graphics.setColor(4276545);
        graphics.drawLine(0, 21, 28, 21);
        graphics.drawLine(36, 17, 97, 17);
        graphics.drawLine(104, 21, 128, 21);
        graphics.drawLine(28, 21, 36, 17);
        graphics.drawLine(97, 17, 104, 21);
        graphics.setColor(7041907);
        graphics.drawLine(0, 20, 28, 20);
        graphics.drawLine(36, 16, 97, 16);
        graphics.drawLine(104, 20, 128, 20);
        graphics.drawLine(28, 20, 36, 16);
        graphics.drawLine(97, 16, 104, 20);
        graphics.setColor(11392726);
        graphics.drawLine(0, 19, 28, 19);
        graphics.drawLine(36, 15, 97, 15);
        graphics.drawLine(104, 19, 128, 19);
        graphics.drawLine(28, 19, 36, 15);
        graphics.drawLine(97, 15, 104, 19);
        graphics.drawLine(0, 0, 128, 0);
        if (showHeader) {
            graphics.drawImage(headerImage, 64, 0, 17);
        }

    }

    /**
     * Paints the whole title screen once. It needs leftSprite and rightSprite to exist, and it
     * leaves barImage and labelImage null afterwards, so later screens reload them.
     */
    public static final void drawTitle(Graphics graphics) {
        Image title = decodeImage(2, true);
        barImage = decodeImage(1, false);
        labelImage = decodeImage(15, false);
        graphics.setClip(0, 0, 128, 128);
        GameScreen.setGradientArea(0, 0, 128, 128);
        GameScreen.fillGradientVertical(graphics, 43, 1584634);
        GameScreen.setGradientArea(0, 90, 128, 38);
        GameScreen.fillGradientVertical(graphics, 0, 7225888);
        graphics.drawImage(barImage, 3, 70, 20);
        graphics.drawImage(barImage, 90, 70, 20);
        graphics.drawImage(title, 17, 5, 20);
        GameScreen.leftSprite.baseX = 0;
        GameScreen.leftSprite.baseY = 0;
        GameScreen.rightSprite.baseX = 0;
        GameScreen.rightSprite.baseY = 0;
        GameScreen.leftSprite.hasOffsets = true;
        GameScreen.rightSprite.hasOffsets = true;
        GameScreen.leftSprite.setFrame(4, true);
        GameScreen.rightSprite.setFrame(4, true);
        GameScreen.leftSprite.defaultFrame = 4;
        GameScreen.rightSprite.defaultFrame = 4;
        GameScreen.leftSprite.paint(graphics);
        GameScreen.rightSprite.paint(graphics);
        graphics.setColor(0);
        // The red band and black backing are placed so that the label, anchored bottom-centre at y
        // 133 (anchor 33 is HCENTER|BOTTOM), overhangs the 128-row screen.
        graphics.fillRect(25, 134 - labelImage.getHeight(), 78, labelImage.getHeight());
        graphics.setColor(16711680);
        graphics.fillRect(25, 134 - labelImage.getHeight(), 78, 16);
        graphics.drawImage(labelImage, 64, 133, 33);
        // Four banner sprites of kinds 0 to 3 are built with variant 0 and the given positions,
        // and are painted directly without being kept.
        new Animation2(0, 0, 76, 114).paint(graphics);
        new Animation2(1, 0, 44, 116).paint(graphics);
        new Animation2(2, 0, 16, 114).paint(graphics);
        new Animation2(3, 0, 108, 119).paint(graphics);
        barImage = null;
        labelImage = null;
    }
}
