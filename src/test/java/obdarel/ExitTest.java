/*
 * After a 200 ms settle, destroyApp must leave frameCounter unchanged over 500 ms and leave sound
 * 6, the sound played on reaching the menu, stopped, which is state 1.
 */
package obdarel;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends HeadlessGame
{
	@Test
	public void destroyAppStopsTheTimerAndTheSounds() throws Exception
	{
		waitForScreen(0, ww_Main.STATE_PAUSED);
		midlet().destroyApp(true);
		Thread.sleep(200);
		int frame = GameCanvas.frameCounter;
		Thread.sleep(500);
		assertEquals(frame, GameCanvas.frameCounter);
		assertEquals(1, canvas.sound.sounds[6].getState());
	}
}
