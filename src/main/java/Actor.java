import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// *******************************************************************************
// actors in the game such as shells and bombs. an actor has a position and 
// animation frame. actors may also have a target kart which determines the 
// actor's movement. this class also handles memory management for actors: all 
// actors of a type form a pool, used and reused for the lifetime of a race. note,
// all coordinates are fixed point with 4 fractional bits.
// *******************************************************************************

public class Actor extends Animation 
{
	// *******************************************************************************
	// constants
	// *******************************************************************************

	private static final int[] wanderOffsets = { -1, -1, -2, 2, 0, 1, -2, 1, 0, -1, 1, -1, -2, 2, 1, 2, 2, 0, 0, -2 };		// pseudo random wandering
	private static int wanderIndex;

	/**
	 * The eight pool sizes sum to 67, the length of activeList, so every pooled actor fits in it
	 * at once.
	 */
	private static final int[] poolSizes = {6, 10, 6, 6, 12, 12, 7, 8};
	private static final boolean[] armed = {true, true, false, true, false, false, false, false} ;
	/**
	 * Per-type tables have a ninth entry used only through create, since pools and armed have
	 * eight.
	 */
	private static final int[] frameWidths = {13, 8, 8, 10, 10, 8, 27, 8, 8};
	private static final int[] frameHeights = {20, 8, 8, 10, 10, 8, 27, 8, 8};
	private static final int[] shiftAmounts = {0, 2, 2, 2, 2, 2, 0, 2, 2};
	private static final int[] drawOffsetX = {6, 3, 2, 5, 5, 3, 13, 3, 3};
	private static final int[] drawOffsetY = {12, 4, 2, 5, 5, 3, 13, 3, 3};
	private static final int[] startFrames = {0, 5, 7, 0, 0, 16, 0, 8, 8};
	private static final int[] endFrames = {3, 5, 7, 0, 0, 19, 4, 8, 15};
	private static final int[] frameTimes = {100, 0, 0, 0, 0, 100, 40, 0, 50};
	private static final int[] ranges = {160, 128, 0, 128, 0, 0, 0, 0};
	/**
	 * Eight steps summing to zero, indexed by age, so a type 2 actor ends back at the height it
	 * started and must be removed by age 7.
	 */
	public static final int[] bounceSteps = {-128, -64, -32, 0, 0, 32, 64, 128};
	private static final int[] dirX = { -1, -1, -3, -5, -5, -5, -3, -1, -1, 0, 2, 4, 4, 4, 2, 0 };
	private static final int[] dirY = { 4, 4, 3, 2, -1, -3, -4, -5, -5, -5, -4, -3, -1, 2, 3, 4 };

	// *******************************************************************************
	// data
	// *******************************************************************************

	// pools which are populated when loading the actors at the start of a race

	public static Image[] images;
	private static Actor[] activeList = new Actor[67];
	private static Actor[][] pools = new Actor[8][];

	private static int activeCount;
	private static int[] poolCounts = new int[8];

	// per-instance actor data

	public int type;
	public int activeIndex;
	public int poolIndex;
	public int velX, velY;
	public boolean engaged;
	public int age;
	public Kart target;
	public int segment;

	// *******************************************************************************
	// initialisation
	// *******************************************************************************

	private Actor(int type) 
	{
		super(images[type], frameWidths[type], frameHeights[type], shiftAmounts[type]);

		this.type = type;
	}

	public static Animation create(int type) 
	{
		Animation anim = new Animation(images[type], frameWidths[type], frameHeights[type], shiftAmounts[type]);

		anim.setSequence(startFrames[type], endFrames[type], frameTimes[type]);
		return anim;
	}

	public void placeAt(int x, int y, Kart target) 
	{
		// Draw offsets are in pixels and are shifted by 4 into fixed point, so an offset of 6 adds
		// 96.
		setup((x + (drawOffsetX[type] << 4)), (y + (drawOffsetY[type] << 4)), target);
	}

	public void setup(int x, int y, Kart target) 
	{
		// activate this actor instance with an initial position

		posX = x;
		posY = y;
		this.target = target;

		if( target != null )
		{
			// segment is the track segment where the actor was placed, which findNearest compares
			// with a kart's segment.
			segment = target.segment;
		}

		age = 0;
		engaged = false;

		setSequence(startFrames[type], endFrames[type], frameTimes[type]);

		switch( type ) 
		{
			case 0:
				engaged = true;
				break;
			case 3:
				segment = -1;
				break;
			case 4:
				setFrame(6);
				break;
			case 5: // runs over one cycle of its animation
			case 6:
				restart(1); 
				break;
		}
	}

	// *******************************************************************************
	// all active actor instances update their own internals on every frame. engaged
	// means the actor is live and may interact with karts.
	// *******************************************************************************

	public void activate() 
	{
		switch( type ) 
		{
			case 0:
				setSequence(0, 3, 100);
				break;
			case 1:
				setSequence(5, 6, 400);
				break;
		}
	
		engaged = true;
		age = 0;
	}

	public void deactivate() 
	{
		switch( type ) 
		{
			case 0:
				visible = false;
				break;
		}

		engaged = false;
		age = 0;
	}

	public void update(int elapsed, RaceCanvas ctx) 
	{
		// update actor's animation and work out what its next move will be, depending
		// on its type

		boolean remove = false;
		boolean frameChanged = advance(elapsed);

		switch( type ) 
		{
			case 0:
				// a disengaged actor engages again after 50 updates

				if( !engaged && age >= 50 )
				{
					activate();
				}
				break;
			case 1:
				if( engaged ) 
				{
					if( frameChanged == true && frame == 6 && ctx.isOnScreen(posX, posY) == true ) 
					{
						ctx.playTrack(92, 1);
					}
				}
				else 
				{
					// engage once the target is far enough away, or when there is none

					if( target != null ) 
					{
						int offX = target.posX - posX;
						int offY = target.posY - posY;

						if( offX < 0 )
						{
							offX = -offX;
						}

						if( offY < 0 )
						{
							offY = -offY;
						}

						// The offsets are fixed point, so 256 is 16 pixels of Manhattan distance.
						if( offX + offY > 256 )
						{
							activate();
						}
					}
					else 
					{
						activate();
					}
				}
				break;
			case 2:
				posY += bounceSteps[age];

				// on the last bounce step the target kart is hit

				if( age >= 7 ) 
				{
					// Age 7 is the last entry of bounceSteps; the check must happen on that step
					// or the next update would index past the table.
					target.shell = null;
					remove = true;
					ctx.notifyHit(posX, posY, target);
				}
				break;
			case 3: // homing missile
				{
					int tileId = ctx.tileAt(posX >> 8, posY >> 8);

					// Bit 0x80 marks a solid tile; -1 also has it set, and removes the missile
					// without a hit.
					if( (tileId & 0x80) != 0 ) // hit something solid
					{
						if( tileId != -1 )
						{
							ctx.notifyHit(posX, posY, null);
						}

						remove = true;
						break;
					}
						
					int offX = target.posX - posX;
					int offY = target.posY - posY;

					if( !engaged ) 
					{
						// once far enough from the kart it was fired by, pick the nearest kart
						// as the target and start homing

						if( offX < 0 )
						{
							offX = -offX;
						}

						if( offY < 0 )
						{
							offY = -offY;
						}

						if( offX + offY > 256 )
						{
							target = ctx.findNearestCar(target, 0, ctx.checkpointCount);
							activate();
						}
					}
					else 
					{
						int distance = RaceCanvas.approxDistance(offX, offY);

						if( distance >= 160 ) // turn towards the target
						{
							int angle, reach;
							
							angle = velX * offX + velY * offY;
							// Comparing the dot product with distance times 160 times a sine value
							// tests the angle to the target without dividing; the inner break
							// turns by at most i frames per update.
							reach = distance * 160;

							for( int i = 2; i > 0; --i ) 
							{
								if( angle < ((reach * Kart.sinTable[i]) >> 8) ) // to target orientation
								{
									// The sign of the cross product picks the turn direction, and
									// the frame wraps within the 16 headings.
									if( (velX * offY - velY * offX) > 0 )
									{
										frame += i;

										if( frame >= 16 )
										{
											frame -= 16;
										}
									}
									else
									{
										frame -= i;

										if( frame < 0 )
										{
											frame += 16;
										}
									}

									setFrame(frame);
									break;
								}
							}
						}
						else // close enough: move straight onto the target
						{
							// Velocity is added again at the end of update, so this places the
							// missile exactly on the target.
							posX += offX - velX;
							posY += offY - velY;
						}
					}

					velX = Kart.farOffsetX[frame];			// update velocity
					velY = Kart.farOffsetY[frame];

					// spawn a trail puff behind the missile with a small random wobble

					int wobbleX = wanderOffsets[wanderIndex++];

					if( wanderIndex >= wanderOffsets.length )
					{
						wanderIndex = 0;
					}

					int wobbleY = wanderOffsets[wanderIndex++];

					if( wanderIndex >= wanderOffsets.length )
					{
						wanderIndex = 0;
					}

					// Direction offsets and wobble are in pixels and shifted into fixed point to
					// sit behind the missile.
					int exX = posX + velX + ((dirX[frame] + wobbleX) << 4);
					int exY = posY + velY + ((dirY[frame] + wobbleY) << 4);

					Actor ex = Actor.acquire(5, ctx);

					ex.setup(exX, exY, null);
				}
				break;
			case 4: // bomb goes off after 10 updates
				if( age >= 10 ) 
				{
					ctx.notifyHit(posX, posY, target);
					
					if( ctx.isOnScreen(posX, posY) == true )
					{
						ctx.setShake(10);
					}

					remove = true;
				}
				break;
			case 5: // removed after one animation cycle
			case 6:
				// These types play one cycle via restart(1) in setup and are removed once it
				// finishes.
				remove = finished;
				break;
			case 7: // expires after a set period
				if( age >= 10 )
				{
					remove = true;
				}
				break;
		}

		if( remove == true )
		{
			// A released actor still gets its velocity and age applied below for this update.
			Actor.release(this);
		}

		// apply velocity

		posX += velX;
		posY += velY;
		age++;
	}

	public void checkCollision(Kart target, RaceCanvas ctx) 
	{
		// tests intersection of engaged, armed actors with a kart

		if( !engaged || !armed[type] )
		{
			return;
		}

		int range = ranges[type];

		if( range <= 0 )
		{
			return;
		}

		int offX = target.posX - posX;
		int offY = target.posY - posY;

		if( offX < 0 )
		{
			offX = -offX;
		}

		if( offY < 0 )
		{
			offY = -offY;
		}

		// A square box test of half width range, in fixed point, so 160 is 10 pixels.
		if( offX < range && offY < range ) 
		{
			switch( type ) 
			{
				case 0:
					deactivate();
					this.target = null;
					target.onItemHit(this);

					// The sound is played only for the player's kart.
					if( target.driver == 0 )
					{
						ctx.playTrack(10, 1);
					}
					break;
				case 1: // removed on collision with a kart
				case 3:
					Actor.release(this);
					ctx.notifyHit(posX, posY, null);
					break;
			}
		}
	}

	// *******************************************************************************
	// view method
	// *******************************************************************************

	public void draw(Graphics gc) 
	{
		// draw the actor centred on its position

		if( visible == false )
		{
			return;
		}

		draw(gc, (posX >> 4) - drawOffsetX[type], (posY >> 4) - drawOffsetY[type]);
	}

	// *******************************************************************************
	// static memory management
	// *******************************************************************************

	public static void initPools() 
	{
		// create actors of each type, pooled so we can reuse instances

		for( int i = 8; --i >= 0; ) 
		{
			int poolSize = poolSizes[i];

			pools[i] = new Actor[poolSize];

			for( int j = poolSize; --j >= 0; )
			{
				pools[i][j] = new Actor(i);
			}
		}
	}

	public static Actor acquire(int type, RaceCanvas ctx) 
	{
		// take the first inactive actor of the pool and mark it as active. always
		// returns an actor object. if no free actors are available, the oldest active
		// actor of this type is returned for reuse.

		Actor newActor = null;
		int count = poolCounts[type];

		// Pool entries below the count are active, so the next free one is at index count.
		if( count < poolSizes[type] ) 
		{
			newActor = pools[type][count];
			newActor.activeIndex = activeCount;
			newActor.poolIndex = count;
			activeList[activeCount++] = newActor;
			poolCounts[type]++;
		}
		else 
		{
			Actor[] list = pools[type];
			Actor oldest = null;

			// With a full pool the actor with the greatest age is reused in place; it stays in the
			// active list and keeps its indices.
			for( int i = count; --i >= 0; ) 
			{
				Actor temp = list[i];

				if( oldest == null )
				{
					oldest = temp;
				}
				else if( oldest.age < temp.age )
				{
					oldest = temp;
				}
			}

			if( type == 1 || type == 3 ) 
			{
				// signal a hit where the reused actor was
				ctx.notifyHit(oldest.posX, oldest.posY, null);
			}

			newActor = oldest;
		}

		return newActor;
	}

	public static void release(Actor actor) 
	{
		// remove an actor from the active list and return it to its pool

		int type = actor.type;
		int aIndex = actor.activeIndex;
		int pIndex = actor.poolIndex;

		activeCount--;

		// swap last active with this active

		if( activeCount != aIndex ) 
		{
			Actor other = activeList[activeCount];

			activeList[aIndex] = other;
			other.activeIndex = aIndex;
		}

		// swap last active of the pool with this actor

		poolCounts[type]--;

		int count = poolCounts[type];
		Actor[] list = pools[type];
		// Swapping the released actor to the end of the active part of its pool keeps entries
		// below poolCounts active.
		Actor other = list[count];

		list[pIndex] = other;
		other.poolIndex = pIndex;
		list[count] = actor;
	}

	public static void updateAll(int elapsed, RaceCanvas ctx) 
	{
		// update active actors

		for( int i = activeCount; --i >= 0; )
		{
			activeList[i].update(elapsed, ctx);
		}
	}

	public static void checkCollisions(Kart[] targets, int count, RaceCanvas ctx) 
	{
		// detect collisions between active actors and karts
		
		for( int i = count; --i >= 0; ) 
		{
			Kart kart = targets[i];

			for( int j = activeCount; --j >=0; ) 
			{
				Actor actor = activeList[j];

				actor.checkCollision(kart, ctx);
			}
		}
	}

	public static void drawAll(Graphics gc, int type) 
	{
		// draw all active actors of the given type in pool order

		Actor[] list = pools[type];

		for( int i = poolCounts[type]; --i >= 0; ) 
		{
			list[i].draw(gc);
		}
	}

	public static Actor findNearest(Kart kart, RaceCanvas ctx, int type, int maxDelta) 
	{
		// find the nearest engaged, untargeted actor of the given type ahead of the
		// kart, within maxDelta checkpoints of the kart's segment

		Actor candidate = null;
		int best = -1;
		int kartSeg = kart.segment;
		int kartX = kart.posX;
		int kartY = kart.posY;
		int kartVX = kart.aimX;
		int kartVY = kart.aimY;
		Actor[] list = pools[type];

		for( int i = poolCounts[type]; --i >= 0; ) 
		{
			Actor actor = list[i];

			if( !actor.engaged || actor.target != null )
			{
				continue;
			}

			int actorSeg = actor.segment;

			// Segments wrap around the lap, so a target segment behind the kart is counted as one
			// lap ahead.
			if( actorSeg < kartSeg )
			{
				actorSeg += ctx.checkpointCount;
			}

			if( (actorSeg - kartSeg) > maxDelta )
			{
				continue;
			}

			int offX = actor.posX - kartX;
			int offY = actor.posY - kartY;
			int dot = offX * kartVX + offY * kartVY;
			int distance = RaceCanvas.approxDistance(offX, offY);

			// Dot product against sinTable[2] times distance keeps only actors inside a cone ahead
			// of the kart's aim.
			if( dot >= Kart.sinTable[2] * distance ) // within the kart's forward cone
			{
				if( candidate == null || distance < best ) 
				{
					candidate = actor;
					best = distance;
				}
			}
		}

		return candidate;
	}
	
	public static void reset() 
	{
		// Only counts are cleared; the instances stay in the pools and are set up again when
		// acquired.
		activeCount = 0;

		for( int i = 8; --i >= 0; )
		{
			poolCounts[i] = 0;
		}
	}
}
