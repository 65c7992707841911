package com.rennetix.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The signature pad: a finger draws strokes on it. Its listener hears true once something is drawn
 * and false after clear().
 */
public class MSignature extends View {
	private final Path path = new Path();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnSignatureListener listener;

	public MSignature(Context context) {
		super(context);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(5f);
	}

	public void registerOnSignatureListener(OnSignatureListener listener) {
		this.listener = listener;
	}

	public void clear() {
		path.reset();
		invalidate();
		if (listener != null) {
			listener.onSignature(false);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawPath(path, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			path.moveTo(event.getX(), event.getY());
		} else {
			path.lineTo(event.getX(), event.getY());
			if (listener != null) {
				listener.onSignature(true);
			}
		}
		invalidate();
		return true;
	}
}
