/**
 * Holds one message: name, label and hint strings plus its lines, all taken by index from
 * MainCanvas.levelText, except the single-string constructor, which uses its text directly. It
 * also holds per-line widths and heights, a speed and a kind. Each constructor builds the arrays
 * and calls the static init, which sets one cursor per height entry to -1. The no-argument
 * constructor leaves every field but cursors unset.
 */
public final class Message implements Tables {
    public String name;
    public int kind;
    public int duration;
    public int speed;
    public String[] lines;
    public int[] widths;
    public int[] heights2;
    public String hint;
    public String label;
    public long timestamp;
    public Message parent;
    public int[] cursors;
	
	public Message(){
		this.cursors = new int[0];
	}
	
	public Message (int index, short[] messages, int labelIndex, int hintIndex, int kind){
		String[] lines = new String[messages.length];
		int[] positions = new int[messages.length];
		for (int x = 0; x < messages.length; x++) {
			lines[x] = MainCanvas.levelText[messages[x]];
		}
		// One zero-filled array serves as both widths and heights, and speed is 0.
		init(this, index, kind, lines, positions, positions, 0, labelIndex, hintIndex);
	}
		
	public Message (String message, int label, int hint){
		init(this, 1, 1, new String[] { message }, new int[] { 10 }, new int[] { 10 }, 3, label, hint);
	}
	
	public Message(int name, int message, int speed, int label, int hint, int width, int height){
		init(this, name, 1, new String[] { MainCanvas.levelText[message] }, new int[] { width }, new int[] { height }, speed, label, hint);
	}
	  
	public static final void init (Message msg, int index, int kind, String[] lines, int[] widths, int[] heights, int speed, int label, int hint){
		msg.name = MainCanvas.levelText[index];
		msg.kind = kind;
		msg.lines = lines;
		msg.widths = widths;
		msg.heights2 = heights;
		msg.cursors = new int[msg.heights2.length];
		for (int a = 0; a < msg.cursors.length; a++) {
			msg.cursors[a] = -1;
		}
		msg.speed = speed;
		msg.label = MainCanvas.levelText[label];                           
		msg.hint = MainCanvas.levelText[hint]; 
  }
}
