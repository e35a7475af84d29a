/*
 * A Button that draws its label through a private TextView inside a centred LinearLayout, instead
 * of using the Button's own text. init builds that pair and sets a default size of 14 and a red
 * colour. The text, colour and size accessors read and write the inner TextView. onDraw measures,
 * lays out and draws the layout over the whole canvas after the Button's own drawing.
 */
package com.peltetia.mexplorer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;

public class MXCircleTextButton extends Button
{
	LinearLayout _linearLayout;
	TextView _textView;

	Paint _paint = new Paint();

	int _textColor;
	int _fontSize;

	public MXCircleTextButton(Context context)
	{
		super(context);
		init();
	}

	public MXCircleTextButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public MXCircleTextButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	void init()
	{
		_linearLayout = new LinearLayout(getContext());
		_linearLayout.setGravity(Gravity.CENTER);

		_textView = new TextView(getContext());
		_textView.setText("Abc");
		_textView.setGravity(Gravity.CENTER);

		_linearLayout.addView(_textView);

		// TextView.setTextSize(float) takes scaled pixels, so 14 means 14sp.
		setFontSize(14);
		setTextColor(getContext().getResources().getColor(R.color.mx_draw_red));
	}

	@Override
	public String getText()
	{
		return _textView.getText().toString();
	}

	/**
	 * TextView.setText(CharSequence) is final, so this is an overload. A call whose argument is
	 * typed CharSequence reaches the Button's own text, not the drawn label.
	 */
	public void setText(String text)
	{
		_textView.setText(text);
	}

	public int getTextColor()
	{
		return _textColor;
	}

	@Override
	public void setTextColor(int textColor)
	{
		// The colour is cached in _textColor so getTextColor returns the int set here.
		_textColor = textColor;
		_textView.setTextColor(_textColor);
	}

	public int getFontSize()
	{
		return _fontSize;
	}

	public void setFontSize(int fontSize)
	{
		_fontSize = fontSize;
		_textView.setTextSize(fontSize);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		// The Button's background is drawn first, so the label that follows sits on top of it.
		super.onDraw(canvas);

		// The inner text layout is not attached to the view tree, so lay it out and draw it by hand
		_linearLayout.measure(canvas.getWidth(), canvas.getHeight());
		_linearLayout.layout(0, 0, canvas.getWidth(), canvas.getHeight());
		_linearLayout.draw(canvas);
	}
}
