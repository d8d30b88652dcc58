/*
 * Loads a classpath text resource and splits it into named sections of lines. readResource fetches
 * the raw bytes, readText decodes them as UTF-8 and drops anything before the first '[', and load
 * walks the text line by line, storing each section's non-blank lines as a String array in
 * sections. getSection looks up one section and answers with a one-element placeholder array when
 * it is missing or the lookup fails.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextResource {
	public TextResource() { new StringBuffer(); }

	public TextResource(String path) throws IOException { new StringBuffer(); load(path); }

	public final void clear() { sections = null; System.gc(); sections = new Hashtable(); new StringBuffer(); }

	// Decodes the resource as UTF-8; falls back to the raw bytes on malformed input
	public final String readText(String path) throws IOException {
		byte[] bytes; if ((bytes = readResource(path)) == null) { throw new IOException("resource not found: " + path); }

		final int length = bytes.length; int j = 0, i = 0;
		final char[] chars = new char[length];

		while (i < length) {
			int c; switch((c = bytes[i] & 0xFF) >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: i++; chars[j++] = (char)c; break;
				case 12: case 13: if ((i += 2) > length) { return new String(bytes, 0, length); } byte trailByte = bytes[i - 1]; if ((trailByte & 0xC0) != 0x80) { return new String(bytes, 0, length); } chars[j++] = (char)(((c & 0x1F) << 6) | (trailByte & 0x3F)); break;
				case 14: if ((i += 3) > length) { return new String(bytes, 0, length); } byte secondByte = bytes[i - 2]; byte thirdByte = bytes[i - 1]; if (((secondByte & 0xC0) != 0x80) || ((thirdByte & 0xC0) != 0x80)) { return new String(bytes, 0, length); } chars[j++] = (char)(((c & 0xF) << 12) | ((secondByte & 0x3F) << 6) | ((thirdByte & 0x3F) << 0)); break;
				default : return new String(bytes, 0, length);
			}
		}

		// Text before the first '[' is dropped; with no '[' at all the result is empty.
		int itemOffset = 0; while (itemOffset < j && chars[itemOffset] != '[') { itemOffset++; } return new String(chars, itemOffset, j - itemOffset);
	}

	public final byte[] readResource(String path) {
		InputStream stream = null; ByteArrayOutputStream buffer = null; byte[] data = null;

		try {
			// A missing resource returns null, and so does a read failure, since data is only set
			// after the stream is fully copied.
			if ((stream = getClass().getResourceAsStream(path)) == null) { return null; }
			buffer = new ByteArrayOutputStream();

			int value; while ((value = stream.read()) >= 0) { buffer.write(value); }
			data = buffer.toByteArray();
		} catch (Exception e) {
			} finally {
			try { if (stream != null) { stream.close(); } } catch (Exception e) { } try { if (buffer != null) { buffer.close(); } } catch (Exception e) { }
		}

		return data;
	}

	// Parses "[section]" headers followed by their non-blank lines
	public final void load(String path) throws IOException {
		// Lines before the first header are ignored. A repeated section name replaces the earlier
		// lines, and a section with no non-blank lines is never stored.
		int end = 0, start = 0;
		String line = null, section = null;
		final String text = readText(path);
		Vector strings = new Vector();

		while (true) {
			end = text.indexOf("\n", start);
			// a CR before the line feed is dropped too
			line = text.substring(start, end == -1 ? text.length() : (end > start && text.charAt(end - 1) == '\r' ? end - 1 : end));

			// The last line has no line feed, so it is added here when non-blank, even if it looks
			// like a header, before the final flush.
			if (end == -1 && section != null && line != null && line.trim().length() > 0) { strings.addElement(line); }

			if ((line.startsWith("[") && line.endsWith("]")) || end == -1) {
				if (section != null && strings.size() > 0) { final String[] array = new String[strings.size()]; strings.copyInto(array); sections.put(section, array); strings = new Vector(); }

				if (end == -1) {
					break;
				} else {
					section = line.substring(1, line.length() - 1); strings = new Vector();
				}
			} else if (section != null && line != null && line.trim().length() > 0) { strings.addElement(line); }

			start = ++end;
		}
	}

	public final String[] getSection(String key) {
		try {
			// A null key ends up in the catch and yields "error: null".
			if (key == null) { throw new NullPointerException("key is null"); }

			if (sections.get(key) == null) { return new String[] { "null: " + key }; }

			return (String[]) sections.get(key);
		} catch (Exception e) {
			return new String[] { "error: " + key };
		}
	}
	public Hashtable sections = new Hashtable();
}
