/*
 * Splash screen with a fullscreen theme. Each time it starts, it fades its main view from opaque
 * to transparent over 800 ms, then closes itself when the fade ends.
 */
package com.peltetia.mexplorer.app;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.util.MXEnum;

public class MXFlashActivity extends MXBaseActivity implements Animation.AnimationListener {
	View mainView;
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.mx_flash_layout);
			
			mainView = findViewById(R.id.mainView);
	}
	
	/**
	 * Replaces the base theme choice entirely, so the base class's transparent window background
	 * is not set here. Light or dark still follows the same MXConfigs setting.
	 */
	@Override
	public void setMXTheme() {
		if(MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
			setTheme(R.style.MXTheme_Light_Fullscreen);
		} else {
			setTheme(R.style.MXTheme_Dark_Fullscreen);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(800);
		// setFillAfter keeps the view transparent after the fade instead of snapping back to
		// opaque before finish takes effect.
		anim.setFillAfter(true);
		anim.setAnimationListener(this);
		mainView.startAnimation(anim);
	}
	
	/*******************************************************************************************
	 * AnimationListener Methods
	 ******************************************************************************************/
	@Override
	public void onAnimationEnd(Animation animation) {
		// The end of the fade is the only trigger that closes this screen.
		finish();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}
}
