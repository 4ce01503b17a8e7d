/*
 * Every test class shares one MicroEmulator run and one static canvas, so each test begins from
 * the screen the previous test left. backToMenu pulls a running race back to the menu before each
 * test. The helpers call the canvas key methods directly from the test thread and poll its fields.
 */
package obdarel;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ww_Main once in MicroEmulator without a display and drives it by keys and time.
 */
abstract class HeadlessGame
{
	static GameCanvas canvas;

	static void start()
	{
		// The game is launched only while ww_Main.canvas is null, so later calls reuse the running
		// game.
		if (ww_Main.canvas == null)
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "obdarel.ww_Main"});
		canvas = ww_Main.canvas;
	}

	/**
	 * A test that leaves a race running hands the next one the menu.
	 */
	@Before
	public void backToMenu()
	{
		start();
		if (canvas.screen == ww_Main.SCREEN_RACE)
		{
			// The state is set to paused before the screen changes, so paint cannot advance the
			// race on the way back to the menu.
			canvas.state = ww_Main.STATE_PAUSED;
			canvas.screen = 0;
		}
	}

	static ww_Main midlet()
	{
		return (ww_Main) MIDletBridge.getCurrentMIDlet();
	}

	static void waitForScreen(int screen, int state) throws InterruptedException
	{
		// Polls every 100 ms, at most 150 times (about 15 s), then fails and reports the screen
		// and state it found.
		for (int i = 0; i < 150 && (canvas.screen != screen || canvas.state != state); i++)
			Thread.sleep(100);
		if (canvas.screen != screen || canvas.state != state)
			throw new AssertionError("screen " + canvas.screen + " state " + canvas.state);
	}

	static void press(int action)
	{
		// Press and release come back to back, so a movement flag is set only until the next line
		// clears it.
		canvas.keyPressed(canvas.getKeyCode(action));
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	static void hold(int action, long millis) throws InterruptedException
	{
		canvas.keyPressed(canvas.getKeyCode(action));
		Thread.sleep(millis);
		canvas.keyReleased(canvas.getKeyCode(action));
	}

	/**
	 * Chooses car, track and sound in the menu and presses start; returns as the race begins.
	 */
	static void startRace(int gameMode, int level, int soundEnabled) throws InterruptedException
	{
		waitForScreen(0, ww_Main.STATE_PAUSED);
		while (canvas.menuItem != 0) press(Canvas.DOWN);
		// One FIRE on item 0 flips between the two cars, so gameMode must be 1 or 2 here.
		if (canvas.world.gameMode != gameMode) press(Canvas.FIRE);
		// Moves to the track line; the loop that follows cycles the level 0 to 4, so a level
		// outside that range never ends it.
		press(Canvas.DOWN);
		while (RaceWorld.level != level) press(Canvas.FIRE);
		press(Canvas.DOWN);
		if (GameCanvas.soundEnabled != soundEnabled) press(Canvas.FIRE);
		press(Canvas.DOWN);
		// FIRE on item 3 starts the race; the screen switches before this returns.
		press(Canvas.FIRE);
	}

	static MovingBody car()
	{
		return canvas.world.cars[RaceWorld.playerCar];
	}
}
