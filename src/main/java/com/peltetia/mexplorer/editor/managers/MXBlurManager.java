package com.peltetia.mexplorer.editor.managers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * Pixelates the screen's doubled screenshot once and hands each blur the pixelated part under its
 * rect, at its opacity.
 */
public class MXBlurManager {

	private Bitmap _mainBitmap;
	/** The screenshot shrunk to one pixel per block; drawn back without filtering it shows blocks. */
	private Bitmap _pixelatedBitmap;
	private int _blockSize;
	private float _defaultOpacity = 1.0f;

	public MXBlurManager(Context context) {
		_blockSize = MXUtils.convertDpToPixel(context, 8);
	}

	/**
	 * The main bitmap stays the caller's; cleanData drops the pixelated copy made from it.
	 */
	public void setMainBitmap(Bitmap bitmap) {
		_mainBitmap = bitmap;
	}

	/**
	 * The opacity for a blur that has none of its own.
	 */
	public void setDefaultOpacity(float opacity) {
		_defaultOpacity = opacity;
	}

	public void cleanData() {
		MXDrawUtils.recycleBitmap(_pixelatedBitmap);
		_pixelatedBitmap = null;
		_mainBitmap = null;
	}

	/**
	 * The pixelated screenshot under rect (bitmap pixels, sorted here), with opacity in percent,
	 * or the default opacity when it is 0. Parts outside the screenshot stay transparent. Null for
	 * an empty rect.
	 */
	public Bitmap cropBlurBitmapWithRect(int opacity, RectF rect) {
		RectF r = new RectF(rect);
		r.sort();
		int width = Math.round(r.width());
		int height = Math.round(r.height());
		if (width < 1 || height < 1) {
			return null;
		}
		if (_pixelatedBitmap == null) {
			_pixelatedBitmap = Bitmap.createScaledBitmap(_mainBitmap, Math.max(1, _mainBitmap.getWidth() / _blockSize),
					Math.max(1, _mainBitmap.getHeight() / _blockSize), true);
		}
		Bitmap crop = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(crop);
		canvas.translate(-r.left, -r.top);
		canvas.scale((float) _mainBitmap.getWidth() / _pixelatedBitmap.getWidth(), (float) _mainBitmap.getHeight() / _pixelatedBitmap.getHeight());
		Paint paint = new Paint();
		paint.setAlpha(Math.round(255 * (opacity > 0 ? opacity / 100f : _defaultOpacity)));
		canvas.drawBitmap(_pixelatedBitmap, 0, 0, paint);
		return crop;
	}
}
