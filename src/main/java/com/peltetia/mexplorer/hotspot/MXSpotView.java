/*
 * A RelativeLayout with a hotspot background that centers a clock label. The label shows a count
 * of seconds as HH:MM:SS, and its colour and visibility follow the static status of MXHotspot. The
 * nested single-line text view shrinks its own font one pixel per measure pass while its last line
 * is still ellipsized.
 */
package com.peltetia.mexplorer.hotspot;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;

import java.text.DecimalFormat;

public class MXSpotView extends RelativeLayout{

	TextView _clockText;
			
	public MXSpotView(Context context) {
		super(context);
		this.setBackgroundResource(R.drawable.dark_hotspot);
		_clockText = new MXSingleLineTextView(this.getContext());
		_clockText.setTextColor(Color.RED);
		_clockText.setTextSize(16);
		_clockText.setGravity(Gravity.CENTER);
		// Layout params take pixels, so the label is 10 pixels narrower than MXHotspot.BUTTON_SIZE
		// and as tall as its text.
		LayoutParams params = new LayoutParams(MXHotspot.BUTTON_SIZE-10, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		this.addView(_clockText, params); 
		// The label starts as 00:00:00 and stays hidden until updateSpotState shows it.
		updateTime(0);
		_clockText.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Splits a second count into fields, for example 3725 gives hour 1, minute (3725 - 3600) / 60
	 * = 2 and sec 5, shown as "01:02:05". The "00" pattern sets only a minimum of two digits, so
	 * 100 hours or more prints three hour digits.
	 */
	public void updateTime(int time)
	{
		//update time
		int hour = time / 3600;
		int minute = (time - hour * 3600) / 60;
		int sec = time - hour * 3600 - minute * 60;
		DecimalFormat formatter = new DecimalFormat("00");
		String clockTxt = formatter.format(hour) + ":" + formatter.format(minute) + ":" + formatter.format(sec);
		_clockText.setText(clockTxt);
	}
	
	public void updateSpotState()
	{
		// Recording shows red text, Stopping shows gray text, and every other status hides the
		// label.
		switch (MXHotspot.status) {
		case Recording:
			_clockText.setTextColor(Color.RED);
			_clockText.setVisibility(View.VISIBLE);
			break;
		case Stopping:
			_clockText.setTextColor(Color.GRAY);
			_clockText.setVisibility(View.VISIBLE);
			break;
		default:
			_clockText.setTextColor(Color.GRAY);
			_clockText.setVisibility(View.INVISIBLE);
			break;
		}			
	}
	
	public static class MXSingleLineTextView extends TextView {
		  public MXSingleLineTextView(Context context, AttributeSet attrs, int defStyle) {
		    super(context, attrs, defStyle);
		    this.setSingleLine();
		    this.setEllipsize(TextUtils.TruncateAt.END);
		  }

		  public MXSingleLineTextView(Context context, AttributeSet attrs) {
		        super(context, attrs);  
		        this.setSingleLine();
		        this.setEllipsize(TextUtils.TruncateAt.END);
		  }

		  public MXSingleLineTextView(Context context) {
		        super(context);
		        this.setSingleLine();
			    this.setEllipsize(TextUtils.TruncateAt.END);
		  }

		  /**
		   * If the last laid-out line was cut with an ellipsis, the size drops by one pixel and
		   * measure runs again, which calls this method again, so shrinking repeats while the text
		   * still does not fit.
		   */
		  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			  super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			  Layout layout = getLayout();
			  if(layout != null){
				  int lines = layout.getLineCount();
				  if(lines > 0){
					  int ellipsisCount = layout.getEllipsisCount(lines-1);
					  if(ellipsisCount > 0){
						  float textSize = this.getTextSize();
						  // getTextSize returns pixels, so the unit must be PX; the one-argument
						  // setTextSize would read the value as sp.
						  this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
						  this.measure(widthMeasureSpec, heightMeasureSpec);
					  }
				  }
			  }
		  }
		}

}
