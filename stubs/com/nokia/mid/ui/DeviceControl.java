// Device stand-in for the phone's own vibration control, which no registry serves. It keeps only
// the member SoundPlayer calls, and nothing vibrates.
package com.nokia.mid.ui;

//--------------------------------------------------------------------------------------------------------------//
//  DeviceControl                                                                                               //
//--------------------------------------------------------------------------------------------------------------//
public class DeviceControl
{
	public static void startVibra(int frequency, long duration)
	{
	}
}
