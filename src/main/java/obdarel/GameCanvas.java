/*
 * Runs the game's screen. The constructor gives RaceWorld the canvas size, loads its package,
 * images and car stats, and schedules a FrameUpdateTask every 100 ms. paint picks what to draw
 * from screen: 13 logo, 12 title, 0 menu, 1 paused, 14 wall crash, or the race. While the race
 * screen is in the idle state, paint also advances the race by one frame, so raceTime grows once
 * per paint and not by the clock. Keys move through the menu, resume a paused race, or set
 * RaceWorld's held-input flags during a race. screen, state and the slide fields are also read and
 * written from outside this class, as the tests do.
 */
package obdarel;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//--------------------------------------------------------------------------------------------------------------//
//  GameCanvas                                                                                                  //
//--------------------------------------------------------------------------------------------------------------//
class GameCanvas extends Canvas
{
	//--------------------------------------------------------------------------------------------------------------//
	//  Attributes

	static int			frameCounter = 0;
	/**
	 * 0 turns every sound off.
	 */
	static int			soundEnabled = 1;
	/**
	 * Which view paint draws: 13, 12, 0, 1, 14 or ww_Main.SCREEN_RACE; a value that matches none
	 * of these leaves only the white background.
	 */
	int					screen;
	/**
	 * Only STATE_IDLE lets the race screen move the cars and count time; every other value freezes
	 * the race where it stood.
	 */
	int					state;
	int					phase;
	/**
	 * Set to 1 whenever a key puts up the race screen, from the menu or from the pause.
	 */
	int					transitioning;
	int					slideX;
	/**
	 * At height/2-2 the top panel's y works out to 0, so with height 160 the value 78 rests it on
	 * the top edge.
	 */
	int					slideY;
	/**
	 * Lines are drawn scrollX-64 pixels from centre, so 0 puts them 64 pixels left and 64 centres
	 * them.
	 */
	int					scrollX;
	int					width;
	int					height;
	/**
	 * Tenths of a second, one for each race frame.
	 */
	int					raceTime;
	/**
	 * The menu line that keys change: 0 car, 1 track, 2 sound, 3 start.
	 */
	int					menuItem;
	SoundPlayer			sound;
	RaceWorld			world;
	Font				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
	/**
	 * Only indexes 22 and 59 to 61 are filled here; every other entry stays null.
	 */
	String				strings[] = new String[62];
	Timer				timer = new Timer();

	//--------------------------------------------------------------------------------------------------------------//
	//  Constructor                                                                                                 //
	//--------------------------------------------------------------------------------------------------------------//
	GameCanvas(ww_Main midlet)
	{
		width = getWidth();
		height = getHeight();
		RaceWorld.screenWidth = width;
		RaceWorld.screenHeight = height;
		strings[22] = "Custom";
		strings[59] = "Hatchback";
		strings[60] = "Coupe";
		strings[61] = "Roadster";

		sound = new SoundPlayer(this);
		world = new RaceWorld(this);
		world.openPackage();
		world.loadAllImages();
		world.initCarStats();
		// Car 1 starts selected; the menu flips it between 1 and 2 as 3-gameMode.
		world.gameMode = 1;

		// The first run comes after 100 ms and then one every 100 ms, on the Timer's own
		// background thread rather than the UI thread.
		timer.schedule(new FrameUpdateTask(this), 100, 100);
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  Paint - one race frame runs here while the race is idle                                                     //
	//--------------------------------------------------------------------------------------------------------------//
	public void paint(Graphics g)
	{
		g.setFont(font);
		g.setColor(0xffffff);
		// Clears the whole canvas to white each time, so nothing from the last screen shows
		// through.
		g.fillRect(0, 0, width, height);

		if (screen == 13) {g.drawImage(world.logoImage, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);}
		else if (screen == 12) {g.drawImage(world.titleImage, width/2, height/2, Graphics.HCENTER|Graphics.VCENTER);}
		else if (screen == 0)
		{
			drawMenu(g);
			drawPanels(g, "", "Choose and start");
			// The heading rides on the top panel's y, and it is skipped while the image is still
			// null, as it is on the title screen.
			if (world.titleHeadingImage != null) g.drawImage(world.titleHeadingImage, width/2, slideY-height/2+2, Graphics.TOP|Graphics.HCENTER);
		}
		else if (screen == 1 || screen == 14)
		{
			// the race as it stood, its time drawn again over the panels
			drawRace(g);
			drawPanels(g, screen == 1 ? "Paused" : "Wall crash", screen == 1 ? "Press a key" : "");
			world.drawHud(g);
		}
		else if (screen == ww_Main.SCREEN_RACE)
		{
			// The cars and particles move, the tick and raceTime grow, and only then is the camera
			// recentred, so the frame drawn below already shows the new positions.
			if (state == ww_Main.STATE_IDLE)
			{
				world.updateCars(g);
				world.updateParticles(g);
				world.frameTick++;
				raceTime++;
				world.centerCamera();
			}
			drawRace(g);
			// the panels slide out before the race runs
			if (state != ww_Main.STATE_IDLE) drawPanels(g, "", "");
		}
	}

	void drawRace(Graphics g)
	{
		// The order is the stacking order: layer 0 tiles, then trails and cars, then layer 1 tiles
		// over the cars, then particles and the HUD on top.
		world.drawTiles(g, 0);
		world.drawTrails(g);
		world.drawCars(g);
		world.drawTiles(g, 1);
		world.drawParticles(g);
		world.drawHud(g);
	}

	/**
	 * At rest the top panel touches the top edge and the bottom panel the left edge, both 20 high.
	 * slideY moves the top one down from above, slideX the bottom one in from the left.
	 */
	void drawPanels(Graphics g, String top, String bottom)
	{
		// Both offsets subtract height/2-2, so each panel rests at 0 when its slide value is
		// height/2-2, and at slide 0 with height 160 it lies 78 pixels off screen.
		int topY = slideY-height/2+2;
		int bottomX = slideX-height/2+2;
		g.setColor(0x203060);
		g.fillRect(0, topY, width, 20);
		g.fillRect(bottomX, height-20, width, 20);
		g.setColor(0xffffff);
		g.drawString(top, width/2, topY+4, Graphics.TOP|Graphics.HCENTER);
		// The bottom text is centred on bottomX+width/2, so it moves in with its panel.
		g.drawString(bottom, bottomX+width/2, height-16, Graphics.TOP|Graphics.HCENTER);
	}

	/**
	 * The lines slide in from the left as scrollX grows to 64.
	 */
	void drawMenu(Graphics g)
	{
		// level is shown plus one, so level 0 reads "Track 1".
		String lines[] = {world.carDisplayName(world.gameMode), world.carModelName(world.gameMode),
				new StringBuffer("Track ").append(RaceWorld.level + 1).toString(), soundEnabled == 0 ? "Sound off" : "Sound on", "Start"};
		for (int i = 0; i < lines.length; i++)
		{
			// the car takes the first two lines, so line i shows menu item i-1 from line 1 on
			g.setColor(menuItem == Math.max(i-1, 0) ? 0xcc0000 : 0);
			// The five lines start at height/2-36 and are 14 apart, so the last one ("Start") sits
			// at height/2+20.
			g.drawString(lines[i], scrollX-64+width/2, height/2-36+i*14, Graphics.TOP|Graphics.HCENTER);
		}
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  Keys                                                                                                        //
	//--------------------------------------------------------------------------------------------------------------//
	protected void keyPressed(int keyCode)
	{
		int action = getGameAction(keyCode);
		// UP adds 3 mod 4, so from item 0 it wraps to 3 (Start). Any key other than UP or DOWN
		// changes the chosen item: gameMode flips between 1 and 2, level steps 0 to 4 and back to
		// 0, and soundEnabled flips between 0 and 1.
		if (screen == 0)
		{
			// UP and DOWN choose the line, any other key changes it
			if (action == UP) {menuItem = (menuItem+3)%4;}
			else if (action == DOWN) {menuItem = (menuItem+1)%4;}
			else if (menuItem == 0) {world.gameMode = 3-world.gameMode;}
			else if (menuItem == 1) {RaceWorld.level = (RaceWorld.level+1)%5;}
			else if (menuItem == 2) {soundEnabled = 1-soundEnabled;}
			else
			{
				// The level is reset and the time set to 0 before the screen changes, so the first
				// race frame counts from 0.
				world.resetLevel();
				raceTime = 0;
				screen = ww_Main.SCREEN_RACE;
				transitioning = 1;
			}
		}
		else if (screen == 1)
		{
			// Any key resumes the race, and that key is not passed to setInput, so it does not
			// also steer or accelerate.
			screen = ww_Main.SCREEN_RACE;
			transitioning = 1;
		}
		else setInput(action, true);
	}

	protected void keyReleased(int keyCode)
	{
		// Releases always clear the flag, on every screen, so a key held across a screen change
		// never stays stuck on.
		setInput(getGameAction(keyCode), false);
	}

	/**
	 * A key's flag in RaceWorld stays set while the key is held.
	 */
	void setInput(int action, boolean held)
	{
		// Only the four directions set flags; FIRE and other actions change nothing.
		if (action == UP) RaceWorld.accelerating = held;
		if (action == DOWN) RaceWorld.braking = held;
		if (action == LEFT) RaceWorld.turningLeft = held;
		if (action == RIGHT) RaceWorld.turningRight = held;
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  onWallCrash - ends a running race and shows its result on screen 14                                         //
	//--------------------------------------------------------------------------------------------------------------//
	void onWallCrash()
	{
		// Only a running race is idle, so spawnCar's tries in resetLevel and the later calls of the
		// same frame change nothing.
		if (state != ww_Main.STATE_IDLE) return;
		RaceWorld.finished = true;
		// With the state no longer idle, paint stops moving the cars and raceTime stays where the
		// crash left it.
		state = ww_Main.STATE_PAUSED;
		screen = 14;
		frameCounter = 0;
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  release - stops the timer and the sounds                                                                    //
	//--------------------------------------------------------------------------------------------------------------//
	void release()
	{
		// Timer.cancel stops all later runs of the frame task; a run already under way still
		// finishes.
		timer.cancel();
		sound.stopAll();
	}
}
