public final class PackedPoint {
    public int x, y;
    public boolean packed;
    public int x2, y2, x3, y3;

	public PackedPoint(){
		int jb = MainCanvas.readByteOrEnd();
		this.packed = ((16 & jb) >> 4 == 1);
		if (this.packed){
			// 12-bit sign-magnitude coordinates
			int b1 = MainCanvas.readByteOrEnd();
			int b2 = MainCanvas.readByteOrEnd();
			int b3 = MainCanvas.readByteOrEnd();
			this.x = ((b1 & 255) << 4 | (b2 & 240) >> 4);
			this.y = ((b2 & 15) << 8 | b3 & 255);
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
