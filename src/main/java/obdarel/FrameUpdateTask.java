/*
 * Drives the game's per-tick animation on a timer. Each run works only while the shared GameCanvas
 * state is not STATE_IDLE. It bumps the static frame counter and, every 31 runs, moves the screen
 * along a fixed path: 13 or 14 goes to 12, 12 goes to 0, and 0 starts a transition. It then steps
 * the slide and scroll offsets and repaints. While idle it only repaints, or sets the paused state
 * when the canvas is hidden.
 */
package obdarel;

import java.util.TimerTask;

import javax.microedition.lcdui.Image;

//--------------------------------------------------------------------------------------------------------------//
//  FrameUpdateTask                                                                                             //
//--------------------------------------------------------------------------------------------------------------//
class FrameUpdateTask extends TimerTask
{
	//--------------------------------------------------------------------------------------------------------------//
	//  Attributes

	GameCanvas	canvas;

	//--------------------------------------------------------------------------------------------------------------//
	//  Constructor

	FrameUpdateTask(GameCanvas canvas)
	{
		this.canvas = canvas;
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  Frame Update Timer Logic                                                                                    //
	//--------------------------------------------------------------------------------------------------------------//
	public void run()
	{
		// STATE_IDLE is 0, so any other state, such as the STATE_PAUSED of 1 set at startup, runs
		// the animation logic.
		if (canvas.state != ww_Main.STATE_IDLE)
		{
			GameCanvas.frameCounter++;

			// every 30 ticks advance the current screen
 			if (GameCanvas.frameCounter > 30)
			{
				// The switch fires when the counter has just reached 31, so each screen change
				// waits 31 timer runs.
				switch (canvas.screen)
				{
					// Screen 0 stays put but sets phase 2, starts the slide-out transition and
					// nudges slideY down by 5.
					case 0: 
							{
								canvas.phase = 2;
								canvas.transitioning = 1;
								canvas.slideY-=5;
							} 
							break;
					case 12: 
							{		
								canvas.screen = 0;
								canvas.sound.play(6);				

								canvas.transitioning = 1;
								canvas.slideY-=120;
                                // Any failure loading the heading image is swallowed, so the
                                // previously held image stays in place.
                                try {canvas.world.titleHeadingImage = Image.createImage("/titleheading.png");}catch(Exception e){}
							} 
							break;
					// Screens 13 and 14 both lead to 12, so from startup the path is 13, then 12,
					// then 0.
					case 13: 
							{
								canvas.screen = 12;
							} 
							break;
					case 14: 
							{
								canvas.screen = 12;
							} 
							break;					
          			default: break;
				}					
				// The counter resets after every period, whatever the screen, so unlisted screens
				// just start a new count.
				GameCanvas.frameCounter = 0;
			}

			// slide the panels out while transitioning, otherwise slide them in
			if(canvas.transitioning==1)
			{
				// The transition ends once slideY drops below -height/2+3. For example, with
				// height 208 the limit is -101, reached after a few steps of -24.
				if(canvas.slideY<-canvas.height/2+3)
				{
					// On SCREEN_RACE the state goes idle, which stops this logic and leaves only
					// repaints.
					if(canvas.screen==ww_Main.SCREEN_RACE)
					{
						canvas.state = ww_Main.STATE_IDLE;
					}
					
					canvas.transitioning = 0;
				}
				else
				{
					canvas.slideY-=24;
					canvas.slideX-=24;
				}						
			}
			else
			{
				if (canvas.slideY < canvas.height/2-2) canvas.slideY+=24;
				// Once slideY is clamped, slideX starts growing. The byte cast keeps height/2-2
				// unchanged only while it is at most 127, that is for heights up to 258.
				if (canvas.slideY >= canvas.height/2-2) {canvas.slideY=(byte)(canvas.height/2-2);canvas.slideX+=24;}
				if (canvas.slideX > canvas.height/2-2) canvas.slideX=(byte)(canvas.height/2-2);
			}  

			if(canvas.screen==0 && canvas.transitioning != 1)
			{
				// scrollX grows 6 per tick until it reaches 64 or width-64, then is set to 64.
				if(canvas.scrollX<64&&canvas.scrollX<canvas.width-64) {canvas.scrollX+=6;}
				else  {canvas.scrollX=64;}
			}			   

			// During a transition scrollX falls by 16 per run until it is no longer above -40.
			if(canvas.scrollX>-40&&canvas.transitioning==1) {canvas.scrollX-=16;}

			canvas.repaint();
		}
		else if(!canvas.isShown())
		{
			// STATE_PAUSED is not idle, so the next run resumes the animation logic, now on screen
			// 1.
			canvas.state = ww_Main.STATE_PAUSED;
			canvas.screen = 1;
		}
		else canvas.repaint();
	}
}
