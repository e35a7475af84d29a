package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * A round button: a faint disc, with a ring while selected. Subclasses draw their content over it
 * in onDraw, inside _drawRect or the circle of _width × _height.
 */
public class MXCircleButton extends Button {
	int _width;
	int _height;
	Rect _drawRect;
	Bitmap _bitmap;
	Paint _paint;

	public MXCircleButton(Context context) {
		super(context);
		init();
	}

	public MXCircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXCircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs from every constructor. Subclasses override it with default access and call super
	 * first.
	 */
	void init() {
		_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// The circle is drawn in onDraw, so the rectangular button background is dropped.
		setBackgroundColor(Color.TRANSPARENT);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		_width = w;
		_height = h;
	}

	/**
	 * The disc and ring go under the button's text. _paint is left opaque, because subclasses
	 * draw bitmaps with it afterwards.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		float ring = MXUtils.convertDpToPixel(getContext(), 2);
		float radius = Math.min(_width, _height) / 2f - ring / 2;
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(0x40808080);
		canvas.drawCircle(_width / 2f, _height / 2f, radius, _paint);
		if (isSelected()) {
			_paint.setStyle(Paint.Style.STROKE);
			_paint.setStrokeWidth(ring);
			_paint.setColor(getResources().getColor(R.color.mx_dark_text_highlight));
			canvas.drawCircle(_width / 2f, _height / 2f, radius, _paint);
		}
		_paint.setStyle(Paint.Style.FILL);
		_paint.setColor(Color.BLACK);
		super.onDraw(canvas);
	}

	/**
	 * A copy of the bitmap cut to the largest circle it holds; the source is left as it is.
	 */
	Bitmap getRoundedBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
