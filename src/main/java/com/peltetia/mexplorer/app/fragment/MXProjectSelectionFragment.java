/*
 * Lists the projects a user can choose from while creating a session, then runs the network steps
 * that follow a choice. onCreateView fills the list from an object handed over through
 * MXShareReference, or fetches it with MXGetProjectsConnection when nothing was shared. A tap
 * stores the project and shows a blocking loading dialog. It then requests the project's
 * permission; on success the project is set in MXConfigs and its settings are requested. When that
 * succeeds, the host activity is told that selection finished. The host must be an
 * MXCreateSessionActivity, since the header and completion code cast to it.
 */
package com.peltetia.mexplorer.app.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXCreateSessionActivity;
import com.peltetia.mexplorer.app.MXShareReference;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXGetProjectPermissionConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectSettingConnection;
import com.peltetia.mexplorer.network.connection.MXGetProjectsConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.util.MXAlertUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.view.MXLoadingDialog;

import java.util.ArrayList;

/**
 * Class to load and show the projects available for selection
 *
 */
public class MXProjectSelectionFragment extends MXBaseFragment implements AdapterView.OnItemClickListener, MXNetworkActionListener {
    ListView _listView;
    ProgressBar _indicator;
    /**
     * The one list instance that the adapter also reads; it is refilled with clear and addAll, so
     * both always see the same contents.
     */
    ArrayList<MXProject> _projectList;
    ProjectAdapter _adapter;
    MXLoadingDialog _dialog;
    /**
     * Project from the latest tap, read by the permission success callback to set the config and
     * build the settings request.
     */
    MXProject _project;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _rootView = inflater.inflate(R.layout.mx_project_selection_fragment_layout, container, false);
        _indicator = (ProgressBar) _rootView.findViewById(R.id.indicator);
        _listView = (ListView) _rootView.findViewById(R.id.projectList);
        _listView.setOnItemClickListener(this);
        _projectList = new ArrayList<MXProject>();
        _adapter = new ProjectAdapter(getActivity(), _projectList);
        _listView.setAdapter(_adapter);

        // Unchecked cast of whatever was shared; when a list is present, the network fetch is
        // skipped entirely.
        ArrayList<MXProject> projects = (ArrayList<MXProject>) MXShareReference.sharedInstance().getSharedObject();
        if (projects != null) {
            _projectList.clear();
            _projectList.addAll(projects);
            _adapter.setProject(_projectList);
        } else {
            _indicator.setVisibility(View.VISIBLE);
            _indicator.setIndeterminate(true);

            MXNetworkConnection task = new MXGetProjectsConnection(new MXNetworkActionListener() {
                @Override
                public void onNetworkTaskSucceeded(final MXNetworkConnection task, final Object data) {
                    // The reply can arrive after the fragment is detached, when getActivity is
                    // null; the result is then dropped.
                    if (getActivity() == null) return;

                    final ArrayList<MXProject> projects = (ArrayList<MXProject>) data;
                    // The callback is not assumed to run on the UI thread, so list, adapter and
                    // indicator changes are posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _projectList.clear();
                            _projectList.addAll(projects);
                            _indicator.setVisibility(View.INVISIBLE);
                            _indicator.setIndeterminate(false);
                            _adapter.setProject(_projectList);
                        }
                    });
                }

                @Override
                public void onNetworkTaskFailed(final MXNetworkConnection task, final Object data) {
                    if (getActivity() == null) return;

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The failure payload is taken to be the message text to show.
                            String message = (String) data;
                            MXAlertUtils.alertWithMessage(getActivity(), message);
                            _indicator.setVisibility(View.INVISIBLE);
                            _indicator.setIndeterminate(false);
                        }
                    });
                }
            });
            task.execute();
        }
        // Runs in both branches, so a later reader of the shared slot does not pick up this list
        // again.
        MXShareReference.sharedInstance().clear();

        updateHeaderBarButton();

        return _rootView;
    }

    /**
     * Sets the header for this screen: a themed close button on the left, a fixed title, and no
     * right button.
     */
    void updateHeaderBarButton() {
        MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();
        activity.showTitleBar();

        int closeButtonId = MXThemeUtils.getDefaultResourceIdByAttribute(getActivity(), R.attr.mx_btn_close);
        activity.getLeftButton().setVisibility(View.VISIBLE);
        activity.getLeftButton().setBackgroundResource(closeButtonId);

        activity.getTitleTextView().setVisibility(View.VISIBLE);
        activity.getTitleTextView().setText("Mobile eXplorer");

        activity.getRightButton().setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The dialog is not cancelable, so it covers the list until the chain ends or onStop
        // dismisses it.
        showProgressDialog();

        _project = _projectList.get(position);

        MXGetProjectPermissionConnection task = new MXGetProjectPermissionConnection(_project.projectId);
        task.addTaskListener(this);
        task.execute();
    }

    @Override
    public void onNetworkTaskSucceeded(MXNetworkConnection task, Object data) {
        // This fragment listens to both connections of the chain and tells them apart by type.
        if (task instanceof MXGetProjectPermissionConnection) {
            // The project is stored in the config only after permission succeeds, and before its
            // settings are fetched.
            MXConfigs.sharedInstance().setProject(_project);

            MXGetProjectSettingConnection settingTask = new MXGetProjectSettingConnection(_project.projectId);
            settingTask.addTaskListener(this);
            settingTask.execute();
        } else if (task instanceof MXGetProjectSettingConnection) {
            MXCreateSessionActivity activity = (MXCreateSessionActivity) getActivity();
            // If the activity is gone, the method returns without closing the dialog, which onStop
            // has already closed.
            if (activity == null) return;
            activity.didProjectSelectionFinished();

            hideProgressDialog();
        }
    }

    /**
     * A failure at either step of the chain shows the returned message and closes the progress
     * dialog. After the fragment is detached it is dropped, as onStop closed the dialog.
     */
    @Override
    public void onNetworkTaskFailed(MXNetworkConnection task, final Object data) {
        if (getActivity() == null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MXAlertUtils.alertWithMessage(getActivity(), (String) data);
            }
        });
        hideProgressDialog();
    }

    /**
     * Static, so it holds only the context and list it is given, not the fragment.
     */
    private static class ProjectAdapter extends BaseAdapter {
        Context context;
        ArrayList<MXProject> projectList;

        public ProjectAdapter(Context context, ArrayList<MXProject> projectList) {
            this.context = context;
            this.projectList = projectList;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = (LayoutInflater.from(context)).inflate(R.layout.mx_project_item, null);
            }

            TextView projectName = (TextView) convertView.findViewById(R.id.projectName);
            if (projectName != null) {
                MXProject project = projectList.get(position);
                // Each row reads as the id in parentheses, then the name; for example, id 12 and
                // name Sales give "(12) Sales".
                projectName.setText("(" + project.projectId + ") " + project.name);
            }
            return convertView;
        }

        /**
         * Swaps the backing list and redraws; here it is always passed the fragment's own list, so
         * in effect it only refreshes.
         */
        public void setProject(ArrayList<MXProject> projects) {
            projectList = projects;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return projectList.size();
        }

        @Override
        public Object getItem(int position) {
            return projectList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; onItemClick looks projects up by position, not by id.
            return 0;
        }
    }

    void showProgressDialog() {
        // Returns early while a dialog is already showing, so repeated calls never stack dialogs.
        if (_dialog != null && _dialog.isShowing()) return;

        // Dark is the default; only the light theme setting in MXConfigs switches the dialog to
        // the light style.
        int themeResourceId = R.style.MXTheme_Dark;
        if (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
            themeResourceId = R.style.MXTheme_Light;
        }
        _dialog = new MXLoadingDialog(getActivity(), themeResourceId);
        _dialog.setCancelable(false);
        _dialog.show();
    }

    void hideProgressDialog() {
        if (_dialog != null && _dialog.isShowing()) {
            _dialog.dismiss();
            _dialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        // Closes any open loading dialog before the fragment stops, so it is not left over the
        // next screen.
        hideProgressDialog();
        super.onStop();
    }
}
