/*
 * Shows a record/play button, a clock and a delete button for the audio attached to an MXScreen,
 * and drives that screen's recording and playback from clicks. setScreen must come first: it
 * stores the screen, registers this view as its record delegate and sets the initial icons. Clicks
 * ask the screen to start or stop audio but leave _state alone. The screen reports each new state
 * and duration back through updateRecordState, which redraws the clock on the UI thread. A
 * blinking indicator runs only while recording.
 */
package com.peltetia.mexplorer.editor.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXScreen.MXRecordDelegate;
import com.peltetia.mexplorer.model.MXScreen.MXRecordState;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXLog.LogType;
import com.peltetia.mexplorer.util.MXThemeUtils;

import java.text.DecimalFormat;

public class MXRecordView extends RelativeLayout implements MXRecordDelegate, OnClickListener {
	
	private Button _recordBtn;
	private TextView _clockText;
	private Button _deleteRecordBtn;
	private RelativeLayout _recordTimeView;
	private Button _animationBtn;
	/**
	 * Null until setScreen is called with a screen; onClick dereferences it without a check.
	 */
	private MXScreen _screen;
	/**
	 * Last duration reported by the screen, in milliseconds.
	 */
	private long _totalTimeMilis;
	/**
	 * Mirrors the screen's state; it changes only in the constructors, setScreen and
	 * updateRecordState.
	 */
	private MXRecordState _state;
	
	public MXRecordView(Context context) {
		super(context);
		_state = MXRecordState.StoppingState;
		initView();
	}
	
	public MXRecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		_state = MXRecordState.StoppingState;
		initView();		
	}
	
	public MXRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		_state = MXRecordState.StoppingState;
		initView();
	}
	
	/**
	 * The time panel and delete button start hidden until a screen or a reported duration shows
	 * them; the animation button gets no click listener.
	 */
	void initView() {
		inflate(getContext(), R.layout.mx_record_view_layout, this);
		_recordBtn = (Button) findViewById(R.id.record_btn);
		_clockText = (TextView) findViewById(R.id.tv_clock);
		_deleteRecordBtn = (Button) findViewById(R.id.clear_record_btn);
		_animationBtn = (Button) findViewById(R.id.bt_animation);
		_recordTimeView = (RelativeLayout) findViewById(R.id.rl_record_time);
		_recordTimeView.setVisibility(INVISIBLE);
		_deleteRecordBtn.setVisibility(INVISIBLE);
		_recordBtn.setOnClickListener(this);
		_deleteRecordBtn.setOnClickListener(this);
	}
	
	public void setScreen(MXScreen screen) {
		// A null screen is ignored, so any previous screen stays bound.
		if (screen == null)
			return;
		
		_screen = screen;
		_screen.setRecordDelegate(this);
		stopRecordAnimation();
		_state = MXRecordState.StoppingState;
		
		if (_screen.hasAudioFile()) {
			_recordTimeView.setVisibility(VISIBLE);
			_screen.updateClock();
			int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_start_playing);
	    	_recordBtn.setBackgroundResource(resId);
		} else {
			_totalTimeMilis = 0;
			updateTime(0);
			_recordTimeView.setVisibility(INVISIBLE);
			_deleteRecordBtn.setVisibility(INVISIBLE);
			int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_start_record);
	    	_recordBtn.setBackgroundResource(resId);
		}
	}

	/**
	 * Can be called off the UI thread, so only the fields are set here and the views are changed
	 * in the posted runnable; the cast assumes the view's context is an Activity.
	 */
	@Override
	public void updateRecordState(MXRecordState state, long mSeconds) {
		_state = state;
		_totalTimeMilis = mSeconds;
		
		Activity act = (Activity) getContext();
		act.runOnUiThread(new Runnable() {
            public void run() {
                updateTime(_totalTimeMilis);
            }
        });
	}
	
	protected void updateTime(long totalTimeMilis) {
		this._totalTimeMilis = totalTimeMilis;
		
		// A stopped state means a recording now exists, so delete is offered and the button
		// switches to play.
		if (_state == MXRecordState.StoppingState) {
			_deleteRecordBtn.setVisibility(VISIBLE);
			int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_start_playing);
	    	_recordBtn.setBackgroundResource(resId);
		} else {
			_deleteRecordBtn.setVisibility(INVISIBLE);
		}
		
		// Reveals the clock the first time a positive duration arrives.
		if (_recordTimeView.getVisibility() == INVISIBLE && totalTimeMilis > 0) {
    		_recordTimeView.setVisibility(VISIBLE);
    	}
    	// For 3725000 ms: 3725 s, hourDiv 1, minutes 2, seconds 5, shown as "02:05"; the hour
    	// count is worked out but not displayed.
    	int totalSeconds = (int) (_totalTimeMilis / 1000);
    	int hourDiv = totalSeconds / 3600;
    	int minutes = (totalSeconds - hourDiv * 3600) / 60;
    	int seconds = totalSeconds - hourDiv * 3600 - minutes * 60;
    	
    	DecimalFormat formatter = new DecimalFormat("00"); 
    	String timeString = formatter.format(minutes) + ":" + formatter.format(seconds);
		_clockText.setText(timeString);
	}

	@Override
	public void onClick(View v) {
		if (v.equals(_deleteRecordBtn)) {
			// The views are reset only when the screen reports that the delete succeeded.
			if (_screen.deleteRecordFile()) {
				updateTime(0);
				_recordTimeView.setVisibility(INVISIBLE);
				_deleteRecordBtn.setVisibility(INVISIBLE);
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_start_record);
				_recordBtn.setBackgroundResource(resId);
			} else {
				MXLog.Log(LogType.General, "Could not delete record file");
			}
		} else if (v.equals(_recordBtn)) {
			// Each case only swaps the icon and calls the screen; the new state arrives later
			// through updateRecordState.
			switch (_state) {
			case StoppingState:
				// When stopped, an existing file means play it, otherwise start a new recording.
				if (_screen.hasAudioFile()) {
					int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_stop_playing);
					_recordBtn.setBackgroundResource(resId);
					_screen.startPlayingAudio();
				} else {
					int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_stop_record);
			    	_recordBtn.setBackgroundResource(resId);

			    	_recordTimeView.setVisibility(VISIBLE);
			    	_deleteRecordBtn.setVisibility(INVISIBLE);
			    	_screen.startRecordingAudio();
			    	startRecordAnimation();
				}
		    	break;
			case RecordingState:
				int resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_start_playing);
		    	_recordBtn.setBackgroundResource(resId);
		    	_screen.stopRecordingAudio();
		    	stopRecordAnimation();
				break;
			case PlayingState:
				// Reuses resId, which is declared in the RecordingState case and stays in scope
				// for the whole switch.
				resId = MXThemeUtils.getDefaultResourceIdByAttribute(getContext(), R.attr.mx_btn_start_playing);
		    	_recordBtn.setBackgroundResource(resId);
		    	_screen.stopPlayingAudio();
				break;
			default:
				break;
			}
		}
	}
	
	void startRecordAnimation() {
		// Clearing first keeps a second start from stacking another animation on the button.
		_animationBtn.clearAnimation();
  		// Fades from opaque to transparent in 600 ms, then reverses, so one blink lasts 1200 ms
  		// and repeats until cleared.
  		AlphaAnimation anim = new AlphaAnimation(1,0);
  		anim.setRepeatCount(Animation.INFINITE);
  		anim.setRepeatMode(Animation.REVERSE);
  		anim.setDuration(600);
  		anim.setAnimationListener(new AnimationListener() {
  			@Override
  			public void onAnimationStart(Animation animation) {
  				_animationBtn.setVisibility(View.VISIBLE);
  			}

  			@Override
  			public void onAnimationRepeat(Animation animation) {}

  			@Override
  			public void onAnimationEnd(Animation animation) {
  				_animationBtn.setVisibility(View.GONE);
  			}
  		});
  		_animationBtn.startAnimation(anim);
	}
	
	void stopRecordAnimation() {
		_animationBtn.clearAnimation();
  		_animationBtn.setVisibility(View.GONE);
	}

}
