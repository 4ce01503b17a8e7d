/*
 * Starts races through the menu and checks the player car's spawn point, angle, type and stats for
 * each track and car. It then checks that held keys move and turn the car while raceTime grows,
 * and that a barrier stops the car with type 3 spark particles and sound 7. The last test checks
 * that engine sounds are made only when sound is on.
 */
package obdarel;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.nokia.mid.sound.Sound;

public class RaceTest extends HeadlessGame
{
	@Test
	public void raceStartsOnTheChosenTrackWithTheChosenCar() throws Exception
	{
		startRace(2, 2, 1);
		assertEquals(ww_Main.SCREEN_RACE, canvas.screen);
		assertEquals(0, canvas.raceTime);
		// the marker of track 3 stands in column 17, row 16, facing up
		assertEquals(17*16, car().posX);
		assertEquals(16*16, car().posY);
		assertEquals(0, car().angle);
		// Choosing car 2 gives the aiType body with stats 10, 2 and 5; car 1 below gives
		// playerType with 20 and 1.
		assertEquals(RaceWorld.aiType, car().type);
		assertEquals(10, car().maxSpeed);
		assertEquals(2, car().accel);
		assertEquals(5, car().turnRate);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);

		// @Before runs only once per test, so the second race needs backToMenu called by hand.
		backToMenu();
		startRace(1, 0, 1);
		assertEquals(4*16, car().posX);
		assertEquals(3*16, car().posY);
		// Angle 4 faces along +x: in the next test UP raises velX while velY stays 0.
		assertEquals(4, car().angle);
		assertEquals(RaceWorld.playerType, car().type);
		assertEquals(20, car().maxSpeed);
		assertEquals(1, car().accel);
	}

	@Test
	public void keysDriveAndTurnTheCarWhileTheTimeRuns() throws Exception
	{
		startRace(1, 0, 1);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		int x = car().posX;
		int y = car().posY;
		int time = canvas.raceTime;
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		// About 8 timer periods with UP held.
		Thread.sleep(800);
		assertTrue(car().velX > 0);
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		assertTrue(car().posX > x);
		assertEquals(y, car().posY);
		assertEquals(0, car().velY);
		assertTrue(canvas.raceTime > time);

		hold(Canvas.RIGHT, 250);
		int angle = car().angle;
		// About 2 to 3 frames of RIGHT must raise the angle from 4 but keep it under 12.
		assertTrue("turned right to " + angle, angle > 4 && angle < 12);
		hold(Canvas.LEFT, 500);
		assertTrue("turned left from " + angle, car().angle < angle);
		assertFalse(RaceWorld.turningRight || RaceWorld.turningLeft || RaceWorld.accelerating);
	}

	@Test
	public void aBarrierStopsTheCarWithSparksAndTheCrashSound() throws Exception
	{
		startRace(1, 2, 1);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		canvas.keyPressed(canvas.getKeyCode(Canvas.UP));
		boolean sparks = false;
		// Samples the whole particle pool every 100 ms for 4 s, because a spark counts only while
		// its life is above 0.
		for (int i = 0; i < 40; i++)
		{
			Thread.sleep(100);
			for (int p = 0; p < RaceWorld.particleCount; p++)
				sparks |= canvas.world.particles[p].life > 0 && canvas.world.particles[p].type == 3;
		}
		int y = car().posY;
		Thread.sleep(300);
		canvas.keyReleased(canvas.getKeyCode(Canvas.UP));
		// UP is still held here, so a posY that does not change over 300 ms shows the barrier
		// holding the car.
		assertEquals(y, car().posY);
		// the barrier fills row 5 of the car's column
		assertTrue(y > 6*16);
		assertEquals(17*16, car().posX);
		assertTrue(sparks);
		assertNotNull(canvas.sound.sounds[7]);
		assertEquals(ww_Main.SCREEN_RACE, canvas.screen);
	}

	@Test
	public void engineSoundFollowsTheSpeedOnlyWithSoundOn() throws Exception
	{
		// A fresh array drops any sound made earlier, so the null checks see only this race's
		// sounds.
		canvas.sound.sounds = new Sound[11];
		startRace(1, 0, 0);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		hold(Canvas.UP, 1500);
		for (int i = 0; i < 11; i++)
			assertNull(canvas.sound.sounds[i]);

		backToMenu();
		startRace(1, 0, 1);
		waitForScreen(ww_Main.SCREEN_RACE, ww_Main.STATE_IDLE);
		Thread.sleep(300);
		// Sound 0 is already playing (state 0) soon after the start, before any throttle.
		assertEquals(0, canvas.sound.sounds[0].getState());
		hold(Canvas.UP, 2500);
		assertNotNull(canvas.sound.sounds[1]);
		assertNotNull(canvas.sound.sounds[2]);
	}
}
