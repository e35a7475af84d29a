/*
 * Draws a circle button whose face is a bold text label on a colored background. The label sits in
 * a private off-screen LinearLayout. In onSizeChanged that layout is laid out to an inner
 * rectangle, captured from its drawing cache into a bitmap, and drawn by onDraw into _drawRect.
 * Each setter changes the label or background and then calls render, which repeats the capture
 * once a size is known.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.util.MXUtils;

public class MXNoteCircleButton extends MXCircleButton {
	private LinearLayout _linearLayout;
    TextView             _textView;

	public MXNoteCircleButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MXNoteCircleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MXNoteCircleButton(Context context) {
		super(context);
	}
	
    @Override
    void init(){
        super.init();
		_linearLayout = new LinearLayout( getContext() );
		_linearLayout.setGravity(Gravity.CENTER);
        _textView = new TextView( getContext() );
        _textView.setText("T");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        	_textView.setBackground(null);
        } else {
        	_textView.setBackgroundDrawable(null);
        }
        _textView.setGravity( Gravity.CENTER );
        _textView.setTypeface(_textView.getTypeface(), Typeface.BOLD);
        _linearLayout.addView( _textView );
        // These setters run during init; render returns early while _drawRect is null, so the
        // defaults first appear when onSizeChanged captures the label.
        setButtonColor( Color.BLUE );
        setTextColor( Color.WHITE );
        setFontSize( 20 );
    }

    @Override
    public void setTextColor(int color) {
        _textView.setTextColor(color);
        super.setTextColor(color);
        render();
    }


    public void setFontSize(int size){
        // TextView.setTextSize(float) reads its value in scaled pixels, so the default here is 20
        // sp.
        _textView.setTextSize( size );
        render();
    }


    public void setButtonColor(int color){
        _linearLayout.setBackgroundColor( color );
        render();
    }
    
    public void setButtonText(CharSequence text){
        _textView.setText( text );
        render();
    }

    /**
     * Once the button has a size, the text layout is rendered again, so a setter called after
     * layout shows.
     */
    void render() {
        if (_drawRect == null) return;
        // Dropping the old cache makes the next getDrawingCache capture the changed label instead
        // of returning the earlier image.
        _linearLayout.destroyDrawingCache();
        // Passing the current size as both new and old rebuilds the rectangle and bitmap without a
        // real size change.
        onSizeChanged(_width, _height, _width, _height);
        invalidate();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        
        int offsetW = MXUtils.convertDpToPixel(getContext(), 2);
        int offsetH = MXUtils.convertDpToPixel(getContext(), 2);
        
        int _rW = this._width - offsetW*2;
        int _rH = this._height - offsetH*2;
        
        // With offset o this always comes to 2o; for example, a 100 px view at 2 px per dp has o =
        // 4, _rW = 92 and _rL = 8.
        int _rL = (this._width - _rW)/2 + offsetW;
        int _rT = (this._height - _rH)/2 + offsetH;
        
        // Rect takes _rW and _rH as its right and bottom edges, so in that example the rectangle
        // spans 8 to 92 and width() is 84.
        _drawRect = new Rect(_rL, _rT, _rW, _rH);
        // render the text layout off-screen into a bitmap that is drawn inside the circle
        _linearLayout.measure(_drawRect.width(), _drawRect.height()); 
        _linearLayout.layout(0, 0, _drawRect.width(), _drawRect.height()); 
        _linearLayout.setDrawingCacheEnabled(true); 
         
        Bitmap bitmap = Bitmap.createBitmap(_linearLayout.getDrawingCache()); 
        _bitmap = getRoundedBitmap( bitmap );  
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // _bitmap is set in onSizeChanged, and again by the setters once laid out; it is scaled
        // into _drawRect here.
        canvas.drawBitmap( _bitmap, null, _drawRect, _paint );

    }
}
