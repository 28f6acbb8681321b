import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TankRacer extends MIDlet 
{
	// *******************************************************************************
	// data
	// *******************************************************************************

	private RaceCanvas game;
	public Display display;

	static
	{
		// run the garbage collector before starting the main game code

		System.gc();
	}

	// *******************************************************************************
	// midlet methods
	// *******************************************************************************

	public TankRacer() 
	{
		// The display is fetched before the canvas is built because the canvas constructor takes
		// it.
		display = Display.getDisplay(this);
		game = new RaceCanvas(this, display);
	}

	public void startApp() 
	{
		// set the main game canvas to the current view, and start the main thread.

		display.setCurrent(game);
		// The canvas is made current before the thread starts, so the first frame drawn goes to a
		// visible screen.
		game.startThread();
	}

	public void pauseApp() 
	{
		game.pauseGame();
	}

	public void destroyApp(boolean unconditional) 
	{
		game.stopThread();
		// The thread is stopped before notifyDestroyed so no game update runs after the MIDlet is
		// gone.
		notifyDestroyed();
	}
}
