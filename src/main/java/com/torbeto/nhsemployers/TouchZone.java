package com.torbeto.nhsemployers;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A class to represent a user-tappable area on the background screen of the phone.<p>
 * Instances of this class are a bit stricter as they need to know how big the screen is before they can be positioned.
 */
public class TouchZone
{
	/**
	 * Fractions of the view size, in the range 0 to 1 for on-screen zones.
	 */
	private float pLeft, pTop, pRight, pBottom;
	private Object tag;
	private RectF rect;

	/**
	 * Call this when resizing screen.
	 */
	public void setSize(int width, int height)
	{
		// Must run before contains or draw, which use rect. With pLeft 0.25 and width 800, left is
		// 200.
		rect = new RectF(pLeft * width, pTop * height, pRight * width, pBottom * height);
	}
	
	/**
	 * Create a <b>Touch Zone</b> describing a zone on a background image, that can be tapped by the user.
	 * @param percentLeft The left part of the zone from the left side of the screen.
	 * @param percentTop The top part of the zone from the top of the screen.
	 * @param percentRight The right part of the zone from the left side of the screen.
	 * @param percentBottom The bottom part of the zone from the top of the screen.
	 * @param tag An object that is associated with this zone.
	 * @see #getTag()
	 * @see #contains(float, float)
	 */
	public TouchZone(double percentLeft, double percentTop, double percentRight, double percentBottom, Object tag)
	{
		// Percentages become fractions: 25 becomes 0.25.
		pLeft = (float) (percentLeft / 100d);
		pTop = (float) (percentTop / 100d);
		pRight = (float) (percentRight / 100d);
		pBottom = (float) (percentBottom / 100d);
		// The tag is never null, so any hit yields a non-null tag in TouchZoneImage.
		this.tag = tag == null ? "" : tag;
	}

	/**
	 * Get the object that is associated with this touch zone.
	 */
	public Object getTag() { return tag; }
	
	/**
	 * Interface to be implemented by components that want to be able to take input from the background.
	 * @see TouchZoneImage
	 */
	public interface TouchZoneUser
	{
		/**
		 * This method is called when the user performs a tap gesture in a touch zone.
		 * @param tag The tag associated with the Touch Zone that the user tapped.
		 */
		public void onTouchZoneTapped(Object tag);
	}

	/**
	 * @return True if this touch zone rectangle contains (x, y).
	 * @see RectF#contains(float, float)
	 */
	public boolean contains(float x, float y)
	{
		return rect.contains(x, y);
	}

	/**
	 * Helper method to draw this rectanglular touch zone on a canvas.
	 */
	public void draw(Canvas canvas, Paint paint)
	{
		canvas.drawRect(rect, paint);
	}
}
