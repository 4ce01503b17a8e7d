// Device stand-in for the phone's own tone player, which no registry serves. It keeps only the
// members SoundPlayer calls; no sound comes out, a Sound only keeps the state play and stop give it.
package com.nokia.mid.sound;

//--------------------------------------------------------------------------------------------------------------//
//  Sound                                                                                                       //
//--------------------------------------------------------------------------------------------------------------//
public class Sound
{
	//--------------------------------------------------------------------------------------------------------------//
	//  Attributes

	public static final int	FORMAT_TONE = 1;
	/**
	 * 0 while playing, 1 once stopped or before the first play.
	 */
	private int				state = 1;

	//--------------------------------------------------------------------------------------------------------------//
	//  Constructor

	public Sound(byte data[], int format)
	{
		init(data, format);
	}

	/**
	 * This stand-in plays one tone at a time.
	 */
	public static int getConcurrentSoundCount(int format)
	{
		return 1;
	}

	public void init(byte data[], int format)
	{
		state = 1;
	}

	public void play(int loops)
	{
		// The loops argument is ignored here; the Nokia Sound plays the tone that many times.
		state = 0;
	}

	public void stop()
	{
		state = 1;
	}

	public int getState()
	{
		return state;
	}
}
