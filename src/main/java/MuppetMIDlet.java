import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MuppetMIDlet extends MIDlet {
	public static boolean running = true;
	public static Display display;
	public static Thread thread;
	public static GameScreen canvas;

	// Constructor 
	public MuppetMIDlet (){	
		display = Display.getDisplay(this);
		canvas = new GameScreen(this);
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
		GameRenderer.stopSound(); // Stop sound
		GameScreen.running = false;
		canvas = null;
		thread = null;
	}
	
	// Start application
	public final void startApp(){
		
	}
}
