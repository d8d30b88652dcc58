/*
 * Draws text with a bitmap font whose glyphs sit side by side in rows of a page image. Its metrics
 * come from a keyed text resource. load reads the image and the metric lines, then works out each
 * glyph's x offset inside its row. drawText looks up each character in glyphMap and draws every
 * glyph listed for it by clipping the Graphics to that glyph's cell. wrapText, measureFrom and
 * measureLine supply the line breaks, widths and height that drawText aligns with, and '|' or '¶'
 * marks a line break throughout. load must run before drawing or measuring, since the glyph tables
 * are null until then.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private int page = 0;  // active page
	private int pageCount; // number of pages
	private Image[] pages; // page images
	public int lineHeight;    // line height
	public int baseline;
	public int ascent;
	public int leading;    // space between lines
	/**
	 * Stored glyph indices are already zero-based; an index of 1000 or more stands for the glyph
	 * at index minus 1000, drawn 3 pixels higher.
	 */
	private int[][] glyphMap; 	// per character: its code, then its glyph indices
	private int[] glyphWidths;   // glyph widths
	private int[] glyphOffsets;
	private int spaceWidth = 4;   	 // width of a space
	private int yOffset = 0;
	public int charSpacing = 0;
	/**
	 * Each entry is the glyph index at which the next row begins, so indices below rowStarts[0]
	 * are in row 0, those below rowStarts[1] in row 1, and so on; the last entry must exceed the
	 * highest glyph index.
	 */
	private int[] rowStarts;  // first glyph index of each row
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;  // clip region
	/**
	 * Shared by every instance; drawText wraps to this width when anchor bit 16 is set (minus x
	 * when not centred), so it must be assigned before such a call.
	 */
	public static int wrapWidth;
	
	public BitmapFont(){
		this((byte[][])null);
	}
	
	public BitmapFont(String imgPath, String datPath) throws Exception{
		this((byte[][])null);
		this.load(imgPath, datPath);
	}
	
	/**
	 * Only the length of pageData is used, to size the page table (one slot when null); no image
	 * is made here, and load fills only pages[0].
	 */
	public BitmapFont(byte[][] pageData){
		this.page = 0; //active page
		if (null == pageData){
			this.pageCount = 1;
		}else
			this.pageCount = pageData.length;
		// Create page table
		this.pages = new Image[this.pageCount];	
		Font.getFont(0, 1, 8);
	}
	
	// Get width of symbol
	final public int charAdvance(char ch){
		// Linear search of glyphMap by character code; the advance is the width of the character's
		// first listed glyph, 0 for an unmapped character, and charSpacing is added in every case,
		// spaces included.
		int width = 0;
		if (ch == ' ') {
			width = this.spaceWidth;
		}else{
			for (int i = 0; i < this.glyphMap.length; i++) {
				if (this.glyphMap[i][0] == ch){
					width = this.glyphWidths[this.glyphMap[i][1]];
					break;
				}
			}
		}	
		width += this.charSpacing;
		return width;
	}
	
	// Anchor bits: 1 centres the text on x, 8 ends it at x, 2 centres it on y, 16 wraps it
	final public void drawText (Graphics g, String text, int x, int y, int anchor){
		try {
			// Page 1 draws white text; any other page draws black.
			if (this.page == 1) //Set color
				g.setColor(255, 255, 255);
			else
				g.setColor(0);
			int drawX = x;
			// Moves from the reference y up to the top of the glyph cells: y 100, leading 1,
			// ascent 2 give 97, plus yOffset.
			int drawY = y + this.yOffset - (this.leading + this.ascent);
			char[] chars;
			// Centred text wraps to the full wrapWidth, right- and left-aligned text to wrapWidth
			// - x; the first line is then shifted left by half or all of its measured width.
			if ((anchor & 1) != 0){
				chars = (16 & anchor) != 0 ? wrapText(text, wrapWidth) : text.toCharArray();
				drawX -= measureFrom(chars, 0) >> 1;
			}else if ((anchor & 8) != 0){
				chars = (16 & anchor) != 0 ? wrapText(text, wrapWidth - x) : text.toCharArray();
				drawX -= measureFrom(chars, 0);
			}else {
				chars = (16 & anchor) != 0 ? wrapText(text, wrapWidth - x) : text.toCharArray();
			}
			// Uses the height of all lines from measureLine, so the whole block, not just the
			// first line, is centred on y.
			if ((anchor & 2) != 0){
				drawY -= measureLine(chars) >> 1;
			}
			// The clip now in effect is stored, and each glyph's narrowed clip is reset to it
			// before the next glyph.
			saveClip(g);
			for (int i = 0; i < chars.length; i++){
				char ch = chars[i];
				if (ch != '|' && ch != '¶'){
					if (ch == ' '){
						drawX += this.spaceWidth + this.charSpacing;
						continue;
					}
					// A character with no glyphMap entry matches nothing here, so it draws nothing
					// and does not move drawX.
					for (int j = 0; j < this.glyphMap.length; j++){
						if (this.glyphMap[j][0] != ch)
							continue;
						// Every glyph index listed for the character is drawn at the same pen
						// position, so later glyphs overlay the first, as an accent over a letter.
						for (int c = 1; c < this.glyphMap[j].length; c++){
							int indexOffset = 0;
							int paddingL = 0;
							int paddingT = 0;
							if (this.glyphMap[j][c] >= 1000){
								indexOffset = -1000;
								paddingT = -3;
							}
							// The second glyph is centred over the first: widths 8 and 4 give a
							// 2-pixel left pad. Third and later glyphs get no pad.
							if (c == 2)
								paddingL = (this.glyphWidths[this.glyphMap[j][1]] - this.glyphWidths[this.glyphMap[j][2] + indexOffset]) / 2;
							int row;
							// The row is the first whose boundary exceeds the index; with
							// rowStarts {10, 20, 25}, index 12 falls in row 1, found lineHeight
							// pixels down the page image.
							for (row = 0; row < this.rowStarts.length; row++){
								if (this.glyphMap[j][c] + indexOffset < this.rowStarts[row])
									break;
							}
							int glyphX = this.glyphOffsets[this.glyphMap[j][c] + indexOffset];
							int glyphWidth = this.glyphWidths[this.glyphMap[j][c] + indexOffset];
							row = row * this.lineHeight;
							// Clipping to one cell and drawing the whole page shifted by the
							// glyph's x offset and row shows just that glyph; 20 is TOP|LEFT.
							g.clipRect(drawX + paddingL, drawY + paddingT, glyphWidth, this.lineHeight);
							g.drawImage(this.pages[this.page], drawX - glyphX + paddingL, drawY - row + paddingT, 20);
							g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
						}
						// The pen advances by the first glyph's width only, whatever overlays were
						// drawn.
						drawX += this.glyphWidths[this.glyphMap[j][1]] + this.charSpacing;
						break;
					}
				}else{
					// A break returns the pen to x, moves down one line pitch and re-aligns using
					// the width of the line that starts after the break.
					drawX = x;
					drawY += this.leading + (this.baseline - this.ascent);
					if ((anchor & 1) != 0){
						drawX -= measureFrom(chars, i + 1) >> 1;
					}else 	if ((anchor & 8) != 0){
						drawX -= measureFrom(chars, i + 1);
					}
				}
			}
		}catch (RuntimeException re) {}
		// Sits outside the try, so the saved clip is put back even when a RuntimeException ends
		// the loop.
		restoreClip(g);
	}
	
	public final void load (String imgPath, String datPath) throws Exception{
		try {
			this.pages[0] = Image.createImage(imgPath);
		}catch (Exception ex){
			throw ex;
		}
		
		try {
			ResourceIndex metrics = new ResourceIndex(datPath);
			// height is required; baseline falls back to lineHeight, ascent to 0 and leading to 1
			// when their line is missing or does not parse.
			this.lineHeight = parseIntList(metrics.getLines("height")[0])[0];
			try {
				this.baseline = parseIntList(metrics.getLines("baseline")[0])[0];
			}catch (Exception ex){
				this.baseline = this.lineHeight;
			}
			try {
				this.ascent = parseIntList(metrics.getLines("ascent")[0])[0];
			}catch (Exception ex){
				this.ascent = 0;
			}
			try {
				this.leading = parseIntList(metrics.getLines("leading")[0])[0];
			}catch (Exception ex){
				this.leading = 1;
			}
			// char, width, row and blank_char are all required, and any failure here reaches the
			// caller.
			String[] charLines = metrics.getLines("char");
			this.glyphWidths = parseIntList(metrics.getLines("width")[0]);
			this.rowStarts = parseIntList(metrics.getLines("row")[0]);
			this.spaceWidth = parseIntList(metrics.getLines("blank_char")[0])[0];
			metrics.reset();
			 System.gc();

			this.glyphOffsets = new int[this.glyphWidths.length];
			int rowX = 0;
			int row = 0;
			// Each offset is the sum of the widths before it in the same row: widths {5, 6, 4, 7}
			// with rowStarts {3, ...} give 0, 5, 11, then 0 for index 3, which opens the next row.
			for (int x = 0; x < this.glyphOffsets.length; x++){
				if (this.rowStarts[row] <= x){
					rowX = 0;
					row++;
				}
				// x offset of each glyph within its row
				this.glyphOffsets[x] = rowX;
				rowX += this.glyphWidths[x];
			}
			// glyphMap keeps file order, which is the search order in charAdvance and drawText, so
			// a repeated character resolves to its first line.
			this.glyphMap = new int[charLines.length][];
			for (int x = 0; x < charLines.length; x++)
				this.glyphMap[x] = parseGlyphMap(charLines[x]);
		
		}catch (Exception ex){
			throw ex;
		}
	}
	
	// Parses a list of ints, each followed by a comma
	private final int[] parseIntList (String text) throws Exception{
		// Reads at most 256 values and ignores the rest. Each value needs its trailing comma:
		// "3,5,7," gives {3, 5, 7}. A last value without one makes indexOf return -1 and substring
		// throw, which passes to the caller.
		int maxCount = 256;
		int[] values = new int[maxCount];
		int[] result;
		
		int start;
		int count = 0;		
		int end = 0;
		start = end;
		try{
			for (int x=0; x< maxCount; x++){
				end = text.indexOf(',', end);
				values[x] = Integer.parseInt(text.substring(start, end), 10);
				start = ++end;
				count ++;
				if (text.length() <= end) break;   
			}
			result = new int[count];
			System.arraycopy(values, 0, result, 0, count);	
		}catch (Exception ex){
			throw ex;
		}
		return result;
	}
	
	/**
	 * Splits on spaces into at most 8 fields. The first character of the first field is the
	 * character code, and the rest are 1-based glyph numbers stored 0-based, so "A 12 1003" gives
	 * {'A', 11, 1002}. A non-numeric field prints the trace and returns null.
	 */
	public final int[] parseGlyphMap(String text){
		int maxCount = 8;
		int[] values = new int[maxCount];
		int start;
		int count = 0;
		int end = 0;
		
		//define string start and end
		start = end;	
		int[] result = null;
		try{
			for (int x = 0; x < maxCount; x++){
				end = text.indexOf(' ', end);
				if (-1 == end)
					end = text.length();
				if (0 == x){
					values[x] = text.substring(start, end).charAt(0);
				}else{
					values[x] = Integer.parseInt(text.substring(start, end), 10) - 1; //symbol number
				}
				start = ++end;
				count++;
				if (text.length() <= end) break;	
			}
			result = new int[count];
			System.arraycopy(values, 0, result, 0, count);	
		
		}catch (NumberFormatException ex){
			ex.printStackTrace();
		}
		return result;
	}
	
	public final void saveClip(Graphics g){
		this.clipX = g.getClipX();
		this.clipY = g.getClipY();
		this.clipWidth = g.getClipWidth();
		this.clipHeight = g.getClipHeight();
	}
	
	public final void restoreClip(Graphics g){
		g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
	}	
	
	// Replaces spaces with line breaks where the next word would exceed the width
	final public char[] wrapText(String text, int width){
		int x, column, wordWidth;
		int symbolCount = text.length();
		int lineWidth = 0;
		char c;
		char[] chars = text.toCharArray();
		int space = this.spaceWidth;
		for (column = 0; column < symbolCount; column++){
			if (chars[column] == ' '){
				x = column + 1;
				wordWidth = 0;
				if (x < symbolCount)
					do{
						c = chars[x];
						if (c == ' ')
							break;
						if (c == '|')
							break;
						if (c == '¶')
							break;
						// Measuring stops once the line is already past width, since the break is
						// then certain.
						if (lineWidth + wordWidth > width)
							break;
						wordWidth += charAdvance(c);
					}while (++x < symbolCount);
				if (lineWidth + wordWidth + space > width)
			  		chars[column] = '|';
				else
					lineWidth += space;
			}
			// A newly placed or existing break restarts the running line width at zero.
			if (chars[column] != '|' && chars[column] != '¶' && chars[column] != ' ')
				lineWidth += charAdvance(chars[column]);
			else if (chars[column] == '|' || chars[column] == '¶')
				lineWidth = 0;
		} 
		return chars;
	}
	
	/**
	 * Sums advances from index i up to the next break or the end; spaces add spaceWidth without
	 * charSpacing.
	 */
	public final int measureFrom(char[] chars, int i){
		int width = 0;    
		char c;
		while (i < chars.length){
			c = chars[i++];
			if (c == ' '){
				width += this.spaceWidth;
			}else{
				if (c == '|' || c == '¶')
					break;
				width += charAdvance(c);
			}    
		}
		return width;
	}
	
	public final int stringWidth(String str) throws Exception{
		return measureFrom(str.toCharArray(), 0);
	}
	
	/**
	 * Measures at most 8 lines, finding each line start by searching for '|' only, and returns the
	 * widest.
	 */
	public final int maxLineWidth(String str) throws Exception{
		int maxWidth = 0;
		int maxLines = 8;
		int pos = 0;
		int width;
		for (int line = 0; line < maxLines; line++){
			width = measureFrom(str.toCharArray(), pos);
			if (maxWidth < width)
				maxWidth = width;	
			pos = str.indexOf('|', pos);
			if (-1 == pos)
				break;
			pos++;  
		}
		return maxWidth;
	}
	
	final public int measureLine(char[] chars){
		// Each line adds baseline - ascent and each break also adds leading: baseline 12, ascent
		// 2, leading 1 and two breaks give 10 + 2 * 11 = 32.
		int height = this.baseline - this.ascent;
		for (int i = 0; i < chars.length; i++){
			if (chars[i] == '|' || chars[i] == '¶'){
				height += this.leading + (this.baseline - this.ascent);              
			}            
		}
		return height;
	}
	
}
