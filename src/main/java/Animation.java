import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// *******************************************************************************
// a sprite animation class used whenever we require a spritesheet relating to a 
// single, small, simple sprite to be animated within a set range of frames. it 
// contains a spritesheet and methods for changing frame and drawing. the 
// spritesheet is a grid of frames which are looked up within the sheet using a
// mask and shift.
// *******************************************************************************

public class Animation 
{
	// *******************************************************************************
	// data
	// *******************************************************************************

	private Image sheet;
	private int firstFrame, lastFrame;
	public int delay;
	public int frameWidth, frameHeight;
	private int rowShift, mask;

	protected int frame, offsetX, offsetY;
	protected int posX, posY;
	protected int timer, loopsLeft;
	protected boolean visible, finished;
	
	private int fillColor;
	private boolean hasFill;

	// *******************************************************************************
	// initialisation
	// *******************************************************************************

	public Animation(Image source, int frameW, int frameH, int shift) 
	{
		sheet = source;
		frameWidth = frameW;
		frameHeight = frameH;
		rowShift = shift;		// num columns log2

		// The mask keeps the low shift bits of a frame index, so with shift 2 the mask is 3 and
		// frame 6 sits in column 2, row 1.
		int m = shift;

		while( --m >= 0 )
		{
			mask |= (1 << m);
		}
	}

	public void setSequence(int start, int end, int speed) 
	{
		firstFrame = start;
		lastFrame = end;
		delay = speed;

		restart(0);
	}
	
	public void restart(int loops) 
	{
		setFrame(firstFrame);

		loopsLeft = loops;
		timer = 0;
		visible = true;
		finished = false;
	}

	// *******************************************************************************
	// animation methods
	// *******************************************************************************

	public void setFrame(int f) 
	{
		// set current frame and corresponding draw offsets

		frame = f;
		offsetX = (f & mask) * frameWidth;
		offsetY = (f >> rowShift) * frameHeight;
	}

	public boolean advance(int elapsed) 
	{
		// move to the next frame after enough elapsed time has accumulated.
		// returns true if the frame changed.

		boolean changed = false;

		timer -= elapsed;

		// A negative loop count stops the animation, and a zero delay leaves it on its current
		// frame.
		if( timer <= 0 && loopsLeft >= 0 && delay > 0 )
		{
			if( frame == lastFrame ) 
			{
				if( loopsLeft > 0 )
				{
					// A count of N plays the sequence N times: with restart(1) the last frame is
					// held and finished is set when it is reached. The count then goes negative,
					// so later calls leave the animation stopped.
					if( --loopsLeft == 0 )
					{
						finished = true;
						loopsLeft = -1;
					}
					else 
					{
						frame = firstFrame;
						changed = true;
					}
				}
				else 
				{
					frame = firstFrame;
					changed = true;
				}
			}
			else 
			{
				frame++;
				changed = true;
			}

			// Adding the delay rather than resetting keeps any overshoot, so a 130 ms step with a
			// 100 ms delay leaves the timer at 70.
			timer += delay;		// don't lose extra time
		}

		if( changed == true )
		{
			setFrame(frame);
		}

		return changed;
	}

	// *******************************************************************************
	// draw method
	// *******************************************************************************

	public void draw(Graphics gc, int x, int y) 
	{
		// draw a framed sprite at given coordinates

		if( visible == false )
		{
			return;
		}

		// The clip limits drawing to one frame, and the whole sheet is drawn shifted so that frame
		// lands at x, y.
		gc.setClip(x, y, frameWidth, frameHeight);
		
		if( hasFill == true )
		{
			gc.setColor(fillColor);
			gc.fillRect(x, y, frameWidth, frameHeight);
		}
	
		// The clip set above is left in place for whatever the caller draws next.
		gc.drawImage(sheet, x - offsetX, y - offsetY, Graphics.LEFT|Graphics.TOP);
	}
	
	// *******************************************************************************
	// fill colour
	// *******************************************************************************

	public void setFillColor(int newColor) 
	{
		// fill the frame area with a solid colour before the image is drawn

		fillColor = newColor;
		hasFill = true;
	}
}
