/*
 * Checks the two ways a race stops. A wall crash ends the race on screen 14 and then returns
 * through the title to the menu. Hiding the canvas pauses the race on screen 1, and a key resumes
 * it from the same spot.
 */
package obdarel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class CrashPauseTest extends HeadlessGame
{
	@Test
	public void aWallEndsTheRaceOnceAndLeadsBackToTheMenu() throws Exception
	{
		// On car 1, track 5, holding UP drives into a wall, which brings up screen 14.
		startRace(1, 4, 1);
		assertFalse(RaceWorld.finished);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		waitForScreen(14, ww_Main.STATE_PAUSED);
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		assertTrue(RaceWorld.finished);
		int time = canvas.raceTime;
		// This is about three timer periods, and raceTime must not grow while the crash screen is
		// up.
		Thread.sleep(300);
		assertEquals(time, canvas.raceTime);
		int frame = GameCanvas.frameCounter;
		// A second crash call on a race that is no longer idle returns at once, leaving screen 14
		// in place.
		canvas.onWallCrash();
		assertEquals(14, canvas.screen);
		assertTrue(GameCanvas.frameCounter >= frame);

		waitForScreen(12, ww_Main.STATE_PAUSED);
		waitForScreen(0, ww_Main.STATE_PAUSED);
		// The same call on the menu must not bring the crash screen back.
		canvas.onWallCrash();
		assertEquals(0, canvas.screen);
	}

	@Test
	public void aHiddenRacePausesAndAKeyResumesIt() throws Exception
	{
		startRace(1, 0, 1);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		hold(Canvas.UP, 500);
		Display display = Display.getDisplay(midlet());
		// Showing another Displayable hides the canvas, which should pause the race on screen 1.
		display.setCurrent(new Form("Call"));
		waitForScreen(1, ww_Main.STATE_PAUSED);
		int time = canvas.raceTime;
		int x = car().posX;
		Thread.sleep(300);
		assertEquals(time, canvas.raceTime);

		display.setCurrent(canvas);
		Thread.sleep(300);
		press(Canvas.FIRE);
		assertEquals(ww_Main.SCREEN_RACE, canvas.screen);
		// Resuming must not move the car, and the later time check allows fewer than 10 frames
		// over about 300 ms.
		assertEquals(x, car().posX);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		Thread.sleep(300);
		assertTrue(canvas.raceTime > time);
		assertTrue(canvas.raceTime < time + 10);
	}
}
