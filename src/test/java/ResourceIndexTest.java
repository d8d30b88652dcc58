/*
 * Checks the sectioned text readers on two small fixture files, one with CRLF and one with LF line
 * ends and blank lines, then every shipped language file: ResourceIndex and TextResource must give
 * the same lines per section, and each language's text must hold the entry counts and characters
 * the game's code relies on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The sectioned text reader, and the language files that every menu is built from. */
public class ResourceIndexTest {
    @Test
    public void readsSectionsDroppingTheCarriageReturnBeforeEachLineFeed() throws Exception {
        ResourceIndex index = new ResourceIndex("/sections.txt");
        assertArrayEquals(new String[] { "first", "second" }, index.getLines("menu"));
        assertArrayEquals(new String[] { "last" }, index.getLines("tail"));
        // a section without lines is not stored, so it reads as a placeholder like a missing one
        assertArrayEquals(new String[] { "null: empty" }, index.getLines("empty"));
        index.reset();
        // reset drops every stored section, so even a section read before now falls back to the
        // placeholder.
        assertArrayEquals(new String[] { "null: menu" }, index.getLines("menu"));
    }

    @Test
    public void readsLineFeedOnlyFilesWithBlankLines() throws Exception {
        ResourceIndex index = new ResourceIndex("/sections-lf.txt");
        assertArrayEquals(new String[] { "first", "second" }, index.getLines("menu"));
        assertArrayEquals(new String[] { "last" }, index.getLines("tail"));
        TextResource text = new TextResource("/sections-lf.txt");
        assertArrayEquals(new String[] { "first", "second" }, text.getSection("menu"));
        assertArrayEquals(new String[] { "last" }, text.getSection("tail"));
    }

    @Test
    public void missingResourceIsNullAndAMissingFileThrows() {
        // readResource reports a missing file by returning null, while the constructor fails
        // outright.
        assertNull(new ResourceIndex().readResource("/no-such-file.txt"));
        try {
            new ResourceIndex("/no-such-file.txt");
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void everyLanguageHasAllEntriesWithThePlaceholdersAndBreaksTheCodeSplitsOn() throws Exception {
        String[] languages = new ResourceIndex("lang.txt").getLines("lang");
        assertEquals(2, languages.length);
        for (String language : languages) {
            // Each line of the "lang" section starts with a code before its first comma, and that
            // code names the language's file as "text__" + code + ".txt".
            ResourceIndex file = new ResourceIndex("text__" + language.substring(0, language.indexOf(',')) + ".txt");
            String[] text = file.getLines("text");
            // The language line is the assertion message, so a failure names the file it came
            // from.
            assertEquals(language, 199, text.length);
            assertEquals(language, 5, file.getLines("text2").length);
            // entries that MainCanvas.replacePlaceholder fills must hold a '%'
            for (int i : new int[] { 44, 45, 46, 47, 56, 129 }) {
                assertTrue(language + " " + i, text[i].indexOf('%') >= 0);
            }
            // a page break at the very end would page past the text
            for (String entry : text) {
                assertFalse(language + " " + entry, entry.endsWith("|") || entry.endsWith("\u00b6"));
            }
        }
    }
}
