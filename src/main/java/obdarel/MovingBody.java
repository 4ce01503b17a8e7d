/*
 * Holds the state of one car or particle as plain fields that other classes read and write. The
 * constructor sets only the type, so every other field starts at zero and a new body has life 0.
 * The velocities and most of the tuning values are bytes, so they hold -128 to 127 only.
 */
package obdarel;

//--------------------------------------------------------------------------------------------------------------//
//  MovingBody - one car or particle of RaceWorld's pools                                                       //
//--------------------------------------------------------------------------------------------------------------//
class MovingBody
{
	//--------------------------------------------------------------------------------------------------------------//
	//  Attributes

	int		posX;
	int		posY;
	int		width;
	int		height;
	int		altitude;
	byte	velX;
	byte	velY;
	byte	verticalSpeed;
	byte	gravity;
	byte	friction;
	byte	throttle;
	byte	accel;
	byte	maxSpeed;
	byte	turnRate;
	byte	angle;
	byte	frameDivisor;
	byte	frameCount;
	byte	animSpeed;
	int		animTick;
	byte	canMoveX;
	byte	canMoveY;
	byte	type;
	byte	side;
	/**
	 * 0 marks a free slot of the pool.
	 */
	int		life;
	int		energy;
	int		cooldown;
	byte	stunned;
	byte	damaged;
	byte	levelIndex;
	byte	spawnFrame;
	int		state;

	//--------------------------------------------------------------------------------------------------------------//
	//  Constructor

	MovingBody(byte type)
	{
		this.type = type;
	}
}
