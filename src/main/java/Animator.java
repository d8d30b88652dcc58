/*
 * Loads a character's animation tables and sprite sheet, then steps and draws the animation. The
 * constructor reads per-action frame and part tables from the data entry numbered by kind. It
 * picks an image page by kind and may recolour it with a palette chosen by kind and variant.
 * advance moves a counter that plays each action's frames forward and back, then switches to a
 * queued action or to defaultAction; enqueueAction and setAction feed that switch. draw cuts each
 * part out of the sheet through a clip rectangle, and an optional overlay Animator is kept on the
 * same action and drawn on top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class Animator implements GameConstants{
    
    public int kind;
    public int variant;
    /**
     * Indexed [action][frame][part]; the constructor fills only slideX and slideY, the same pair
     * for every part of one frame.
     */
    public FramePart[][][] frames;
    public int defaultAction = 0;
    /**
     * For an action of n frames the counter starts at -(n-1), and draw turns it into a frame index
     * by its absolute value.
     */
    public int frameCounter;
    /**
     * Actions waiting to replace the current one; advance takes only the first entry and drops the
     * rest.
     */
    public ObjectList pending = new ObjectList();
    public Animator overlay;
    public int baseX;
    public int baseY;
    public Image image;
    public int drawX;
    public int drawY;
    /**
     * Set on an overlay when its owner changes action, so the overlay's next advance resets its
     * counter before stepping.
     */
    public boolean restart;
    public int currentAction;
    public boolean useOffsets;
    
    public Animator( int kind, int variant, int x, int y )
    {
        int count;
        int skip;
        int actionCount;
        byte[] imageData;
        int[] colors;
        int partCount;
        int page;
        int palette;
        this.kind = kind;
        this.variant = variant;
        // Reads an action count, then a frame count for each action, then a part count, slideX and
        // slideY for each frame.
        MainCanvas.seekEntry( kind );
        actionCount = MainCanvas.readShort();
        this.frames = new FramePart[actionCount][][];
        for ( int idx = 0; idx < actionCount; idx++ )
        {
            count = MainCanvas.readShort();
            frames[ idx ] = new FramePart[ count ][];
            for ( int i = 0; i < count; i++ )
            {
                partCount = MainCanvas.readShort();
                this.frames[idx][i] = new FramePart[partCount];
                // Casting to short keeps the low 16 bits as a signed offset, so a read of 65535
                // becomes -1.
                short slideX = (short) MainCanvas.readShort();
                short slideY = (short) MainCanvas.readShort();
                for ( int k = 0; k < partCount; k++ )
                {
                    this.frames[ idx ][ i ][ k ] = new FramePart();
                    this.frames[ idx ][ i ][ k ].slideX = slideX;
                    this.frames[ idx ][ i ][ k ].slideY = slideY;
                }
            }
        }

        // Runs one step on action 0 before any image is set; with a single-frame action the
        // counter goes 0, 1 and is reset to 0.
        this.advance();
        MainCanvas.advanceProgress();
        page = 0;
        // Kinds 0 to 5 map to pages 12 to 17, kind 6 to page 18 and kind 7 to page 19; any other
        // kind keeps page 0.
        if ( kind >= 0 && kind <= 5 )
        {
            page = 12 + kind;
        }
        else if ( kind == 6 )
        {
            page = 18;
        }
        else if ( kind == 7 )
        {
            page = 19;
        }
        
        // The test reduces to three cases: variant 0 with a kind other than 3, kind 3 with variant
        // 2, or variant 255. Every other pair takes a replacement palette.
        if ( variant == 0 && ( kind != 3 || variant != 0 ) || ( kind != 3 || variant == 2 ) && kind == 3 || variant == 255 )
        {
            if ( variant == 255 )
            { 
                imageData = GameScreen2.readChunk( page, false );
                // Variant 255 passes the raw chunk through adjustPaletteBrightness with -255
                // before building the image.
                MainCanvas.adjustPaletteBrightness( imageData, -255 );
                this.image = MainCanvas.createImage( imageData);
            }
            else
            {
                // No palette swap
                this.image = GameScreen2.decodeImage( page, false );
            }
        }
        else
        {
            palette = 0;
            if ( kind == 3 )
            {
                // For kind 3, variant 0 picks palette 10, variant 1 picks 9 and variant 3 picks
                // 11; any other variant keeps 0.
                switch ( variant )
                {
                    case 0:
                        palette = 1 + kind * 3;
                        break;

                    case 1:
                        palette = 0 + kind * 3;
                        break;

                    case 3:
                        palette = 2 + kind * 3;
                        break;

                    default:
                        break;
                }
            }
            else
            {
                // For example, kind 1 with variant 2 picks palette 1 + 3 = 4.
                palette = variant - 1 + kind * 3;
            }
            
            imageData = GameScreen2.readChunk( page, false );
            /**
             * Swap the palette
             */
            MainCanvas.seekEntry( 8 );
            
            // Entry 8 is read as palettes back to back, each a count byte followed by that many
            // 3-byte colours. readPos and bytesLeft move together so the reader stays consistent
            // while records are skipped.
            for ( int k = 0; k < palette; ++k )
            {
                skip = MainCanvas.readByteOrEnd();
                skip = skip * 3;
                MainCanvas.readPos += skip;
                MainCanvas.bytesLeft -= skip;
            }
            
            // count is reused here as the chosen palette's colour count.
            colors = new int[ count = MainCanvas.readByteOrEnd() ];
            
            for ( int k = 0; k < count; ++k )
            {
                // Three bytes are packed as 0xRRGGBB, red first.
                colors[ k ] = (MainCanvas.readByteOrEnd()<<16|
                        MainCanvas.readByteOrEnd()<<8|MainCanvas.readByteOrEnd()) ;
                
            }
            
           
            MainCanvas.resetReader();
            MainCanvas.createImage( imageData, colors, 0, colors.length );
            this.image = MainCanvas.createImage( imageData );
        }
        
        MainCanvas.advanceProgress();
        this.baseX = x;
        this.baseY = y;
    }

    public final void enqueueAction( int action )
    {
        // Action numbers at or beyond the table size are ignored.
        if ( action < this.frames.length )
        {
            this.pending.add( new Integer( action ) );
        }
        
    }

    public final void setAction( int action, boolean force )
    {
        // Without force, a queued action takes priority and the call does nothing.
        if ( force || this.pending.size <= 0 )
        {
            if ( action < this.frames.length )
            {
                this.currentAction = action;
                // Starting at -(n-1) makes draw show frame 0 first. The queue is cleared so that
                // no queued action replaces this choice.
                this.frameCounter = -(this.frames[ this.currentAction ].length - 1);
                
                if ( this.pending.size > 0 )
                {
                    this.pending.clear();
                }
                
            }
            
        }
        
    }

    public final void advance()
    {
        if ( this.restart )
        {
            this.frameCounter = -(this.frames[ this.currentAction ].length - 1);
            this.restart = false;
        }
        
        // With 3 frames the drawn counters are -2, -1, 0, 1, showing frames 0, 1, 2, 1; when the
        // counter reaches 2 the next action starts.
        if ( ++this.frameCounter >= this.frames[ this.currentAction ].length - 1 )
        {
            if ( this.pending.size > 0 )
            {
                this.currentAction = ((Integer) this.pending.get( 0 )).intValue();
                this.pending.clear();
                
                if ( this.currentAction >= this.frames.length )
                {
                    this.currentAction = 0;
                }
                
            }
            else
            {
                // With nothing queued the animator falls back to defaultAction, so that action
                // loops when it is current.
                this.currentAction = this.defaultAction;
            }
            
            this.frameCounter = -(this.frames[ this.currentAction ].length - 1);
            // Except for kinds 6 and 7, action 5 starts one step in. With 4 frames it begins at
            // counter -2, which is frame 1.
            if ( this.kind != 7 && this.kind!=6 && (this.currentAction == 5 || this.currentAction == 5) )
            {
                ++this.frameCounter;
            }
            
        }
        
        // With 3 frames, an overlay restarted here goes from -2 to counter -1 in its own advance
        // and shows frame 1.
        if ( this.overlay != null )
        {
            if ( this.overlay.currentAction != this.currentAction )
            {
                this.overlay.currentAction = this.currentAction;
                this.overlay.restart = true;
            }
            
            this.overlay.advance();
        }
        
    }

    public final void draw( Graphics g )
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int k = 0;
        int action = this.currentAction;
        // Counter runs from -(len-1) to len-1; its absolute value picks the frame (ping-pong)
        k = this.frameCounter >> 31;
        // k is -1 for a negative counter and 0 otherwise, so (counter ^ k) - k is its absolute
        // value. For example, counter -2 with 3 frames gives 2 - 2 = frame 0.
        k = this.frames[ action ].length - 1 - ((this.frameCounter ^ k) - k);
        FramePart[] parts = this.frames[ action ][ k ];
        this.drawX = this.baseX;
        this.drawY = this.baseY;
        if ( this.useOffsets )
        {
            // drawX and drawY become the point where part 0's sheet origin lands.
            this.drawX = this.baseX + parts[ 0 ].slideX + parts[ 0 ].offsetX - parts[ 0 ].anchorX;
            this.drawY = this.baseY + parts[ 0 ].slideY + parts[ 0 ].offsetY - parts[ 0 ].anchorY;
        }
        
        int drawnX = 0;
        int drawnY = 0;
        
        for ( int p = 0; p < parts.length; p++ )
        {
            // The caller's clip is restored before each part, so clipRect narrows it to this
            // part's box alone and not to an intersection with the previous part.
            g.setClip( clipX, clipY, clipW, clipH );
            drawnX = this.baseX + parts[ p ].offsetX;
            drawnY = this.baseY + parts[ p ].offsetY;
            
            if ( this.useOffsets )
            {
                drawnX += parts[ p ].slideX;
                drawnY += parts[ p ].slideY;
            }
            
            g.clipRect( drawnX, drawnY, parts[ p ].clipW, parts[ p ].clipH );
            // The whole sheet is drawn shifted by the anchor, and the clip shows only the clipW by
            // clipH region. 20 is Graphics.TOP | Graphics.LEFT.
            g.drawImage( this.image, drawnX - parts[ p ].anchorX, drawnY - parts[ p ].anchorY, 20 );
            
        }
        
        // Gives back the caller's clip before the overlay draws over this animator.
        g.setClip( clipX, clipY, clipW, clipH );
        if ( this.overlay != null )
        {
            this.overlay.draw( g );
        }
        
    }
}
