import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	private int page = 0;  // I active page
	private int pageCount; // I pages count
	private Image[] pages; // I pages list
	public int lineHeight;    // I line height
	public int baseline;
	public int ascent;
	public int leading;    // I space between lines
	private int[][] glyphMap; 	// I symbol renaming
	private int[] glyphWidths;   // I glyph widths
	private int[] glyphOffsets;
	private int spaceWidth = 4;   	 // I space Width
	private int yOffset = 0;
	public int charSpacing = 0;
	private int[] rowStarts;  // I first glyph index of each row
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;  // I clip region
	public static int wrapWidth;
	
	public BitmapFont(){
		this((byte[][])null);
	}
	
	public BitmapFont(String imgPath, String datPath) throws Exception{
		this((byte[][])null);
		this.load(imgPath, datPath);
	}
	
	public BitmapFont(byte[][] pY){
		this.page = 0; //active page
		if (null == pY){
			this.pageCount = 1;
		}else
			this.pageCount = pY.length;
		// Create page table
		this.pages = new Image[this.pageCount];	
		Font.getFont(0, 1, 8);
	}
	
	// Get width of symbol
	final public int charAdvance(char ch){
		int detWidth = 0;
		if (ch == 32) {
			detWidth = this.spaceWidth;
		}else{
			for (int i = 0; i < this.glyphMap.length; i++) {
				if (this.glyphMap[i][0] == ch){
					detWidth = this.glyphWidths[this.glyphMap[i][1]];
					break;
				}
			}
		}	
		detWidth += this.charSpacing;
		return detWidth;
	}
	
	//Form row according align, antialias, shift
	final public void drawText (Graphics g, String st, int nX, int nY, int anchor){
		int measureW = 0;
		try {
			if (this.page == 1) //Set color
				g.setColor(255, 255, 255);
			else
				g.setColor(0);
			int orgX = nX;
			int orgY = nY + this.yOffset - (this.leading + this.ascent);
			char[] ch;
			if ((anchor & 1) != 0){
				ch = (16 & anchor) != 0 ? wrapText(st, wrapWidth) : st.toCharArray();
				orgX -= measureFrom(ch, 0) >> 1;
			}else if ((anchor & 8) != 0){
				ch = (16 & anchor) != 0 ? wrapText(st, wrapWidth - nX) : st.toCharArray();
				orgX -= measureFrom(ch, 0);
			}else {
				ch = (16 & anchor) != 0 ? wrapText(st, wrapWidth - nX) : st.toCharArray();
			}
			if ((anchor & 2) != 0){
				orgY -= measureLine(ch) >> 1;
			}
			saveClip(g);
			for (int i = 0; i < ch.length; i++){
				char cChar = ch[i];
				if (cChar != 124 && cChar != 182){
					if (cChar == 32){
						orgX += this.spaceWidth + this.charSpacing;
						continue;
					}
					for (int j = 0; j < this.glyphMap.length; j++){
						if (this.glyphMap[j][0] != cChar)
							continue;
						for (int c = 1; c < this.glyphMap[j].length; c++){
							int indent = 0;
							int paddingL = 0;
							int paddingT = 0;
							if (this.glyphMap[j][c] >= 1000){
								indent = -1000;
								paddingT = -3;
							}
							if (c == 2)
								paddingL = (this.glyphWidths[this.glyphMap[j][1]] - this.glyphWidths[this.glyphMap[j][2] + indent]) / 2;
							int chR;
							for (chR = 0; chR < this.rowStarts.length; chR++){
								if (this.glyphMap[j][c] + indent < this.rowStarts[chR])
									break;
							}
							int chT = this.glyphOffsets[this.glyphMap[j][c] + indent];
							int chW = this.glyphWidths[this.glyphMap[j][c] + indent];
							chR = chR * this.lineHeight;
							g.clipRect(orgX + paddingL, orgY + paddingT, chW, this.lineHeight);
							g.drawImage(this.pages[this.page], orgX - chT + paddingL, orgY - chR + paddingT, 20);
							g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
						}
						orgX += this.glyphWidths[this.glyphMap[j][1]] + this.charSpacing;
						break;
					}
				}else{
					orgX = nX;
					orgY += this.leading + (this.baseline - this.ascent);
					if ((anchor & 1) != 0){
						orgX -= measureFrom(ch, i + 1) >> 1;
					}else 	if ((anchor & 8) != 0){
						orgX -= measureFrom(ch, i + 1);
					}
				}
			}
		}catch (RuntimeException re) {}
		restoreClip(g);
	}
	
	public final void load (String imgPath, String datPath) throws Exception{
		try {
			this.pages[0] = Image.createImage(imgPath);
		}catch (Exception ex){
			throw ex;
		}
		
		try {
			ResourceIndex lk = new ResourceIndex(datPath);
			this.lineHeight = parseIntList(lk.getLines("height")[0])[0];
			try {
				this.baseline = parseIntList(lk.getLines("baseline")[0])[0];
			}catch (Exception ex){
				this.baseline = this.lineHeight;
			}
			try {
				this.ascent = parseIntList(lk.getLines("ascent")[0])[0];
			}catch (Exception ex){
				this.ascent = 0;
			}
			try {
				this.leading = parseIntList(lk.getLines("leading")[0])[0];
			}catch (Exception ex){
				this.leading = 1;
			}
			String[] chPosB = lk.getLines("char");
			this.glyphWidths = parseIntList(lk.getLines("width")[0]);
			this.rowStarts = parseIntList(lk.getLines("row")[0]);
			this.spaceWidth = parseIntList(lk.getLines("blank_char")[0])[0];
			lk.reset();
			 System.gc();

			this.glyphOffsets = new int[this.glyphWidths.length];
			int gP = 0;
			int ch = 0;
			for (int x = 0; x < this.glyphOffsets.length; x++){
				if (this.rowStarts[ch] <= x){
					gP = 0;
					ch++;
				}
				// x offset of each glyph within its row
				this.glyphOffsets[x] = gP;
				gP += this.glyphWidths[x];
			}
			this.glyphMap = new int[chPosB.length][];
			for (int x = 0; x < chPosB.length; x++)
				this.glyphMap[x] = parseGlyphMap(chPosB[x]);
		
		}catch (Exception ex){
			throw ex;
		}
	}
	
	//Parsing int from string
	private final int[] parseIntList (String st) throws Exception{
		int sIL = 256;
		int[] sIA = new int[sIL];
		int[] result;
		String ch = null;
		
		int pS;
		int num = 0;		
		int sIA_strt = 0;
		pS = sIA_strt;
		try{
			for (int x=0; x< sIL; x++){
				sIA_strt = st.indexOf(44, sIA_strt);
				sIA[x] = Integer.parseInt(st.substring(pS, sIA_strt), 10);
				pS = ++sIA_strt;
				num ++;
				if (st.length() <= sIA_strt) break;   
			}
			result = new int[num];
			System.arraycopy(sIA, 0, result, 0, num);	
		}catch (Exception ex){
			throw ex;
		}
		return result;
	}
	
	public final int[] parseGlyphMap(String st){
		int count = 8;
		int[] glyphMap = new int[count];
		int pS;
		int numCount = 0;
		int latCharPos = 0;
		int smblNum = 0;
		
		//define string start and end
		pS = latCharPos;	
		int[] realGlyphMap = null;
		try{
			for (int x = 0; x < count; x++){
				latCharPos = st.indexOf(32, latCharPos);
				if (-1 == latCharPos)
					latCharPos = st.length();
				if (0 == x){
					glyphMap[x] = (int)st.substring(pS, latCharPos).charAt(smblNum);
				}else{
					glyphMap[x] = Integer.parseInt(st.substring(pS, latCharPos), 10) - 1; //symbol number
				}
				pS = ++latCharPos;
				numCount++;
				if (st.length() <= latCharPos) break;	
			}
			realGlyphMap = new int[numCount];
			System.arraycopy(glyphMap, 0, realGlyphMap, 0, numCount);	
		
		}catch (NumberFormatException ex){
			ex.printStackTrace();
		}
		return realGlyphMap;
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
		int w = 0;
		char el;
		char[] text_chars = text.toCharArray();
		int space = this.spaceWidth;
		for (column = 0; column < symbolCount; column++){
			if (text_chars[column] == ' '){
				x = column + 1;
				wordWidth = 0;
				if (x < symbolCount)
					do{
						el = text_chars[x];
						if (el == ' ')
							break;
						if (el == '|')
							break;
						if (el == '¶')
							break;
						if (w + wordWidth > width)
							break;
						wordWidth += charAdvance(el);
					}while (++x < symbolCount);
				if (w + wordWidth + space > width)
			  		text_chars[column] = '|';
				else
					w += space;
			}
			if (text_chars[column] != '|' && text_chars[column] != '¶' && text_chars[column] != ' ')
				w += charAdvance(text_chars[column]);
			else if (text_chars[column] == '|' || text_chars[column] == '¶')
				w = 0;
		} 
		return text_chars;
	}
	
	public final int measureFrom(char[] chars, int i){
		int width = 0;    
		char cC;
		while (i < chars.length){
			cC = chars[i++];
			if (cC == 32){
				width += this.spaceWidth;
			}else{
				if (cC == 124 || cC == 182)
					break;
				width += charAdvance(cC);
			}    
		}
		return width;
	}
	
	public final int stringWidth(String str) throws Exception{
		return measureFrom(str.toCharArray(), 0);
	}
	
	public final int maxLineWidth(String str) throws Exception{
		int maxWidth = 0;
		int text_length = 8;
		int pos = 0;
		int h;
		for (int ii = 0; ii < text_length; ii++){
			h = measureFrom(str.toCharArray(), pos);
			if (maxWidth < h)
				maxWidth = h;	
			pos = str.indexOf(124, pos);
			if (-1 == pos)
				break;
			pos++;  
		}
		return maxWidth;
	}
	
	final public int measureLine(char[] chars){
		int height = this.baseline - this.ascent;
		for (int i = 0; i < chars.length; i++){
			if (chars[i] == 124 || chars[i] == 182){
				height += this.leading + (this.baseline - this.ascent);              
			}            
		}
		return height;
	}
	
}
