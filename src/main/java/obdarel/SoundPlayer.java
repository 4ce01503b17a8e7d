/*
 * Plays short Nokia tone sequences by slot number. Each slot index picks both a cached Sound in
 * sounds and its byte data in soundData, so both arrays hold 11 entries. A Sound is built on the
 * first play of its slot and reused afterwards. Play requests are gated by the global soundEnabled
 * flag and a 500 ms window. Once a sound starts, further requests within 500 ms are dropped. After
 * the window passes, all sounds are stopped before the new one starts.
 */
package obdarel;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

//--------------------------------------------------------------------------------------------------------------//
//  Sound Subsystem                                                                                             //
//--------------------------------------------------------------------------------------------------------------//
class SoundPlayer
{
	//--------------------------------------------------------------------------------------------------------------//
	//  Attributes

	Sound					sounds[] = {null,null,null,null,null,null,null,null,null,null,null};
	/**
	 * Holds the concurrent tone count the device reports, read once in the constructor.
	 */
	int						maxSounds=0;
	/**
	 * Works as a 0/1 gate: play sets it to 1, and it returns to 0 through stopAll once the 500 ms
	 * window has passed.
	 */
	int 					playing=0;
	/**
	 * Stores the millisecond time of the last accepted play. It starts at 0, so the first request
	 * always passes the 500 ms check.
	 */
	long 					lastPlayTime;

	//--------------------------------------------------------------------------------------------------------------//
	//  Attributes

	private GameCanvas canvas;

	//--------------------------------------------------------------------------------------------------------------//
	//  Tone data                                                                                                   //
	//--------------------------------------------------------------------------------------------------------------//
	byte	soundData[][] = {
			{
					2, 74, 58, -128, 64,	// Header
					0x43,(byte)0xb5,0x64,	// Audio Start
					(byte)0x92,(byte)0xe3,	// Schild Notes delta
					0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54,0},

			{
					2, 74, 58, -128, 64,	// Header
					0x43,(byte)0xb6,0x25,	// Audio Start
					(byte)0x92,(byte)0xe3,	// Schild Notes delta
					0x54, 0x39, 0x42, (byte)0x94, 0x35, 0x43, (byte)0x94, 0x29, 0x43, 0x54, 0x39, 0x42, (byte)0x94, 0x35, 0x43, (byte)0x94, 0x29, 0x43, 0x54, 0x39, 0x42, (byte)0x94, 0x35, 0x43, (byte)0x94, 0x29, 0x43, 0x54, 0x39, 0x42, (byte)0x94, 0x35, 0x43, (byte)0x94, 0x29, 0x43, 0x54,0},

			{
					2, 74, 58, -128, 64,	// Header
					0x44,(byte)0xd6,(byte)0xe6,	// Audio Start
					(byte)0xd4,(byte)0xe3,	// Schild Notes delta
					0x14, 0x33, 0x42, 0x54, 0x31, 0x43, 0x34, 0x25, 0x43, 0x14, 0x33, 0x42, 0x54, 0x31, 0x43, 0x34, 0x25, 0x43, 0x14, 0x33, 0x42, 0x54, 0x31, 0x43, 0x34, 0x25, 0x43, 0x14, 0x33, 0x42, 0x54, 0x31, 0x43, 0x34, 0x25, 0x43, 0x14, 0x33, 0x42, 0x54, 0x31, 0x43, 0x34, 0x25, 0x43, 0x14, 0x33, 0x42, 0x54, 0x31, 0x40,0},

			{
					2, 74, 58, -128, 64,	// Header
					(byte)0xa5,0x37,(byte)0xe7,	// Audio Start
					(byte)0xd4,(byte)0xe3,	// Schild Notes delta
					0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54, 0x37, 0x42, (byte)0x94, 0x35, 0x43, 0x74, 0x29, 0x43, 0x54,0},


			{
					0
			},

			{
					0
			},

			{
					2, 74, 58, -127, -128,	// Header
					0x21,(byte)0x92,(byte)0xea,	// Audio Start
					0x65,(byte)0xf2,	// Schild Notes delta
					(byte)0x68,0x2a,
					(byte)0x82,(byte)0xa8,
					0x2a,(byte)0x82,(byte)0xa8,
					0x2a,(byte)0x82,(byte)0xa8,
					0x2a,(byte)0x80,(byte)0x88,
					0x44, (byte)0xba, (byte)0x99, 0x7c, (byte)0x9a, (byte)0x0a,
					(byte)0xa0,(byte)0xaa,
					(byte)0x0a,(byte)0xa0,
					0x00,0x00,0x21, 0x0C, (byte)0x97,0x53,
					0x2F,(byte)0x91,0x41,0x34,(byte)0x13,0x41,0x34,
					0x13, 0x41, 0x34, 0x13, 0x41, 0x34, 0x0C, 0x42, 0x25, (byte)0xd4,
					(byte)0xcb,(byte)0xe4,0x50,0x4d,
					0x04, (byte)0xd0,0x4d,0x02,0x00,
					0x00,0x00
			},

			{
					2, 74, 58, -128, 64,	// Header
					0x02,(byte)0xd7,(byte)0xe6,	// Audio Start
					(byte)0x92,(byte)0xe2,	// Schild Notes delta
					0x34, 0x23, 0x42, 0x34, 0x27, 0x42, (byte)0xb4, 0x2D, 0x43, 0x14, 0x33, 0x43, 0x14, 0x33,
					0x49, 0x33, 0x14, 0x2D, 0x42, (byte)0xb4, 0x27, 0x42, 0x34, 0x23, 0x42, 0x34, 0
			},

			{
					0
			},

			{
					2, 74, 58, -128, 64,	// Header
					0x01,0x17,(byte)0xe6,	// Audio Start
					(byte)0x94,(byte)0xe2,	// Schild Notes delta
					0x34, 0x25, 0x43, 0x34, 0x23, 0x40, 0
			},

			{2, 74, 58, -128, 64, 1,(byte)0x92,(byte)0xea, 0x65,
					(byte)0xf2, (byte)0x68, 0x2a, (byte)0x82, (byte)0xa8, 0x2a, (byte)0x82, (byte)0xa8, 0x2a, (byte)0x82,
					(byte)0xa8, 0x2a, (byte)0x80, 0
			}
	};

	//--------------------------------------------------------------------------------------------------------------//
	//  Constructor                                                                                                 //
	//--------------------------------------------------------------------------------------------------------------//
	public SoundPlayer(GameCanvas canvas)
	{		
		this.canvas=canvas;

        maxSounds = Sound.getConcurrentSoundCount(Sound.FORMAT_TONE);
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  play - plays a sound unless another one was started within the last 500 ms                                  //
	//--------------------------------------------------------------------------------------------------------------//
	public void play(int nr)
	{
		// With sound disabled the call returns before anything else, so sounds already playing are
		// not stopped.
		if (GameCanvas.soundEnabled==0) {return;}

		if(nr==7)
		{
			// vibration is disabled
			if(1==0)
                DeviceControl.startVibra(100, 500);
		}

		// Any exception is swallowed, including an nr outside 0 to 10 or a failure creating a
		// Sound. In that case nothing plays and the gate is left as it was.
		try
		{
			// check whether the voice is busy
			int busy[] = {0,0};

			if(sounds[nr] == null) {busy[0]=1;}
			else
			{
				if(sounds[nr].getState()!=0) {busy[0]=1;}
			}

			// queue system
			if(System.currentTimeMillis()-lastPlayTime>500) {playing=0;stopAll();}

			// Worked example: a sound accepted at t=1000 sets playing to 1. A request at t=1300
			// differs by 300, so playing stays 1 and the request is dropped. A request at t=1600
			// differs by 600, so stopAll clears the gate and the new sound plays.
			if(playing==0)
			{
				// The Sound is created from the slot's table entry and then init is called with
				// the same data. It stays cached for later plays of that slot.
				if(sounds[nr]==null){sounds[nr] = new Sound(soundData[nr],Sound.FORMAT_TONE);sounds[nr].init(soundData[nr],Sound.FORMAT_TONE);}
				// Slots 0 to 3 pass 2 as the loop argument of Sound.play, and every other slot
				// passes 1.
				if(nr<4){ sounds[nr].play(2); } else { sounds[nr].play(1); }

				playing=1;
				lastPlayTime=System.currentTimeMillis();
			}
		}
		catch (Exception ex)
		{
		}
	}

	//--------------------------------------------------------------------------------------------------------------//
	//  Stop all sounds                                                                                             //
	//--------------------------------------------------------------------------------------------------------------//
	public void stopAll()
	{
		try
		{
			// The gate is cleared before any stop call, so it reopens even if a stop throws.
			playing=0;
			// Slot 7 is never stopped here.
			for (int i=0; i < sounds.length; i++)
				if (sounds[i]!=null && i!=7) sounds[i].stop();
		}
		catch (Exception ex)
		{}
	}
}
