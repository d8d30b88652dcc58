import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
	public	Image		image;			// I image
	public	int			frameWidth;		// I frame width
	public	int			frameHeight;	// I frame height
	public	int			frameCount;		// I frames count
	public	int			firstFrame;		// I first frame
	public	int			lastFrame;		// I last frame
	public	int			frame;			// I current frame
	public	int			frameDelay;		// I delay between changing frames
	public	int			timer;			// I timer until next change
	public	int			mode;			// I (0) regular or (1) back-and-forth
	public 	boolean		visible;		// I draw the animation
	public	int			x, y;			// I coordinates
	public	boolean		moving;			// I object is moving
	public	int			moveSteps;		// I step count
	public	int			targetX;		// I target X
	public	int			targetY;		// I target Y
	public	boolean		looping;		// I looped animation
	public	int			loopsLeft;		// I loops phase count
	public	int			nextFrame;		// I next frame
	public	boolean		forward;		// I forward
	public	int			id;
	public	int			type;
	public	int			state;
	
	public Animation (){
		setImage(null, 0);
	}
	
	public Animation (Image newImage){
		setImage(newImage, newImage.getWidth());
	}
	
	public Animation (Image newImage, int fCount){
		setImage(newImage, newImage.getWidth() / fCount);
		this.frameCount = fCount;
		this.firstFrame = 0;
		this.lastFrame = this.frameCount - 1;
	}
	
	public Animation (int fWidth, Image newImage){
		setImage(newImage, fWidth);
	}
	
	public Animation (Image newImage, int fWidth, int fFirst, int fLast){
		setImage(newImage, fWidth);
		this.frameCount = newImage.getWidth() / fWidth;
		this.firstFrame = fFirst;
		this.lastFrame = fLast;
		this.frame = fFirst;
	}
	
	public final void setImage (Image srcImage, int fWidth){
		this.image = srcImage;
		if (this.image != null){
			this.frameWidth = fWidth;
			this.frameHeight = srcImage.getHeight();
		}
		this.timer = -1;
		this.forward = true;
		this.visible = true;
		this.mode = 0;
	}
	
	public final void setPosition (int nX, int nY){
		this.x = nX;
		this.y = nY;
	}

	
	public final void moveTo (int nX, int nY, int steps){
		// Set destination
		this.moveSteps = steps;
		this.targetX = nX;
		this.targetY = nY;
		this.timer = 0;
		this.moving = true;
	}
	
	public final void startLoop (){
		if (this.frameCount > 1) {
			this.looping = true;
			this.loopsLeft = -255;
			if (this.mode == 1) {
				this.frame = this.firstFrame;
				this.forward = true;
			}
			this.nextFrame = this.frame;
		}
	}
	
	//Make loop
	public final void setLoops (int fPhases){
		startLoop();
		this.loopsLeft = fPhases;
	}
	
	public final void paint(Graphics g, int anchor){
		paintAt(g, this.x, this.y, anchor);
	}
	
	public final void paintAt (Graphics g, int x, int y, int anchor){
		if (!this.visible || this.image == null) {
		    return;
		}
		int rX, rY, rW, rH;
		rX = g.getClipX();
		rY = g.getClipY();
		rW = g.getClipWidth();
		rH = g.getClipHeight();
		int xs = this.frame * this.frameWidth;
		if ((anchor & 1) != 0) x = x - (this.frameWidth >> 1); //Anchor X hor center
		if ((anchor & 2) != 0) y = y - (this.frameHeight >> 1);// Anchor Y ver Center
		g.clipRect(x, y, this.frameWidth, this.frameHeight);
		g.drawImage(this.image, x - xs, y, 20);
		g.setClip(rX, rY, rW, rH);
	}

	public final void update (){
		// Edit timer
		if (this.timer > 0) {
			this.timer--;
			if (this.timer <= 0){
				if (this.nextFrame > 0) {
					this.frame = this.nextFrame;
					this.nextFrame = -1;
				}
				this.visible = true;
				this.timer = -1;
			}
			return;
		}
		this.timer = this.frameDelay;
		if (this.looping) { // Looped animation
			// Change frame
			if (this.mode == 0) { // Regular
				this.frame++;
				if (this.frame > this.lastFrame){
					this.loopsLeft--;
					if (this.loopsLeft <= 0 && this.loopsLeft > -255) {
						this.looping = false;
						this.frame = this.firstFrame;
					}else {
						this.frame = this.firstFrame;
					}
				}
			}else if (this.mode == 1) { // Backward-forward
				if (this.forward){
					this.frame++;
					if (this.frame > this.lastFrame) {
						this.frame = this.lastFrame - 1;
						this.forward = false;
					}
				}else{
					this.frame--;
					if (this.frame < this.firstFrame) {
						this.loopsLeft--;
						if (this.loopsLeft <= 0 && this.loopsLeft > -255)	{
							this.looping = false;
							this.frame = this.firstFrame;
						}else {
							this.frame = this.firstFrame + 1;
							this.forward = true;
						}
					}
				}
			}
		}
		// Move object
		if (this.moveSteps > 0) {
			this.x += (this.targetX - this.x) / this.moveSteps;
			this.y += (this.targetY - this.y) / this.moveSteps;
			this.moveSteps--;
			if (this.moveSteps <= 0)
				this.moving = false;
		}
	}
}
