/*
 * Records user actions into the active session's screens and decides when new screenshots are
 * taken. record filters by session state and profile, parses the recording data into an action,
 * and hands it to receiveAction, which attaches it to the last screen, or starts a new screen when
 * the bitmap cached at touch-down differs from that screen's stored image. Successive text inputs
 * into the same view are merged into one pending action whose stored row is rewritten.
 * automateTakeNewScreen debounces capture through a 50 ms timer that accumulates _totalTime under
 * the instance lock. Browser URL and title setters mark that a WebView is showing, so its title
 * can name new screens.
 */
package com.peltetia.mexplorer.automation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXRecordingData;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Handle all tasks for recording
 * </br>- Manage receiving action
 * </br>- Take new screen shot
 *
 */
public class MXRecorderManager {
    /**
     * Debounce threshold for automatic capture; with 50 ms ticks starting from zero, the eleventh
     * tick (550 > 500) fires the capture.
     */
    private static final long CAPTURE_TIMER_INTERVAL_FILTER_MS = 500;  // 0.5 second
    /**
     * Created lazily by sharedInstance, or replaced by initWithAppContext only while no instance
     * has been constructed.
     */
    protected static MXRecorderManager _instance;
    /**
     * Set by the constructor, so once any instance exists initWithAppContext does nothing.
     */
    protected static boolean _isInitial;
    protected Context _context;
    protected boolean _shouldCaptureNewScreen;
    /**
     * At most one timer runs; startCaptureTimer cancels the previous one before creating another.
     */
    protected Timer _autoCaptureNewScreenTimer;
    /**
     * Last InputText action recorded, kept so later input into the same view updates it instead of
     * adding a new action; any other action type clears it.
     */
    protected MXAction _pendingAction;
    /**
     * Milliseconds counted by timer ticks since the last capture or reset, read and written only
     * while holding the instance lock.
     */
    protected long _totalTime;

	/** Bitmap before perform an action*/
    protected Bitmap _beforeActionBitmap;

    protected String _browserURL;
    protected String _browserTitle;

    /**Indicate current browser? has WebView loaded*/
    protected boolean _hasWebView;

    /**
     * Time the touch-down bitmap was last taken, used to throttle repeated screenshots.
     */
    private long _cachBitmapTimeStamp;
    /**
     * Within this window an existing cached bitmap is reused instead of taking another screenshot.
     */
    private static final long CACHE_BITMAP_INTERVAL = 500;  // 0.5 second


    protected MXRecorderManager(Context applicationContext) {
        _context = applicationContext;
        _isInitial = true;
        MXLog.Log(MXLog.LogType.General, "Initial MXRecorderManager");
        // Starts with no browser title, URL or WebView flag.
        cleanup();
    }

    public static MXRecorderManager sharedInstance() {
        if (_instance == null) {
            // Built with the application context from MXApplicationManager when no instance exists
            // yet.
            _instance = new MXRecorderManager(MXApplicationManager.sharedInstance().getApplicationContext());
        }
        return _instance;
    }

    public static void initWithAppContext(Context context) {
        if (!_isInitial) {
            _instance = new MXRecorderManager(context);
        }
    }

    /**
     * Record a new MXAction</br>
     * Create screenshot for new action if need</br>
     *
     * @param action
     *            : name of the action</br>
     * @param recordingData
     *            : info for action</br>
     */
    public synchronized void record(String action, MXRecordingData recordingData) {
        // recordingData is dereferenced here, so it must be non-null.
        MXLog.Log(MXLog.LogType.Automator, "Receive action: " + action + "\nData: " + recordingData.toString());

		MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
        if (activeSession == null) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not record action because active session is NULL");
            return;
        }

        if (!activeSession.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not record because active session is NOT RECORDING");
            return;
        }

        MXProfile activeProfile = activeSession.getProfile();

        // A missing profile does not block recording; only a profile with action capture turned
        // off does.
        if (activeProfile != null && !activeProfile.isCaptureUserAction()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not record action because capture action = false");
            return;
        }

        MXAction lastActionCreated = MXAction.parseAction(recordingData);
        if (lastActionCreated == null) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Parse action null");
            return;
        }

        // A modal dialog raised by a web page is stored as a Note whose description is the
        // dialog's value.
        if ("WebViewModalDialog".equals(recordingData.viewType)) {
            lastActionCreated.type = MXEnum.MXAnnotationType.Note;
            lastActionCreated.description = recordingData.viewValue;
        }

        // The view is passed on so receiveAction can drop events coming from the tool's own
        // windows.
        receiveAction(lastActionCreated, recordingData.getView());
    }

    public MXScreen forceTakeNewScreen() {
        MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
        // Unlike takeNewScreen, only the session is checked; the visible activity and the profile
        // are not consulted.
        if (activeSession == null || !activeSession.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator,
                    getClass().getName() + ": Could not FORCE take screenshot because active session is NULL");
            return null;
        }

        MXLog.Log(MXLog.LogType.Automator,
                getClass().getName() + ": FORCE take screen");
        return activeSession.newScreen();
    }

    /**
     * Use this to force create new screen
     */
    public MXScreen automateTakeNewScreenImmediately() {
        // Runs takeNewScreen's checks at once on the caller's thread, without the timer debounce.
        return takeNewScreen();
    }

    /**
     * Schedule taking a screenshot for active activity
     */
    public synchronized void automateTakeNewScreen() {
        // A call while a count is under way restarts that count without starting a new timer: if a
        // tick has reached 200 ms, this resets it to 0 and the running timer fires about 550 ms
        // later, so a burst of calls postpones a single capture. With _totalTime at 0 a fresh
        // timer is started.
        if (0 < _totalTime && _totalTime < CAPTURE_TIMER_INTERVAL_FILTER_MS) {
            _totalTime = 0;
            return;
        }

        startCaptureTimer();
    }

    private MXScreen takeNewScreen() {
        MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
        if (activeSession == null) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screenshot because active session is NULL");
            return null;
        }

        if (!activeSession.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screenshot because active session is NOT RECORDING");
            return null;
        }


        String activeActivityName = MXApplicationManager.sharedInstance().getActiveActivityName();
        // No screen is taken while one of the tool's own activities is in front.
        if (MXApplicationManager.isMXActivityName(activeActivityName)) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screen because visible activity is MXActivity");
            return null;
        }

        // All three conditions must hold, so profiles of other types still get screens even with
        // action capture off, whereas record drops actions for any such profile.
        if (MXDataManager.sharedInstance().getActiveSession().getProfile() != null
                && !MXDataManager.sharedInstance().getActiveSession().getProfile().isCaptureUserAction()
                && (MXDataManager.sharedInstance().getActiveSession().getProfile().getType() == MXProfile.MXProfileType.MXProfileTypeRegular)) {

            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not take screenshot because CaptureUserAction = false");
            return null;
        }

        return activeSession.newScreen();
    }

    public boolean updateImageLastScreen() {
        MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
        if (activeSession == null) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not update screenshot because active session is NULL");
            return false;
        }

        if (!activeSession.isRecording()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not update screenshot because active session is NOT RECORDING");
            return false;
        }

        String activeActivityName = MXApplicationManager.sharedInstance().getActiveActivityName();
        if (MXApplicationManager.isMXActivityName(activeActivityName)) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not update screen because visible activity is MXActivity");
            return false;
        }

        // Unlike takeNewScreen, the profile type is not checked here, so capture off blocks the
        // update for every profile type.
        if (MXDataManager.sharedInstance().getActiveSession().getProfile() != null
                && !MXDataManager.sharedInstance().getActiveSession().getProfile().isCaptureUserAction()) {
            MXLog.Log(MXLog.LogType.Automator, getClass().getName() + ": Could not update screenshot because CaptureUserAction = false");
            return false;
        }

        return activeSession.updateScreenShot();
    }

    /**
     * Take screenshot of current displaying activity
     */
    public Bitmap takeScreenshot() {
        // Returns null when no activity is being recorded; callers must handle it.
        if (MXApplicationManager.sharedInstance().getRecordingActivity() == null) {
            return null;
        }

        return MXDrawUtils.takeBitmapFromActivity(MXApplicationManager.sharedInstance()
                .getRecordingActivity());
    }

    public synchronized Bitmap getCacheBitmap() {
        return _beforeActionBitmap;
    }

    /**
     * Cache bitmap before user touching down</br>
     */
    public synchronized void cacheBeginTouchBitmap() {
        // With touches at 1000 ms and 1300 ms the second keeps the first bitmap, as 300 < 500; a
        // touch at 1600 ms takes a new one.
        if (getCacheBitmap() != null && (System.currentTimeMillis() - _cachBitmapTimeStamp) < CACHE_BITMAP_INTERVAL) {
            return;
        }

        if (getCacheBitmap() != null) {
            // The replaced bitmap is recycled before the new one is stored.
            MXDrawUtils.recycleBitmap(_beforeActionBitmap);
        }
        _cachBitmapTimeStamp = System.currentTimeMillis();
        // May store null when there is no recording activity, and then the next call is not
        // throttled.
        _beforeActionBitmap = takeScreenshot();
    }


    /** Start timer to create new screen after CAPTURE_TIMER_INTERVAL_FILTER_MS*/
    void startCaptureTimer() {
        // _totalTime is not reset here, so a restarted timer continues counting from the previous
        // value.
        stopCaptureTimer();

        // Timer runs its task on a background thread, hence the screenshot is posted to the UI
        // thread below.
        _autoCaptureNewScreenTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Locked as automateTakeNewScreen is, so neither loses the other's count or timer.
                synchronized (MXRecorderManager.this) {
                    // At this time, total time is added previous value
                    _totalTime += 50;
                    // Fires on the first tick above 500 ms; an exact 500 ms waits one more tick.
                    if (_totalTime > CAPTURE_TIMER_INTERVAL_FILTER_MS) {
                        if (MXApplicationManager.sharedInstance().getActiveActivity() != null) {
                            // If no activity is active no screen is taken, but the count is still
                            // reset and the timer stopped.
                            MXApplicationManager.sharedInstance().getActiveActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    takeNewScreen();
                                }
                            });
                        }

                        // After making new screen, reset total time
                        _totalTime = 0;
                        // Cancelling from inside the task lets this run finish and prevents
                        // further ticks.
                        stopCaptureTimer();
                    }
                }
            }
        };
        // First tick runs at once, then every 50 ms until the threshold is passed.
        _autoCaptureNewScreenTimer.schedule(task, 0, 50);
    }

    /**Stop timer */
    void stopCaptureTimer() {
        if (_autoCaptureNewScreenTimer != null) {
            // Cleared after cancelling so later calls are no-ops and startCaptureTimer can test
            // for a running timer.
            _autoCaptureNewScreenTimer.cancel();
            _autoCaptureNewScreenTimer = null;
        }
    }

    /**
     * Check the current recording action
     * Create new screenshot if need</br>
     *
     * @param mxaction
     * @param sourceView
     */
    private void receiveAction(MXAction mxaction, View sourceView) {
        // Checked again because receiveAction reads the session afresh rather than using the one
        // record checked.
        MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
        if (activeSession == null || !activeSession.isRecording()) {
            return;
        }

        if (sourceView != null) {
            Context context = sourceView.getContext();
            // Views whose context string contains the tool's package, its own activities and
            // dialogs, are dropped.
            if (context.toString().contains("com.peltetia.mexplorer")) {
                // all QASmart Activities or dialog will be ignored
                return;
            }
        }

        MXProfile activeProfile = MXDataManager.sharedInstance().getActiveSession().getProfile();

        if (activeProfile != null && !activeProfile.isCaptureUserAction()) {
            return;
        }

        MXLog.Log(MXLog.LogType.Automator, mxaction.toString());


        // Merges consecutive text input into the same view; a true result means the pending action
        // already carries this input.
        boolean ignoreAction = processPendingAction(mxaction);

        if (ignoreAction) {
            MXLog.Log(MXLog.LogType.Automator, "IGNORE record Input text in the same textfield");
            return;
        }

        // By default the action is attached to the most recent screen; a new screen is made only
        // when the session has none.
        MXScreen newScreen = activeSession.getLastScreen();

        if (newScreen == null) {
            MXLog.Log(MXLog.LogType.Automator, "Receive action --> take new screenshot because first screen is null");
            newScreen = activeSession.newScreen();
        }

        // can't insert ?
        if (newScreen == null) {
            return;
        }

        MXLog.LogMem();


        // A recycled cached bitmap, as left by cleanup, is skipped, and the action goes to the
        // last screen.
        if (getCacheBitmap() != null && !getCacheBitmap().isRecycled()) {
            Bitmap oldScreenBitmap = BitmapFactory.decodeFile(newScreen.getScreenShotPath());
            // When the touch-down image differs from the last screen's saved image, the action
            // belongs to a new screen built from that image; if the file cannot be decoded the
            // last screen is kept.
            if (oldScreenBitmap != null && (!MXDrawUtils.compareBitmap(getCacheBitmap(), oldScreenBitmap))) {
                String activeActivityName = MXApplicationManager.sharedInstance().getActiveActivitySimpleName();
                String screenTitle = null;
                if (sharedInstance().hasWebView()) {
                    screenTitle = sharedInstance().getBrowserTitle();
                }

                // Falls back to the activity's simple name when no WebView is showing or its title
                // is empty.
                if (TextUtils.isEmpty(screenTitle)) {
                    screenTitle = activeActivityName;
                }
                newScreen = activeSession.createNewScreen(screenTitle, getCacheBitmap());
            }
            // Only the decoded copy is recycled; the cached touch-down bitmap stays for later
            // comparisons.
            MXDrawUtils.recycleBitmap(oldScreenBitmap);
            oldScreenBitmap = null;

        }

        MXLog.LogMem();

        newScreen.insertAction(mxaction);
        newScreen = null;
        activeSession = null;
        activeProfile = null;
    }

    public void setBrowserURL(String browserURL) {
        MXLog.Log(MXLog.LogType.Automator, ">>>>> Browser URL "  + browserURL);
        _browserURL = browserURL;
        // Any URL or title report marks a WebView present until clearWebviewContent or
        // setHasWebView(false) resets it.
        if (!_hasWebView) {
            _hasWebView = true;
        }
    }

    public String getBrowserURL() {
        return _browserURL;
    }

    public void setBrowserTitle(String browserTitle) {
        MXLog.Log(MXLog.LogType.Automator, ">>>>> Browser Title "  + browserTitle);
        _browserTitle = browserTitle;
        if (!_hasWebView) {
            _hasWebView = true;
        }
    }

    public String getBrowserTitle() {
        return _browserTitle;
    }

    public boolean hasWebView() {
        return _hasWebView;
    }

    public void setHasWebView(boolean hasWV) {
        _hasWebView = hasWV;
    }


    /**
     * Return true if the action is for the WebView view type
     */
    private boolean isWebViewAction(MXAction action) {
        if (action == null) {
            return false;
        }

        if (action.recordingData != null && action.recordingData.getView() != null
                && action.recordingData.getView() instanceof WebView) {
            return true;
        } else if (action.recordingData != null && action.recordingData.viewType != null
                && action.recordingData.viewType.equals("WebView")) {
            return true;
        }

        return false;
    }

    /**
     * Save pending action to recorder if current action is input text</br>
     * If the next action is also input text in same textfield, the pending one takes its data</br>
     * Return TRUE if currentAction will be ignored
     *
     * @param currentAction
     * @return
     */

    private boolean processPendingAction(MXAction currentAction) {
        boolean shouldIgnoreCurrentAction = false;

        // Example: typing "a" then "ab" into one field records "a", then rewrites it to "ab" and
        // returns true so no second action is added; a tap between them clears the pending action,
        // so later typing starts a new one.
        if (currentAction.type == MXEnum.MXAnnotationType.InputText) {
            // Both views must be non-null and equal; otherwise the current action becomes the new
            // pending one.
            if (_pendingAction != null
                    && _pendingAction.recordingData.getView() != null
                    && currentAction.recordingData.getView() != null
                    && _pendingAction.recordingData.getView().equals(
                    currentAction.recordingData.getView())) {
                // Change the recording data for pending action to the current action's recording data
                _pendingAction.recordingData = currentAction.recordingData;

                // Set content and description for pending action to the current action's content and description
                _pendingAction.content = currentAction.content;
                _pendingAction.description = currentAction.description;
                // Its stored row is rewritten too, as uploads read the stored annotations.
                MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
                // A data source is opened and closed for each merge, so no connection is held
                // between actions.
                dataSource.open();
                dataSource.update(_pendingAction);
                dataSource.close();

                shouldIgnoreCurrentAction = true;

            } else {
                _pendingAction = currentAction;
            }
        } else {
            // Any non-input action ends the merge chain.
            _pendingAction = null;
        }
        return shouldIgnoreCurrentAction;
    }


    public void cleanup() {
        // The field keeps referring to the recycled bitmap; receiveAction's isRecycled check keeps
        // it out of comparisons.
        MXDrawUtils.recycleBitmap(_beforeActionBitmap);
        clearWebviewContent();
    }

    /**
     * Resets browser state so the next screen title falls back to the activity name until a
     * WebView reports again.
     */
    public void clearWebviewContent() {
        _browserTitle = null;
        _browserURL = null;
        _hasWebView = false;
    }
}
