/*
 * Loads and plays a multi-part animation: the constructor builds a table of sequences, frames and
 * parts from the MainCanvas data stream and loads one image, recoloured from a palette in data
 * block 8 unless paletteIndex is 0 or 0xff. queueSequence and setSequence choose what plays next.
 * nextFrame steps a signed counter that plays each sequence forwards and then backwards, and
 * render draws the parts of the current frame. A linked sprite is stepped and drawn after this one
 * and is kept on the same sequence.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite implements GameConstants
{
    /**
     * Sequence played when a cycle ends and nothing is queued.
     */
    public int defaultSequence;
	public Image sprite;
	/**
	 * Indexed [sequence][frame][part]; each part shows a clipped region of sprite.
	 */
	public Frame[ ][ ][ ] frameTable;
	public int sequenceIndex;
	/**
	 * Signed counter running from -(n-1) to n-2 for a sequence of n frames; render turns it into a
	 * frame with n-1-|counter|.
	 */
	public int frameIndex;
	/**
	 * When set, the next nextFrame puts the counter back at the start of the sequence before
	 * stepping it.
	 */
	public boolean restartFlag;
	public ObjectList pending;
	public int spriteId;
	public int paletteIndex;
	public int originX;
	public int originY;
	public int drawX;
	public int drawY;
	public boolean usePartOffsets;
	/**
	 * Stepped by nextFrame and drawn by render after this sprite; a change of sequence here is
	 * copied to it.
	 */
	public AnimatedSprite linked;
	
	/**
	 * Reads the frame table for spriteId from the MainCanvas data stream, then loads the image,
	 * recolouring it unless paletteIndex is 0 or 0xff.
	 */
	public AnimatedSprite( int spriteId, int paletteIndex, int originX, int originY )
	{
		this.pending = new ObjectList();
		this.defaultSequence = 0;
		this.spriteId = spriteId;
		this.paletteIndex = paletteIndex;
		MainCanvas.seekData( spriteId );
		int sequenceCount = MainCanvas.readShort();
		this.frameTable = new Frame[ sequenceCount][ ][ ];
		for ( int sequence = 0; sequence < sequenceCount; ++sequence )
		{
			int frameCount = MainCanvas.readShort();
			this.frameTable[ sequence ] = new Frame[ frameCount ][ ];
			for ( int frame = 0; frame < frameCount; ++frame )
			{
				int itemCount = MainCanvas.readShort();
				this.frameTable[ sequence ][ frame ] = new Frame[ itemCount ];
				// The two shorts after a frame's part count are copied as shiftX and shiftY into
				// every part of that frame.
				short commonOffsetX = (short)MainCanvas.readShort();
				short commonOffsetY = (short)MainCanvas.readShort();
				
				for ( int itemIndex = 0; itemIndex < itemCount; ++itemIndex )
				{
					this.frameTable[ sequence ][ frame ][ itemIndex ] = new Frame();
					this.frameTable[ sequence ][ frame ][ itemIndex ].shiftX = commonOffsetX;
					this.frameTable[ sequence ][ frame ][ itemIndex ].shiftY = commonOffsetY;
				}
			}
		}
		
		this.nextFrame();
		MainCanvas.advanceBar();
		byte[] imageBytes = null;
		
		int imageIndex = 0;
		
		int skipCount = 0; 
		
		// Image chunks: spriteId 0 to 5 maps to 12 to 17, 6 maps to 18, 7 maps to 19, and any
		// other id maps to 0.
		if ( spriteId >= 0 && spriteId <= 5 )
		{
		    imageIndex = 12 + spriteId;
		}
		else if ( spriteId == 6 )
		{
			imageIndex = 18;					
		}
		else if ( spriteId == 7 )
		{
		    imageIndex = 19;	
		}

		
		if ( ( paletteIndex == 0 && ( spriteId != 3 || paletteIndex != 2 ) ) || paletteIndex == 0xff )
		{
			if ( paletteIndex == 0xff )
			{
				imageBytes = GameScreen2.readChunk( imageIndex, false );
				MainCanvas.brightenImage( imageBytes, -255 );
				this.sprite = MainCanvas.createPngImage( imageBytes );
			}
			else
			{	
				this.sprite = GameScreen2.loadImage( imageIndex, false );
			}
		}
		else
		{
			
			// Palettes are stored three per spriteId and numbered from 1; for example, spriteId 2
			// with paletteIndex 2 skips 2*3+1 = 7 palettes.
			skipCount = ( paletteIndex - 1 + spriteId * 3 );
			imageBytes = GameScreen2.readChunk( imageIndex, false );
			
			// skip the palettes stored before the wanted one
			MainCanvas.seekData( 8 );
			for ( int skipIndex = 0; skipIndex < skipCount; skipIndex++ )
			{
			    // Each stored palette is a count followed by that many three-byte colours, so
			    // skipping one moves the read position by count*3.
			    int entryCount = MainCanvas.readBounded();
			    int skipBytes = entryCount * 3;
			    MainCanvas.readPos += skipBytes;
			    MainCanvas.remaining -= skipBytes;
			}
			
			int paletteSize = MainCanvas.readBounded();
			int[] palette = new int[ paletteSize ];

			for ( int colorIndex = 0; colorIndex < paletteSize; ++colorIndex )
			{
			    int red = MainCanvas.readBounded();
			    int green = MainCanvas.readBounded();
			   
			    palette[ colorIndex ] = ( red << 16 ) | ( green << 8 ) | MainCanvas.readBounded();
			}
			MainCanvas.rewindData();
			
			MainCanvas.createImageWithPalette( imageBytes, palette, 0, palette.length );
			this.sprite = MainCanvas.createPngImage( imageBytes );
		}
		MainCanvas.advanceBar();
		this.originX = originX;
		this.originY = originY;
	}
	
	public final void queueSequence( int sequenceIndex )
	{
		if ( sequenceIndex < this.frameTable.length )
		{
			// Queued sequences start only when the current cycle ends, one per cycle, in the order
			// they were queued.
			this.pending.add( new Integer( sequenceIndex ) );
		}
	}

	public final void setSequence( int sequenceIndex, boolean force )
	{
		// Without force, the call is ignored while anything is queued; when it is applied, it
		// restarts the counter and empties the queue.
		if ( force || this.pending.size <= 0 )
		{
			if ( sequenceIndex < this.frameTable.length )
			{
				this.sequenceIndex = sequenceIndex;
				this.frameIndex = -( this.frameTable[ this.sequenceIndex ].length - 1 );
				if ( this.pending.size > 0 )
				{
					this.pending.clear();
				}
			}
		}
	}

	public final void nextFrame()
	{
		if ( this.restartFlag )
		{
			this.frameIndex = -( this.frameTable[ this.sequenceIndex ].length - 1 );
			this.restartFlag = false;
		}
		// With 3 frames render shows 0, 1, 2, 1; the step to 2 ends the cycle and resets the
		// counter to -2, which shows frame 0.
		if ( ++this.frameIndex >= this.frameTable[ this.sequenceIndex ].length - 1 )
		{
			if ( this.pending.size > 0 )
			{
				// An index beyond the table falls back to sequence 0.
				this.sequenceIndex = ( Integer )this.pending.get( 0 );
				this.pending.removeAt( 0 );
				if ( this.sequenceIndex >= this.frameTable.length )
				{
					this.sequenceIndex = 0;
				}
			}
			else
			{
				this.sequenceIndex = this.defaultSequence;
			}
			this.frameIndex = -( this.frameTable[ this.sequenceIndex ].length - 1 );
			// For sequence 5 on sprites other than 6 and 7, the counter starts one step later, so
			// frame 0 is skipped at the start of each cycle.
			if ( this.spriteId != 7 && this.spriteId != 6 && ( this.sequenceIndex == 5 || this.sequenceIndex == 5 ) )
			{
				++this.frameIndex;
			}
		}
		
		if ( this.linked != null )
		{
			// Only a change of sequence restarts the linked sprite; otherwise it keeps stepping
			// its own counter.
			if ( this.linked.sequenceIndex != this.sequenceIndex )
			{
				this.linked.sequenceIndex = this.sequenceIndex;
				this.linked.restartFlag = true;
			}
			this.linked.nextFrame();
		}		
	}
	
	public final void render( Graphics g )
	{
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		int sequenceIndex = this.sequenceIndex;
		int frameValue = this.frameIndex;
		// frame counter runs from -(n-1) to n-1; its absolute value picks the frame
		int sign = frameValue >> 31;
		// With 4 frames, a counter of -3 gives 4-1-3 = 0, a counter of 0 gives frame 3 and a
		// counter of 2 gives frame 1; the xor and subtract take the absolute value without a
		// branch.
		int frameArrayIndex = this.frameTable[ sequenceIndex ].length - 1 - ( ( frameValue ^ sign ) - sign );
		
		Frame[ ] frameParts = this.frameTable[ sequenceIndex ][ frameArrayIndex ];
		
		this.drawX = this.originX;
		this.drawY = this.originY;
		
		if ( this.usePartOffsets )
		{
			// Reads frameParts[0], so a frame drawn with usePartOffsets set needs at least one
			// part.
			this.drawX = this.originX + frameParts[ 0 ].shiftX + frameParts[ 0 ].posX - frameParts[ 0 ].anchorX;
			this.drawY = this.originY + frameParts[ 0 ].shiftY + frameParts[ 0 ].posY - frameParts[ 0 ].anchorY;
		}
		
		int partAnchorX = 0;
		int partAnchorY = 0;
		for ( Frame item : frameParts )
		{
			// The caller's clip is restored before each part, because clipRect only narrows the
			// current clip.
			g.setClip( clipX, clipY, clipWidth, clipHeight );
			int offsetX = this.originX + item.posX;
			int offsetY = this.originY + item.posY;
			if ( this.usePartOffsets )
			{
				offsetX += item.shiftX;
				offsetY += item.shiftY;
			}
			
			g.clipRect( offsetX, offsetY, item.width, item.height );
			// The image is drawn shifted by the anchor and clipped, so its region starting at
			// (anchorX, anchorY), of size width by height, appears at (offsetX, offsetY).
			g.drawImage( this.sprite, offsetX - item.anchorX, offsetY - item.anchorY, Graphics.TOP | Graphics.LEFT );		
		}
		
		g.setClip( clipX, clipY, clipWidth, clipHeight );
		
		if ( this.linked != null )
		{
			// The linked sprite is drawn after this one, so it appears on top.
			this.linked.render( g );
		}	
	}
}
