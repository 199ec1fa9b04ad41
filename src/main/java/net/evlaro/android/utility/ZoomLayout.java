/*
 * Lets the user pinch-zoom and drag the first child view. Every constructor installs a touch
 * listener that tracks the drag mode and offsets and passes each event to a ScaleGestureDetector,
 * whose onScale callback updates the shared scale field. After any event seen in drag or zoom
 * mode, the listener clamps the offsets and applyTransform writes the scale, width and translation
 * onto the child and its parent.
 */
package net.evlaro.android.utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class ZoomLayout extends LinearLayout implements ScaleGestureDetector.OnScaleGestureListener
{
	private enum TouchMode
	{
		NONE, DRAG, ZOOM
	}

	private TouchMode mode = TouchMode.NONE;
	private float scale = 1;
	private float lastScaleFactor = 0;

	private float startX = 0f;
	private float startY = 0f;
	private float translateX = 0f;
	private float translateY = 0f;
	private float prevTranslateX = 0f;
	private float prevTranslateY = 0f;

	public ZoomLayout(Context context)
	{
		super(context);
		init(context);
	}

	public ZoomLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public ZoomLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * The scale applied in applyTransform is divided by this count, and the parent's width is
	 * multiplied by it.
	 */
	private int getCount()
	{
		return (((ViewGroup) getContent().getParent()).getChildCount());
	}

	private void applyTransform()
	{
		final float finalScale = scale;
		// Debug text is built but not logged
		final String debugMessage = "@@@@@ scale=" + finalScale / getCount() + " " + getCount() + ", " + getContent().getWidth();
		getContent().setScaleX(scale / getCount());
		getContent().setScaleY(scale / getCount());

		// Sets the parent's width to content width times scale times child count, e.g. width 300,
		// scale 2 and two children give 1200 pixels, while the height wraps its content.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (getContent().getWidth() * finalScale * getCount()), FrameLayout.LayoutParams.WRAP_CONTENT);
		((LinearLayout) getContent().getParent()).setLayoutParams(params);
		getContent().setTranslationX(translateX);
		getContent().setTranslationY(translateY);
	}

	private View getContent()
	{
		return getChildAt(0);
	}

	private void init(Context context)
	{
		final ScaleGestureDetector detector = new ScaleGestureDetector(context, this);
		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent ev)
			{
				final int action = ev.getAction();
				switch (action & MotionEvent.ACTION_MASK)
				{
					// A drag starts only when zoomed in; subtracting the previous offset from the
					// touch point makes the next moves continue from where the last drag ended.
					case MotionEvent.ACTION_DOWN :
						if (scale > 1f)
						{
							mode = TouchMode.DRAG;
							startX = ev.getX() - prevTranslateX;
							startY = ev.getY() - prevTranslateY;
						}
						break;
					case MotionEvent.ACTION_MOVE :
						if (mode == TouchMode.DRAG)
						{
							translateX = ev.getX() - startX;
							translateY = ev.getY() - startY;
						}
						break;
					case MotionEvent.ACTION_UP :
						mode = TouchMode.NONE;
						prevTranslateX = translateX;
						prevTranslateY = translateY;
						break;
					case MotionEvent.ACTION_POINTER_UP :
						mode = TouchMode.DRAG;
						break;
					case MotionEvent.ACTION_POINTER_DOWN :
						mode = TouchMode.ZOOM;
						break;
				}
				detector.onTouchEvent(ev);

				// Stops the parent from intercepting the gesture and bounds each offset to half
				// the extra scaled size, e.g. width 400 at scale 2 gives a maxDx of 200.
				if ((mode == TouchMode.DRAG && scale >= 1) || mode == TouchMode.ZOOM)
				{
					getParent().requestDisallowInterceptTouchEvent(true);
					final float maxDx = (getContent().getWidth() - (getContent().getWidth() / scale)) / 2 * scale;
					final float maxDy = (getContent().getHeight() - (getContent().getHeight() / scale)) / 2 * scale;
					translateX = Math.min(Math.max(translateX, -maxDx), maxDx);
					translateY = Math.min(Math.max(translateY, -maxDy), maxDy);
					translateX = translateX;
					// Debug text is built but not logged
					final String debugMessage = "Width: " + getContent().getWidth() + ", scale " + scale + ", dx " + translateX + ", dy " + translateY + ", max " + maxDx;
					applyTransform();
				}
				return (true);
			}
		});
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector)
	{
		float scaleFactor = detector.getScaleFactor();
		// Debug text is built but not logged
		final String debugMessage = "onScale" + scaleFactor;
		// A factor is applied only when no earlier factor is stored or its sign matches the stored
		// one; otherwise the stored factor is reset and this event is skipped.
		if (lastScaleFactor == 0 || (Math.signum(scaleFactor) == Math.signum(lastScaleFactor)))
		{
			scale *= scaleFactor;
			// Keeps zoom between 1x and 4x, e.g. 3.5 times 1.5 gives 5.25, which is cut to 4.
			scale = Math.max(1f, Math.min(scale, 4f));
			lastScaleFactor = scaleFactor;
		}
		else
			lastScaleFactor = 0;
		return (true);
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector)
	{
		return (true);
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector)
	{
		// Clears the mode after a pinch, so later moves do not pan until a new ACTION_DOWN starts
		// a drag.
		mode = TouchMode.NONE;
	}
}
