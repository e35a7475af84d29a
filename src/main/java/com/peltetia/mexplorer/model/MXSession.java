/*
 * Models one recording session and its capture, timing and server completion. sessionWithProjectId
 * inserts the new session into the database, builds its system, app, network, location and
 * timeline records, and starts a one-second clock that raises duration. While the state is
 * Recording, newScreen captures a screenshot and createNewScreen appends a screen; each new screen
 * first closes the previous one and queues its create or update upload. completeSession polls the
 * server from a background thread, syncing screens and then posting a completed status, and
 * reports through a listener. cleanup stops the timers, cleans up every screen and deletes the
 * session folder.
 */
package com.peltetia.mexplorer.model;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.TextUtils;

import com.peltetia.mexplorer.automation.MXRecorderManager;
import com.peltetia.mexplorer.database.MXSessionDataSource;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXCreateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXDeleteScreenConnection;
import com.peltetia.mexplorer.network.connection.MXGetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXSetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenConnection;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MXSession {
    public static final long CAPTURE_TIMER_INTERVAL_FILTER_MS = 1 * 1000;

    public String projectId;
    public String sessionId;
    public String serverId;
    public String title;
    public String description;
    public MXEnum.MXSessionStatus status;
    public String testerName;
    public Date createdDate;
    public Date modifiedDate;
    public int duration;
    public int version;
    public String executorToken;
    public String username;
    public ArrayList<MXScreen> screens;
    public MXScreen selectedScreen;
    public MXSystemInformation sysInfo;
    public MXApplicationInformation appInfo;
    public MXNetworkInformation netInfo;
    public MXLocationInformation locInfo;
    public MXTimeLine timeLine;

    public static final String SESSION_STATUS_COMPLETED = "completed";
    public static final String SESSION_STATUS_REVIEWED = "reviewed";
    public static final String SESSION_STATUS_RUNNING = "running";

    private MXProfile _profile;
    private String _externalDirectory;
    private Timer _timer;
    private TimerTask _clock;
    private MXEnum.MXSessionState _state;
    private java.lang.ref.SoftReference<MXTimerInterface> _timerListenerReference;


    /**
     * Creates and persists a session in the order the helpers need: the row is inserted before the
     * info objects are built from the session, and the timeline is given the already generated
     * sessionId. The clock starts here, so duration counts from creation even while the state is
     * still New. In Guess login mode, username is the configured default and testerName the
     * configured tester name; otherwise both take the logged-in username.
     */
    public static MXSession sessionWithProjectId(String _projectId, String _title, String _description){
        MXSession mxSession = new MXSession();
        mxSession.duration = 0;
        mxSession.version = 0;
        mxSession.title = _title;
        mxSession.description = _description;
        mxSession.projectId = _projectId;
        if(MXConfigs.sharedInstance().getLoginMode() == MXEnum.MXLoginMode.MXLoginModeGuess){
            mxSession.username = MXConfigs.sharedInstance().getqTestDefaultUsername(); // login as guess from public project
            mxSession.testerName = MXConfigs.sharedInstance().getTesterName();// login as guess from public project
        } else {
            mxSession.username = MXConfigs.sharedInstance().getqTestUsername();
            mxSession.testerName = MXConfigs.sharedInstance().getqTestUsername();
        }
        mxSession.screens = new ArrayList<MXScreen>();
        MXSessionDataSource dataSource = new MXSessionDataSource();
        dataSource.open();
        dataSource.insert(mxSession);
        dataSource.close();
        dataSource = null;
        mxSession.sysInfo = MXSystemInformation.systemInfoWithSession(mxSession);
        mxSession.appInfo = MXApplicationInformation.appInfoWithSession(mxSession);
        mxSession.netInfo = MXNetworkInformation.networkInfoWithSession(mxSession);
        mxSession.locInfo = MXLocationInformation.locationWithSession(mxSession);
        mxSession.timeLine = MXTimeLine.timeLineWithSession(_projectId, mxSession.sessionId);
        mxSession.startTimer();
        return mxSession;
    }

    /**
     * get directory of session.
     * @return external session directory
     */
    public String getDirectory() {
        // Built once and cached, so later changes to projectId or sessionId do not change the
        // path; for example, project "p1" and session "s1" give the external storage root followed
        // by /MeXplorer/p1/s1.
        if (TextUtils.isEmpty(_externalDirectory)) {
            _externalDirectory = Environment.getExternalStorageDirectory()
                    + File.separator
                    + "MeXplorer"
                    + "/"
                    + projectId
                    + "/"
                    + this.sessionId;
        }

        return _externalDirectory;
    }

    public MXProfile getProfile() {
        // Taken from the selected profile on first use and kept afterwards, even if the selection
        // in MXConfigs changes later.
        if (_profile == null) {
            _profile = MXConfigs.sharedInstance().getSelectedProfile();
        }
        return _profile;
    }

    public MXScreen newScreen() {
        // Screens are captured only in the Recording state; null means nothing was added, either
        // because of the state or because the screenshot failed.
        if (!this.isRecording()) {
            return null;
        }

        // get screenshot
        Bitmap screenshot = MXRecorderManager.sharedInstance().takeScreenshot();
        if (screenshot == null) {
            return null;
        }

        // use the browser title as screen name when a web view shows one, otherwise the activity name
        String strScreenName = MXApplicationManager.sharedInstance().getActiveActivitySimpleName();
        if (MXRecorderManager.sharedInstance().hasWebView()) {
          String browserTitle = MXRecorderManager.sharedInstance().getBrowserTitle();
          if (!TextUtils.isEmpty(browserTitle)) {
            strScreenName = browserTitle;
          }
        }
        return createNewScreen(strScreenName, screenshot);
    }

    public MXScreen createNewScreen(String name, Bitmap bitmap) {
        // This must run before the add below: it works on getLastScreen, which at this point is
        // still the previous screen, and it closes and uploads that screen.
        this.saveAndUploadLastScreen();

        MXScreen mxScreen = MXScreen.screenWithSession(this, name);
        screens.add(mxScreen);
        mxScreen.setScreenShot(bitmap);

        MXLog.Log(MXLog.LogType.Automator, "###############################################");
        MXLog.Log(MXLog.LogType.Automator, "Create new screen: " + name);
        MXLog.Log(MXLog.LogType.Automator, "###############################################");

        return mxScreen;
    }

    public boolean updateScreenShot() {
        // Replaces the image of the newest screen without creating a new one; false means there is
        // no screen or the capture failed.
        MXScreen mxScreen = this.getLastScreen();
        if (mxScreen == null) {
            return false;
        }

        // take screenshot
        Bitmap bm = MXRecorderManager.sharedInstance().takeScreenshot();
        if(bm == null) {
            return false;
        }

        mxScreen.setScreenShot(bm);
        return true;
    }

    private void saveAndUploadLastScreen() {
        MXNetworkConnection task = null;
        MXScreen mxScreen = getLastScreen();
        if (mxScreen != null) {
            // Stamps the finish time and stores the screen, then reads it back so the serverId
            // test uses the stored record: no serverId yet means a create request, otherwise an
            // update request.
            mxScreen.cleanup();
            mxScreen.finishedDate = Calendar.getInstance().getTime();
            MXDataManager.sharedInstance().updateScreen(mxScreen);
            mxScreen = MXDataManager.sharedInstance().getScreenById(mxScreen.screenId);

            if(TextUtils.isEmpty(mxScreen.serverId)){
                task = new MXCreateScreenConnection(mxScreen.screenId);
            }else{
                task = new MXUpdateScreenConnection(mxScreen.screenId);
            }
            if(task != null){
                task.execute();
            }
        }
    }

    public MXScreen getLastScreen() {
        if (this.screens != null && this.screens.size() > 0) {
            return this.screens.get(this.screens.size() - 1);
        }

        return null;
    }

    public MXScreen searchScreen(String screenId) {
        // Linear scan returning the first match or null; screenId must not be null, and screens
        // must not have been released by cleanup.
        for (MXScreen mxScreen : this.screens) {
            if (screenId.equals(mxScreen.screenId)) {
                return mxScreen;
            }
        }

        return null;
    }

    // state
    public boolean isRecording() {
        if (this._state == MXEnum.MXSessionState.MXSessionStateRecording) {
            return true;
        }

        return false;
    }

    public MXEnum.MXSessionState getState() {
        return _state;
    }

    public void setState(MXEnum.MXSessionState state) {
        this._state = state;
    }

    /**
     * The old Timer is cancelled and set to null first, which makes startTimer build a fresh Timer
     * and TimerTask; a cancelled Timer or an already scheduled task cannot be scheduled again.
     */
    public void startRecording() {
        this.pauseTimer();
        this.startTimer();
        this._state = MXEnum.MXSessionState.MXSessionStateRecording;
    }

    /**
     * Changes only the state; it neither restarts nor rebuilds the clock.
     */
    public void resumeRecording() {
        this._state = MXEnum.MXSessionState.MXSessionStateRecording;
    }

    public void stopRecording() {
        // Stops the clock and drops the clock listener, sets the state to Stopping, then closes
        // and uploads the last screen. The screen list itself is kept.
        this.stopTimer();

        this._state = MXEnum.MXSessionState.MXSessionStateStopping;

        // save and upload last screen
        this.saveAndUploadLastScreen();
    }

    // timer hanlde
    private void startTimer() {
        // validate
        if (this.duration < 0) {
            // A negative duration is reset to 0 so the clock always counts up from a non-negative
            // value.
            this.duration = 0;
        }

        if (_timer == null || _clock == null) {
            this.initTimer();
        }
        // start timer
        _timer.scheduleAtFixedRate(_clock, 0, 1 * 1000);
    }

    private void pauseTimer() {
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
    }

    private void stopTimer() {
        this.pauseTimer();
        this._timerListenerReference = null;
    }

    /**
     * The task runs on the Timer's own thread. The listener is held through a SoftReference, so
     * updates are skipped once it is cleared by stopTimer or reclaimed by the garbage collector.
     */
    private void initTimer() {
        _timer = new Timer();
        _clock = new TimerTask() {
            @Override
            public void run() {
                duration++;
                if (_timerListenerReference != null && _timerListenerReference.get() != null) {
                    _timerListenerReference.get().updateSessionClock(duration);
                }
            }
        };
    }

    /**
     * Erase directory and files of session.
     * <br>
     * Call this method to delete files in directory. And signal to screen delete all relation files.
     */
    public void cleanup() {
        // Stops both the completion timer and the clock before deleting anything. screens is then
        // set to null, so getLastScreen returns null from then on.
        this.stopCompleteTimer();
        this.stopTimer();

        if(screens != null){
            // delete all screen of session
            for (MXScreen mxScreen : screens) {
                mxScreen.cleanup();
            }
            screens = null;
        }


        String sessionDir = this.getDirectory();
        File dir = new File(sessionDir);
        MXUtils.deleteDirectory(dir);
    }

    /**
     * Synchronize information of screens with server.
     * A screen without serverId is created. A screen with MXScreenStatusDelete status is deleted.
     * A screen with create, update or uploaded status is updated.
     */
    public void syncScreens() {
        // Works from the screens stored for this session, not the in-memory list. A missing
        // serverId always means create, whatever the status; screens in other statuses, such as
        // Completed, are left alone.
        ArrayList<MXScreen> screens = MXDataManager.sharedInstance().screensOfSession(this.sessionId);
        if (screens != null && screens.size() > 0) {
            for (MXScreen mxScreen : screens) {
                if (TextUtils.isEmpty(mxScreen.serverId)) {
                    // should start screen task
                    MXCreateScreenConnection task = new MXCreateScreenConnection(mxScreen.screenId);
                    task.execute();
                } else if (mxScreen.status == MXEnum.MXScreenStatus.MXScreenStatusDelete) {
                    // should start screen task
                    MXDeleteScreenConnection task = new MXDeleteScreenConnection(mxScreen.screenId);
                    task.execute();
                } else if (mxScreen.status == MXEnum.MXScreenStatus.MXScreenStatusCreate || mxScreen.status == MXEnum.MXScreenStatus.MXScreenStatusUpdate || mxScreen.status == MXEnum.MXScreenStatus.MXScreenStatusUploaded) {
                    // should start screen task
                    MXUpdateScreenConnection task = new MXUpdateScreenConnection(mxScreen.screenId);
                    task.execute();
                }
            }
        }
    }

    /**
     * Completion state shared by the polling thread and the network callbacks; the counter and the
     * interrupt flag are read and written only through the synchronized accessors below.
     */
    protected CompleteState _completeState;
    String failMessage;
    Timer _completeTimer;
    TimerTask _completeTask;
    int completeCounter;
    boolean completeInterupt;

    synchronized boolean isCompleteInterupt() {
        return completeInterupt;
    }

    synchronized void setCompleteInterupt(boolean val) {
        this.completeInterupt = val;
    }

    synchronized int getCompleteCounter() {
        return this.completeCounter;
    }

    synchronized void setCompleteCounter(int counter) {
        completeCounter = counter;
    }

    /**
     * Only Create, Uploading and PostComplete are assigned in this class, in that order.
     */
    public enum CompleteState {
        Create, Uploading, PostOder, ReceivePostOrder, PostComplete
    }

    /**
     * Invalid covers local failures and server-side rejections; TimeOut means every poll ran
     * without an outcome.
     */
    public enum CompleteSessionStatusCode {
        CompleteSessionStatusComplete, CompleteSessionStatusInvalid, CompleteSessionStatusTimeOut
    }
    public interface MXCompleteSessionListener{
        public void onCompleteSessionStart(String sessionId);
        public void onCompleteSessionUpdate(String sessionId, int countScreenComplete, int countAllScreen);
        public void onCompleteSessionSuccess(String sessionId);
        public void onCompleteSessionFail(String sessionId, CompleteSessionStatusCode errorCode, CharSequence errorMessage);
    }

    /**
     * With zero or negative duration, the stored session is deleted and the listener gets Invalid;
     * no request is sent. Otherwise the session is saved first, and only a successful save resets
     * the counter, flag, message and state and starts the polling thread.
     */
    public void completeSession(final MXCompleteSessionListener listener){
        if(this.duration <= 0){
            if(MXDataManager.sharedInstance().deleteSession(this.sessionId) < 0){
                MXLog.Log(MXLog.LogType.Database, "Could not delete sesison "+ this.serverId);
            }
            String message = "Could not complete session because duration = 0";
            if(listener != null){
                listener.onCompleteSessionFail(this.sessionId,CompleteSessionStatusCode.CompleteSessionStatusInvalid, message);
            }
            return;
        }
        long result = MXDataManager.sharedInstance().updateSession(this);
        if (result < 0) {
            if(listener != null){
                listener.onCompleteSessionFail(this.sessionId,CompleteSessionStatusCode.CompleteSessionStatusInvalid, "Could not update session");
            }
        } else {
            setCompleteCounter(0);
            setCompleteInterupt(false);
            failMessage = null;
            _completeState = CompleteState.Create;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // At most 12 polls, 10 seconds apart, so a session that never settles times
                    // out after about 120 seconds. Each pass reports progress, sends a status
                    // request, raises the counter and sleeps; it ends early once any callback sets
                    // the interrupt flag.
                    int maxRequest = 12;
                    long timeOutRequest = 10 * 1000; // 10 seconds
                    while (getCompleteCounter() < maxRequest && !isCompleteInterupt()) {
                        MXLog.Log(MXLog.LogType.WebService, "Try to complete count = " + completeCounter);
                        if(listener != null){
                            // Progress is the number of stored screens marked Completed against
                            // all stored screens of the session. This and the final failure
                            // callback are called on this background thread.
                            listener.onCompleteSessionUpdate(sessionId, countCompleteSessionScreen(), MXDataManager.sharedInstance().screensOfSession(sessionId).size());
                        }
                        MXGetSessionStatusConnection task = new MXGetSessionStatusConnection(sessionId);
                        task.execute();
                        task.addTaskListener(new MXNetworkActionListener() {
                            public void onNetworkTaskSucceeded(MXNetworkConnection connection, Object data) {
                                // Callbacks that arrive after the loop has ended are ignored,
                                // because the flag is set once the loop exits.
                                if (isCompleteInterupt())
                                    return;
                                String status = data.toString();
                                if (!TextUtils.isEmpty(status) && (status.equals(SESSION_STATUS_COMPLETED) || status.equals(SESSION_STATUS_REVIEWED))) {
                                    // A server status of "completed" counts as success only after
                                    // this object has posted the completed status itself (state
                                    // PostComplete) and the stored session shows Completed;
                                    // otherwise polling goes on. A status of "reviewed" stops the
                                    // loop with an error.
                                    if (status.equals(SESSION_STATUS_COMPLETED)) {
                                        MXSession session = MXDataManager.sharedInstance().getSessionById(sessionId);
                                        if (_completeState == CompleteState.PostComplete && session.status == MXEnum.MXSessionStatus.MXSessionStatusCompleted) {
                                            if(listener != null)
                                                listener.onCompleteSessionSuccess(sessionId);
                                            setCompleteInterupt(true);
                                        }
                                    } else {
                                        failMessage = "This session has been changed status to " + status + " by other user!";
                                        setCompleteInterupt(true);
                                    }
                                } else {
                                    // While the server has not settled: once no stored screen is
                                    // pending, the completed status is posted and the state moves
                                    // on, so it is posted only once. Otherwise the first poll
                                    // (state Create) starts a single syncScreens, and later polls
                                    // only wait for uploads.
                                    if (_completeState == CompleteState.Create || _completeState == CompleteState.Uploading) {
                                        boolean isSessionComplete = checkSessionScreenComplete();
                                        if (isSessionComplete) {
                                            _completeState = CompleteState.PostComplete;
                                            MXSetSessionStatusConnection task = new MXSetSessionStatusConnection(sessionId, "completed");
                                            task.execute();
                                            task.addTaskListener(new MXNetworkActionListener() {
                                                @Override
                                                public void onNetworkTaskSucceeded(MXNetworkConnection connection, Object data) {
                                                }

                                                @Override
                                                public void onNetworkTaskFailed(MXNetworkConnection connection, Object data) {
                                                    failMessage = data.toString();
                                                    setCompleteInterupt(true);
                                                }
                                            });

                                        } else {// sync screens when not complete session and first complete request
                                            if (_completeState == CompleteState.Create) {
                                                _completeState = CompleteState.Uploading;
                                                syncScreens();
                                            }
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onNetworkTaskFailed(MXNetworkConnection connection, Object data) {
                                // Any failed status request stops polling; an HTTP 404 is reported
                                // as the session having been deleted.
                                setCompleteInterupt(true);
                                if(connection.getNetworkStatusCode() == 404){
                                    failMessage = "This session has been deleted by other user!";
                                }else {
                                    failMessage = data.toString();
                                }

                            }
                        });

                        setCompleteCounter(getCompleteCounter()+1);
                        try{
                            Thread.sleep(timeOutRequest);
                        } catch(Exception ex){
                            ex.printStackTrace();
                        }
                    }
                    setCompleteInterupt(true);
                    // The timeout test comes first, so a failure set during the 12th poll is
                    // reported as TimeOut. Below that count, a stop with no failMessage is the
                    // success path, which has already notified the listener.
                    if (getCompleteCounter() >= maxRequest) {
                        if(listener != null)
                            listener.onCompleteSessionFail(sessionId,CompleteSessionStatusCode.CompleteSessionStatusTimeOut, "Request time out. \nDo you want to retry or discard session?");
                    } else {
                        if(!TextUtils.isEmpty(failMessage)){
                            if(listener != null)
                                listener.onCompleteSessionFail(sessionId,CompleteSessionStatusCode.CompleteSessionStatusInvalid, failMessage);
                        }
                    }

                }
            });
            thread.start();
        }
    }

    /**
     * True when no screen is in Create, Update or Uploaded (created without its image); also true
     * when there are no screens.
     */
    boolean checkSessionScreenComplete(){
        boolean result = true;
        // Reads the stored screens and stops at the first one still in Create, Update or Uploaded.
        ArrayList<MXScreen> list = MXDataManager.sharedInstance().screensOfSession(this.sessionId);
        for (MXScreen screen : list) {
            if (screen.status == MXEnum.MXScreenStatus.MXScreenStatusCreate || screen.status == MXEnum.MXScreenStatus.MXScreenStatusUpdate || screen.status == MXEnum.MXScreenStatus.MXScreenStatusUploaded) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Counts only stored screens whose status is Completed; this is the numerator of the progress
     * update.
     */
    int countCompleteSessionScreen(){
        int result = 0;
        ArrayList<MXScreen> list = MXDataManager.sharedInstance().screensOfSession(this.sessionId);
        for (MXScreen screen : list) {
            if (screen.status == MXEnum.MXScreenStatus.MXScreenStatusCompleted) {
                result++;
            }
        }
        return result;
    }
    void stopCompleteTimer(){
        // Cancels and clears the completion timer and task if they were set; safe to call when
        // neither exists.
        if (_completeTimer != null) {
            _completeTimer.cancel();
            _completeTimer = null;
        }
        if (_completeTask != null) {
            _completeTask.cancel();
            _completeTask = null;
        }
    }

    // interface
    public void setTimerCallback(MXTimerInterface _timerCallback) {
        // Each call replaces the previous listener; stopTimer clears it.
        this._timerListenerReference = new java.lang.ref.SoftReference<MXTimerInterface>(_timerCallback);
    }

    public interface MXTimerInterface {
        void updateSessionClock(int duration);
    }

    /**
     * MXSession constructer.
     */
    public MXSession() {
        // Gives each session a random UUID and equal created and modified times, with status
        // Create and state New. Nothing is saved here; sessionWithProjectId does that.
        this.sessionId = UUID.randomUUID().toString();
        this.createdDate = Calendar.getInstance().getTime();
        this.modifiedDate = this.createdDate;
        this.status = MXEnum.MXSessionStatus.MXSessionStatusCreate;
        this._state = MXEnum.MXSessionState.MXSessionStateNew;
    }
}
