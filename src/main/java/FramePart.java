/**
 * One part of an Animator frame: the rectangle clipW x clipH of the image at anchorX, anchorY,
 * drawn at offsetX, offsetY from the Animator's base. slideX and slideY are the frame's shared
 * offset, set by Animator.
 */
final public class FramePart
{
    public int slideX;
    public int slideY;
    public int offsetX;
    public int offsetY;
    public int anchorX;
    public int anchorY;
    public int clipW;
    public int clipH;

    // Part record: offsetX, offsetY, anchorX, anchorY, clipW, clipH, each a signed big-endian short.
    public FramePart()
    {
        this.offsetX = (short) MainCanvas.readShort();
        this.offsetY = (short) MainCanvas.readShort();
        this.anchorX = (short) MainCanvas.readShort();
        this.anchorY = (short) MainCanvas.readShort();
        this.clipW = (short) MainCanvas.readShort();
        this.clipH = (short) MainCanvas.readShort();
    }
}
