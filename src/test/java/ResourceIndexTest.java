import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The sectioned text reader that every text, language and font file goes through. */
public class ResourceIndexTest {
    @Test
    public void readsSectionsDroppingTheCarriageReturnBeforeEachLineFeed() throws Exception {
        ResourceIndex index = new ResourceIndex("/sections.txt");
        assertArrayEquals(new String[] { "first", "second" }, index.getLines("menu"));
        assertArrayEquals(new String[] { "last" }, index.getLines("tail"));
        // a section without lines is not stored, so it reads as a placeholder like a missing one
        assertArrayEquals(new String[] { "null: empty" }, index.getLines("empty"));
        index.reset();
        assertArrayEquals(new String[] { "null: menu" }, index.getLines("menu"));
    }

    @Test
    public void missingResourceIsNullAndAMissingFileThrows() {
        assertNull(new ResourceIndex().readResource("/no-such-file.txt"));
        try {
            new ResourceIndex("/no-such-file.txt");
            org.junit.Assert.fail();
        } catch (java.io.IOException expected) {
        }
    }
}
