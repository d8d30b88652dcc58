/*
 * Sets the MainCanvas as the display and starts a thread running it. destroyApp stops sound,
 * clears MainCanvas.running and drops the static canvas and thread references; pauseApp and
 * startApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MuppetMIDlet extends MIDlet {
	public static boolean running = true;
	public static Display display;
	public static Thread thread;
	public static MainCanvas canvas;
	public static boolean startPending = true;

	// Constructor 
	public MuppetMIDlet (){	
		display = Display.getDisplay(this);
		canvas = new MainCanvas(this);
		display.setCurrent(canvas);
		
		// Start the game thread
		thread = new Thread (canvas);
		thread.start();
		running = true;
	}
	
	// Pause application 
	public final void pauseApp(){}

	// Destroy application
	public final void destroyApp(boolean unconditional){
		GameScreen2.stopSound(); // Stop sound
		MainCanvas.running = false;
		canvas = null;
		thread = null;
	}
	
	// Start application
	public final void startApp(){
		
	}
}
