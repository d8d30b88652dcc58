/*
 * Runs three checks against one started game: saved progress is read back by a new MainCanvas,
 * even from a shortened record; a packed-data entry reads the same from the loaded file as on its
 * own; and a PNG with patched palette colours keeps a valid PLTE checksum and still decodes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The saved record, the packed-data reader and the palette patches that the game rests on. */
public class ProgressAndDataTest extends GameHarness {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Test
    public void progressRecordIsReadBackByTheNextStart() throws Exception {
        MainCanvas.resetProgress();
        MainCanvas.musicOn = false;
        MainCanvas.vibrateOn = true;
        MainCanvas.unlockedLevels = 3;
        MainCanvas.clearedMask = 7;
        MainCanvas.languageIndex = 1;
        MainCanvas.bestScores[2] = 500;
        MainCanvas.bestCombos[7] = 9;
        MainCanvas.clearedDifficulties[4] = 2;
        MainCanvas.saveProgress();
        // With the array nulled and musicOn flipped, the assertions below can pass only if the
        // constructor rebuilds both from the saved record.
        MainCanvas.bestScores = null;
        MainCanvas.musicOn = true;
        new MainCanvas(MainCanvas.midlet);
        assertFalse(MainCanvas.musicOn);
        assertTrue(MainCanvas.vibrateOn && MainCanvas.tutorialOn && MainCanvas.hintsOn);
        assertEquals(3, MainCanvas.unlockedLevels);
        assertEquals(7, MainCanvas.clearedMask);
        assertEquals(1, MainCanvas.languageIndex);
        assertEquals(500, MainCanvas.bestScores[2]);
        assertEquals(9, MainCanvas.bestCombos[7]);
        assertEquals(2, MainCanvas.clearedDifficulties[4]);
        // the nine other scores are still -1
        assertEquals(500 - 9, MainCanvas.totalScore);

        // a cut record keeps what it holds and leaves the rest at 0
        RecordStore store = RecordStore.openRecordStore("rsprefs", false);
        // setRecord overwrites record 1 with just six bytes, so the next constructor reads a cut
        // record; bestScores[0] then reads 0 rather than the -1 an unset score holds.
        store.setRecord(1, new byte[] { 1, 0, 1, 0, 0, 2 }, 0, 6);
        store.closeRecordStore();
        new MainCanvas(MainCanvas.midlet);
        assertTrue(MainCanvas.musicOn && MainCanvas.tutorialOn && !MainCanvas.vibrateOn);
        assertEquals(2, MainCanvas.unlockedLevels);
        assertEquals(0, MainCanvas.bestScores[0]);
    }

    @Test
    public void packedEntriesReadTheSameFromTheWholeFileAndOneByOne() throws Exception {
        // The whole file is held in memory first, then dropped by releaseData, so the second read
        // of entry 10 must fetch it by itself.
        MainCanvas.loadPackedData("/dn.mup");
        int[] whole = readEntry(10);
        MainCanvas.releaseData();
        int[] single = readEntry(10);
        assertArrayEquals(whole, single);
        // the reader stops at the entry's end: -1 for a byte, 0xFFFF for a short
        assertEquals(-1, MainCanvas.readByteOrEnd());
        assertEquals(0xFFFF, MainCanvas.readShort());
        MainCanvas.resetReader();
        assertNull(MainCanvas.dataBuffer);
    }

    private static int[] readEntry(int index) {
        MainCanvas.seekEntry(index);
        // seekEntry sets bytesLeft to the entry's size, so reading exactly that many bytes leaves
        // the reader at the end the assertions below probe.
        int[] bytes = new int[MainCanvas.bytesLeft];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = MainCanvas.readByteOrEnd();
        }
        return bytes;
    }

    @Test
    public void palettePatchesGiveAValidImageInTheNewColours() throws Exception {
        // Cloned so the patches below change only this test's copy of chunk 32.
        byte[] png = GameScreen2.readChunk(32, false).clone();
        MainCanvas.adjustPaletteBrightness(png, -300);
        assertNotNull(MainCanvas.createImage(png, new int[] { 0x89FF00 }, 0, 1));
        // ISO-8859-1 maps each byte to one char, so this index is the byte offset of the chunk
        // type; in PNG its 4-byte length precedes it, and its CRC over type and data follows the
        // data.
        int plte = new String(png, "ISO-8859-1").indexOf("PLTE");
        int length = readInt(png, plte - 4);
        CRC32 crc = new CRC32();
        crc.update(png, plte, length + 4);
        assertEquals((int) crc.getValue(), readInt(png, plte + 4 + length));
        // entry 0 took the colour, entry 1 was darkened to black
        assertEquals(0x89FF00, readInt(png, plte + 3) & 0xFFFFFF);
        assertEquals(0, readInt(png, plte + 6) & 0xFFFFFF);
        assertNotNull(ImageIO.read(new ByteArrayInputStream(png)));
    }

    private static int readInt(byte[] data, int pos) {
        // Big-endian; masking each byte with 0xFF keeps sign extension out of the higher bits.
        return (data[pos] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 | data[pos + 3] & 0xFF;
    }
}
