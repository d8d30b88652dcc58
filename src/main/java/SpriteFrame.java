import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFrame {
	public	Image		image;			// I sheet
	public	int[]		rect;			// I x, y, width, height in the sheet
	
	public SpriteFrame (Image sheet, int[] rect){
		this.image = sheet;
		this.rect = rect;
	}
	
	public final void draw (Graphics g, int x, int y, int anchor){
		g.drawRegion(this.image, this.rect[0], this.rect[1], this.rect[2], this.rect[3], 0, x, y, anchor);
	}
}
