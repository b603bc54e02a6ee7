package com.torbeto.nhsemployers;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image view that allows for background interaction zones defined in percentage coordinates to be tappable.
 */
public class TouchZoneImage extends ImageView
{
	/**
	 * These values match the fillDirection attribute.
	 */
	private static final int FILL_HORIZONTAL = 1;
	private static final int FILL_VERTICAL = 2;
	public static final int INVALID_TOUCH = -1;

	private Object touchDownInTag;
	private boolean canClick;
	private TouchZone[] touchZones;
	private TouchZone.TouchZoneUser user;
	private int fillDirection;

	/**
	 * The constructor to instanciate this object with.
	 */
	public TouchZoneImage(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.fillDirection);
		// An unset attribute means fill horizontally.
		fillDirection = ta.getInt(R.styleable.fillDirection_fillDirection, FILL_HORIZONTAL);
		ta.recycle();
	}

	/**
	 * Set the user of this component. This object gets called when the user taps a touch zone.
	 * @param user The user to tell if the user taps any touch zones.
	 */
	public void setUser(TouchZone.TouchZoneUser user) {
		this.user = user;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Zones are resized only when the view bounds change.
		if (changed)
		{
			setBitmap(right - left, bottom - top);
			// Layout previews never receive zones, so sizing them there would dereference a null
			// array.
			if (!isInEditMode()) { sizeTouchZones(); }
		}
	}

	private void setBitmap(int viewWidth, int viewHeight)
	{
		// Load background image and calculate the desired size
		Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_main);

		final int obWidth = originalBitmap.getWidth();
		final int obHeight = originalBitmap.getHeight();
		
		int wantedHeight, wantedWidth;
		if (fillDirection == FILL_HORIZONTAL)
		{
			wantedWidth = viewWidth;
			// A 1000x500 bitmap in an 800-wide view gives ratio 2 and height 400.
			float aspectRatio = (float) obWidth / (float) obHeight;
			wantedHeight = (int) (wantedWidth / aspectRatio);
		}
		else
		{
			wantedHeight = viewHeight;
			// A 1000x500 bitmap in a 600-high view gives ratio 0.5 and width 1200.
			float aspectRatio = (float) obHeight / (float) obWidth;
			wantedWidth = (int) (wantedHeight / aspectRatio);
		}

		// Resize image accordingly
		Bitmap newBitmap = Bitmap.createScaledBitmap(originalBitmap, wantedWidth, wantedHeight, true);
		setImageBitmap(newBitmap);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		float x = event.getX();
		float y = event.getY();

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
			touchDownInTag = findTouchIn(x, y);
			// A tap can only start inside a zone.
			canClick = touchDownInTag != null;
			break;

		case MotionEvent.ACTION_CANCEL:
			break;

		case MotionEvent.ACTION_UP:
			if (canClick)
			{
				// Fires on release only if the finger stayed within zones carrying the starting
				// tag. The user must be set first.
				user.onTouchZoneTapped(touchDownInTag);
			}
			break;

		case MotionEvent.ACTION_MOVE:
			if (canClick)
			{
				Object touchNowIn = findTouchIn(x, y);
				// Tags are compared with equals, so a different zone with an equal tag keeps the
				// tap alive.
				if (touchNowIn == null || !touchNowIn.equals(touchDownInTag))
				{
					// Stop the click event
					canClick = false;
				}
			}
			break;
		}
		// Every event is consumed so that MOVE and UP keep arriving after DOWN.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	/**
	 * Add <b>Touch Zones</b> to this component
	 * @param touchZones The array of <b>Touch Zones</b> to have on this object.
	 */
	public void setTouchZones(TouchZone[] touchZones)
	{
		this.touchZones = touchZones;
		// Before the first layout the width is 0, and onLayout sizes the zones later.
		if (getWidth() > 0)
		{
			// I can already determine the size
			sizeTouchZones();
		}
	}
	
	/**
	 * Ask for the screen size and send it into the background zone set
	 */
	private void sizeTouchZones()
	{
		// Zones are positioned against the view's size, not the scaled bitmap's.
		int width = getWidth();
		int height = getHeight();
		for (TouchZone tz : touchZones)
		{
			tz.setSize(width, height);
		}
	}
	
	/**
	 * Get the tag that the user is currently touching on. Returns null if the user is not touching in any zones.
	 */
	private Object findTouchIn(float x, float y)
	{
		// Go and see which zone is being touched
		for (TouchZone tz : touchZones)
		{
			if (tz.contains(x, y))
			{
				return tz.getTag();
			}
		}
		return null;
	}
}
