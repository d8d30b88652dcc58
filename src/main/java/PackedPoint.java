/**
 * Reads one point from MainCanvas's byte stream. Bit 4 of a header byte picks the format: three
 * bytes holding two 12-bit coordinates, or two bytes holding two 8-bit ones. Both are
 * sign-magnitude, with the top bit as the sign.
 */
public final class PackedPoint {
    public int x, y;
    public boolean packed;
    public int x2, y2, x3, y3;

	public PackedPoint(){
		int header = MainCanvas.readByteOrEnd();
		this.packed = ((16 & header) >> 4 == 1);
		if (this.packed){
			// 12-bit sign-magnitude coordinates
			int xHigh = MainCanvas.readByteOrEnd();
			int xLowYHigh = MainCanvas.readByteOrEnd();
			int yLow = MainCanvas.readByteOrEnd();
			// x takes the first byte and the high nibble of the second, y the low nibble and the
			// third: bytes 128, 17, 2 give x 2049, read as -1, and y 258.
			this.x = ((xHigh & 255) << 4 | (xLowYHigh & 240) >> 4);
			this.y = ((xLowYHigh & 15) << 8 | yLow & 255);
			if ((this.x & 2048) > 0){
				this.x &= 2047;
				this.x = -this.x;
			}
			if ((this.y & 2048) > 0){
				this.y &= 2047;
				this.y = -this.y;
			}
		}else{
			// 8-bit sign-magnitude coordinates
			this.x = (MainCanvas.readByteOrEnd() & 255);
			this.y = (MainCanvas.readByteOrEnd() & 255);
			if ((this.x & 128) > 0){
				this.x &= 127;
				this.x = -this.x;
			}
			if ((this.y & 128) > 0){
				this.y &= 127;
				this.y = -this.y;
			}
		}
	}
}
