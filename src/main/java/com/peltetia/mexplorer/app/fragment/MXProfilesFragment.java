/*
 * Shows three tabs (Auto, Manual, Interval), each loading a stored profile by name from MXConfigs
 * and listing its settings as rows in an expandable list that never expands. The regular profile
 * gets three toggle rows, the game profile gets one interval row whose value comes from a wheel of
 * 0 to 60 seconds shown in _frame2, and the manual profile gets no rows. Tab clicks, toggle
 * changes and finished wheel scrolls all write the shared _profile back through
 * saveSelectedProfile. The wheel pushes its value live into every TextView that getGroupView has
 * registered in _listenerWheelChange.
 */
package com.peltetia.mexplorer.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelChangedListener;
import com.peltetia.mexplorer.libs.wheel.MXOnWheelScrollListener;
import com.peltetia.mexplorer.libs.wheel.MXWheelView;
import com.peltetia.mexplorer.libs.wheel.adapters.MXAbstractWheelTextAdapter;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.view.MXAnimatedExpandableListView;
import com.peltetia.mexplorer.view.MXTabButtonView;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles its own tab clicks, list group clicks and wheel events, so every listener routes back
 * into the same _profile and _data.
 */
public class MXProfilesFragment extends MXBaseFragment implements ExpandableListView.OnChildClickListener,
        ExpandableListView.OnGroupClickListener, MXOnWheelChangedListener, MXOnWheelScrollListener , View.OnClickListener {


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Gives _profile a value before any tab is clicked, because the first onClick calls
        // saveSelectedProfile, which saves this default profile before the stored one is loaded.
        _profile = new MXProfile();

        _rootView = inflater.inflate(R.layout.mx_profiles_fragment_layout, null);
        _tabAutoBtn = (MXTabButtonView)_rootView.findViewById(R.id.tabAuto);
        _tabManualBtn = (MXTabButtonView)_rootView.findViewById(R.id.tabManual);
        _tabGameBtn =  (MXTabButtonView)_rootView.findViewById(R.id.tabGame);
        _tabAutoBtn.setTabText("Auto");
        _tabAutoBtn.setTabIconResource(R.drawable.dark_mx_btn_auto);
        _tabManualBtn.setTabText("Manual");
        _tabManualBtn.setTabIconResource(R.drawable.dark_mx_btn_manual);
        _tabGameBtn.setTabText("Interval");
        _tabGameBtn.setTabIconResource(R.drawable.dark_mx_btn_game);


        // All three tabs share onClick, which tells them apart by comparing the clicked view.
        _tabAutoBtn.setOnClickListener(this);
        _tabGameBtn.setOnClickListener(this);
        _tabManualBtn.setOnClickListener(this);

        _listView = (MXAnimatedExpandableListView)_rootView.findViewById(R.id.listView);
        _listView.setOnChildClickListener(this);
        _listView.setOnGroupClickListener(this);


        // Rows have no children, so both expand indicators are removed.
        _listView.setChildIndicator(null);
        _listView.setGroupIndicator(null);

        _frame1 = (RelativeLayout) _rootView.findViewById(R.id.frame1);
        _frame2 = (RelativeLayout) _rootView.findViewById(R.id.frame2);
        _mainContent = (RelativeLayout)_rootView.findViewById(R.id.mainContent);
        _wheelView = (MXWheelView) _rootView.findViewById(R.id.wheelView);
        _wheelView.setShadowColor(0,0,0);
        // Must run before the adapter is set, because SelectedTimerAdapter reads _wheelData for
        // its count and item text.
        createWheelData();
        _wheelView.setViewAdapter(new SelectedTimerAdapter(getActivity()));

        // The wheel panel starts hidden and is only opened by clicking the interval row in
        // onGroupClick.
        _frame2.setVisibility(View.GONE);

        // Must exist before the performClick calls below, because they rebuild the list and
        // getGroupView adds to this list.
        _listenerWheelChange = new ArrayList<>();

        _wheelView.addChangingListener(this);
        _wheelView.addScrollingListener(this);

        updateHeaderBarButton();
        String saveProfileName = MXConfigs.sharedInstance().getSelectedProfileName();
        // Restores the last chosen tab by simulating its click, which runs the full onClick path;
        // if the stored name matches none of the three, no tab is selected and the list gets no
        // adapter.
        if(saveProfileName.equals("MX_PROFILE_REGULAR_NAME")) {
            _tabAutoBtn.performClick();
        }
        else if(saveProfileName.equals("MX_PROFILE_GAME_NAME")){
            _tabGameBtn.performClick();
        }
        else if(saveProfileName.equals("MX_PROFILE_MANUAL_NAME")){
            _tabManualBtn.performClick();
        }
        return _rootView;
    }

    void startAnimation(){

    }


    /**
     * Casts the host activity, so this fragment only works inside MXCreateSessionActivity; shows
     * the back button and title and hides the right button.
     */
    void updateHeaderBarButton(){
        MXCreateSessionActivity activity = (MXCreateSessionActivity)getActivity();
        activity.showTitleBar();
        // Resolves the themed back-button drawable from a theme attribute rather than a fixed
        // resource.
        int backResId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_nav_back);

        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setBackgroundResource(backResId);

        activity.getTitleTextView().setVisibility(View.VISIBLE);
        activity.getTitleTextView().setText("Profiles");

        activity.getRightButton().setVisibility(View.GONE);
    }

    // Creates all the data we need as the profile property.
    private void createData(){

        // Clears and refills the same list instance so an existing PropertyAdapter sees the new
        // rows after notifyDataSetChanged.
        if(_data == null) _data = new ArrayList<>();
        _data.clear();

        if(_profile.getType() == MXProfile.MXProfileType.MXProfileTypeGame){
            // Duration is stored in milliseconds and shown in seconds, so 15000 becomes 15; the
            // fraction is dropped.
            int number = (int) (_profile.getCaptureScreenDuration()/1000);
            _data.add(new ProfileProperty(CAPTURE_TIME_INTERVAL_INDEX, "Capture time interval",
                    number, true));
        }else if(_profile.getType() == MXProfile.MXProfileType.MXProfileTypeRegular){
            // Boolean settings are stored as 1 or 0 by the boolean constructor of ProfileProperty.
            _data.add(new ProfileProperty(CAPTURE_USER_ACTION_INDEX, "Capture user actions", _profile.isCaptureUserAction(), false));
            _data.add(new ProfileProperty(UPDATE_SCREEN_ON_TOUCH_INDEX, "Update screen on touch", _profile.isUpdateScreenOnTouch(), false));
            _data.add(new ProfileProperty(UPDATE_SCREEN_ON_STOP_INDEX, "Update screen on stop" , _profile.isUpdateScreenOnStop(), false));
        }
    }

    void saveSelectedProfile(){
        // Skips saving if no profile has been set.
        if(_profile == null) return;
        MXConfigs.sharedInstance().saveProfile(_profile);
    }

    public void refreshListData(MXProfile.MXProfileType type){

        // Any type other than game or manual falls back to the regular profile key.
        String name = "MX_PROFILE_REGULAR_NAME";

        if(type == MXProfile.MXProfileType.MXProfileTypeGame ){
           name = "MX_PROFILE_GAME_NAME";
        }else if(type == MXProfile.MXProfileType.MXProfileTypeManual){
            name = "MX_PROFILE_MANUAL_NAME";
        }

        _profile = MXConfigs.sharedInstance().getProfile(name);

        createData();

        // Closes the wheel panel on every profile switch so it cannot stay open over a profile
        // without an interval row.
        _frame2.setVisibility(View.GONE);
        // The adapter is created once and reused; later calls only notify it, since it reads _data
        // directly.
        if(_adapter == null) {
            _adapter = new PropertyAdapter();
            _listView.setAdapter(_adapter);
        }else{
            _adapter.notifyDataSetChanged();
        }
    }

    // Creates the data for wheel view.
    private void createWheelData(){
        _wheelData = new ArrayList<>();
        // Builds 61 entries, "0" to "60", so a wheel index equals its numeric value and
        // setCurrentItem(12) selects 12 seconds.
        for(int i=0;i<=60;i++){

            _wheelData.add(String.valueOf(i));
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {
        // No child views exist, so child clicks are left unhandled.
        return false;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

        // The row's tag is the ProfileProperty set at the end of getGroupView.
        ProfileProperty property = (ProfileProperty) v.getTag();
        // Only the interval row reacts; toggle rows change through their ToggleButton instead.
        if(property.hasWheel){
            if(_frame2.getVisibility() == View.GONE) {
                _frame2.setVisibility(View.VISIBLE);
            }else{
                _frame2.setVisibility(View.GONE);
                // Closing the panel rebuilds the rows from _profile so the row's stored value
                // matches what the wheel set.
                createData();
                _adapter.notifyDataSetChanged();
            }
            // Runs after the visibility change has been posted, then scrolls to the last row and
            // moves the wheel to the saved duration, e.g. 20000 ms selects index 20.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _listView.setSelection(_data.size() - 1);
                    int val = (int) (_profile.getCaptureScreenDuration()/1000);
                    _wheelView.setCurrentItem(val);
                }
            },100);
        }
        // Consuming the click keeps groups from expanding, since they have no children.
        return true;
    }

    @Override
    public void onChanged(MXWheelView wheel, int oldValue, int newValue) {

        // Maps the wheel index back through _wheelData, so index 7 gives 7 and a stored duration
        // of 7000 ms.
        int val = Integer.parseInt(_wheelData.get(newValue));
        _profile.setCaptureScreenDuration( val * 1000);

        // Updates the visible interval row directly, without rebuilding the list.
        for(TextView tv : _listenerWheelChange){
            tv.setText(String.valueOf(val));
        }
    }

    @Override
    public void onScrollingStarted(MXWheelView wheel) {

    }

    @Override
    public void onScrollingFinished(MXWheelView wheel) {

        // Saves once the wheel stops rather than on every intermediate onChanged.
        saveSelectedProfile();

    }

    @Override
    public void onClick(View view) {
        // Each branch saves the current profile and clears the other tabs first; a click on the
        // already selected tab then returns without reloading, though the save still happens.
        if(view.equals(_tabAutoBtn)){
            saveSelectedProfile();
            _tabManualBtn.setSelected(false);
            _tabGameBtn.setSelected(false);

            if(_tabAutoBtn.isSelected()) return;
            _tabAutoBtn.setSelected(true);
            refreshListData(MXProfile.MXProfileType.MXProfileTypeRegular);
            // Stores the chosen key so onCreateView can restore this tab next time.
            MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_REGULAR_NAME");
        }
        else if(view.equals(_tabManualBtn)){
            saveSelectedProfile();
            _tabAutoBtn.setSelected(false);
            _tabGameBtn.setSelected(false);

            if(_tabManualBtn.isSelected()) return;
            _tabManualBtn.setSelected(true);
            refreshListData(MXProfile.MXProfileType.MXProfileTypeManual);
            MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_MANUAL_NAME");
        }
        else if(view.equals(_tabGameBtn)){
            saveSelectedProfile();
            _tabManualBtn.setSelected(false);
            _tabAutoBtn.setSelected(false);

            if(_tabGameBtn.isSelected()) return;
            _tabGameBtn.setSelected(true);
            refreshListData(MXProfile.MXProfileType.MXProfileTypeGame);
            MXConfigs.sharedInstance().setSelectedProfileName("MX_PROFILE_GAME_NAME");
        }
    }


    /**
     * Feeds the wheel its text entries straight from _wheelData.
     */
    class SelectedTimerAdapter extends MXAbstractWheelTextAdapter {

        protected SelectedTimerAdapter(Context context) {
            super(context);
        }

        @Override
        protected CharSequence getItemText(int index) {
            return _wheelData.get(index);
        }

        @Override
        public int getItemsCount() {
            return _wheelData.size();
        }
    }

    /**
     * Shows each ProfileProperty as a group row with no children, and writes toggle changes into
     * _profile.
     */
    class PropertyAdapter extends MXAnimatedExpandableListView.AnimatedExpandableListAdapter implements CompoundButton.OnCheckedChangeListener {


        public PropertyAdapter(){

        }

        @Override
        public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // No row has children, so no child view is ever built.
            return null;
        }

        @Override
        public int getRealChildrenCount(int groupPosition) {
            return 0;
        }

        @Override
        public int getGroupCount() {
            return _data.size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return _data.get(groupPosition);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {

            return null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // All ids are 0 and hasStableIds is false, so the list cannot track rows by id.
            return 0;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {


            // Reuses a recycled row view when one is given.
            if(convertView == null){
                convertView = getActivity().getLayoutInflater().inflate(R.layout.mx_profile_property_adapter_layout, null);
            }

            final ProfileProperty property = (ProfileProperty) getGroup(groupPosition);

            TextView _propertyName = (TextView)convertView.findViewById(R.id.propertyName);
            TextView _propertyValue = (TextView)convertView.findViewById(R.id.propertyValue);
            ToggleButton _toggleButton = (ToggleButton)convertView.findViewById(R.id.toggleButton);
            _propertyName.setText(property.title);

            // Detaches the listener before setChecked so binding a recycled toggle does not
            // trigger onCheckedChanged and save a stale value.
            _toggleButton.setOnCheckedChangeListener(null);
            // A recycled view may have shown the interval row before; dropping it stops wheel
            // changes from writing into a view now used for a toggle row.
            if(_listenerWheelChange.contains(_propertyValue)) _listenerWheelChange.remove(_propertyValue);
            if(!property.hasWheel) {
                _toggleButton.setVisibility(View.VISIBLE);
                _propertyValue.setVisibility(View.GONE);
                // Any positive value shows as checked.
                _toggleButton.setChecked(property.value > 0);
                _toggleButton.setOnCheckedChangeListener(this);
            }
            else{
                _toggleButton.setVisibility(View.GONE);
                _propertyValue.setVisibility(View.VISIBLE);
                _propertyValue.setText(String.valueOf(property.value));
                // Registers this TextView so onChanged can update it while the wheel turns.
                _listenerWheelChange.add(_propertyValue);

            }

            // Both tags carry the property: onCheckedChanged reads the button's tag and
            // onGroupClick reads the row's.
            _toggleButton.setTag(property);
            convertView.setTag(property);
            return convertView;
        }


        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

            ProfileProperty property = (ProfileProperty) compoundButton.getTag();
            // Keeps the row data in step so a later rebind shows the new state.
            property.value = isChecked ? 1 : 0;

            // The property's position code, not its list index, selects which profile setter to
            // call; the interval code is absent because that row has no toggle.
            if(property.position == CAPTURE_USER_ACTION_INDEX){
                _profile.setCaptureUserAction(isChecked);
            }else if(property.position == UPDATE_SCREEN_ON_TOUCH_INDEX){
                _profile.setUpdateScreenOnTouch(isChecked);
            }else if(property.position == UPDATE_SCREEN_ON_STOP_INDEX){
                _profile.setUpdateScreenOnStop(isChecked);
            }
            saveSelectedProfile();
        }
    }

//-----------------------------------Member Variables --------------------------------//
    // UI
    MXAnimatedExpandableListView _listView;
    MXWheelView _wheelView;
    /**
     * _frame2 is the wheel panel shown and hidden by onGroupClick and refreshListData.
     */
    RelativeLayout _frame1, _frame2, _mainContent;
    // Data
    List<TextView> _listenerWheelChange;
    PropertyAdapter _adapter;
    /**
     * Rows for the current profile, rebuilt by createData and read by PropertyAdapter.
     */
    ArrayList<ProfileProperty> _data;
    ArrayList<String> _wheelData;
    // Profile
    MXProfile _profile;

    private MXTabButtonView _tabAutoBtn, _tabManualBtn, _tabGameBtn;
    // Constants
    private static final int  CAPTURE_USER_ACTION_INDEX = 0;
    private static final int  UPDATE_SCREEN_ON_TOUCH_INDEX = 1;
    private static final int  UPDATE_SCREEN_ON_STOP_INDEX = 2;
    private static final int  CAPTURE_TIME_INTERVAL_INDEX = 3;

    /**
     * One list row: its setting code, label, numeric value and whether it is edited by the wheel
     * instead of a toggle.
     */
    static class ProfileProperty{

        int position;
        String title;
        int value;
        boolean hasWheel;

        public ProfileProperty(int p, String t, int v, boolean hasWheel ){
            this.position = p;
            this.title = t;
            this.value = v;
            this.hasWheel = hasWheel;
        }

        /**
         * Stores true as 1 and false as 0 so boolean and wheel rows share the int value field.
         */
        public ProfileProperty(int p, String t, boolean v, boolean hasWheel ){
            this.position = p;
            this.title = t;
            this.value = v ? 1:0;
            this.hasWheel = hasWheel;
        }

    }


}
