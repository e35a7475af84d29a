/*
 * Shows a screen of grouped name/value rows built from shared singletons: the stored credentials,
 * the active capture session, the host app, the device, its location and its network. onStart
 * registers the activity as a system-info listener, asks the manager to refresh, and rebuilds the
 * list; each change callback rebuilds it again on the UI thread, and onStop unregisters.
 * prepareData builds a fresh list of titled groups and skips any source that is null. InfoAdapter
 * renders each group as a header with its rows, and taps never collapse the groups. A logout
 * button, shown only when credentials exist and no session is active, asks for confirmation in a
 * dialog before sending a logout message and closing.
 */
package com.peltetia.mexplorer.app;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.manager.MXSystemInfoManager;
import com.peltetia.mexplorer.model.MXApplicationInformation;
import com.peltetia.mexplorer.model.MXLocationInformation;
import com.peltetia.mexplorer.model.MXNetworkInformation;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXSystemInformation;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXMessage;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXDialog;

import java.util.ArrayList;

public class MXInformationActivity extends MXBaseActivity implements MXSystemInfoManager.MXSystemInfoChangeListener,
		MXDialog.MXDialogListener
{

	private RelativeLayout _rootView;
	private RelativeLayout _mainView;
	private RelativeLayout _headerBar;
	private ExpandableListView _listView;
	private Button _logoutBtn;
	private Button _closeBtn;

	private MXSession _session;
	/**
	 * Each entry pairs a group title with its ordered (label, value) rows. prepareData replaces
	 * the whole list on every refresh, and the adapter keeps a reference to the list it was built
	 * with.
	 */
	private ArrayList<Pair<String, ArrayList<Pair<String, String>>>> _listData;
	private InfoAdapter _adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView( R.layout.mx_info_activity_layout );

		_rootView = (RelativeLayout) findViewById( R.id.rootView );
		_mainView = (RelativeLayout) findViewById( R.id.mainView );
		_headerBar = (RelativeLayout) findViewById( R.id.headerBar );
		_listView = (ExpandableListView) findViewById( R.id.listView );
		_logoutBtn = (Button) findViewById( R.id.logoutButton );
		_closeBtn = (Button) findViewById( R.id.closeButton );

		// Both indicators are cleared so no expand or collapse markers are drawn, since the groups
		// are kept open.
		_listView.setChildIndicator( null );
		_listView.setGroupIndicator( null );
		// Returning true consumes group clicks, so a tap never collapses a group that
		// updateListView expanded.
		_listView.setOnGroupClickListener( new ExpandableListView.OnGroupClickListener()
		{
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		} );
		// Child clicks are consumed as well, which leaves rows inert, matching isChildSelectable
		// returning false.
		_listView.setOnChildClickListener( new ExpandableListView.OnChildClickListener()
		{
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
										long id)
			{
				return true;
			}
		} );

		_logoutBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showLogoutDialog();
			}
		} );
		_closeBtn.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		} );

		// Logout is offered only with stored credentials and no running session. Otherwise the
		// button is INVISIBLE, not GONE, so it keeps its space in the layout.
		if ( MXConfigs.sharedInstance().hasCredentials() &&
				MXDataManager.sharedInstance().getActiveSession() == null )
		{
			_logoutBtn.setVisibility( View.VISIBLE );
		}
		else
		{
			_logoutBtn.setVisibility( View.INVISIBLE );
		}

		// On tablets the header takes the rounded-corner background from the theme attribute and
		// the firstLine view is hidden. Touches on the root outside _mainView also close the
		// screen.
		if ( MXUtils.isTabletDevice() )
		{
			int backgroundId = MXThemeUtils.getDefaultResourceIdByAttribute( this, R.attr.mx_shape_corner_title_bar );
			_headerBar.setBackgroundResource( backgroundId );
			View firstLineView = _headerBar.findViewById( R.id.firstLine );
			firstLineView.setVisibility( View.GONE );

			_rootView.setOnTouchListener( new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// A touch whose screen position falls outside _mainView finishes the activity
					// and is consumed. Touches inside return false so they are handled normally.
					if ( !MXUtils.isPointInsideView( event.getRawX(), event.getRawY(), _mainView ) )
					{
						finish();
						return true;
					}
					return false;
				}
			} );
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The listener is added before update so any change notification that the refresh produces
		// reaches this activity. updateListView then draws whatever the manager already holds,
		// even if no callback follows.
		MXSystemInfoManager.sharedInstance().addSystemInfoListener( this );
		MXSystemInfoManager.sharedInstance().update();
		updateListView();
	}

	@Override
	protected void onStop()
	{
		// Unregistering here stops callbacks from scheduling rebuilds while the activity is
		// stopped.
		MXSystemInfoManager.sharedInstance().removeSystemInfoListener( this );
		super.onStop();
	}

	// -------------- MXSystemInfoChangeListener Methods---------------------
	@Override
	public void onSystemInfoChange()
	{
		// The rebuild touches views, so it is posted through runOnUiThread whatever thread
		// delivers the callback.
		this.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				updateListView();
			}
		} );
	}

	/**
	 * The session is reread first because prepareData uses it. A new adapter is set instead of
	 * notifying the old one, since prepareData allocates a new list. Every group is then expanded
	 * again so all rows of the new adapter are visible.
	 */
	private void updateListView()
	{
		_session = MXDataManager.sharedInstance().getActiveSession();

		prepareData();

		_adapter = new InfoAdapter( this, _listData );
		_listView.setAdapter( _adapter );

		int cnt = _adapter.getGroupCount();
		for ( int i = 0; i < cnt; i++ )
		{
			_listView.expandGroup( i );
		}
	}

	/**
	 * Groups are added in a fixed order: user, session, application, system, location, network.
	 * Each group appears only when its source is present. For example, credentials with no session
	 * and all four info sources give five groups; with none of them the list is empty.
	 */
	void prepareData()
	{
		_listData = new ArrayList<>();

		// USER INFORMATION
		if ( MXConfigs.sharedInstance().hasCredentials() )
		{
			ArrayList<Pair<String, String>> userData = new ArrayList<>();

			userData.add( new Pair<String, String>( "qTest Host",
					MXConfigs.sharedInstance().getqTestHost() ) );
			// In guess mode the default username and a separate tester name are shown. In any
			// other mode the qTest username fills both rows.
			if ( MXConfigs.sharedInstance().getLoginMode() == MXEnum.MXLoginMode.MXLoginModeGuess )
			{
				userData.add( new Pair<String, String>( "UserName",
						MXConfigs.sharedInstance().getqTestDefaultUsername() ) );
				userData.add( new Pair<String, String>( "Tester Name",
						MXConfigs.sharedInstance().getTesterName() ) );
			}
			else
			{
				userData.add( new Pair<String, String>( "UserName",
						MXConfigs.sharedInstance().getqTestUsername() ) );
				userData.add( new Pair<String, String>( "Tester Name",
						MXConfigs.sharedInstance().getqTestUsername() ) );
			}
			_listData.add( new Pair<String, ArrayList<Pair<String, String>>>( "USER INFORMATION", userData ) );
		}

		// SESSION INFORMATION
		if ( _session != null )
		{
			// The project name is read from the configs, not the session, and is dereferenced
			// directly, so a configured project is expected whenever a session is active.
			ArrayList<Pair<String, String>> sessionData = new ArrayList<>();

			sessionData.add( new Pair<String, String>( "Project Name",
					MXConfigs.sharedInstance().getProject().name ) );
			sessionData.add( new Pair<String, String>( "Tittle",
					_session.title ) );
			// The row shows the size of the session's screen list, e.g. three captured screens
			// display "3".
			sessionData.add( new Pair<String, String>( "Captured Screens",
					String.valueOf( _session.screens.size() ) ) );
			_listData.add( new Pair<String, ArrayList<Pair<String, String>>>( "SESSION INFORMATION", sessionData ) );
		}

		// APPLICATION INFORMATION
		MXApplicationInformation appInfo = MXSystemInfoManager.sharedInstance().getAppInfo();
		if ( appInfo != null )
		{
			ArrayList<Pair<String, String>> appData = new ArrayList<>();

			appData.add( new Pair<String, String>( "App Name", appInfo.name ) );
			appData.add( new Pair<String, String>( "App Version", appInfo.version ) );
			appData.add( new Pair<String, String>( "App Bundle", appInfo.packageName ) );
			_listData.add( new Pair<String, ArrayList<Pair<String, String>>>( "APPLICATION INFORMATION", appData ) );
		}

		// SYSTEM INFORMATION
		ArrayList<Pair<String, String>> sysData = new ArrayList<>();
		MXSystemInformation sysInfo = MXSystemInfoManager.sharedInstance().getSysInfo();
		// sysData is created before the check but is added to the list only when system info
		// exists.
		if ( sysInfo != null )
		{
			sysData.add( new Pair<String, String>( "Platform", sysInfo.platform ) );
			sysData.add( new Pair<String, String>( "Model", sysInfo.model ) );
			sysData.add( new Pair<String, String>( "OS", sysInfo.osVersion ) );
			sysData.add( new Pair<String, String>( "CPU", sysInfo.cpu ) );
			sysData.add( new Pair<String, String>( "Resolution", sysInfo.resolution ) );
			sysData.add( new Pair<String, String>( "CPU Frequency", sysInfo.cpuFrequency ) );
			sysData.add( new Pair<String, String>( "Total RAM", sysInfo.totalRAM ) );
			sysData.add( new Pair<String, String>( "Available RAM", sysInfo.availableRAM ) );
			sysData.add( new Pair<String, String>( "Total disk", sysInfo.totalDiskSpace ) );
			sysData.add( new Pair<String, String>( "Free disk", sysInfo.freeDiskSpace ) );
			_listData.add( new Pair<String, ArrayList<Pair<String, String>>>( "SYSTEM INFORMATION", sysData ) );
		}

		// LOCATION INFORMATION
		MXLocationInformation locInfo = MXSystemInfoManager.sharedInstance().getLocationInfo();
		if ( locInfo != null )
		{
			ArrayList<Pair<String, String>> locData = new ArrayList<>();

			locData.add( new Pair<String, String>( "Latitude", locInfo.latitude ) );
			locData.add( new Pair<String, String>( "Longitude", locInfo.longitude ) );
			locData.add( new Pair<String, String>( "Location Address", locInfo.address() ) );
			_listData.add( new Pair<String, ArrayList<Pair<String, String>>>( "LOCATION INFORMATION", locData ) );
		}

		// NETWORK INFORMATION
		MXNetworkInformation netInfo = MXSystemInfoManager.sharedInstance().getNetInfo();
		if ( netInfo != null )
		{
			ArrayList<Pair<String, String>> netData = new ArrayList<>();
			// TextUtils.isEmpty is true for null or zero length, so a missing SSID switches the
			// group to the three carrier rows instead of the Wi-Fi rows.
			if ( !TextUtils.isEmpty( netInfo.ssid ) )
			{
				netData.add( new Pair<String, String>( "SSID", netInfo.ssid ) );
				netData.add( new Pair<String, String>( "BSSID", netInfo.bssid ) );
				netData.add( new Pair<String, String>( "IP Address", netInfo.ipAddress ) );
				netData.add( new Pair<String, String>( "MAC Address", netInfo.macAddress ) );
			}
			else
			{
				netData.add( new Pair<String, String>( "Carrier Name", netInfo.carrierName ) );
				netData.add( new Pair<String, String>( "Carrier Country Code", netInfo.carrierCountryCode ) );
				netData.add( new Pair<String, String>( "Carrier Network Code", netInfo.carrierNetworkCode ) );
			}
			_listData.add( new Pair<String, ArrayList<Pair<String, String>>>( "NETWORK INFORMATION", netData ) );
		}
	}

	/**
	 * The activity itself is the dialog listener: the left button only dismisses, and the right
	 * button performs the logout.
	 */
	void showLogoutDialog()
	{
		MXAlertDialog dialog = new MXAlertDialog( this );
		dialog.setMXListener( this );
		dialog.setMessage( getResources().getString( R.string.str_msg_logout ) );
		dialog.show();
	}

	// ---------------------MXDialogListener Methods------------------------------
	@Override
	public void onDialogCancel()
	{

	}

	@Override
	public void onDialogDismiss()
	{

	}

	@Override
	public void onDialogLeftButtonClick(MXDialog dialog, View v)
	{
		dialog.dismiss();
	}

	/**
	 * Confirming sends the logout message, hides the button, and dismisses the dialog before
	 * finishing the activity.
	 */
	@Override
	public void onDialogRightButtonClick(MXDialog dialog, View v)
	{
		// request logout
		sendMessage( MXMessage.MSG_INFORMATION_ACTIVITY_LOGOUT );
		_logoutBtn.setVisibility( View.GONE );
		dialog.dismiss();
		finish();
	}

	/**
	 * Adapter showing each information group with its name/value rows
	 * */
	public static class InfoAdapter extends BaseExpandableListAdapter
	{
		/**
		 * The context is used only to obtain a LayoutInflater for row views.
		 */
		Context _context;

		/**
		 * The group list is held by reference; the activity builds a new adapter for each new list
		 * rather than changing this one.
		 */
		ArrayList<Pair<String, ArrayList<Pair<String, String>>>> _data;

		public InfoAdapter(Context context, ArrayList<Pair<String, ArrayList<Pair<String, String>>>> data)
		{
			_context = context;
			_data = data;
		}

		@Override
		public int getGroupCount()
		{
			return _data.size();
		}

		@Override
		public int getChildrenCount(int groupPosition)
		{
			Pair<String, ArrayList<Pair<String, String>>> groupData = getGroup( groupPosition );
			ArrayList<Pair<String, String>> items = groupData.second;
			return items.size();
		}

		@Override
		public Pair<String, ArrayList<Pair<String, String>>> getGroup(int groupPosition)
		{
			return _data.get( groupPosition );
		}

		@Override
		public Pair<String, String> getChild(int groupPosition, int childPosition)
		{
			Pair<String, ArrayList<Pair<String, String>>> groupData = getGroup( groupPosition );
			ArrayList<Pair<String, String>> items = groupData.second;
			return items.get( childPosition );
		}

		/**
		 * Group ids are just positions, and hasStableIds reports false because groups can appear
		 * or vanish between refreshes.
		 */
		@Override
		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition)
		{
			// Every child gets id 0. Since hasStableIds is false, ids are not promised to identify
			// rows.
			return 0;
		}

		@Override
		public boolean hasStableIds()
		{
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
		{
			// A recycled view is reused when given, and inflation happens only when none is
			// passed. Inflating with a null parent drops the layout parameters of the XML root.
			if ( convertView == null )
			{
				LayoutInflater infalInflater = LayoutInflater.from( _context );
				convertView = infalInflater.inflate( R.layout.mx_info_group_view_layout, null );
			}
			TextView txt = (TextView) convertView.findViewById( R.id.groupName );
			txt.setText( getGroup( groupPosition ).first );
			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
								 ViewGroup parent)
		{
			if ( convertView == null )
			{
				LayoutInflater infalInflater = LayoutInflater.from( _context );
				convertView = infalInflater.inflate( R.layout.mx_info_child_view_layout, null );
			}

			TextView infoName = (TextView) convertView.findViewById( R.id.infoName );
			TextView infoValue = (TextView) convertView.findViewById( R.id.infoValue );

			// A value can be null when a source field is unset; TextView.setText shows null as
			// empty text.
			Pair<String, String> item = getChild( groupPosition, childPosition );
			infoName.setText( item.first );
			infoValue.setText( item.second );

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return false;
		}

	}
}
