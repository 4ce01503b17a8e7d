/*
 * The first test holds only while the shared game is still on the logo screen 13, so it depends on
 * running before any other test moves the game on. It follows the logo, title and menu, then
 * checks that startApp keeps the canvas, and which image slots are filled.
 */
package obdarel;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends HeadlessGame
{
	@Test
	public void titleSequenceRunsOnceIntoTheMenu() throws Exception
	{
		assertEquals(13, canvas.screen);
		assertEquals(ww_Main.STATE_PAUSED, canvas.state);
		waitForScreen(12, ww_Main.STATE_PAUSED);
		assertNull(canvas.world.titleHeadingImage);
		waitForScreen(0, ww_Main.STATE_PAUSED);
		// the step to screen 0 plays the sound and loads the heading right after
		Thread.sleep(200);
		assertNotNull(canvas.sound.sounds[6]);
		assertNotNull(canvas.world.titleHeadingImage);
		// the panels and then the menu slide in
		for (int i = 0; i < 30 && canvas.scrollX != 64; i++)
			Thread.sleep(100);
		assertEquals(64, canvas.scrollX);
		// height/2-2 is the resting value that puts the top panel at y 0.
		assertEquals(canvas.height/2-2, canvas.slideY);

		// A second startApp must keep the same canvas and stay on the menu.
		midlet().startApp();
		assertSame(canvas, ww_Main.canvas);
		assertEquals(0, canvas.screen);
	}

	@Test
	public void everyLoadedImageSlotHoldsAnImage()
	{
		RaceWorld world = canvas.world;
		assertNotNull(world.titleImage);
		assertNotNull(world.logoImage);
		for (int i = 0; i < 38; i++)
			assertEquals("sprite " + i, i != 18, world.sprites[i] != null);
		for (int i = 0; i < 12; i++)
			assertNotNull("car frame " + i, world.carImages[RaceWorld.playerType][i]);
		for (int i = 0; i < 8; i++)
			assertNotNull("second car frame " + i, world.carImages[RaceWorld.aiType][i]);
		for (int i = 0; i < 9; i++)
			assertNotNull("dust " + i, world.hudImages[0][i]);
		for (int i = 0; i < 3; i++)
			assertNotNull("hud " + i, world.hudImages[2][i]);
		assertNotNull(world.hudImages[3][0]);
	}
}
