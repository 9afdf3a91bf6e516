/*
 * Keeps both thumb positions as fractions from 0 to 1. It converts them to pixels for drawing and
 * touch, and to values in the absolute range for the listener. A touch picks the nearer thumb on
 * down and moves it on each move, never letting it pass the other thumb. The drag ends on up.
 */
package com.mivoLix.taryfikator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * A bar with two thumbs that pick a range between an absolute minimum and maximum. The listener
 * hears the chosen values while a thumb is dragged (refresh false, when notifyWhileDragging is
 * set) and once more when it is let go (refresh true).
 */
public class RangeSeekBar<T extends Number> extends View {

	/**
	 * The track is inset by this radius at both ends so that a thumb at 0 or 1 is still fully
	 * drawn, and the view is three radii tall.
	 */
	private static final int THUMB_RADIUS = 16;
	private final double absoluteMin, absoluteMax;
	/**
	 * Fractions of the track; normalizedMin <= normalizedMax holds after every move.
	 */
	private double normalizedMin = 0d, normalizedMax = 1d;
	private boolean notifyWhileDragging = false;
	/**
	 * Null while no drag is in progress; true for the left thumb, false for the right.
	 */
	private Boolean draggingMin;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The label shows the range; the listener writes it.
	 */
	public RangeSeekBar(T absoluteMin, T absoluteMax, Context context, TextView label) {
		super(context);
		this.absoluteMin = absoluteMin.doubleValue();
		this.absoluteMax = absoluteMax.doubleValue();
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	private double toValue(double normalized) {
		// E.g. min 0, max 500 and fraction 0.4 give 200.
		return absoluteMin + normalized * (absoluteMax - absoluteMin);
	}

	private float toX(double normalized) {
		// On a 232-pixel view the track runs from x 16 to 216, so fraction 0.5 lands at 116.
		return (float) (THUMB_RADIUS + normalized * (getWidth() - 2 * THUMB_RADIUS));
	}

	private double toNormalized(float x) {
		double width = getWidth() - 2 * THUMB_RADIUS;
		// Touches beyond either end clamp to 0 or 1, and a view too narrow for a track reports 0
		// instead of dividing by zero or a negative width.
		return width <= 0 ? 0d : Math.min(1d, Math.max(0d, (x - THUMB_RADIUS) / width));
	}

	private void notifyListener(boolean refresh) {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, toValue(normalizedMin), toValue(normalizedMax), refresh);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// The nearer thumb is taken; the left one when both stand on the same spot.
			draggingMin = Math.abs(event.getX() - toX(normalizedMin)) <= Math.abs(event.getX() - toX(normalizedMax));
			// Keeps a scrolling parent from taking the drag away.
			getParent().requestDisallowInterceptTouchEvent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// A move or up with no down on this view first is refused.
			if (draggingMin == null)
				return false;
			double normalized = toNormalized(event.getX());
			// Each thumb is held back by the other, so dragging the left thumb past the right
			// leaves both on the same spot.
			if (draggingMin)
				normalizedMin = Math.min(normalized, normalizedMax);
			else
				normalizedMax = Math.max(normalized, normalizedMin);
			invalidate();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				draggingMin = null;
				notifyListener(true);
			} else if (notifyWhileDragging) {
				notifyListener(false);
			}
			return true;
		default:
			// Cancel and any other action end the drag without telling the listener.
			draggingMin = null;
			return true;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width offered the bar takes 200 pixels; otherwise it takes the offered size,
		// whether exact or a limit.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? 200
				: MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, 3 * THUMB_RADIUS);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float y = getHeight() / 2f;
		paint.setStrokeWidth(6);
		paint.setColor(Color.GRAY);
		canvas.drawLine(THUMB_RADIUS, y, getWidth() - THUMB_RADIUS, y, paint);
		paint.setColor(Color.rgb(0x21, 0x6E, 0xC8));
		canvas.drawLine(toX(normalizedMin), y, toX(normalizedMax), y, paint);
		canvas.drawCircle(toX(normalizedMin), y, THUMB_RADIUS, paint);
		canvas.drawCircle(toX(normalizedMax), y, THUMB_RADIUS, paint);
	}

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, double minValue, double maxValue, boolean refresh);
	}
}
