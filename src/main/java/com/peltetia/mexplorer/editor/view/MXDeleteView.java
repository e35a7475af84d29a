package com.peltetia.mexplorer.editor.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * A trash can shown while a shape is dragged. It pulses while dropping the shape would delete it.
 */
public class MXDeleteView extends View {

	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MXDeleteView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Starts the pulse, unless it is already running: the editor calls this on every move.
	 */
	public void startAnimation() {
		if (getAnimation() == null) {
			Animation pulse = new ScaleAnimation(1, 1.25f, 1, 1.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			pulse.setDuration(300);
			pulse.setRepeatCount(Animation.INFINITE);
			pulse.setRepeatMode(Animation.REVERSE);
			startAnimation(pulse);
		}
	}

	public void stopAnimation() {
		clearAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(0x99000000);
		canvas.drawCircle(w / 2, h / 2, Math.min(w, h) / 2, _paint);
		// The lid with its handle, and the can.
		_paint.setStyle(Paint.Style.STROKE);
		_paint.setStrokeWidth(Math.min(w, h) / 16);
		_paint.setColor(Color.WHITE);
		canvas.drawLine(w * 0.3f, h * 0.32f, w * 0.7f, h * 0.32f, _paint);
		canvas.drawRect(w * 0.43f, h * 0.25f, w * 0.57f, h * 0.32f, _paint);
		canvas.drawRect(w * 0.35f, h * 0.38f, w * 0.65f, h * 0.72f, _paint);
	}
}
