/*
 * Serves as the MIDlet entry point. It builds one GameCanvas, kept in a static field, and shows it
 * again on every start. It also holds the state and screen constants that FrameUpdateTask compares
 * against.
 */
package obdarel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

//--------------------------------------------------------------------------------------------------------------//
// 		Main                                                                                                    //
//--------------------------------------------------------------------------------------------------------------//
public class ww_Main extends MIDlet implements CommandListener
{
	//--------------------------------------------------------------------------------------------------------------//
	//  Main Midlet Attributes

	Display				display = Display.getDisplay(this);
	public static GameCanvas		canvas = null;
	/**
	 * These are non-final statics. FrameUpdateTask reads them to test canvas.state and
	 * canvas.screen.
	 */
	public static int		STATE_IDLE = 0;
	public static int		STATE_PAUSED = 1;
	public static int		SCREEN_RACE = 99;

	//--------------------------------------------------------------------------------------------------------------//
	//--------------------------------------------------------------------------------------------------------------//
    public void startApp()
    {
        // Repeat calls to startApp reuse the existing canvas. Only the first call sets screen 13
        // and the paused, non-idle state that starts the timer's screen sequence.
        if (canvas == null)
		{
			canvas = new GameCanvas(this);
			canvas.screen=13;
			canvas.state=STATE_PAUSED;
		}
		display.setCurrent(canvas);
	}

    public void pauseApp(){}

    public void destroyApp(boolean unconditional)
	{
		display.setCurrent(null);
		// This relies on startApp having created the canvas first.
		canvas.release();
		notifyDestroyed();
	}

    public void commandAction(Command c, Displayable d)
	{
	}
}
