/*
 * Hosts the screens leading to a new session: sign-in, project choice and session setup, each a
 * MXBaseFragment swapped into one container. On a fresh start, decideFirstFragment reads MXConfigs
 * to pick the first screen. The public callbacks then advance the flow, and the last one notifies
 * MXService and closes the activity. _currentFragment tracks the fragment most recently pushed and
 * is saved and restored with the instance state. The header bar and its buttons are exposed so
 * fragments can set the title and actions. On tablets, a touch outside the main view closes the
 * activity.
 */
package com.peltetia.mexplorer.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.fragment.MXBaseFragment;
import com.peltetia.mexplorer.app.fragment.MXLoginFragment;
import com.peltetia.mexplorer.app.fragment.MXProjectSelectionFragment;
import com.peltetia.mexplorer.app.fragment.MXSessionFragment;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXMessage;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;

/**
 * Activity hosting the login, project selection and session creation fragments.
 */
public class MXCreateSessionActivity extends MXBaseActivity {

	View _rootView;
	RelativeLayout _mainView, _headerBar, _contentView;
	TextView _titleTextView;
	Button _leftButton, _rightButton;
	FrameLayout _fragmentContent;
	/**
	 * Set by pushFragment and restored from saved state. onBackPressed checks its type to decide
	 * whether to finish directly.
	 */
	MXBaseFragment _currentFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.mx_create_session_activity_layout);
		
		_rootView = findViewById(R.id.rootView);
		_mainView = (RelativeLayout) findViewById(R.id.mainView);
		_headerBar = (RelativeLayout) findViewById(R.id.headerBar);
		_contentView = (RelativeLayout) findViewById(R.id.contentView);
		_titleTextView = (TextView) findViewById(R.id.titleTextView);
		_leftButton = (Button) findViewById(R.id.leftButton);
		_leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left header button acts as back: it pops one entry, or finishes the activity
				// when one entry or none is left.
				popFragment();
			}
		});
		_rightButton = (Button) findViewById(R.id.rightButton);
		
		_fragmentContent = (FrameLayout) findViewById(R.id.fragmentContent);
		
		// On tablets the header gets the rounded-corner shape from the current theme attribute.
		if(MXUtils.isTabletDevice()) {
			int titleBarResourceId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
			_headerBar.setBackgroundResource(titleBarResourceId);

			_rootView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// A touch outside the main view closes the activity.
					if(!MXUtils.isPointInsideView(event.getRawX(), event.getRawY(), _mainView)) {
						finish();
						return true;
					}
					return false;
				}
			});
		}
		
		// Only a fresh start chooses a fragment. After recreation, the FragmentManager restores
		// the shown fragments itself, and only the reference is fetched back under the key written
		// in onSaveInstanceState.
		if(savedInstanceState == null) {
			decideFirstFragment();
		} else {
			_currentFragment = (MXBaseFragment) getFragmentManager().getFragment(savedInstanceState, "save_fragment");
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Uses the same key that onCreate reads back.
		getFragmentManager().putFragment(outState, "save_fragment", _currentFragment);
		super.onSaveInstanceState(outState);
	}
	
	/*******************************************************************************************
	 * Fragment
	 ******************************************************************************************/		
	/**
	 * Decide login, project selection or session as the first fragment.
	 */
	void decideFirstFragment() {

		MXHotspot.sharedInstance().closeHotspot(false);
		
		MXConfigs config = MXConfigs.sharedInstance();
		
		String eXplorerHost = config.geteXplorerHost();
		
		String qTestHost = config.getqTestHost();
		
		MXEnum.MXLoginMode loginMode = config.getLoginMode();
		
		// In MXLoginModeGuess only a stored token is needed. The other mode needs the username,
		// password and both hosts. Any missing value shows login as the root screen, with no
		// back-stack entry.
		if(loginMode == MXEnum.MXLoginMode.MXLoginModeGuess) {
			
			String token = config.getToken();
			if(TextUtils.isEmpty(token)) {
				pushFragment(new MXLoginFragment(), false, false);
				return;
			}
		} else {
			
			String username = config.getqTestUsername();
			String password = config.getqTestPassword();
			
			if(TextUtils.isEmpty(username) || TextUtils.isEmpty(password) || TextUtils.isEmpty(eXplorerHost) || TextUtils.isEmpty(qTestHost)) {
				pushFragment(new MXLoginFragment(), false, false);
				return;
			}
		}
		
		MXProject project = config.getProject();
		// A project whose settings were never fetched (its time type is missing) is picked from
		// the list, which checks its permission and stores its settings.
		if(project == null || MXDataManager.sharedInstance().timeTypeOfProject(project.projectId) == null) {
			// Pushed with isPush true, so this first screen is one back-stack entry and a back
			// action finishes the activity under the count rule.
			pushFragment(new MXProjectSelectionFragment(), false, true);
		} else {
			pushFragment(new MXSessionFragment(), false, true);
		}
	}
	
	/**
	 * Replaces the container content with the fragment, tagged by its simple class name. isSlide
	 * adds right-to-left enter and exit animations, reversed on pop. isPush records the
	 * transaction so back returns to the previous fragment. The outgoing fragment's keyboard is
	 * hidden first.
	 */
	public void pushFragment(MXBaseFragment fragment, boolean isSlide, boolean isPush) {
		FragmentManager mFragmentManager = getFragmentManager();		
		
		if(_currentFragment != null)
			_currentFragment.hideKeyboard();
		
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if(isSlide) {
			ft.setCustomAnimations(R.animator.mx_fragment_slide_right_enter,
														 R.animator.mx_fragment_slide_left_exit,
														 R.animator.mx_fragment_slide_left_enter,
														 R.animator.mx_fragment_slide_right_exit);
		}
        ft.replace(R.id.fragmentContent, fragment, fragment.getClass().getSimpleName());
        
        // Updated before commit, which runs asynchronously, so the reference already names the new
        // fragment while the transaction is pending.
        _currentFragment = fragment;
        if(isPush) {
        	ft.addToBackStack(null);
        }
        ft.commit();
	}
	
	public void popFragment() {
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		
		// With one entry or none, popping would leave nothing useful, so the activity closes. For
		// example, after login and project selection the count is 1, because only the session push
		// was recorded, so back closes the activity.
		if(count <= 1) {
			fm.popBackStack();
			finish();
		} else {
			fm.popBackStack();
		}		
	}

	@Override
	public void onBackPressed() {
		
		// The session screen always closes the activity on back, whatever the stack holds.
		// Otherwise the same count rule as popFragment applies, and with two or more entries the
		// framework pops the top one.
		if(_currentFragment != null) {
			if(_currentFragment instanceof MXSessionFragment) {
				_currentFragment = null;
				finish();
				return;
			}
		}
		FragmentManager fm = getFragmentManager();
		int count = fm.getBackStackEntryCount();
		
		if(count <= 1) {
			_currentFragment = null;
			finish();
		} else {
			super.onBackPressed();
		}
	}
	
	public Button getLeftButton() {
		return _leftButton;
	}

	public Button getRightButton() {
		return _rightButton;
	}
	
	public TextView getTitleTextView() {
		return _titleTextView;
	}

	public RelativeLayout getTitleBar() {
		return _headerBar;
	}
	
	public void transparentTitleBar() {
		// firstLine and secondLine are faded with alpha rather than removed, so the layout does
		// not shift; showTitleBar restores them.
		_headerBar.setBackgroundColor(Color.TRANSPARENT);
		View view1 = _headerBar.findViewById(R.id.firstLine);
		if(view1 != null) {
			view1.setAlpha(0);
		}
		View view2 = _headerBar.findViewById(R.id.secondLine);
		if(view2 != null) {
			view2.setAlpha(0);
		}
	}
	
	public void showTitleBar() {
		View view2 = _headerBar.findViewById(R.id.secondLine);
		if(view2 != null) {
			view2.setAlpha(1);
		}
		View view1 = _headerBar.findViewById(R.id.firstLine);
		if(view1 != null) {
			view1.setAlpha(1);
		}
		
		// Phones use the plain title bar color attribute. Tablets keep the rounded shape and hide
		// firstLine.
		if(!MXUtils.isTabletDevice()) {
			int resourceId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_title_bar_color);
			_headerBar.setBackgroundResource(resourceId);
		} else {
			int titleBarResourceId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_shape_corner_title_bar);
			_headerBar.setBackgroundResource(titleBarResourceId);
			
			view1.setVisibility(View.GONE);
		}
	}
	
	
	/*******************************************************************************************
	 * Callback
	 ******************************************************************************************/
	
	public void didLoginFinished() {
		// Not added to the back stack, so back from the next screens never returns to login.
		pushFragment(new MXProjectSelectionFragment(), true, false);
	}
	
	public void didProjectSelectionFinished() {
		// Recorded on the back stack with the slide animation.
		pushFragment(new MXSessionFragment(), true, true);
	}
	
	public void didCreateNewSessionFinished() {
		// Notify MXService that a new session was created
		sendMessage(MXMessage.MSG_SESSION_ACTIVITY_CREATE);
		finish();
	}
}
