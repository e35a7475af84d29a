/*
 * Keeps the app's settings in shared preferences through MXPreferenceConnector, using one shared
 * MXConfigs instance. Building the instance first copies values from the
 * mexplorer_config.properties asset into preferences: host, default credentials, project and
 * theme, plus a guess-mode flag. It then stamps the app name and version. After that, each getter
 * and setter pair reads or writes one preference key, and the getter falls back to a fixed default
 * when the key is missing. Capture profiles are stored as a group of keys suffixed with the
 * profile name. cleanCredentitals wipes the session-related keys together.
 */
package com.peltetia.mexplorer.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.model.MXProfile;
import com.peltetia.mexplorer.model.MXProfile.MXImageQuality;
import com.peltetia.mexplorer.model.MXProfile.MXProfileType;
import com.peltetia.mexplorer.model.MXProject;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;
import com.peltetia.mexplorer.util.MXEnum.MXLoginMode;
import com.peltetia.mexplorer.util.MXEnum.MXTheme;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXPreferenceConnector;
import com.peltetia.mexplorer.util.MXUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MXConfigs {

	/**
	 * Set once in the constructor. It is used for every preference read and write, and for the
	 * assets and resources lookups.
	 */
	private Context _context;

	/**
	 * The order matters: asset values are loaded first, then name and version are written, and
	 * last _isInitial is set so later initWithAppContext calls leave this instance in place.
	 */
	protected MXConfigs(Context context) {
		this._context = context;

		loadConfigFromAssets();

		// Rewritten on every construction, so any name or version stored through the setters is
		// replaced whenever a new instance is built.
		seteXplorerName("MeXplorer");
		seteXplorerVersion("0.1");

		_isInitial = true;
		MXLog.Log(MXLog.LogType.General, "Initial MXConfigs");
	}

	protected static MXConfigs _instance;
	/**
	 * Static, so it stays true for the rest of the process once any constructor has run, including
	 * one started from sharedInstance.
	 */
	protected static boolean _isInitial;

	/**
	 * Builds the instance lazily from MXApplicationManager's application context only when none
	 * exists yet. Otherwise it returns the existing one.
	 */
	public static MXConfigs sharedInstance() {
		if (_instance == null) {
			_instance = new MXConfigs(
					MXApplicationManager.sharedInstance().getApplicationContext());
		}

		return _instance;
	}

	/**
	 * Has an effect only before any instance has been constructed. After that, including after a
	 * sharedInstance call, the given context is ignored.
	 */
	public static void initWithAppContext(Context context) {
		if (!_isInitial) {
			_instance = new MXConfigs(context);
		}
	}

	/**
	 * Copies asset properties into preferences, so the stored values persist across runs. Guess
	 * mode ends up true only when the host, default username and default password keys are all
	 * present. Example: a file with QTEST_HOST and QTEST_DEFAULT_USER_NAME but no password sets it
	 * true at the host step, then false at the password step.
	 */
	private void loadConfigFromAssets() {
		Resources res = this._context.getResources();
		AssetManager assetManager = res.getAssets();
		// try-with-resources closes the asset stream whether loading succeeds or throws.
		try (InputStream input = assetManager
				.open("mexplorer_config.properties")) {

			Properties properties = new Properties();
			properties.load(input);

			// When a non-empty host is already stored and the file names a different one, stored
			// credentials are wiped before the new host is saved. Example: stored "a", file "b"
			// leads to cleanCredentitals, then "b" is stored. An empty stored host wipes nothing.
			if (properties.containsKey(QTEST_CONFIG_HOST)) {
				String newHost = properties.getProperty(QTEST_CONFIG_HOST, "");
				String oldHost = getqTestHost();
				if (!TextUtils.isEmpty(oldHost)) {
					if (!TextUtils.equals(newHost, oldHost)) {
						cleanCredentitals();
					}
				}
				setqTestHost(newHost);
				// Provisional. The username and password checks below can turn it back off.
				setGuessModeEnable(true);
			} else {
				setGuessModeEnable(false);
			}

			if (properties.containsKey(QTEST_CONFIG_DEFAULT_USERNAME)) {
				String username = properties.getProperty(
						QTEST_CONFIG_DEFAULT_USERNAME, "");
				setqTestDefaultUsername(username);
			} else {
				// A missing key passes null to the setter instead of leaving the earlier stored
				// default in place.
				setqTestDefaultUsername(null);
				setGuessModeEnable(false);
			}
			if (properties.containsKey(QTEST_CONFIG_DEFAULT_PASSWORD)) {
				String password = properties.getProperty(
						QTEST_CONFIG_DEFAULT_PASSWORD, "");
				setqTestDefaultPassword(password);
			} else {
				setqTestDefaultPassword(null);
				setGuessModeEnable(false);
			}

			// The project is written only when both the id and the name keys exist. Otherwise the
			// stored project is left as it was.
			if (properties.containsKey(QTEST_CONFIG_PROJECT_ID)
					&& properties.containsKey(QTEST_CONFIG_PROJECT_NAME)) {
				MXProject project = new MXProject();
				project.projectId = properties
						.getProperty(QTEST_CONFIG_PROJECT_ID);
				project.name = properties
						.getProperty(QTEST_CONFIG_PROJECT_NAME);
				setProject(project);
			}
			// In guess login mode the stored token is cleared on every load, so hasCredentials
			// reports false until a new token is set.
			if (getLoginMode() == MXLoginMode.MXLoginModeGuess) {
				setToken(null);
			}

			// Only the exact, case-sensitive value "light" changes the theme. Any other value
			// leaves the stored theme untouched rather than resetting it to dark.
			if (properties.containsKey(QTEST_CONFIG_THEME)) {
				String colorTheme = properties.getProperty(QTEST_CONFIG_THEME);
				if (colorTheme.equals("light")) {
					setTheme(MXTheme.MXThemeLight);
				}
			}

			// These lines log values read back through the getters, so they show what is stored
			// after the load, including values kept from earlier runs when a key was absent from
			// the file.
			MXLog.Log(MXLog.LogType.General,
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
			MXLog.Log(MXLog.LogType.General, "Load configuration");
			MXLog.Log(MXLog.LogType.General,
					"QTEST_HOST: " + getqTestHost());
			MXLog.Log(
					MXLog.LogType.General,
					"QTEST_DEFAULT_USER_NAME: "
							+ getqTestDefaultUsername());
			// the password itself is never written to the log
			MXLog.Log(
					MXLog.LogType.General,
					"QTEST_DEFAULT_PASSWORD: "
							+ (getqTestDefaultPassword() == null ? "null" : "******"));
			MXProject project = getProject();
			if (project != null) {
				MXLog.Log(MXLog.LogType.General,
						"PROJECT_ID: " + project.projectId);
				MXLog.Log(MXLog.LogType.General, "PROJECT_NAME: " + project.name);
			}
			MXLog.Log(MXLog.LogType.General,
					"THEME: " + getTheme().name());
			MXLog.Log(MXLog.LogType.General,
					">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		} catch (IOException e) {
			// Nothing from the file is applied in this case, and every preference, guess mode
			// included, keeps its earlier value.
			System.err.println("Failed to open config file. Load default value");
			e.printStackTrace();
		}
	}

	/********************************** qTestHost **********************************/
	private static final String QTEST_CONFIG_HOST = "QTEST_HOST";
	/**
	 * This is the preference key, distinct from the property key QTEST_CONFIG_HOST that names the
	 * entry in the asset file.
	 */
	private static final String Q_TEST_HOST_PREFERENCES_KEY = "Q_TEST_HOST";
	
	/**
	 * Defaults to an empty string, unlike most getters here, which default to null.
	 * TextUtils.isEmpty in loadConfigFromAssets treats both the same.
	 */
	public String getqTestHost() {
		return MXPreferenceConnector.readString(_context,
				Q_TEST_HOST_PREFERENCES_KEY, "");
	}

	public void setqTestHost(String qTestHost) {
		MXPreferenceConnector.writeString(_context,
				Q_TEST_HOST_PREFERENCES_KEY, qTestHost);
	}

	/* Guess mode enable
	 */
	private static final String GUESS_MODE_ENABLE_KEY = "GUESS_MODE_ENABLE";
	/**
	 * False when never written. loadConfigFromAssets sets it on every successful load.
	 */
	public boolean isGuessModeEnable() {
		return MXPreferenceConnector.readBoolean(_context, GUESS_MODE_ENABLE_KEY,
				false);
	}

	public void setGuessModeEnable(boolean enable) {
		MXPreferenceConnector.writeBoolean(_context, GUESS_MODE_ENABLE_KEY,
				enable);
	}

	/* eXplorerHost
	 */
	private static final String EXPLORER_HOST_PREFERENCES_KEY = "EXPLORER_HOST";

	/**
	 * Null until set. cleanCredentitals clears it.
	 */
	public String geteXplorerHost() {
		return MXPreferenceConnector.readString(_context, EXPLORER_HOST_PREFERENCES_KEY,
				null);
	}

	public void seteXplorerHost(String host) {
		MXPreferenceConnector.writeString(_context, EXPLORER_HOST_PREFERENCES_KEY, host);
	}

	/********************************** qTestDefaultUsername **********************************/
	private static final String QTEST_CONFIG_DEFAULT_USERNAME = "QTEST_DEFAULT_USER_NAME";
	/**
	 * Stored values are found by this exact string, so changing its spelling would lose values
	 * already saved on installed devices.
	 */
	private static final String Q_TEST_DEFAULT_USENAME_PREFERENCES_KEY = "Q_TEST_DEFAULT_USENAME";

	public String getqTestDefaultUsername() {
		return MXPreferenceConnector.readString(_context,
				Q_TEST_DEFAULT_USENAME_PREFERENCES_KEY, null);
	}

	public void setqTestDefaultUsername(String qTestDefaultUsername) {
		MXPreferenceConnector.writeString(_context,
				Q_TEST_DEFAULT_USENAME_PREFERENCES_KEY, qTestDefaultUsername);
	}

	/********************************** qTestDefaultPassword **********************************/
	private static final String QTEST_CONFIG_DEFAULT_PASSWORD = "QTEST_DEFAULT_PASSWORD";
	private static final String Q_TEST_DEFAULT_PASSWORD_PREFERENCES_KEY = "Q_TEST_DEFAULT_PASSWORD";

	/**
	 * Holds the password copied from the asset file, or null when the file lacks it. Kept apart
	 * from the user-entered password under QTEST_PASSWORD.
	 */
	public String getqTestDefaultPassword() {
		return MXPreferenceConnector.readString(_context,
				Q_TEST_DEFAULT_PASSWORD_PREFERENCES_KEY, null);
	}

	public void setqTestDefaultPassword(String qTestDefaultPassword) {
		MXPreferenceConnector.writeString(_context,
				Q_TEST_DEFAULT_PASSWORD_PREFERENCES_KEY, qTestDefaultPassword);
	}

	/*
	 * qTestUserName
	 */
	private static final String QTEST_USERNAME_PREFERENCES_KEY = "QTEST_USERNAME";

	/**
	 * Separate from the default username. cleanCredentitals leaves this one in place.
	 */
	public String getqTestUsername() {
		return MXPreferenceConnector.readString(_context,
				QTEST_USERNAME_PREFERENCES_KEY, null);
	}

	public void setqTestUsername(String qTestUsername) {
		MXPreferenceConnector.writeString(_context,
				QTEST_USERNAME_PREFERENCES_KEY, qTestUsername);
	}

	/*
	 * qTestPassword
	 */
	private static final String QTEST_PASSWORD_PREFERENCES_KEY = "QTEST_PASSWORD";

	/**
	 * Cleared by cleanCredentitals, unlike the username.
	 */
	public String getqTestPassword() {
		return MXPreferenceConnector.readString(_context,
				QTEST_PASSWORD_PREFERENCES_KEY, null);
	}

	public void setqTestPassword(String qTestPassword) {
		MXPreferenceConnector.writeString(_context,
				QTEST_PASSWORD_PREFERENCES_KEY, qTestPassword);
	}

	/*
	 * Login method
	 */
	private static final String LOGIN_MODE_KEY = "LOGIN_MODE";

	/**
	 * Stored as an int and converted back through MXLoginMode.fromInt. It defaults to the normal
	 * mode when unset.
	 */
	public MXLoginMode getLoginMode() {
		int loginModeInt = MXPreferenceConnector.readInteger(_context,
				LOGIN_MODE_KEY, MXLoginMode.MXLoginModeNormal.intValue());
		return MXEnum.MXLoginMode.fromInt(loginModeInt);
	}

	public void setLoginMode(MXLoginMode loginMode) {
		MXPreferenceConnector.writeInteger(_context, LOGIN_MODE_KEY,
				loginMode.intValue());
	}

	/*
	 * eXplorerName
	 */
	private static final String MEXPLORER_NAME_PREFERENCES_KEY = "MEXPLORER_NAME";

	/**
	 * Written by every constructor run, so it reads non-null once an instance exists.
	 */
	public String geteXplorerName() {
		return MXPreferenceConnector.readString(_context,
				MEXPLORER_NAME_PREFERENCES_KEY, null);
	}

	public void seteXplorerName(String eXplorerName) {
		MXPreferenceConnector.writeString(_context, MEXPLORER_NAME_PREFERENCES_KEY,
				eXplorerName);
	}

	/*
	 * eXplorerVersion
	 */
	private static final String MEXPLORER_VERSION_PREFERENCES_KEY = "MEXPLORER_VERSION";

	public String geteXplorerVersion() {
		return MXPreferenceConnector.readString(_context,
				MEXPLORER_VERSION_PREFERENCES_KEY, null);
	}

	public void seteXplorerVersion(String eXplorerVersion) {
		MXPreferenceConnector.writeString(_context, MEXPLORER_VERSION_PREFERENCES_KEY,
				eXplorerVersion);
	}

	/*
	 * apiToken
	 */
	private static final String TOKEN_PREFERENCES_KEY = "NETWORK_TOKEN";

	/**
	 * hasCredentials depends only on this value. It is cleared by cleanCredentitals and by loading
	 * config in guess login mode.
	 */
	public String getToken() {
		return MXPreferenceConnector.readString(_context, TOKEN_PREFERENCES_KEY,
				null);
	}

	public void setToken(String apiToken) {
		MXPreferenceConnector.writeString(_context, TOKEN_PREFERENCES_KEY,
				apiToken);
	}

	/*
	 * testerName
	 */
	private static final String TESTER_NAME_PREFERENCES_KEY = "TESTER_NAME";

	public String getTesterName() {
		return MXPreferenceConnector.readString(_context,
				TESTER_NAME_PREFERENCES_KEY, null);
	}

	public void setTesterName(String testerName) {
		MXPreferenceConnector.writeString(_context, TESTER_NAME_PREFERENCES_KEY,
				testerName);
	}

	/*
	 * sessionTitle
	 */
	private static final String SESSION_TITLE_KEY = "SESSION_TITLE";

	public String getSessionTitle() {
		return MXPreferenceConnector.readString(_context, SESSION_TITLE_KEY,
				null);
	}

	public void setSessionTitle(String sessionTitle) {
		MXPreferenceConnector.writeString(_context, SESSION_TITLE_KEY,
				sessionTitle);
	}

	/*
	 * project
	 */
	private static final String PROJECT_ID = "PROJECT_ID";
	private static final String PROJECT_NAME = "PROJECT_NAME";
	/**
	 * Has the same text as PROJECT_ID, but this constant names the asset property while PROJECT_ID
	 * names the preference key.
	 */
	private static final String QTEST_CONFIG_PROJECT_ID = "PROJECT_ID";
	private static final String QTEST_CONFIG_PROJECT_NAME = "PROJECT_NAME";

	/**
	 * Returns null when the stored id is null or empty, whatever the name holds. Example: id "12"
	 * with no stored name gives a project whose name is null.
	 */
	public MXProject getProject() {
		String projectId = MXPreferenceConnector.readString(_context, PROJECT_ID,
				null);
		String projectName = MXPreferenceConnector.readString(_context,
				PROJECT_NAME, null);

		if (TextUtils.isEmpty(projectId)) {
			return null;
		}
		MXProject project = new MXProject();
		project.name = projectName;
		project.projectId = projectId;

		return project;
	}

	/**
	 * A null project removes both keys in one commit. A non-null one writes each field through a
	 * separate connector call.
	 */
	public void setProject(MXProject project) {
		if (project != null) {
			MXPreferenceConnector.writeString(_context, PROJECT_ID,
					project.projectId);
			MXPreferenceConnector.writeString(_context, PROJECT_NAME,
					project.name);
		} else {
			SharedPreferences prefs = MXPreferenceConnector
					.getPreferences(_context);
			SharedPreferences.Editor editor = prefs.edit();

			if (prefs.contains(PROJECT_ID)) {
				editor.remove(PROJECT_ID);
			}

			if (prefs.contains(PROJECT_NAME)) {
				editor.remove(PROJECT_NAME);
			}

			// commit writes synchronously, so the removal is on disk before this returns.
			editor.commit();
		}
	}

	/**
	 * Blur default opacity
	 */
	private static final String DEFAULT_OPACITY_PREFERENCES_KEY = "DEFAULT_OPACITY";

	/**
	 * Defaults to 0.25 when never set.
	 */
	public float getBlurOpacity() {
		return MXPreferenceConnector.readFloat(_context,
				DEFAULT_OPACITY_PREFERENCES_KEY, 0.25f);
	}

	public void setBlurOpacity(float defaultOpacity) {
		MXPreferenceConnector.writeFloat(_context, DEFAULT_OPACITY_PREFERENCES_KEY,
				defaultOpacity);
	}

	private static final String GRID_COLOR_KEY = "GRID_COLOR";

	/**
	 * The default is the mx_draw_red color resource, looked up on each call while nothing is
	 * stored.
	 */
	public int getGridColor() {
		return MXPreferenceConnector.readInteger(_context, GRID_COLOR_KEY,
				_context.getResources().getColor(R.color.mx_draw_red));
	}

	public void setGridColor(int color) {
		MXPreferenceConnector.writeInteger(_context, GRID_COLOR_KEY, color);
	}

	private static final String GRID_TYPE_KEY = "GRID_TYPE";

	/**
	 * Stored as an int through intValue. It defaults to NoGrid.
	 */
	public MXGridType getGridType() {
		int gridTypeInt = MXPreferenceConnector.readInteger(_context, GRID_TYPE_KEY,
				MXGridType.NoGrid.intValue());
		return MXEnum.MXGridType.fromInt(gridTypeInt);
	}

	public void setGridType(MXGridType gridType) {
		MXPreferenceConnector.writeInteger(_context, GRID_TYPE_KEY,
				gridType.intValue());
	}

	private static final String SHAPE_LINE_WIDTH_KEY = "SHAPE_LINE_WIDTH";

	/**
	 * The default is 2dp converted to pixels for the current display, computed on each call while
	 * nothing is stored.
	 */
	public float getShapeLineWidth() {
		return MXPreferenceConnector.readFloat(_context, SHAPE_LINE_WIDTH_KEY,
				MXUtils.convertDpToPixel(_context, 2.0f));
	}

	/**
	 * @param lineWidth
	 *            the shape line width to set
	 */
	public void setBorderSize(float lineWidth) {
		// Writes the same key that getShapeLineWidth reads, despite the different method name.
		MXPreferenceConnector.writeFloat(_context, SHAPE_LINE_WIDTH_KEY, lineWidth);
	}

	private static final String SHAPE_COLOR_KEY = "SHAPE_COLOR";

	public int getShapeColor() {
		return MXPreferenceConnector.readInteger(_context, SHAPE_COLOR_KEY,
				_context.getResources().getColor(R.color.mx_draw_red));
	}

	/**
	 * Writes the key that getShapeColor reads.
	 */
	public void setBorderColor(int color) {
		MXPreferenceConnector.writeInteger(_context, SHAPE_COLOR_KEY, color);
	}

	private static final String TEXT_COLOR_KEY = "TEXT_COLOR";

	public int getTextColor() {
		return MXPreferenceConnector.readInteger(_context, TEXT_COLOR_KEY,
				_context.getResources().getColor(R.color.mx_draw_red));
	}

	public void setTextColor(int textColor) {
		MXPreferenceConnector.writeInteger(_context, TEXT_COLOR_KEY, textColor);
	}

	private static final String FONT_SIZE_KEY = "FONT_SIZE";

	public float getFontSize() {
		// Defaults to 14 when never set.
		return MXPreferenceConnector.readFloat(_context, FONT_SIZE_KEY, 14f);
	}

	public void setFontSize(float fontSize) {
		MXPreferenceConnector
				.writeFloat(_context, FONT_SIZE_KEY, fontSize);
	}

	/************************ Editor Tutorial **********************************/
	private static final String EDITOR_TUTORIAL_KEY = "SHOW_EDITOR_TUTORIAL";

	/**
	 * Defaults to false, so a fresh install reads false until setEditorTutorial writes a value.
	 */
	public boolean getEditorTutorial() {
		return MXPreferenceConnector.readBoolean(_context, EDITOR_TUTORIAL_KEY,
				false);
	}

	public void setEditorTutorial(boolean isFirstTutorial) {
		MXPreferenceConnector.writeBoolean(_context, EDITOR_TUTORIAL_KEY,
				isFirstTutorial);
	}

	/**
	 * Clears the user password, eXplorer host, project, session title, token, the three built-in
	 * profiles and the profile selection. It keeps the qTest host, username, default credentials,
	 * tester name, theme and drawing settings. Profiles saved under other names are not removed.
	 */
	public void cleanCredentitals() {
		// qTest
		setqTestPassword(null);

		// eXplorer
		seteXplorerHost(null);

		// general
		setProject(null);
		setSessionTitle(null);
		setToken(null);

		// profile
		cleanProfile(REGULAR_PROFILE_NAME);
		cleanProfile(GAME_PROFILE_NAME);
		cleanProfile(MANUAL_PROFILE_NAME);

		// selected
		SharedPreferences.Editor editor = MXPreferenceConnector
				.getEditor(_context);
		// With the selection removed, getSelectedProfileName falls back to REGULAR_PROFILE_NAME.
		// Because that profile's keys were just removed, getProfile rebuilds and saves its
		// default.
		editor.remove(CURRENT_PROFILE_KEY_NAME);
		editor.commit();
	}

	/*
	 * Current Sign In
	 */
	public boolean hasCredentials() {
		// True only when the token is non-null and non-empty. No other stored value is checked.
		boolean isSignIn = true;

		if (TextUtils.isEmpty(getToken())) {
			isSignIn = false;
		}
		return isSignIn;
	}

	/*
	 * Profile
	 */
	private static final String REGULAR_PROFILE_NAME = "MX_PROFILE_REGULAR_NAME";
	private static final String GAME_PROFILE_NAME = "MX_PROFILE_GAME_NAME";
	private static final String MANUAL_PROFILE_NAME = "MX_PROFILE_MANUAL_NAME";

	/**
	 * Each profile field is stored under "<field key>_<profile name>". Example: the type of the
	 * regular profile lives at PROFILE_TYPE_MX_PROFILE_REGULAR_NAME.
	 */
	private static final String PROFILE_NAME_KEY = "PROFILE_NAME";
	private static final String PROFILE_TYPE_KEY = "PROFILE_TYPE";
	private static final String PROFILE_IMAGE_QUALITY_KEY = "PROFILE_IMAGE_QUALITY";
	private static final String PROFILE_CAPTURE_ACTION_KEY = "PROFILE_CAPTURE_ACTION";
	private static final String PROFILE_UPDATE_IMAGE_ON_STOP_KEY = "PROFILE_UPDATE_IMAGE_ON_STOP";
	private static final String PROFILE_UPDATE_IMAGE_ON_TOUCH_KEY = "PROFILE_UPDATE_IMAGE_ON_TOUCH";
	private static final String PROFILE_CAPTURE_DURATION_KEY = "PROFILE_CAPTURE_DURATION";

	private static final String CURRENT_PROFILE_KEY_NAME = "SELECTED_PROFILE_NAME";

	public MXProfile getSelectedProfile() {
		String currentProfileName = getSelectedProfileName();
		return getProfile(currentProfileName);
	}

	/**
	 * Only the name key decides whether a profile exists. Each other field falls back to its own
	 * default when missing. If the name key is absent, a default profile is built and saved at
	 * once, so a read can write preferences.
	 */
	public MXProfile getProfile(String name) {
		MXProfile profile = null;

		SharedPreferences prefs = MXPreferenceConnector
				.getPreferences(_context);
		if (prefs.contains(PROFILE_NAME_KEY + "_" + name)) {
			profile = new MXProfile();
			profile.setName(MXPreferenceConnector.readString(_context, PROFILE_NAME_KEY
					+ "_" + name, null));
			int profileTypeInt = MXPreferenceConnector.readInteger(_context,
					PROFILE_TYPE_KEY + "_" + name,
					MXProfileType.MXProfileTypeRegular.intValue());
			MXProfileType profileType = MXProfileType.fromInt(profileTypeInt);
			profile.setType(profileType);

			int imageQualityInt = MXPreferenceConnector.readInteger(_context,
					PROFILE_IMAGE_QUALITY_KEY + "_" + name,
					MXImageQuality.MXImageQualityHigh.intValue());
			MXImageQuality imageQuality = MXImageQuality
					.fromInt(imageQualityInt);
			profile.setImageQuality(imageQuality);
			profile.setCaptureUserAction(MXPreferenceConnector.readBoolean(_context,
					PROFILE_CAPTURE_ACTION_KEY + "_" + name, true));
			profile.setUpdateScreenOnStop(MXPreferenceConnector.readBoolean(_context,
					PROFILE_UPDATE_IMAGE_ON_STOP_KEY + "_" + name, true));
			profile.setUpdateScreenOnTouch(MXPreferenceConnector.readBoolean(_context,
					PROFILE_UPDATE_IMAGE_ON_TOUCH_KEY + "_" + name, true));
			profile.setCaptureScreenDuration(MXPreferenceConnector.readLong(_context,
					PROFILE_CAPTURE_DURATION_KEY + "_" + name, 0L));
		} else {
			profile = MXProfile.defaultProfileByName(name);
			// Saved under the name the returned profile reports. A later getProfile(name) finds it
			// only when that matches the name asked for.
			this.saveProfile(profile);
		}

		return profile;
	}

	/**
	 * Keys are suffixed with profile.getName(), so a renamed profile is written under a new key
	 * set and the old keys stay behind.
	 */
	public void saveProfile(MXProfile profile) {
		String name = profile.getName();
		MXPreferenceConnector.writeString(_context, PROFILE_NAME_KEY + "_" + name,
				profile.getName());
		MXPreferenceConnector.writeInteger(_context, PROFILE_TYPE_KEY + "_" + name,
				profile.getType().intValue());
		MXPreferenceConnector.writeInteger(_context, PROFILE_IMAGE_QUALITY_KEY + "_"
				+ name, profile.getImageQuality().intValue());
		MXPreferenceConnector.writeBoolean(_context, PROFILE_CAPTURE_ACTION_KEY + "_"
				+ name, profile.isCaptureUserAction());
		MXPreferenceConnector.writeBoolean(_context, PROFILE_UPDATE_IMAGE_ON_TOUCH_KEY
				+ "_" + name, profile.isUpdateScreenOnTouch());
		MXPreferenceConnector.writeBoolean(_context, PROFILE_UPDATE_IMAGE_ON_STOP_KEY
				+ "_" + name, profile.isUpdateScreenOnStop());
		MXPreferenceConnector.writeLong(_context, PROFILE_CAPTURE_DURATION_KEY + "_"
				+ name, profile.getCaptureScreenDuration());
	}

	/**
	 * Removes all seven fields in one commit. Removing keys that were never written does no harm.
	 */
	public void cleanProfile(String profileName) {
		SharedPreferences.Editor editor = MXPreferenceConnector
				.getEditor(_context);
		editor.remove(PROFILE_NAME_KEY + "_" + profileName);
		editor.remove(PROFILE_TYPE_KEY + "_" + profileName);
		editor.remove(PROFILE_IMAGE_QUALITY_KEY + "_" + profileName);
		editor.remove(PROFILE_CAPTURE_ACTION_KEY + "_" + profileName);
		editor.remove(PROFILE_UPDATE_IMAGE_ON_TOUCH_KEY + "_" + profileName);
		editor.remove(PROFILE_UPDATE_IMAGE_ON_STOP_KEY + "_" + profileName);
		editor.remove(PROFILE_CAPTURE_DURATION_KEY + "_" + profileName);
		editor.commit();
	}

	/**
	 * Defaults to REGULAR_PROFILE_NAME, so getSelectedProfile always looks up a name even before
	 * any selection is saved.
	 */
	public String getSelectedProfileName() {
		return MXPreferenceConnector.readString(_context, CURRENT_PROFILE_KEY_NAME,
				REGULAR_PROFILE_NAME);
	}

	public void setSelectedProfileName(String currentProfileName) {
		MXPreferenceConnector.writeString(_context, CURRENT_PROFILE_KEY_NAME,
				currentProfileName);
	}

	/*
	 * Theme
	 */
	private static final String THEME_KEY = "THEME";
	/**
	 * Same text as THEME_KEY, but this one names the asset property and THEME_KEY names the stored
	 * preference.
	 */
	private static final String QTEST_CONFIG_THEME = "THEME";

	/**
	 * Stored as an int and converted through fromInt. It defaults to the dark theme.
	 */
	public MXTheme getTheme() {
		int colorThemeInt = MXPreferenceConnector.readInteger(_context, THEME_KEY,
				MXTheme.MXThemeDark.intValue());
		return MXEnum.MXTheme.fromInt(colorThemeInt);
	}

	public void setTheme(MXTheme colorTheme) {
		MXPreferenceConnector.writeInteger(_context, THEME_KEY, colorTheme.intValue());
	}
}
