import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextResource {
	public TextResource() { new StringBuffer(); }

	public TextResource(String data) throws IOException { new StringBuffer(); load(data); }

	public final void clear() { sections = null; System.gc(); sections = new Hashtable(); new StringBuffer(); }

	// Decodes the resource as UTF-8; falls back to the raw bytes on malformed input
	public final String readText(String data) throws IOException {
		byte[] d; if ((d = readResource(data)) == null) { throw new IOException("resource not found: " + data); }

		final int l = d.length; int j = 0, i = 0;
		final char[] r = new char[l];

		while (i < l) {
			int c; switch((c = d[i] & 0xFF) >> 4) {
				case 0: case 1: case 2: case 3: case 4: case 5: case 6: case 7: i++; r[j++] = (char)c; break;
				case 12: case 13: if ((i += 2) > l) { return new String(d, 0, l); } byte f = d[i - 1]; if ((f & 0xC0) != 0x80) { return new String(d, 0, l); } r[j++] = (char)(((c & 0x1F) << 6) | (f & 0x3F)); break;
				case 14: if ((i += 3) > l) { return new String(d, 0, l); } byte g = d[i - 2]; byte h = d[i - 1]; if (((g & 0xC0) != 0x80) || ((h & 0xC0) != 0x80)) { return new String(d, 0, l); } r[j++] = (char)(((c & 0xF) << 12) | ((g & 0x3F) << 6) | ((h & 0x3F) << 0)); break;
				default : return new String(d, 0, l);
			}
		}

		int itemOffset = 0; while (itemOffset < j && r[itemOffset] != '[') { itemOffset++; } return new String(r, itemOffset, j - itemOffset);
	}

	public final byte[] readResource(String path) {
		InputStream s = null; ByteArrayOutputStream b = null; byte[] r = null;

		try {
			if ((s = getClass().getResourceAsStream(path)) == null) { return null; }
			b = new ByteArrayOutputStream();

			int w; while ((w = s.read()) >= 0) { b.write(w); }
			r = b.toByteArray();
		} catch (Exception e) {
			} finally {
			try { if (s != null) { s.close(); } } catch (Exception e) { } try { if (b != null) { b.close(); } } catch (Exception e) { }
		}

		return r;
	}

	// Parses "[section]" headers followed by their non-blank lines
	public final void load(String path) throws IOException {
		int a = 0, b = 0;
		String line = null, section = null;
		final String text = readText(path);
		Vector strings = new Vector();

		while (true) {
			a = text.indexOf("\n", b);
			// a CR before the line feed is dropped too
			line = text.substring(b, a == -1 ? text.length() : (a > b && text.charAt(a - 1) == '\r' ? a - 1 : a));

			if (a == -1 && section != null && line != null && line.trim().length() > 0) { strings.addElement(line); }

			if ((line.startsWith("[") && line.endsWith("]")) || a == -1) {
				if (section != null && strings.size() > 0) { final String[] array = new String[strings.size()]; strings.copyInto(array); sections.put(section, array); strings = new Vector(); }

				if (a == -1) {
					break;
				} else {
					section = line.substring(1, line.length() - 1); strings = new Vector();
				}
			} else if (section != null && line != null && line.trim().length() > 0) { strings.addElement(line); }

			b = ++a;
		}
	}

	public final String[] getSection(String key) {
		try {
			if (key == null) { throw new NullPointerException("key is null"); }

			if (sections.get(key) == null) { return new String[] { "null: " + key }; }

			return (String[]) sections.get(key);
		} catch (Exception e) {
			return new String[] { "error: " + key };
		}
	}
	public Hashtable sections = new Hashtable();
}
