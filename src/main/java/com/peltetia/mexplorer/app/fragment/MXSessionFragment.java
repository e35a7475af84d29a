/*
 * Lets the user start a session for the configured project, either by picking a planned session
 * fetched from the server or by creating a new one from a title and description. onCreateView
 * builds the views once and clicks the Planned tab, which starts the planned-session request and
 * later fills the shared list that the adapter shows. Picking a row saves the session locally,
 * sets its status to running, then sends an update marked as planned; Create sends a create
 * request instead. Both paths park the session in MXShareReference so the network callbacks can
 * find it, and both end in the activity's didCreateNewSessionFinished. A failed create, status or
 * update request deletes that session locally and clears the shared slot.
 */
package com.peltetia.mexplorer.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXShareReference;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXPlannedSession;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXCreateSessionConnection;
import com.peltetia.mexplorer.network.connection.MXGetPlannedSessionsConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXSetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateSessionConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXLoadingDialog;
import com.peltetia.mexplorer.view.MXTabButtonView;

import java.util.ArrayList;

public class MXSessionFragment extends MXBaseFragment implements 
	                                                              View.OnClickListener, 
	                                                              TextWatcher,
	                                                              TextView.OnEditorActionListener, 
	                                                              AdapterView.OnItemClickListener,
	                                                              MXNetworkActionListener
{
	private MXTabButtonView _tabPlanned;
	private MXTabButtonView _tabCreateNew;
	/**
	 * The two panels the tabs switch between; onClick keeps exactly one of them visible.
	 */
	private RelativeLayout _createNewView;
	private RelativeLayout _plannedSessionView;
	private EditText _titleEditText;
	
	private EditText _descriptionEditText;
	private Button _createButton;
	
	private ProgressBar _indicator;
	private ListView _listView;
	/**
	 * Owned here and handed by reference to _adapter, so clearing and refilling it changes the
	 * rows once the adapter is notified.
	 */
	private ArrayList<MXPlannedSession> _sessionList;
	private PlannedSessionAdapter _adapter;
	
	/**
	 * Read once from MXConfigs when the views are built; null leaves both text fields disabled and
	 * stops planned sessions from loading.
	 */
	private MXProject _project;
	
	private MXLoadingDialog _loadingDialog;
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The views are built and wired only the first time; later calls reuse the cached root
		// view and only refresh the header bar.
		if (_rootView == null) 
		{
			_rootView = inflater.inflate(R.layout.mx_session_fragment_layout, container, false);
			_tabPlanned = (MXTabButtonView)_rootView.findViewById(R.id.tabPlanned);
			_tabCreateNew = (MXTabButtonView)_rootView.findViewById(R.id.tabCreateNew);
			_createNewView = (RelativeLayout)_rootView.findViewById(R.id.createNewView);
			_plannedSessionView = (RelativeLayout)_rootView.findViewById(R.id.plannedSessionView);
			
			_titleEditText = (EditText)_rootView.findViewById(R.id.titleEditText);
			// Both fields start disabled and are enabled below only when a project is configured,
			// so Create cannot become enabled without one.
			_titleEditText.setEnabled(false);
			_titleEditText.addTextChangedListener(this);
			_titleEditText.setOnEditorActionListener(this);
			
			_descriptionEditText = (EditText)_rootView.findViewById(R.id.descriptionEditText);
			_descriptionEditText.setEnabled(false);
			_descriptionEditText.setOnEditorActionListener(this);
			
			_createButton = (Button)_rootView.findViewById(R.id.createButton);
			_createButton.setEnabled(false);
			_createButton.setOnClickListener(this);
			
			_indicator = (ProgressBar)_rootView.findViewById(R.id.indicator);
			_listView = (ListView)_rootView.findViewById(R.id.plannedSessionList);
			_listView.setOnItemClickListener(this);
			_sessionList = new ArrayList<MXPlannedSession>();
			_adapter = new PlannedSessionAdapter(getActivity(), _sessionList);
			_listView.setAdapter(_adapter);
			
			_project = MXConfigs.sharedInstance().getProject();
			if (_project != null) 
			{
				_titleEditText.setEnabled(true);
				_descriptionEditText.setEnabled(true);
				
				String title = MXConfigs.sharedInstance().getSessionTitle();
				// A title saved by an earlier create is filled in, and the description field is
				// shown along with it. Create is enabled by the text watcher once a title is there.
				if (TextUtils.isEmpty(title) == false) 
				{
					_titleEditText.setText(title);
					_descriptionEditText.setVisibility(View.VISIBLE);
				}
			}
			
			_tabPlanned.setTabIconResource(R.drawable.dark_mx_btn_planned_project);
			_tabPlanned.setTabText("Planned Session");
			_tabPlanned.setOnClickListener(this);
			
			_tabCreateNew.setTabIconResource(R.drawable.dark_mx_btn_create_new);
			_tabCreateNew.setTabText("Create New");
			_tabCreateNew.setOnClickListener(this);
						
			// Runs onClick's Planned branch, which shows the planned list and starts loading it
			// unless the tab already reports itself selected.
			_tabPlanned.performClick();
		}
		
		updateHeaderBarButton();
		
		return _rootView;
	}
	
	@Override
	public void hideKeyboard() 
	{
		MXUtils.hideKeyboard(getActivity(), _titleEditText);
		MXUtils.hideKeyboard(getActivity(), _descriptionEditText);
	}
	
	void updateHeaderBarButton()
	{
		// Assumes the host is MXCreateSessionActivity; the cast fails under any other activity.
		MXCreateSessionActivity activity = (MXCreateSessionActivity)getActivity();
		activity.showTitleBar();
		
		int attrId = 0;
		// config left button
		attrId = R.attr.mx_btn_close;
		final int leftResId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), attrId);
		activity.getLeftButton().setVisibility(View.VISIBLE);
		activity.getLeftButton().setBackgroundResource(leftResId);
		
		// config right button
		String profileName = MXConfigs.sharedInstance().getSelectedProfileName();
		attrId = 0;
		// The profile name picks the right button's icon; if it matches none of the three names,
		// attrId stays 0 when it is resolved.
		if (profileName.equals("MX_PROFILE_REGULAR_NAME") == true) 
		{
			attrId = R.attr.mx_btn_auto;
		}
		else if (profileName.equals("MX_PROFILE_GAME_NAME") == true) 
		{
			attrId = R.attr.mx_btn_game;
		}
		else if (profileName.equals("MX_PROFILE_MANUAL_NAME") == true) 
		{
			attrId = R.attr.mx_btn_manual;
		}
		attrId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), attrId);
		activity.getRightButton().setBackgroundResource(attrId);
		activity.getRightButton().setVisibility(View.VISIBLE);
		activity.getRightButton().setSelected(true);
		// The right button opens the profiles screen on top of this one; both true flags are
		// passed to pushFragment as given.
		activity.getRightButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				MXCreateSessionActivity activity = (MXCreateSessionActivity)getActivity(); 
				MXProfilesFragment profilesFragment = new MXProfilesFragment();
				activity.pushFragment(profilesFragment, true, true);
			}
		});
		
		// config title
		activity.getTitleTextView().setVisibility(View.VISIBLE);
		if (_project != null) activity.getTitleTextView().setText(_project.name);
	}
	
	@Override
	public void onClick(View view) 
	{
		// Each tab branch deselects the other tab before the early return, so tapping the tab that
		// is already selected changes nothing else and does not reload.
		if (view.equals(_tabCreateNew))
		{
			_tabPlanned.setSelected(false);
			if (_tabCreateNew.isSelected()) return;
			_tabCreateNew.setSelected(true);
			_createNewView.setVisibility(View.VISIBLE);
			_plannedSessionView.setVisibility(View.GONE);
		}
		else if (view.equals(_tabPlanned))
		{
			// The keyboard is hidden before the create panel, which holds the text fields, is
			// hidden.
			hideKeyboard();
			_tabCreateNew.setSelected(false);
			if (_tabPlanned.isSelected()) return;
			_tabPlanned.setSelected(true);
			_plannedSessionView.setVisibility(View.VISIBLE);
			_createNewView.setVisibility(View.GONE);
			loadPlannedSessions();
		}
		else if (view.equals(_createButton)) 
		{
			hideKeyboard();
			
			String title = _titleEditText.getText().toString();
			String description = _descriptionEditText.getText().toString();
			
			// The title is saved before the session is built, so it is filled in again the next
			// time these views are built, even if the request fails.
			MXConfigs.sharedInstance().setSessionTitle(title);
			// Relies on _project being set; the title field that enables Create is enabled only
			// when it is. A null session stops here with no dialog and no request.
			MXSession sessionInfo = MXSession.sessionWithProjectId(_project.projectId, title, description);
			if (sessionInfo == null) return;
			
			MXShareReference shareReferences = MXShareReference.sharedInstance();
			// The shared slot is cleared and then holds only this session, which the failure
			// handler reads back to delete.
			shareReferences.clear();
			shareReferences.setSharedObject(sessionInfo);
			
			showLoadingDialog();
			
			MXCreateSessionConnection connection = new MXCreateSessionConnection(sessionInfo.sessionId);
			connection.addTaskListener(this);
			connection.execute();
		}
	}
	
	@Override
	public void onNetworkTaskFailed(MXNetworkConnection task, final Object error) 
	{
		// These three requests belong to one session start, so any of their failures undoes it the
		// same way.
		if (task instanceof MXCreateSessionConnection || 
			task instanceof MXSetSessionStatusConnection || 
			task instanceof MXUpdateSessionConnection) 
		{
			if (getActivity() != null)
			{
				// The dialog and alert touch views, so they are posted to the UI thread; without
				// an activity they are skipped, but the local cleanup below still runs.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() 
					{
						hideLoadingDialog();
						MXAlertUtils.alertWithMessage(getActivity(), error.toString());
					}
				});
			}
			
			// Deletes the session this fragment stored before the request, so a failed start
			// leaves no local copy.
			MXSession sessionInfo = (MXSession)MXShareReference.sharedInstance().getSharedObject();
			if (sessionInfo != null) 
			{
				MXDataManager.sharedInstance().deleteSession(sessionInfo.sessionId);
			}
			MXShareReference.sharedInstance().clear();
		}
		else if (task instanceof MXGetPlannedSessionsConnection) 
		{
			if (getActivity() == null) return;
			// Only the spinner is reset; the list keeps whatever rows it already had.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() 
				{
					_indicator.setVisibility(View.INVISIBLE);
					_indicator.setIndeterminate(false);
				}
			});
		}
	}
	
	@Override
	public void onNetworkTaskSucceeded(MXNetworkConnection task, Object responseObject) 
	{
		// Second step of picking a planned session: once the status is set to running, the same
		// shared session is sent again as an update flagged as planned.
		if (task instanceof MXSetSessionStatusConnection) 
		{
			hideLoadingDialog();
			MXSession sessionInfo = (MXSession)MXShareReference.sharedInstance().getSharedObject();
			
			MXUpdateSessionConnection connection = new MXUpdateSessionConnection(sessionInfo.sessionId);
			connection.addTaskListener(this);
			connection.setIsPlannedSession(true);
			connection.execute();
		}
		else if (task instanceof MXCreateSessionConnection) 
		{
			if (getActivity() == null) return;
			hideLoadingDialog();
			MXCreateSessionActivity activity = (MXCreateSessionActivity)getActivity();
			activity.didCreateNewSessionFinished();
		}
		else if (task instanceof MXUpdateSessionConnection) 
		{
			if (getActivity() == null) return;
			hideLoadingDialog();
			MXCreateSessionActivity activity = (MXCreateSessionActivity)getActivity();
			activity.didCreateNewSessionFinished();
		}
		else if (task instanceof MXGetPlannedSessionsConnection) 
		{
			if (getActivity() == null) return;
			// The response is cast to a list of planned sessions; it is copied into _sessionList
			// on the UI thread because the adapter reads that list.
			final ArrayList<MXPlannedSession> sessionList = (ArrayList<MXPlannedSession>)responseObject;
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() 
				{
					_sessionList.clear();
					_sessionList.addAll(sessionList);
					_indicator.setVisibility(View.INVISIBLE);
					_indicator.setIndeterminate(false);
					_adapter.notifyDataSetChanged();
				}
			});
		}
	}
	
	private void showLoadingDialog() 
	{
	    // Skips a second dialog while one is already showing, so overlapping requests share one
	    // dialog.
	    if (_loadingDialog != null && _loadingDialog.isShowing()) return;
	    
	    // Dark is the default; only the light theme switches the dialog style.
	    int dialogTheme = R.style.MXTheme_Dark;
	    MXEnum.MXTheme theme = MXConfigs.sharedInstance().getTheme();
	    if (theme == MXEnum.MXTheme.MXThemeLight) 
	    {
	    	dialogTheme = R.style.MXTheme_Light;
	    }
	    
	    _loadingDialog = new MXLoadingDialog(getActivity(), dialogTheme);
	    // Not cancelable, so the user cannot dismiss it while a request runs; it closes only
	    // through hideLoadingDialog.
	    _loadingDialog.setCancelable(false);
	    _loadingDialog.show();
	}
	
	private void hideLoadingDialog() 
	{
	    if (_loadingDialog != null && _loadingDialog.isShowing()) 
	    {
	    	_loadingDialog.dismiss();
	    	// Dropping the reference makes the next showLoadingDialog build a fresh dialog.
	    	_loadingDialog = null;
	    }
	}
	
	@Override
	public void onStop() 
	{
	    // The dialog is dismissed when the fragment stops so it is not left on screen; a later
	    // request builds a new one.
	    hideLoadingDialog();
	    super.onStop();
	}
	
	private void loadPlannedSessions() 
	{
		if (_project == null) return;
		_indicator.setVisibility(View.VISIBLE);
		_indicator.setIndeterminate(true);
		
		// This request gets its listener through the constructor rather than addTaskListener.
		MXGetPlannedSessionsConnection connection = new MXGetPlannedSessionsConnection(_project.projectId, this);
		connection.execute();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Positions match _sessionList because the adapter shows the same list object.
		MXPlannedSession session = _sessionList.get(position);
		if (session == null) return;
		
		MXSession sessionInfo = MXSession.sessionWithProjectId(_project.projectId, session.title, session.description);
		if (sessionInfo == null) return;
		
		// Links the new local session to the planned session's server id, which the status and
		// update requests then rely on.
		sessionInfo.serverId = session.id;
		
		MXShareReference shareReferences = MXShareReference.sharedInstance();
		shareReferences.clear();
		shareReferences.setSharedObject(sessionInfo);
		
		// A negative result from updateSession means the local save failed; then no dialog is
		// shown and no request is sent.
		if (MXDataManager.sharedInstance().updateSession(sessionInfo) >= 0) 
		{
			showLoadingDialog();
			MXSetSessionStatusConnection connection = new MXSetSessionStatusConnection(sessionInfo.sessionId, "running");
			connection.addTaskListener(this);
			connection.execute();
		}
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	{
	}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Reads the title field itself rather than s; only the title has this watcher, so they
		// agree. Clearing the title to empty disables Create, and typing one letter enables it.
		if (TextUtils.isEmpty(_titleEditText.getText()) == true) 
		{
			_createButton.setEnabled(false);
		}
		else	
		{
			_createButton.setEnabled(true);
		}
	}
	
	@Override
	public void afterTextChanged(Editable s) 
	{
	}
	
	void showDescription() 
	{
		if (_descriptionEditText.getVisibility() == View.VISIBLE) return;
		
		// Scales only the height, from 0 to full; the field is made visible as the animation
		// starts so the growth can be seen.
		Animation animation = new ScaleAnimation(1, 1, 0, 1);
		animation.setDuration(200);
		animation.setFillEnabled(true);
		// Fill-after keeps the final scale applied after the 200 ms animation ends.
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
				_descriptionEditText.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				
			}
		});
		_descriptionEditText.startAnimation(animation);
	}
	
	void hideDescription() 
	{
		if (_descriptionEditText.getVisibility() == View.GONE) return;
		
		// Shrinks the height from full to 0 and sets the field to GONE only at the end, so the
		// shrink stays visible.
		Animation animation = new ScaleAnimation(1, 1, 1, 0);
		animation.setDuration(200);
		animation.setFillEnabled(true);
		animation.setFillAfter(true);
		animation.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				_descriptionEditText.setVisibility(View.GONE);
			}
		});
		_descriptionEditText.startAnimation(animation);
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
	{
		if (v.equals(_titleEditText) && actionId == EditorInfo.IME_ACTION_DONE) 
		{
			// Done only drops focus from the field; returning false below leaves the action
			// unconsumed so default handling still runs.
			_titleEditText.clearFocus();
		}
		else if (v.equals(_descriptionEditText) && actionId == EditorInfo.IME_ACTION_DONE) 
		{
			_descriptionEditText.clearFocus();
		}
		return false;
	}
	
	/**
	 * Static, so it holds no reference to the fragment; it reads the fragment's list through the
	 * shared reference passed in.
	 */
	private static class PlannedSessionAdapter extends BaseAdapter
	{
		Context context;
		ArrayList<MXPlannedSession> list;
		
		public PlannedSessionAdapter(Context context, ArrayList<MXPlannedSession> list) 
		{
			this.context = context;
			this.list = list;
		}
		
		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View view, ViewGroup parent) 
		{
			// Recycled rows are reused, and only the first use of a row inflates the layout.
			if (view == null) 
			{
				LayoutInflater lif = LayoutInflater.from(context);
				view = lif.inflate(R.layout.mx_session_item, null);
			}
			
			TextView sessionName = (TextView)view.findViewById(R.id.sessionName);
			if (sessionName != null) 
			{
				MXPlannedSession session = list.get(position);
				// Shows the server id in brackets before the title, for example id 12 and title
				// Demo give (12) Demo.
				sessionName.setText("(" + session.id + ") " + session.title);
			}
			
			return view;
		}
		
		@Override
		public int getCount() 
		{
			// Reflects the shared list's current size, so the count follows each refill after
			// notifyDataSetChanged.
			return list.size();
		}

		@Override
		public Object getItem(int position) 
		{
			return list.get(position);
		}

		@Override
		public long getItemId(int position) 
		{
			return 0;
		}
	}
}
