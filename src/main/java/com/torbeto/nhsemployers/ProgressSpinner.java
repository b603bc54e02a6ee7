/*
 * Draws a bitmap rotating at a constant rate while active, scaled to a square that fits inside the
 * padding. Redraws come from onDraw posting an invalidate runnable about every 16 ms, so the
 * animation runs only as long as the view keeps being drawn. activate() shows the view and starts
 * the loop. Any visibility other than VISIBLE removes pending redraws and clears the active flag.
 */
package com.torbeto.nhsemployers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view to supply a progress spinner, using the supplied bitmap. Be sure to start the spinner using {@link #activate()}. Ends by calling {@link #terminate()}.
 */
public class ProgressSpinner extends View
{
	/**
	 * Angle in degrees, accumulated without wrapping.
	 */
	private float rotationAngle;
	private long lastDrawTime;
	private boolean initialised, active;
	private Bitmap bitmap, source;
	private Handler handler;
	private Paint paint;
	private int size;

	/**
	 * 360 degrees per 1000 ms is one turn per second; for example, a 16 ms gap between frames adds
	 * 5.76 degrees.
	 */
	private final float SPEED = 360f / 1000f;
	private Runnable drawRunnable = new Runnable() { @Override public void run()
	{
		invalidate();
	} };

	public ProgressSpinner(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		constructorHelper(context);
	}

	public ProgressSpinner(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		constructorHelper(context);
	}

	public ProgressSpinner(Context context)
	{
		super(context);
		constructorHelper(context);
	}

	/**
	 *  Call this to make the spinner spin
	 */
	public void activate()
	{
		setVisibility(VISIBLE);
		active = true;
		invalidate();
	}

	/**
	 * Call this to stop the spinner spinning.
	 */
	public void terminate()
	{
		setVisibility(GONE);
	}

	private void terminateSpecial()
	{
		handler.removeCallbacks(drawRunnable);
		active = false;
		invalidate();
	}

	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		// Routing the stop through setVisibility means that hiding the view by any path, not only
		// terminate(), halts the redraw loop.
		if (visibility != VISIBLE) { terminateSpecial(); }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// New measurements can change the size, so the scaled bitmap is rebuilt on the next draw.
		initialised = false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (isInEditMode()) { canvas.drawColor(Color.RED); return; }

		if (!initialised)
		{
			size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
					getHeight() - getPaddingTop() - getPaddingBottom());
			// The square side is the smaller of the padded width and height.
			bitmap = Bitmap.createScaledBitmap(source, size, size, false);
			// Resetting the clock here stops the first frame from jumping by the time elapsed
			// since construction.
			lastDrawTime = SystemClock.elapsedRealtime();
			initialised = true;
		}

		// An inactive spinner draws nothing and posts no further frame, which ends the loop.
		if (!active) { return; }
		
		long now = SystemClock.elapsedRealtime();
		// The angle advances by elapsed real time rather than by frame count, so the speed stays
		// constant when frames are delayed.
		rotationAngle += (now - lastDrawTime) * SPEED;
		lastDrawTime = now;

		canvas.save();
		canvas.rotate(rotationAngle, size / 2f, size / 2f);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();

		// 1/60 s is 16.67 ms, truncated to 16; each draw schedules the next one.
		handler.postDelayed(drawRunnable, (long) (1f / 60f * 1000f));
	}
	
	private void constructorHelper(Context context)
	{
		source = BitmapFactory.decodeResource(context.getResources(), R.drawable.progress_spinner);
		// Handler() binds to the Looper of the constructing thread, which the posted redraws run
		// on.
		handler = new Handler();

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setFilterBitmap(true);
	}
}
