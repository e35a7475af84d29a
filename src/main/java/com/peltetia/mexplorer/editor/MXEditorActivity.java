/*
 * An Android activity that lets the user annotate the screenshots ("screens") of the active
 * session and manage those screens. onCreate picks the screen to show and builds the views, and a
 * pre-draw listener then calls initialZoomView, which loads the screenshot at double size, fits it
 * into the drawing area and records the display-to-bitmap scale factor. Touch callbacks from the
 * draw source run a DrawStatus state machine in original bitmap coordinates to draw, move, resize
 * or delete shapes, and every finished edit is recorded as a snapshot by addShapeToUndoStack,
 * which also marks the screen for update and writes it to the database. A timer hands the current
 * screen to the UI thread every minute, which checks the session status on the server and uploads
 * the screen. Side menus select, delete, rename and reorder screens, and camera or gallery images
 * become new screens through a background task.
 */
package com.peltetia.mexplorer.editor;

import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.app.MXBaseActivity;
import com.peltetia.mexplorer.editor.managers.MXBlurManager;
import com.peltetia.mexplorer.editor.menu.MXLeftMenuView;
import com.peltetia.mexplorer.editor.menu.MXRightMenuView;
import com.peltetia.mexplorer.editor.view.MXAddTextShapeView;
import com.peltetia.mexplorer.editor.view.MXDeleteView;
import com.peltetia.mexplorer.editor.view.MXDrawSourceInterface;
import com.peltetia.mexplorer.editor.view.MXDrawbar;
import com.peltetia.mexplorer.editor.view.MXEditorView;
import com.peltetia.mexplorer.editor.view.MXRecordView;
import com.peltetia.mexplorer.editor.view.MXZoomContainerView;
import com.peltetia.mexplorer.hotspot.MXHotspot;
import com.peltetia.mexplorer.manager.MXApplicationManager;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXPoint;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.network.MXNetworkActionListener;
import com.peltetia.mexplorer.network.connection.MXCreateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXDeleteScreenConnection;
import com.peltetia.mexplorer.network.connection.MXGetSessionStatusConnection;
import com.peltetia.mexplorer.network.connection.MXNetworkConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenConnection;
import com.peltetia.mexplorer.network.connection.MXUpdateScreenOrderConnection;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;
import com.peltetia.mexplorer.util.MXMessage;
import com.peltetia.mexplorer.util.MXThemeUtils;
import com.peltetia.mexplorer.util.MXUtils;
import com.peltetia.mexplorer.view.MXAlertDialog;
import com.peltetia.mexplorer.view.MXDialog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class MXEditorActivity extends MXBaseActivity implements MXDrawSourceInterface, MXLeftMenuView.MXLeftMenuViewListener, MXRightMenuView.MXRightMenuViewListener, MXDrawbar.MXDrawbarDelegate, MXGridSettingDialogFragment.MXGridSettingListener,
MXBlurSettingDialogFragment.MXBlurSettingListener, MXBorderSettingDialogFragment.MXBorderSettingListener, MXNoteDialogFragment.MXNoteListener, MXTextSettingDialogFragment.MXTextSettingListener {
	/**
	 * Set in onCreate to 10 dp in pixels; validateDrawAction requires a drag to pass this distance
	 * on at least one axis before a move, resize or stroke starts.
	 */
	int DELTA_DRAW_DISTANCE = 0;
	/**
	 * One minute in milliseconds, the period of the screen sync timer.
	 */
	final static int AUTO_UPDATE_SCREEN_INTERVAL = 1 * 60 * 1000;

	/**
	 * Request codes that onActivityResult uses to tell camera results from gallery results.
	 */
	private static final int CAMERA_IMAGE_REQUEST_CODE = 2;
	private static final int GALLERY_IMAGE_REQUEST_CODE = 3;

	/**
	 * A touch-down enters one of the Prepare states, the matching Drawing, Resizing or Moving
	 * state follows once the drag passes the threshold, and onDrawSourceDrawEnd always returns the
	 * status to Idle.
	 */
	enum DrawStatus {
		Idle, PrepareToMove, PrepareToResize, PrepareToDraw, Drawing, Resizing, Moving
	}

	DrawStatus _drawStatus = DrawStatus.Idle;
	/**
	 * Keeps the pre-draw listener from rebuilding the zoom view on every frame;
	 * onConfigurationChanged clears it so the next frame rebuilds the view for the new size.
	 */
	boolean loadScreen = false;

	/**
	 * True when the session is in the Stopping state; it opens the first screen instead of the
	 * last and is passed on to the right menu.
	 */
	boolean _editMode = false;
	MXSession _session;
	MXShape _selectedShape;
	/**
	 * Displayed width divided by bitmap width, set in initialZoomView. Touch points are divided
	 * back through it, so a 2160-pixel-wide bitmap shown 1080 pixels wide gives 0.5.
	 */
	float _globalScaleFactor = 1.0f;
	MXZoomContainerView _zoomView;
	RelativeLayout _drawingLayout;
	
	DrawerLayout _drawerLayout;

	MXEditorView _editorView;
	MXDeleteView _deleteView;
	MXRecordView _recordView;

	/**
	 * The stroke in progress, in original bitmap coordinates; the editor view reads it, with
	 * _points, through getDrawingPath and getDrawingPoints.
	 */
	Path _path;
	MXPoint _startPoint;
	/**
	 * Points of the current drag; non-pencil shapes are created from them once three are
	 * collected.
	 */
	ArrayList<MXPoint> _points;

	MXEnum.MXAnnotationType selectedDrawType;
	MXBlurManager _blurManager;
	/**
	 * Decoded screenshots keyed by file path, sized in kilobytes; getBitmap and getBitmapScaleUp
	 * share it.
	 */
	LruCache<String, Bitmap> _bitmapCache;

	/**
	 * The anchor hit at touch-down or set when a shape is created mid-drag; resizeShape moves that
	 * anchor.
	 */
	MXEnum.MXAnchorPointPosition selectedAnchorPoint;

	Button _showLeftMenuButton;
	Button _finishEditorButton;
	Button _showRightMenuButton;

	Button _redoButton;
	Button _undoButton;

	MXLeftMenuView _leftMenu;
	MXRightMenuView _rightMenu;
	MXDrawbar _drawBar;
	ToggleButton _showDrawBarButton;
	MXAddTextShapeView _addTextShapeView;
	FrameLayout _rootView;
	RelativeLayout _headerLayout;
	RelativeLayout _footerLayout;

	/**
	 * Target file for the camera photo, kept between openCamera and onActivityResult.
	 */
	Uri fileUri;
	long _backPressedTimeStamp;
	Timer _autoUpdateScreenTimer;
	TimerTask _autoUpdateScreenTask;
	/**
	 * Size of the loaded, doubled screenshot; it bounds the delete zone and the initial text
	 * rectangle.
	 */
	float _bitmapWidth;
	float _bitmapHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_editor_layout);

		// The threshold depends on screen density, so 10 dp is 30 pixels at density 3.
		DELTA_DRAW_DISTANCE = MXUtils.convertDpToPixel(this, 10f);
		selectedDrawType = MXEnum.MXAnnotationType.Select;
		// The active session is read without a null check, so this activity needs one to exist
		// before it starts.
		_session = MXDataManager.sharedInstance().getActiveSession();
		if (_session.getState() == MXEnum.MXSessionState.MXSessionStateStopping) {
			_editMode = true;
		}
		
		// With no screens, selectedScreen stays whatever the session already holds, and
		// initialZoomView leaves the canvas empty when it is null.
		if (_session.screens.size() > 0) {
			if (_editMode) {
				_session.selectedScreen = _session.screens.get(0);
			} else {
				_session.selectedScreen = _session.getLastScreen();
			}
		}

		_path = new Path();
		// Heap limit in kilobytes, so a 256 MB heap gives 262144 and a cache of 32768 KB.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;
		_bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return bitmap.getByteCount() / 1024;
			}
		};

		
		// initialComponent assigns the menus and buttons, so it must come before the refresh,
		// scroll and undo/redo status calls below.
		initialComponent();
		updateUndoRedoStatus();
		updateRecordView();
		_leftMenu.refresh();
		_rightMenu.refresh();
		_leftMenu.scrollToSelectedScreen();
		_rightMenu.scrollToSelectedScreen();
		_rightMenu.setEditMode(_editMode);

		// The tutorial runs only until it completes once, because its last timer sets the config
		// flag.
		if (!MXConfigs.sharedInstance().getEditorTutorial()) {
			showEditorTutorial();
		}

		// Started last, once the selected screen is chosen.
		startAutoUpdateScreenTask();
	}

	/**
	 * Returns the screenshot at twice its decoded size, or null for an empty path or an unreadable
	 * file. Because the cache key is only the path, whichever of this method and getBitmap stores
	 * first decides the size the other one gets back for that path.
	 */
	public Bitmap getBitmapScaleUp(final String path) {
		if (TextUtils.isEmpty(path)){
			return null;
		}
		
		// A recycled entry is removed and the method calls itself once more, which then finds no
		// entry and decodes the file again.
		if(_bitmapCache.get(path)!=null){
			if(_bitmapCache.get(path).isRecycled()){
				_bitmapCache.remove(path);
				return getBitmapScaleUp(path);
			}
			return _bitmapCache.get(path);
		}

		long startTime = System.currentTimeMillis();

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A sample size of 1 decodes the file at full resolution.
		options.inSampleSize = 1;

		Bitmap realPhoto = BitmapFactory.decodeFile(path, options);
		// decodeFile gives null for a missing or undecodable file, and nothing is cached then.
		if (realPhoto == null) {
			return null;
		}

		// Only the doubled bitmap goes into the cache, so later calls return it without decoding
		// again.
		Bitmap scaledBitmap = MXDrawUtils.scaleUpBitmapToDoubleSize(realPhoto, true);
		addBitmapToCache(path, scaledBitmap);

		// Logs the decode and scale time in milliseconds.
		MXLog.Log(MXLog.LogType.General, "Process bitmap path=" + path + " took time = " + (System.currentTimeMillis() - startTime));
		return scaledBitmap;
	}
	
	/**
	 * Returns the bitmap at its decoded size, cached under its path. It reads back through the
	 * cache after storing, so the caller receives the instance the cache holds, or the decoded one
	 * when it is too big for the cache to keep.
	 */
	@Override
	public Bitmap getBitmap(String path) {
		if (TextUtils.isEmpty(path)){
			return null;
		}
		
		if(_bitmapCache.get(path)!=null){
			if(_bitmapCache.get(path).isRecycled()){
				_bitmapCache.remove(path);
				return getBitmap(path);
			}
			return _bitmapCache.get(path);
		}

		long startTime = System.currentTimeMillis();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;

		// Decoded at full resolution with no scaling, unlike getBitmapScaleUp.
		Bitmap realPhoto = BitmapFactory.decodeFile(path, options);
		if (realPhoto == null) {
			return null;
		}

		addBitmapToCache(path, realPhoto);

		MXLog.Log(MXLog.LogType.General, "Process bitmap path=" + path + " took time = " + (System.currentTimeMillis() - startTime));
		Bitmap cached = _bitmapCache.get(path);
		return cached != null ? cached : realPhoto;
	}

	@Override
	public void addBitmapToCache(String path, Bitmap bitmap) {
		if (_bitmapCache.get(path) != null){
			if(_bitmapCache.get(path).isRecycled()){
				_bitmapCache.remove(path);
			}else {
				return;
			}
		}
		_bitmapCache.put(path, bitmap);
	}

	public void cleanBitmapCache(){
		// Empties the whole cache; CreateScreens calls it before switching to a newly created
		// screen.
		_bitmapCache.evictAll();
	}

	@Override
	protected void setMXTheme() {
		if (MXConfigs.sharedInstance().getTheme() == MXEnum.MXTheme.MXThemeLight) {
			setTheme(R.style.MXTheme_Light_Fullscreen);
		} else {
			setTheme(R.style.MXTheme_Dark_Fullscreen);
		}
	}

	/**
	 * Chains three timers: at 1 s the right menu opens, 2 s later the left one opens and closes
	 * the right, and 2 s after that both close and the tutorial flag is saved. Each timer fires on
	 * its own thread, so menu changes go through runOnUiThread.
	 */
	private void showEditorTutorial() {

		Timer timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						toggleRightMenu();
					}
				});

				Timer timer1 = new Timer();
				timer1.schedule(new TimerTask() {

					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								toggleLeftMenu();
							}
						});

						Timer timer2 = new Timer();
						timer2.schedule(new TimerTask() {
							@Override
							public void run() {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										closeMenu();
									}
								});

								MXConfigs.sharedInstance().setEditorTutorial(true);
							}
						}, 2000);
					}
				}, 2000);
			}
		}, 1000);

	}

	/**
	 * The drawing layout has no size until it is laid out, so the zoom view is built from the
	 * first pre-draw pass, when initialZoomView can read its width and height.
	 */
	private void initialComponent() {
		_rootView = (FrameLayout) findViewById(R.id.rootView);
		_drawingLayout = (RelativeLayout) findViewById(R.id.drawingContentView);
		_drawingLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// The listener stays registered and returns true so drawing goes on; the flag
				// limits the rebuild to once per layout.
				if (!loadScreen) {
					loadScreen = true;
					initialZoomView();
				}
				return true;
			}
		});

		initialHeaderBar();
		initialFooterBar();
		initialMenu();
	}

	private void initialHeaderBar() {
		_headerLayout = (RelativeLayout) findViewById(R.id.headerBar);
		_showLeftMenuButton = (Button) findViewById(R.id.action_btn);
		_finishEditorButton = (Button) findViewById(R.id.closeBtn);
		_showRightMenuButton = (Button) findViewById(R.id.list_view_btn);
		setTopBarAction();
	}

	private void setTopBarAction() {
		_showLeftMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleLeftMenu();
			}
		});
		_showRightMenuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				toggleRightMenu();
			}
		});
		// Slides the whole drawer layout down by the display height over 500 ms and exits when the
		// slide ends; fill-after keeps it off screen until finish.
		_finishEditorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final DisplayMetrics displayMetric = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(displayMetric);

				Animation startAnimation = new TranslateAnimation(0, 0, 0, displayMetric.heightPixels);
				startAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation a) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						exit();
					}
				});
				startAnimation.setDuration(500);
				startAnimation.setFillAfter(true);
				_drawerLayout.startAnimation(startAnimation);

			}
		});
	}

	/**
	 * Wires undo and redo and then builds the draw bar, record bar and delete view, all of which
	 * live in the footer.
	 */
	private void initialFooterBar() {
		_footerLayout = (RelativeLayout) findViewById(R.id.rl_footer);
		_undoButton = (Button) findViewById(R.id.undo_btn);
		_redoButton = (Button) findViewById(R.id.redo_btn);
		_undoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				undo();

			}
		});
		_redoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				redo();
			}
		});

		initialDrawBar();
		initialRecordBar();
		initialDeleteView();
	}

	private void initialDeleteView() {
		_deleteView = (MXDeleteView) findViewById(R.id.deleteView);
		hideDeleteView();
	}

	private void initialRecordBar() {
		_recordView = (MXRecordView) findViewById(R.id.record_view);
	}

	private void updateRecordView(){
		// The record view follows the selected screen, so this runs again after every screen
		// switch.
		_recordView.setScreen(_session.selectedScreen);
	}
	
	private void initialDrawBar() {

		_showDrawBarButton = (ToggleButton) findViewById(R.id.btn_show_drawbar);
		// Shows or hides the draw bar and keeps the toggle's checked state in step with it.
		_showDrawBarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_drawBar.getVisibility() == View.GONE) {
					_drawBar.setVisibility(View.VISIBLE);
					_showDrawBarButton.setChecked(true);
				} else {
					_drawBar.setVisibility(View.GONE);
					_showDrawBarButton.setChecked(false);
				}
			}
		});

		_drawBar = (MXDrawbar) findViewById(R.id.drawBar);
		_drawBar.setDrawbarDelegate(this);
		// Applies the initial Select type so the toggle shows its icon, then hides the bar until
		// the toggle is pressed.
		_drawBar.updateDrawBarStatus(selectedDrawType);
		drawBarSelectedAnnotation(_drawBar, selectedDrawType);

		_drawBar.setVisibility(View.GONE);

	}

	@Override
	public void drawBarSelectedAnnotation(MXDrawbar drawBar, MXEnum.MXAnnotationType annotationType) {
		drawBar.setVisibility(View.GONE);
		_showDrawBarButton.setChecked(false);

		selectedDrawType = annotationType;
		
		int resId;
		switch (selectedDrawType) {
		case Select:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_select);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case Arrow:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_arrow);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case Pencil:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_pencil);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case Rectangle:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_rectangle);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case Ellipse:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_ellipse);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case Blackout:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_blur);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case TextBox:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_text);
			_showDrawBarButton.setBackgroundResource(resId);
			break;
		case Note:
			resId = MXThemeUtils.getDefaultResourceIdByAttribute(this, R.attr.mx_btn_toggle_note);
			_showDrawBarButton.setBackgroundResource(resId);
			break;

		default:
			break;
		}
	}

	/**
	 * The drawer listener mirrors each drawer's open state on its header button, refreshes the
	 * right menu whenever it opens, and calls close(true) on a menu when its drawer closes.
	 */
	private void initialMenu() {
		_leftMenu = (MXLeftMenuView) findViewById(R.id.rl_left_menu);
		_rightMenu = (MXRightMenuView) findViewById(R.id.rl_right_menu);
		_rightMenu.setOnViewListener(this);
		_leftMenu.setOnViewListener(this);
		
		_drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		_drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener(){
			@Override
			public void onDrawerStateChanged(int newState) {
				
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (drawerView.equals(_leftMenu)) {
					_showLeftMenuButton.setPressed(true);
				}else if (drawerView.equals(_rightMenu)) {
					_showRightMenuButton.setPressed(true);
					if (_rightMenu!=null) {
						_rightMenu.refresh();
					}
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (drawerView.equals(_leftMenu)) {
					_showLeftMenuButton.setPressed(false);
					if (_leftMenu != null){
						_leftMenu.close(true);
					}
				}else if (drawerView.equals(_rightMenu)) {
					_showRightMenuButton.setPressed(false);
					if (_rightMenu != null){
						_rightMenu.close(true);
					}
				}
			}
		});
		
	}

	/**
	 * Releases the editor view and zoom container and empties the drawing layout; called before
	 * every rebuild and from clearData.
	 */
	private void cleanZoomView() {
		if (_editorView != null){
			_editorView.cleanup();
			_editorView.destroyDrawingCache();
			_editorView = null;
		}
		
		if (_zoomView != null) {
			_zoomView.destroyDrawingCache();
			_zoomView = null;
		}
		
		_drawingLayout.removeAllViews();
	}

	/**
	 * Set while initialZoomView runs so a nested or repeated call returns at once.
	 */
	private boolean _isRenderingScreenshot;

	/**
	 * Rebuilds the canvas for the selected screen: it clears the old views, waits for the
	 * screenshot file, loads the doubled bitmap, fits it centered into the drawing layout, and
	 * records the scale factor and bitmap size that all touch conversions use.
	 */
	private void initialZoomView() {

		if (_isRenderingScreenshot) {
			return;
		}
		_isRenderingScreenshot = true;
		// The old views are removed before the null check, so clearing the selection leaves an
		// empty drawing area.
		cleanZoomView();

		if (_session == null || _session.selectedScreen == null) {
			_isRenderingScreenshot = false;
			return;
		}

		if (_blurManager == null) {
			_blurManager = new MXBlurManager(getApplicationContext());
		}
		// The blur manager is reused and cleaned on each rebuild before it gets the new main
		// bitmap.
		_blurManager.cleanData();

		// Wait until the screenshot file has been written.
		File file = new File(_session.selectedScreen.getScreenShotPath());
		// Tries again a second later, without blocking the UI thread, until the screenshot file
		// exists.
		if (!file.exists()) {
			// The guard is released before the retry is posted, so the delayed call is not turned
			// away by it.
			_isRenderingScreenshot = false;
			_drawingLayout.postDelayed(new Runnable() {
				@Override
				public void run() {
					initialZoomView();
				}
			}, 1000);
			return;
		}
		file = null;

		// The doubled bitmap is used, so _bitmapWidth, _bitmapHeight and the scale factor are in
		// the doubled bitmap's pixels.
		Bitmap originalBitmap = getBitmapScaleUp(_session.selectedScreen.getScreenShotPath());
		if (originalBitmap == null) {
			_isRenderingScreenshot = false;
			return;
		}
		_blurManager.setMainBitmap(originalBitmap);
		_bitmapWidth  = originalBitmap.getWidth();
		_bitmapHeight = originalBitmap.getHeight();

		_zoomView = new MXZoomContainerView(this, this);
		_zoomView.setMinZoom(1.0f);
		_zoomView.setMaxZoom(3.0f);
		_zoomView.setAnimationCacheEnabled(false);

		_editorView = new MXEditorView(MXEditorActivity.this, this);
		_editorView.setBitmap(originalBitmap);
		_editorView.setGridColor(MXConfigs.sharedInstance().getGridColor());
		_editorView.setGridType(MXConfigs.sharedInstance().getGridType());

		int visibleHeight = _drawingLayout.getHeight();
		int visibleWidth = _drawingLayout.getWidth();

		// r is the bitmap fitted into the layout. If r comes back 1080×1620 in a 1080×1920 layout,
		// marginWidth is 0 and marginHeight is (1920 − 1620) / 2 = 150.
		RectF r = MXDrawUtils.sizeBitmapFitFrame(originalBitmap, new RectF(0, 0, visibleWidth, visibleHeight));
		int marginWidth = 0;
		int marginHeight = 0;

		if (r.width() < _drawingLayout.getWidth()) {
			marginWidth = (int) ((_drawingLayout.getWidth() - r.width()) / 2);
		}

		if (r.height() < _drawingLayout.getHeight()) {
			marginHeight = (int) ((_drawingLayout.getHeight() - r.height()) / 2);
		}

		// Only the width ratio is used; for a 2160-pixel-wide bitmap shown 1080 wide the factor is
		// 0.5.
		_globalScaleFactor = r.width() / originalBitmap.getWidth();

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) r.width(), (int) r.height());
		params.setMargins(marginWidth, marginHeight, marginWidth, marginHeight);
		_zoomView.addView(_editorView, params);
		_drawingLayout.addView(_zoomView);
		// The viewport is the centered rectangle the editor view fills inside the drawing layout.
		_zoomView.setViewPort(new RectF(marginWidth, marginHeight, _drawingLayout.getWidth() - marginWidth, _drawingLayout.getHeight() - marginHeight));

		_isRenderingScreenshot = false;
	}

	/**
	 * Closes the right drawer if it is open, otherwise the left one; one drawer at most per call.
	 */
	private void closeMenu() {
		if ( _drawerLayout.isDrawerOpen(Gravity.END)){
			_drawerLayout.closeDrawer(Gravity.END);
		}else if( _drawerLayout.isDrawerOpen(Gravity.START)){
			_drawerLayout.closeDrawer(Gravity.START);
		}
	}

	/**
	 * Opening one drawer closes the other, so at most one menu is open after a toggle.
	 */
	private void toggleRightMenu() {
		if (_drawerLayout.isDrawerOpen(Gravity.END)){
			_drawerLayout.closeDrawer(Gravity.END);
		}else {
			_drawerLayout.openDrawer(Gravity.END);
			_drawerLayout.closeDrawer(Gravity.START);
		}
	}
	
	/**
	 * Mirrors toggleRightMenu for the left drawer.
	 */
	private void toggleLeftMenu() {
		if (_drawerLayout.isDrawerOpen(Gravity.START)){
			_drawerLayout.closeDrawer(Gravity.START);
		}else {
			_drawerLayout.openDrawer(Gravity.START);
			_drawerLayout.closeDrawer(Gravity.END);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// An open left menu is closed and its text edit finished before the configuration changes.
		if (_drawerLayout.isDrawerOpen(Gravity.START)) {
			_leftMenu.close(true);
			_leftMenu.finishEditText();
		}
		super.onConfigurationChanged(newConfig);
		// Clearing the flag lets the next pre-draw pass rebuild the zoom view for the new
		// dimensions.
		loadScreen = false;
	}

	@Override
	public void onBackPressed() {
		// Two presses within 2000 ms exit; the first press shows a hint and records its time.
		long deltaTime = System.currentTimeMillis() - _backPressedTimeStamp;
		if (deltaTime < 2000) {
			exit();
		} else {
			Toast.makeText(this, "Press back again to exit.", Toast.LENGTH_SHORT).show();
			_backPressedTimeStamp = System.currentTimeMillis();
		}
	}

	/**
	 * The timer stops first so no sync runs during teardown. A running recording stops, and the
	 * screen is saved before clearData releases the views and caches. A session in the Stopping
	 * state sets the hotspot status to Stopping.
	 */
	void exit() {
		stopAutoUpdateScreenTask();
		if (_session.selectedScreen != null) {
			_session.selectedScreen.stopAudioAction();
		}
		updateCurrentScreen();
		clearData();

		if (_session != null) {
			if (_session.getState() == MXEnum.MXSessionState.MXSessionStateStopping) {
				MXHotspot.status = MXHotspot.MXHotspotStatus.Stopping;
			}
			_session = null;
		}

		finish();
	}

	/**
	 * Releases editor state in a fixed order: blur manager, stroke, points, zoom views, dialog
	 * fragments and then the bitmap cache. Afterwards _path and _blurManager are null, and
	 * onDrawSourceDrawing checks _path before using it.
	 */
	private void clearData() {
		if (_blurManager != null) {
			_blurManager.cleanData();
			_blurManager = null;
		}

		if (_path != null) {
			_path = null;
		}

		if (_points != null) {
			_points.clear();
		}

		cleanZoomView();

		cleanFragmentBackstack();

		if (_bitmapCache != null) {
			_bitmapCache.evictAll();
		}
	}

	/**
	 * The draw source uses this factor to convert between display and original coordinates.
	 */
	@Override
	public float getGlobalScaleFactor() {
		return _globalScaleFactor;
	}

	@Override
	public Path getDrawingPath() {
		return _path;
	}

	@Override
	public ArrayList<MXPoint> getDrawingPoints() {
		return _points;
	}

	/**
	 * These lists belong to the selected screen, so the draw source needs a selected screen
	 * whenever it calls them.
	 */
	@Override
	public ArrayList<MXAnnotation> getBlurs() {
		return _session.selectedScreen.blurs;
	}

	@Override
	public ArrayList<MXAnnotation> getShapes() {
		return _session.selectedScreen.shapes;
	}

	@Override
	public ArrayList<MXAnnotation> getActions() {
		return _session.selectedScreen.actions;
	}

	@Override
	public int currentShapeIndex() {
		// Always 0 here.
		return 0;
	}

	@Override
	public MXShape selectedShape() {
		return _selectedShape;
	}

	/**
	 * Converts the touch to bitmap coordinates and picks the gesture. On the selected shape an
	 * anchor hit starts a resize and takes priority over a body hit, which starts a move. Select,
	 * Note and TextBox never draw, since taps handle them. Any other tool clears the selection and
	 * starts a new stroke at this point.
	 */
	@Override
	public void onDrawSourceDrawBegin(MXPoint gestureMotionPoint, MXPoint drawPoint) {
		_startPoint = drawPoint.convertToOriginalPoint(_globalScaleFactor);
		if (_selectedShape != null) {
			selectedAnchorPoint = _selectedShape.touchOnAnchorPoint(_startPoint.x, _startPoint.y);
			if (selectedAnchorPoint != MXEnum.MXAnchorPointPosition.Invalid) {
				_drawStatus = DrawStatus.PrepareToResize;
			} else {
				if (_selectedShape.touchOnShape(_startPoint.x, _startPoint.y)) {
					_drawStatus = DrawStatus.PrepareToMove;
				}
			}
		}

		// A move or resize already under way is kept, which includes the Resizing state set when a
		// new shape is created mid-drag.
		if (_drawStatus == DrawStatus.PrepareToResize || _drawStatus == DrawStatus.PrepareToMove || _drawStatus == DrawStatus.Resizing || _drawStatus == DrawStatus.Moving) {
			return;
		}
		
		if (selectedDrawType == MXEnum.MXAnnotationType.Select || selectedDrawType == MXEnum.MXAnnotationType.Note || selectedDrawType == MXEnum.MXAnnotationType.TextBox) {
			_drawStatus = DrawStatus.Idle;
			return;
		}
		
		_drawStatus = DrawStatus.PrepareToDraw;

		cleanSelectedShape();

		// A fresh Path each time, so nothing from the previous stroke remains.
		_path = new Path();
		_path.moveTo(_startPoint.x, _startPoint.y);

		if (_points == null) {
			_points = new ArrayList<MXPoint>();
		}

		_points.clear();
		_points.add(_startPoint);
	}

	/**
	 * Handles each drag step in bitmap coordinates. Moves and resizes use the delta from the last
	 * point and then advance _startPoint, so deltas add up step by step: from (100,100) to
	 * (130,95) the shape moves by (30,−5). Strokes are smoothed with quadratic segments through
	 * midpoints.
	 */
	@Override
	public void onDrawSourceDrawing(MXPoint gestureMotionPoint, MXPoint drawPoint) {
		MXPoint curPoint = drawPoint.convertToOriginalPoint(_globalScaleFactor);
		if (_drawStatus == DrawStatus.PrepareToMove || _drawStatus == DrawStatus.Moving) {

			// Until the drag passes the threshold, small jitter on a touch-down does not move the
			// shape.
			if (_drawStatus == DrawStatus.PrepareToMove && !validateDrawAction(_startPoint, curPoint)) {
				return;
			}

			_drawStatus = DrawStatus.Moving;

			float deltaX = curPoint.x - _startPoint.x;
			float deltaY = curPoint.y - _startPoint.y;

			_startPoint = curPoint;
			_selectedShape.moveShape(deltaX, deltaY);

			// The delete view turns active while the finger is outside the bitmap, which is where
			// a drop deletes the shape.
			if (enableDelete(gestureMotionPoint, drawPoint)) {
				showDeleteView(true);
			} else {
				showDeleteView(false);
			}

		} else if (_drawStatus == DrawStatus.PrepareToResize || _drawStatus == DrawStatus.Resizing) {
			// A null or Invalid anchor cannot be resized, so the gesture is abandoned.
			if (selectedAnchorPoint == null || selectedAnchorPoint == MXEnum.MXAnchorPointPosition.Invalid) {
				_drawStatus = DrawStatus.Idle;
				return;
			}

			if (_drawStatus == DrawStatus.PrepareToResize && !validateDrawAction(_startPoint, curPoint)) {
				return;
			}

			_drawStatus = DrawStatus.Resizing;

			float deltaX = curPoint.x - _startPoint.x;
			float deltaY = curPoint.y - _startPoint.y;

			_startPoint = curPoint;
			_selectedShape.resizeShape(selectedAnchorPoint, deltaX, deltaY);

		} else if (_drawStatus == DrawStatus.PrepareToDraw || _drawStatus == DrawStatus.Drawing) {
			if (_drawStatus == DrawStatus.PrepareToDraw && !validateDrawAction(_startPoint, curPoint)) {
				return;
			}

			_drawStatus = DrawStatus.Drawing;

			if (_path != null) {
				float dx = Math.abs(_startPoint.x - curPoint.x);
				float dy = Math.abs(_startPoint.y - curPoint.y);
				// A new curve segment is added only after 10 units of movement on either axis, but
				// every point is still collected in _points.
				if (dx >= 10 || dy >= 10) {
					_path.quadTo(_startPoint.x, _startPoint.y, (_startPoint.x + curPoint.x) / 2, (_startPoint.y + curPoint.y) / 2);
				}

				_startPoint = curPoint;
				_points.add(curPoint);

				// For shape tools the shape is built on the third point, and the drag then
				// switches to resizing the new shape from the anchor under the finger, so the rest
				// of the gesture sizes it.
				if (_points.size() > 2 && selectedDrawType != MXEnum.MXAnnotationType.Select && selectedDrawType != MXEnum.MXAnnotationType.Pencil) {
					_selectedShape = (MXShape) _session.selectedScreen.createAnnotationWith(selectedDrawType, _points);
					if (_selectedShape != null) {
						selectedAnchorPoint = _selectedShape.touchOnAnchorPoint(_startPoint.x, _startPoint.y);
						_drawStatus = DrawStatus.Resizing;
						_path.reset();
						_points.clear();
					}
				}
			}
		}
	}

	/**
	 * Commits the gesture. A stroke of three points or fewer is dropped. A pencil stroke is
	 * resampled from its path into a shape. A moved shape is recorded as deleted when dropped
	 * outside the bitmap, and otherwise recorded in place; a resize is recorded as is.
	 */
	@Override
	public void onDrawSourceDrawEnd(MXPoint gestureMotionPoint, MXPoint drawPoint) {
		MXPoint curPoint = drawPoint.convertToOriginalPoint(_globalScaleFactor);

		if (_drawStatus == DrawStatus.Drawing) {

			if (selectedDrawType == MXEnum.MXAnnotationType.Select) {
				_drawStatus = DrawStatus.Idle;
				return;
			}

			// The final point closes the stroke with a straight line from the last point.
			if (_path != null && _points != null && _points.size() > 3) {
				_path.lineTo(_startPoint.x, _startPoint.y);

				_points.add(curPoint);

				if (selectedDrawType == MXEnum.MXAnnotationType.Pencil) {
					ArrayList<MXPoint> newPoints = MXDrawUtils.pointsFromPath(_path);
					_selectedShape = (MXShape) _session.selectedScreen.createAnnotationWith(selectedDrawType, newPoints);
				}

				_path.reset();
				_points.clear();
				
				// The pencil shape is recorded and then deselected, so a finished stroke does not
				// stay selected.
				addShapeToUndoStack(_selectedShape, false);
				_selectedShape = null;
			}

		} else if (_drawStatus == DrawStatus.Moving) {

			if (enableDelete(gestureMotionPoint, drawPoint)) {
				addShapeToUndoStack(_selectedShape, true);
			} else {
				addShapeToUndoStack(_selectedShape, false);
			}

			hideDeleteView();
		} else if (_drawStatus == DrawStatus.Resizing) {
			addShapeToUndoStack(_selectedShape, false);
		}
		
		// Every gesture ends in Idle, whatever branch ran.
		_drawStatus = DrawStatus.Idle;
	}

	/**
	 * True when the points differ by more than DELTA_DRAW_DISTANCE on either axis; with a
	 * threshold of 30, a dx of 31 passes and dx = dy = 30 does not. A null point gives false.
	 */
	boolean validateDrawAction(MXPoint firstPoint, MXPoint curPoint) {
		if (firstPoint == null || curPoint == null) {
			return false;
		}

		float dx = Math.abs(firstPoint.x - curPoint.x);
		float dy = Math.abs(firstPoint.y - curPoint.y);
		if (dx > DELTA_DRAW_DISTANCE || dy > DELTA_DRAW_DISTANCE) {
			return true;
		}

		return false;
	}

	/**
	 * A tap on the selected note in Note mode reopens its dialog, and one on the selected text in
	 * TextBox mode reopens the inline editor. Otherwise the tap selects the topmost shape under
	 * it, showing a note's description as a toast. A tap on empty space starts a new note or text
	 * in those modes.
	 */
	@Override
	public void onDrawSourceSingleTapUp(MXPoint gestureMotionPoint, MXPoint drawPoint) {
		MXPoint curPoint = drawPoint.convertToOriginalPoint(_globalScaleFactor);

		if (_selectedShape != null && _selectedShape.touchOnShape(curPoint.x, curPoint.y)) {
			if (selectedDrawType == MXEnum.MXAnnotationType.Note && _selectedShape instanceof MXNote) {
				openNoteViewWithNote((MXNote) _selectedShape);
				return;
			} else if (selectedDrawType == MXEnum.MXAnnotationType.TextBox && _selectedShape instanceof MXText) {
				// The text's start point is turned back into display coordinates and then into
				// absolute screen coordinates, so the editor overlays the text; the text is hidden
				// while it is edited.
				MXPoint textDrawPoint = ((MXText) _selectedShape).startPoint.convertToDrawPoint(_globalScaleFactor);
				MXPoint absPoint = _zoomView.absolutePointFromTouch(textDrawPoint.x, textDrawPoint.y);
				((MXText) _selectedShape).visible = false;
				openTextEditor((MXText) _selectedShape, absPoint);
				return;
			}
		}

		_selectedShape = searchSelectedShape(curPoint.x, curPoint.y);
		if (_selectedShape != null) {
			if (_selectedShape instanceof MXNote) {
				Toast.makeText(this, _selectedShape.description, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (selectedDrawType == MXEnum.MXAnnotationType.Note) {
				ArrayList<MXPoint> points = new ArrayList<MXPoint>();
				points.add(drawPoint.convertToOriginalPoint(_globalScaleFactor));

				MXNote note = new MXNote(points);
				// The new note keeps the Invalid type and is added to the screen only when its
				// dialog reports back in onCreateNote.
				note.type = MXEnum.MXAnnotationType.Invalid;
				note.screenId = _session.selectedScreen.screenId;

				openNoteViewWithNote(note);
				return;
			} else if (selectedDrawType == MXEnum.MXAnnotationType.TextBox) {
				ArrayList<MXPoint> points = new ArrayList<MXPoint>();
				points.add(drawPoint.convertToOriginalPoint(_globalScaleFactor));

				MXText text = new MXText(points);
				text.color = MXConfigs.sharedInstance().getTextColor();
				text.size = MXConfigs.sharedInstance().getFontSize();
				// The text box starts at the tap and reaches to the bitmap's bottom-right corner;
				// color and size come from the saved defaults.
				text.rect = new RectF(curPoint.x, curPoint.y, _bitmapWidth, _bitmapHeight);

				openTextEditor(text, gestureMotionPoint);
			}
		}
	}

	/**
	 * Puts a full-size editing overlay on the drawing layout; onDrawSourceEndEditText removes it.
	 */
	private void openTextEditor(MXText text, MXPoint point) {
		_addTextShapeView = new MXAddTextShapeView(this, this);
		_drawingLayout.addView(_addTextShapeView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		_addTextShapeView.showEditText(text, point);
	}

	/**
	 * Ends inline editing. A selected text box gets the new content and rectangle, and emptied
	 * content records it as deleted. Without a selection, a text is created only when the content
	 * is not empty. The float rectangle is truncated to integers in both cases.
	 */
	@Override
	public void onDrawSourceEndEditText(MXText newText, MXPoint drawPoint) {
		if (_selectedShape != null && _selectedShape.type == MXEnum.MXAnnotationType.TextBox) {
			((MXText) _selectedShape).content = newText.content;
			((MXText) _selectedShape).setRect(new Rect((int) newText.rect.left, (int) newText.rect.top, (int) newText.rect.right, (int) newText.rect.bottom));
			((MXText) _selectedShape).visible = true;

			if (TextUtils.isEmpty(newText.content)) {
				addShapeToUndoStack(_selectedShape, true);
			} else {
				addShapeToUndoStack(_selectedShape, false);
			}
		} else {
			if (!TextUtils.isEmpty(newText.content)) {
				MXText text = (MXText) _session.selectedScreen.createAnnotationWith(MXEnum.MXAnnotationType.TextBox, newText.points);
				text.content = newText.content;
				text.setRect(new Rect((int) newText.rect.left, (int) newText.rect.top, (int) newText.rect.right, (int) newText.rect.bottom));
				text.visible = true;

				addShapeToUndoStack(text, false);
			}
		}

		_drawingLayout.removeView(_addTextShapeView);
		_addTextShapeView = null;

		_zoomView.invalidate();
	}

	/**
	 * A long press on the selected shape opens the settings dialog for its type: opacity for
	 * blackout, size and color for text, the note dialog for notes and border settings for the
	 * rest. Anywhere else it clears the selection and opens the grid settings.
	 */
	@Override
	public void onDrawSourceLongPressed(MXPoint gestureMotionPoint, MXPoint drawPoint) {
		MXPoint curPoint = drawPoint.convertToOriginalPoint(_globalScaleFactor);

		if (_selectedShape != null) {
			if (_selectedShape.touchOnShape(curPoint.x, curPoint.y)) {
				if (_selectedShape.type == MXEnum.MXAnnotationType.Blackout) {

					openBlurShapeSetting(_selectedShape);
					_drawStatus = DrawStatus.Idle;

				} else if (_selectedShape.type == MXEnum.MXAnnotationType.TextBox) {

					openTextSetting(_selectedShape);
					_drawStatus = DrawStatus.Idle;

				} else if (_selectedShape.type == MXEnum.MXAnnotationType.Note) {

					openNoteViewWithNote((MXNote) _selectedShape);
					_drawStatus = DrawStatus.Idle;

				} else {

					openBorderSetting(_selectedShape);
					_drawStatus = DrawStatus.Idle;
				}
			} else {
				cleanSelectedShape();
				openGridViewSetting();
				_drawStatus = DrawStatus.Idle;
			}

		} else {
			cleanSelectedShape();
			openGridViewSetting();
			_drawStatus = DrawStatus.Idle;
		}
	}

	@Override
	public MXBlurManager getBlurManager() {
		return _blurManager;
	}

	@Override
	public MXEnum.MXAnnotationType currentDrawType() {
		return selectedDrawType;
	}

	/**
	 * The current screen stops its audio and is saved before switching. A negative index clears
	 * the selection. An index past the end keeps the selection but still reloads. Picking the
	 * already selected screen returns before any reload. The 500 ms delay closes the menu after
	 * the selection is visible. The 250 ms delay scrolls the other menu after its refresh.
	 */
	@Override
	public void selectScreenAt(final View sender, int index, boolean autoCloseMenu) {

		if (_session.selectedScreen != null) {
			_session.selectedScreen.stopAudioAction();
			updateCurrentScreen();
			cleanSelectedShape();
		}

		if (_session.screens.size() > index && index >= 0) {
			MXScreen selected = _session.screens.get(index);
			if (selected.equals(_session.selectedScreen)) {
				return;
			}
			_session.selectedScreen = _session.screens.get(index);
		} else if (index < 0) {
			_session.selectedScreen = null;
		}

		initialZoomView();
		updateRecordView();
		updateUndoRedoStatus();
		
		if (sender != null && sender.equals(_rightMenu)) {
			_leftMenu.scrollToSelectedScreen();
			if (autoCloseMenu) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_drawerLayout.isDrawerOpen(Gravity.END)){
							toggleRightMenu();
						}
					}
				}, 500);
			}
		} else if (sender != null && sender.equals(_leftMenu)) {
			_rightMenu.scrollToSelectedScreen();
			if (autoCloseMenu) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (_drawerLayout.isDrawerOpen(Gravity.START)){
							toggleLeftMenu();
						}
					}
				}, 500);
			}
		}

		_leftMenu.refresh();
		_rightMenu.refresh();
		
		if (sender != null && sender.equals(_leftMenu)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_rightMenu.scrollToSelectedScreen();
				}
			}, 250);
		}

		if (sender != null && sender.equals(_rightMenu)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					_leftMenu.scrollToSelectedScreen();
				}
			}, 250);
		}
	}

	/**
	 * Removes the screen from the session list. A screen that has a serverId is marked deleted
	 * with order −1 and the delete goes to the server only if that database update succeeds; a
	 * local-only screen is deleted from the database. Later screens are renumbered, and if the
	 * deleted screen was shown, the next one at the same index, or else the new last one, is
	 * selected.
	 */
	@Override
	public void deleteScreenAt(View sender, int index, boolean autoCloseMenu) {
		if (index < 0 || index >= _session.screens.size()) {
			return;
		}

		MXScreen deletedScreen = _session.screens.get(index);

		boolean loadOtherScreen = false;

		if (_session.selectedScreen != null && _session.selectedScreen.equals(deletedScreen)) {
			loadOtherScreen = true;
		} else {
			loadOtherScreen = false;
		}

		if (deletedScreen != null) {
			_session.screens.remove(index);
		}

		MXScreen dbScreen = MXDataManager.sharedInstance().getScreenById(deletedScreen.screenId);

		if (!TextUtils.isEmpty(dbScreen.serverId)) {
			dbScreen.status = MXEnum.MXScreenStatus.MXScreenStatusDelete;
			dbScreen.orderNumber = -1;
			long val = MXDataManager.sharedInstance().updateScreen(dbScreen);
			if (val >= 0) {
				MXDeleteScreenConnection deleteScreenTask = new MXDeleteScreenConnection(dbScreen.screenId);
				deleteScreenTask.execute();

			} else {
				MXLog.Log(MXLog.LogType.General, MXEditorActivity.class.getSimpleName() + " Could not update screen : " + dbScreen.screenId);
			}

		} else {
			long val = MXDataManager.sharedInstance().deleteScreen(dbScreen.screenId);
			if (val <= 0) {
				MXLog.Log(MXLog.LogType.General, MXEditorActivity.class.getSimpleName() + " Could not delete screen : " + dbScreen.screenId);
			}
		}

		// Only screens from the removed index onward shift; deleting index 1 of A, B, C, D gives C
		// order 1 and D order 2.
		for (int i = index; i < _session.screens.size(); ++i) {
			_session.screens.get(i).orderNumber = i;
		}

		boolean val = MXDataManager.sharedInstance().updateScreenOrder(_session.screens);
		if (val) {
			// Sent with the removed index and the new screen count only when the local order
			// update succeeds.
			MXUpdateScreenOrderConnection updateScreenOrderTask = new MXUpdateScreenOrderConnection(_session.sessionId, index, _session.screens.size());
			updateScreenOrderTask.execute();
		}

		if (loadOtherScreen) {
			cleanSelectedShape();
			_session.selectedScreen.stopRecordingAudio();
			_session.selectedScreen.stopPlayingAudio();
			_session.selectedScreen = null;

			// With no screens left the index is −1, which clears the selection in selectScreenAt.
			if (_session.screens.size() > index) {
				selectScreenAt(sender, index, autoCloseMenu);
			} else {
				selectScreenAt(sender, _session.screens.size() - 1, autoCloseMenu);
			}

		}

		_leftMenu.refresh();
		_rightMenu.refresh();
	}

	/**
	 * Moves a screen and renumbers only the range between the two indexes; moving index 4 to 1
	 * renumbers positions 1 through 4. The new order is sent with both indexes only when the
	 * database accepts it.
	 */
	@Override
	public void moveScreen(View sender, int fromIndex, int toIndex) {
		MXScreen screen = _session.screens.get(fromIndex);
		_session.screens.remove(screen);
		_session.screens.add(toIndex, screen);

		if (fromIndex > toIndex) {
			for (int i = toIndex; i <= fromIndex; ++i) {
				_session.screens.get(i).orderNumber = i;
			}
		} else {
			for (int i = fromIndex; i <= toIndex; ++i) {
				_session.screens.get(i).orderNumber = i;
			}
		}

		boolean val = MXDataManager.sharedInstance().updateScreenOrder(_session.screens);
		if (val) {
			MXUpdateScreenOrderConnection updateScreenOrderTask = new MXUpdateScreenOrderConnection(_session.sessionId, fromIndex, toIndex);
			updateScreenOrderTask.execute();
		}

		_leftMenu.refresh();
		_rightMenu.refresh();
	}

	/**
	 * The camera writes the full image to a new file in the public pictures folder; when that
	 * folder cannot be made no camera is started.
	 */
	@Override
	public void openCamera(View sender) {
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		if (fileUri == null) {
			return;
		}
		cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
		startActivityForResult(cameraIntent, CAMERA_IMAGE_REQUEST_CODE);
	}

	/**
	 * The picker's result is read as the "all_path" string array in onActivityResult.
	 */
	@Override
	public void openGallery(View sender) {
		Intent i = new Intent("luminous.ACTION_MULTIPLE_PICK");
		startActivityForResult(i, GALLERY_IMAGE_REQUEST_CODE);
	}

	/**
	 * Stops any earlier timer first, so only one sync timer runs at a time. The first sync runs
	 * after 5 s and then every AUTO_UPDATE_SCREEN_INTERVAL. The Timer's thread hands each sync to
	 * the UI thread, where exit clears the session, and it is skipped once the session is cleared.
	 */
	void startAutoUpdateScreenTask() {
		stopAutoUpdateScreenTask();
		_autoUpdateScreenTimer = new Timer();
		_autoUpdateScreenTask = new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_session != null) {
							updateCurrentScreen();
						}
					}
				});
			}
		};
		_autoUpdateScreenTimer.scheduleAtFixedRate(_autoUpdateScreenTask, 5000, AUTO_UPDATE_SCREEN_INTERVAL);
	}

	/**
	 * Cancels both the timer and its task and clears them; it does nothing when no timer runs.
	 */
	void stopAutoUpdateScreenTask() {
		if (_autoUpdateScreenTimer != null) {
			_autoUpdateScreenTimer.cancel();
			_autoUpdateScreenTimer = null;
		}

		if (_autoUpdateScreenTask != null) {
			_autoUpdateScreenTask.cancel();
			_autoUpdateScreenTask = null;
		}
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer here keeps it from posting syncs to a destroyed activity.
		stopAutoUpdateScreenTask();
		super.onDestroy();
	}

	/**
	 * Writes the screen row and then its annotations; true only when both writes return
	 * non-negative values, and false for a null screen.
	 */
	private boolean updateScreenToDB(MXScreen updatedScreen) {
		if (updatedScreen != null) {
			long val = MXDataManager.sharedInstance().updateScreen(updatedScreen);
			if (val >= 0) {
				val = MXDataManager.sharedInstance().insertScreenAnnotation(updatedScreen);
				if (val >= 0) {
					return true;
				} else {
					MXLog.Log(MXLog.LogType.General, MXEditorActivity.class.getSimpleName() + " Could not update screen annotation: " + updatedScreen.screenId);
				}
			} else {
				MXLog.Log(MXLog.LogType.General, MXEditorActivity.class.getSimpleName() + " Could not update screen : " + updatedScreen.screenId);
			}
		}
		return false;
	}

	/**
	 * Syncs the selected screen only when its stored status is Update. The server's session status
	 * decides the next step: "running" uploads the screen, updating it when it has a serverId and
	 * creating it otherwise. Any other status shows a dialog that ends the session, while an empty
	 * status or a failed request shows a dialog that keeps it.
	 */
	private void updateCurrentScreen() {
		if (_session.selectedScreen == null) {
			return;
		}

		final MXScreen dbScreen = MXDataManager.sharedInstance().getScreenById(_session.selectedScreen.screenId);
		if (dbScreen.status != MXEnum.MXScreenStatus.MXScreenStatusUpdate) {
			return;
		}

		MXGetSessionStatusConnection getSessionStatusTask = new MXGetSessionStatusConnection(dbScreen.sessionId);
		getSessionStatusTask.addTaskListener(new MXNetworkActionListener() {
			@Override
			public void onNetworkTaskSucceeded(MXNetworkConnection task, Object result) {
				String status = result.toString();

				if (!TextUtils.isEmpty(status)) {
					if (status.equals("running")) {
						MXNetworkConnection uploadTask = null;
						// exit may clear the session while the request is pending, and the upload
						// is skipped then.
						if (_session == null) {
							return;
						}

						if (!TextUtils.isEmpty(dbScreen.serverId)) {
							uploadTask = new MXUpdateScreenConnection(dbScreen.screenId);
						} else {
							uploadTask = new MXCreateScreenConnection(dbScreen.screenId);
						}

						uploadTask.execute();
					} else {
						showSesionFailDialog("This session has been " + status + " by another user!", true);
					}
				} else {
					showSesionFailDialog("Unknow error!", false);
				}
			}

			@Override
			public void onNetworkTaskFailed(MXNetworkConnection task, Object result) {
				showSesionFailDialog(result.toString(), false);
			}
		});
		getSessionStatusTask.execute();
	}

	/**
	 * Kept so that at most one session dialog shows at a time.
	 */
	private MXAlertDialog alertDialog;

	/**
	 * The sync timer stops first and stays stopped while the dialog is open; a call while a dialog
	 * is already showing only stops the timer. The button either ends the session, after stopping
	 * any recording and marking the session deleted in the database, or restarts the sync. Both
	 * buttons act alike.
	 */
	protected void showSesionFailDialog(String message, final boolean clearSession) {
		stopAutoUpdateScreenTask();

		if (alertDialog != null && alertDialog.isShowing()) {
			return;
		}

		alertDialog = new MXAlertDialog(this);
		alertDialog.setCancelable(false);
		alertDialog.setMessage(message);
		alertDialog.setTitle(getResources().getString(R.string.app_name));
		alertDialog.setStyle(MXAlertDialog.MXAlertDialogStyle.MXAlertDialogStyleOneButton);
		alertDialog.setMXListener(new MXDialog.MXDialogListener() {
			@Override
			public void onDialogRightButtonClick(MXDialog dialog, View view) {
				dialog.dismiss();

				if (clearSession) {
					if (_session != null) {
						if (_session.isRecording()) {
							_session.stopRecording();
						}

						MXSession dbSesison = MXDataManager.sharedInstance().getSessionById(_session.sessionId);
						if (dbSesison != null) {
							dbSesison.status = MXEnum.MXSessionStatus.MXSessionStatusDelete;
							MXDataManager.sharedInstance().updateSession(dbSesison);
						}
					}

					clearData();
					sendMessage(MXMessage.MSG_CLEAR_SESSION);
					finish();
				} else {
					startAutoUpdateScreenTask();
				}
			}

			@Override
			public void onDialogLeftButtonClick(MXDialog dialog, View view) {
				onDialogRightButtonClick(dialog, view);
			}

			@Override
			public void onDialogDismiss() {
			}

			@Override
			public void onDialogCancel() {
			}
		});
		alertDialog.show();
	}

	/**
	 * Each undo entry is a snapshot of an annotation after a change. Undoing the entry at the
	 * current index restores the nearest earlier snapshot of the same annotation, recreating the
	 * shape if it was removed. With no earlier snapshot the annotation first appeared in this
	 * entry, so it is removed. With entries A-create, B-create, A-move at index 2, undo restores
	 * A's first points and then removes B.
	 */
	@SuppressWarnings("unchecked")
	private void undo() {
		if (_session.selectedScreen.undoStack.size() == 0) {
			return;
		}

		if (canUndo()) {
			int currentIndex = _session.selectedScreen.undoRedoCurrentIndex;
			HashMap<String, Object> undoObj = _session.selectedScreen.undoStack.get(currentIndex);

			// The id links every entry of one annotation.
			String annotationId = (String) undoObj.get("ANNOTATION_ID_COL");

			// Restore the most recent earlier state of the same annotation, if any.
			int i = 0;
			for (i = currentIndex - 1; i >= 0; --i) {
				HashMap<String, Object> tempUndoObj = _session.selectedScreen.undoStack.get(i);
				String tempAnnotationId = (String) tempUndoObj.get("ANNOTATION_ID_COL");
				if (tempUndoObj != null && tempAnnotationId.equals(annotationId)) {
					MXEnum.MXAnnotationType type = MXEnum.MXAnnotationType.fromInt((Integer) tempUndoObj.get("TYPE"));
					ArrayList<MXPoint> points = (ArrayList<MXPoint>) tempUndoObj.get("POINTS");
					int zIndex = (Integer) tempUndoObj.get("ZINDEX");

					MXShape shape = getShapeById(tempAnnotationId);
					if (shape == null) {
						// A shape removed since then is recreated with its old id and z-index so
						// later entries still find it.
						shape = (MXShape) _session.selectedScreen.createAnnotationWith(type, points);
						if (shape == null) {
							return;
						}
						shape.id = annotationId;
						shape.zIndex = zIndex;
					}

					if (shape instanceof MXBlur) {
						shape.opacity = (Float) tempUndoObj.get("OPACITY");
					} else if (shape instanceof MXText) {
						shape.color = (Integer) tempUndoObj.get("TEXT_COLOR");
						shape.size = (Float) tempUndoObj.get("FONT_SIZE");
						shape.content = (String) tempUndoObj.get("CONTENT");
					} else if (shape instanceof MXNote) {
						shape.description = (String) tempUndoObj.get("DESC");
						shape.content = (String) tempUndoObj.get("NOTE_TYPE");
						shape.cleanup();
					} else {
						shape.setColor((Integer) tempUndoObj.get("BORDER_COLOR"));
						shape.setSize((Float) tempUndoObj.get("BORDER_WIDTH"));
					}

					shape.setPoints(points);

					break;
				}
			}

			// i ends below zero only when the loop found no earlier snapshot.
			if (i < 0) {
				MXShape shape = getShapeById(annotationId);

				if (_selectedShape != null && _selectedShape.equals(shape)) {
					cleanSelectedShape();
				}

				_session.selectedScreen.removeAnnotation(shape);
			}

			currentIndex -= 1;
			_session.selectedScreen.undoRedoCurrentIndex = currentIndex;

			if (_zoomView != null) {
				_zoomView.invalidate();
			}

			// A Completed screen becomes Update again so the next sync uploads the change.
			if (_session.selectedScreen.status == MXEnum.MXScreenStatus.MXScreenStatusCompleted) {
				_session.selectedScreen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
			}

			updateUndoRedoStatus();
			updateScreenToDB(_session.selectedScreen);
		}
	}

	/**
	 * Applies the entry after the current index as it is: STATE 1 removes the annotation, and
	 * otherwise the snapshot's fields and points are applied, recreating the shape if it is gone.
	 * Continuing the undo example, redo first re-adds B and then applies A's move.
	 */
	@SuppressWarnings("unchecked")
	private void redo() {
		if (canRedo()) {
			int currentIndex = _session.selectedScreen.undoRedoCurrentIndex;
			HashMap<String, Object> obj = _session.selectedScreen.undoStack.get(currentIndex + 1);

			String annotationId = (String) obj.get("ANNOTATION_ID_COL");
			MXEnum.MXAnnotationType type = MXEnum.MXAnnotationType.fromInt((Integer) obj.get("TYPE"));
			ArrayList<MXPoint> points = (ArrayList<MXPoint>) obj.get("POINTS");
			int zIndex = (Integer) obj.get("ZINDEX");
			int state = (Integer) obj.get("STATE");

			if (state > 0) {
				MXShape shape = getShapeById(annotationId);

				if (_selectedShape != null && shape != null && _selectedShape.equals(shape)) {
					_selectedShape = null;
				}

				_session.selectedScreen.removeAnnotation(shape);
			} else {

				MXShape shape = getShapeById(annotationId);
				if (shape == null) {
					shape = (MXShape) _session.selectedScreen.createAnnotationWith(type, points);
					shape.id = annotationId;
					shape.zIndex = zIndex;
				}

				if (shape instanceof MXBlur) {
					shape.opacity = (Float) obj.get("OPACITY");
				} else if (shape instanceof MXText) {
					shape.color = (Integer) obj.get("TEXT_COLOR");
					shape.size = (Float) obj.get("FONT_SIZE");
					shape.content = (String) obj.get("CONTENT");
				} else if (shape instanceof MXNote) {
					shape.description = (String) obj.get("DESC");
					shape.content = (String) obj.get("NOTE_TYPE");
					shape.cleanup();
				} else {
					shape.setColor((Integer) obj.get("BORDER_COLOR"));
					shape.setSize((Float) obj.get("BORDER_WIDTH"));
				}

				shape.setPoints(points);
			}

			currentIndex += 1;

			_session.selectedScreen.undoRedoCurrentIndex = currentIndex;

			if (_zoomView != null) {
				_zoomView.invalidate();
			}

			updateUndoRedoStatus();

			if (_session.selectedScreen.status == MXEnum.MXScreenStatus.MXScreenStatusCompleted) {
				_session.selectedScreen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
			}

			updateScreenToDB(_session.selectedScreen);
		}
	}

	private void updateUndoRedoStatus() {
		// Run after every stack or screen change so the buttons match the selected screen's stack.
		_undoButton.setEnabled(canUndo());
		_redoButton.setEnabled(canRedo());
	}

	/**
	 * An index of −1 means no entry is applied, so there is nothing to undo.
	 */
	private boolean canUndo() {
		if (_session != null && _session.selectedScreen != null && _session.selectedScreen.undoRedoCurrentIndex >= 0) {
			return true;
		}
		return false;
	}

	/**
	 * Redo needs an entry after the current index; index 2 in a stack of 5 leaves two to redo.
	 */
	private boolean canRedo() {
		if (_session != null && _session.selectedScreen != null && _session.selectedScreen.undoRedoCurrentIndex < _session.selectedScreen.undoStack.size() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Records the shape's current state and makes it the newest entry. Common fields are saved for
	 * all shapes, with opacity for blurs, content, color and size for text, description and note
	 * type for notes, and border color and width for others. STATE 1 marks a deletion, and the
	 * shape is then removed after recording. The screen is marked for update and saved.
	 */
	@SuppressWarnings("unchecked")
	private void addShapeToUndoStack(MXShape shape, boolean deleteShape) {
		if (shape == null) {
			return;
		}
		
		HashMap<String, Object> obj = new HashMap<String, Object>();
		obj.put("ANNOTATION_ID_COL", shape.id);
		obj.put("TYPE", shape.type.intValue());
		obj.put("POINTS", shape.points.clone());
		obj.put("ZINDEX", shape.zIndex);

		if (deleteShape) {
			obj.put("STATE", 1);

		} else {
			obj.put("STATE", 0);
		}

		if (shape instanceof MXBlur) {
			obj.put("OPACITY", shape.opacity);
		} else if (shape instanceof MXText) {
			obj.put("CONTENT", shape.content);
			obj.put("TEXT_COLOR", shape.color);
			obj.put("FONT_SIZE", shape.size);
		} else if (shape instanceof MXNote) {
			obj.put("DESC", shape.description);
			obj.put("NOTE_TYPE", shape.content);
		} else {
			obj.put("BORDER_COLOR", shape.color);
			obj.put("BORDER_WIDTH", shape.size);
		}

		// Drop any redo entries beyond the current position.
		int currentIndex = _session.selectedScreen.undoRedoCurrentIndex;
		final int undoSize = _session.selectedScreen.undoStack.size();
		// With 5 entries at index 2, entries 4 and 3 are removed, the new entry lands at 3 and the
		// index becomes 3.
		if (undoSize > 0 && currentIndex < undoSize - 1) {
			for (int i = undoSize - 1; i > currentIndex; --i) {
				_session.selectedScreen.undoStack.remove(i);
			}
		}

		_session.selectedScreen.undoStack.add(obj);
		currentIndex = _session.selectedScreen.undoStack.size() - 1;
		_session.selectedScreen.undoRedoCurrentIndex = currentIndex;
		updateUndoRedoStatus();

		// The entry is taken before removal, so it still holds the shape's points for a later
		// undo.
		if (deleteShape) {
			if (_selectedShape != null && shape != null && _selectedShape.equals(shape)) {
				_selectedShape = null;
			}

			_session.selectedScreen.removeAnnotation(shape);
		}

		if (_session.selectedScreen.status == MXEnum.MXScreenStatus.MXScreenStatusCompleted) {
			_session.selectedScreen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
		}

		updateScreenToDB(_session.selectedScreen);
	}

	/**
	 * The delete view stays visible during a move; its animation runs and the background turns red
	 * while the drop would delete.
	 */
	private void showDeleteView(boolean enable) {
		if (_deleteView.getVisibility() != View.VISIBLE) {
			_deleteView.setVisibility(View.VISIBLE);
		}

		if (enable) {
			_deleteView.startAnimation();
			_rootView.setBackgroundColor(Color.RED);

		} else {
			_deleteView.stopAnimation();
			_rootView.setBackgroundColor(Color.DKGRAY);
		}
	}

	/**
	 * Restores the normal dark gray background when the move ends.
	 */
	private void hideDeleteView() {
		_deleteView.setVisibility(View.GONE);
		_rootView.setBackgroundColor(Color.DKGRAY);
	}

	// A shape dragged outside the bitmap bounds is to be deleted.
	private boolean enableDelete(MXPoint gestureMotionPoint, MXPoint drawPoint) {
		// With a 2160×3240 bitmap, a point at (−5, 100) or (2200, 50) is outside and gives true.
		MXPoint curPoint = drawPoint.convertToOriginalPoint(_globalScaleFactor);
		if (curPoint.x < 0 || curPoint.y < 0 || curPoint.x > _bitmapWidth || curPoint.y > _bitmapHeight) {
			return true;
		}
		return false;
	}

	/**
	 * Looks up an annotation by id among shapes and then blurs; actions are not searched, and null
	 * means the annotation is no longer on the screen.
	 */
	private MXShape getShapeById(String shapeId) {
		for (MXAnnotation annotation : _session.selectedScreen.shapes) {
			if (annotation.id.equals(shapeId)) {
				return (MXShape) annotation;
			}
		}

		for (MXAnnotation annotation : _session.selectedScreen.blurs) {
			if (annotation.id.equals(shapeId)) {
				return (MXShape) annotation;
			}
		}

		return null;
	}

	/**
	 * Clears the current selection and hit-tests edges from the end of each list, so the last
	 * added shape wins, with shapes checked before blurs; null when nothing is hit.
	 */
	private MXShape searchSelectedShape(float x, float y) {
		cleanSelectedShape();

		int count = _session.selectedScreen.shapes.size();
		for (int i = count - 1; i >= 0; --i) {
			MXShape shape = (MXShape) _session.selectedScreen.shapes.get(i);
			if (shape.touchOnShapeEdge(x, y)) {
				return shape;
			}
		}

		count = _session.selectedScreen.blurs.size();
		for (int i = count - 1; i >= 0; --i) {
			MXShape shape = (MXShape) _session.selectedScreen.blurs.get(i);
			if (shape.touchOnShapeEdge(x, y)) {
				return shape;
			}
		}

		return null;
	}

	/**
	 * Turns off anchor and dashed-outline drawing on every shape and blur of the selected screen
	 * and drops the selection, so it needs a selected screen.
	 */
	private void cleanSelectedShape() {
		for (MXAnnotation annotation : _session.selectedScreen.shapes) {
			((MXShape) annotation).allowDrawAnchorPoints = false;
			((MXShape) annotation).allowDrawDashLine = false;
		}

		for (MXAnnotation annotation : _session.selectedScreen.blurs) {
			((MXShape) annotation).allowDrawAnchorPoints = false;
			((MXShape) annotation).allowDrawDashLine = false;
		}

		_selectedShape = null;
	}

	/**
	 * Pops the whole back stack and removes any fragment tagged "dialog" before the new dialog is
	 * shown, so only one settings dialog exists at a time.
	 */
	private FragmentTransaction createTransaction() {

		cleanFragmentBackstack();

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}

		ft.addToBackStack(null);
		return ft;
	}

	public void cleanFragmentBackstack() {
		// Pops every entry at once, synchronously.
		getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * The dialog is filled from _selectedShape, and nothing opens without a selection.
	 */
	private void openBlurShapeSetting(MXShape shape) {
		MXBlurSettingDialogFragment newFragment = new MXBlurSettingDialogFragment();
		if (newFragment != null && _selectedShape != null) {

			newFragment.setOpacity(_selectedShape.opacity);
			newFragment.addBlurSettingOnChange(this);
			FragmentTransaction fragmentTransaction = createTransaction();

			newFragment.show(fragmentTransaction, "dialog");
		}
	}

	@Override
	public void onBlurChanged(DialogFragment dialogFragment, float opacity) {
		MXConfigs.sharedInstance().setBlurOpacity(opacity);
		if (_selectedShape != null && _selectedShape.type == MXEnum.MXAnnotationType.Blackout) {

			_selectedShape.opacity = opacity;
			if (_blurManager != null) {
				_blurManager.setDefaultOpacity(opacity);
			}

			((MXBlur) _selectedShape).setBlurManager(null);
			((MXBlur) _selectedShape).blurBitmap = null;

			addShapeToUndoStack(_selectedShape, false);

			if (_zoomView != null) {
				_zoomView.invalidate();
			}

		}
		dialogFragment.dismiss();
	}

	private void openBorderSetting(MXShape shape) {
		MXBorderSettingDialogFragment newFragment = new MXBorderSettingDialogFragment();
		if (newFragment != null && _selectedShape != null) {

			newFragment.setBorder(_selectedShape.size, _selectedShape.color);
			newFragment.addBorderSettingOnChange(this);
			FragmentTransaction fragmentTransaction = createTransaction();

			newFragment.show(fragmentTransaction, "dialog");
		}
	}

	@Override
	public void onBorderChanged(DialogFragment dialogFragment, float borderSize, int borderColor) {
		MXConfigs.sharedInstance().setBorderColor(borderColor);
		MXConfigs.sharedInstance().setBorderSize(borderSize);

		if (_selectedShape != null) {
			_selectedShape.setColor(borderColor);
			_selectedShape.setSize(borderSize);

			addShapeToUndoStack(_selectedShape, false);

			if (_zoomView != null) {
				_zoomView.invalidate();
			}
		}
		dialogFragment.dismiss();
	}

	private void openGridViewSetting() {
		MXGridSettingDialogFragment newFragment = new MXGridSettingDialogFragment();
		if (newFragment != null) {

			newFragment.setGrid(MXConfigs.sharedInstance().getGridType(), MXConfigs.sharedInstance().getGridColor());
			newFragment.addGridSettingOnChange(this);
			FragmentTransaction fragmentTransaction = createTransaction();

			newFragment.show(fragmentTransaction, "dialog");
		}
	}

	@Override
	public void onGridChanged(DialogFragment dialogFragment, boolean close, MXEnum.MXGridType gridType, int color) {
		MXConfigs.sharedInstance().setGridColor(color);
		MXConfigs.sharedInstance().setGridType(gridType);

		_editorView.setGridColor(color);
		_editorView.setGridType(gridType);

		if (_zoomView != null) {
			_zoomView.invalidate();
		}

		if (close) {
			dialogFragment.dismiss();
		}
	}

	/**
	 * The note is stored in the data manager, where onCreateNote reads it back once the dialog
	 * returns.
	 */
	private void openNoteViewWithNote(MXNote note) {
		MXDataManager.sharedInstance().setAnnotation(note);

		MXNoteDialogFragment newFragment = new MXNoteDialogFragment();
		if (newFragment != null) {

			newFragment.setNote(note.description, note.content);
			newFragment.addOnNoteListener(this);
			FragmentTransaction fragmentTransaction = createTransaction();

			newFragment.show(fragmentTransaction, "dialog");
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onCreateNote(DialogFragment dialogFragment, String note, String noteTypeId) {
		MXNote mxnote = (MXNote) MXDataManager.sharedInstance().getSelectedAnnotation();
		
		MXNoteType noteType = MXDataManager.sharedInstance().noteTypeById(noteTypeId);
		if (mxnote != null) {
			if (_selectedShape != null && _selectedShape.id.equals(mxnote.id)) {
				_selectedShape.description = note;
				_selectedShape.type = MXEnum.MXAnnotationType.Note;
				_selectedShape.content = noteTypeId;
				_selectedShape.color = noteType.noteColor;
				_selectedShape.cleanup();
				addShapeToUndoStack(_selectedShape, false);
			} else {
				mxnote.description = note;
				mxnote.type = MXEnum.MXAnnotationType.Note;
				mxnote.content = noteTypeId;
				mxnote.color = noteType.noteColor;
				mxnote.cleanup();

				_session.selectedScreen.shapes.add(mxnote);
				addShapeToUndoStack(mxnote, false);
			}
		}
		
		dialogFragment.dismiss();
		_zoomView.invalidate();
	}

	@Override
	public void onSaveNote(DialogFragment dialogFragment, String note, String noteTypeId) {
		onCreateNote(dialogFragment, note, noteTypeId);
	}

	/**
	 * Prefilled with the shape's current size and color.
	 */
	private void openTextSetting(MXShape shape) {
		MXTextSettingDialogFragment newFragment = new MXTextSettingDialogFragment();
		if (newFragment != null) {
			newFragment.addTextSettingOnChange(this);
			newFragment.setText(shape.size, shape.color);
			FragmentTransaction fragmentTransaction = createTransaction();

			newFragment.show(fragmentTransaction, "dialog");
		}
	}

	@Override
	public void onTextChanged(DialogFragment dialogFragment, float size, int color) {
		MXConfigs.sharedInstance().setTextColor(color);
		MXConfigs.sharedInstance().setFontSize(size);

		if (_selectedShape != null) {
			_selectedShape.color = color;
			_selectedShape.size = size;

			addShapeToUndoStack(_selectedShape, false);
		}

		dialogFragment.dismiss();

		if (_zoomView != null) {
			_zoomView.invalidate();
		}
	}

	/**
	 * The only media type getOutputMediaFile accepts; any other yields null.
	 */
	private static final int MEDIA_TYPE_IMAGE = 1;

	private Uri getOutputMediaFileUri(int type) {
		File file = getOutputMediaFile(type);
		return file != null ? Uri.fromFile(file) : null;
	}

	/**
	 * The file goes in the public pictures folder under a fixed subfolder and is named from the
	 * current time to the second, so two captures within the same second get the same name. Null
	 * when the folder cannot be created or the type is not an image.
	 */
	private File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CaptureImageFormCamera");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("CaptureImageFormCamera", "Oops! Failed create " + "CaptureImageFormCamera" + " directory");
				return null;
			}
		}

		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
		File mediaFile;

		if (type == MEDIA_TYPE_IMAGE) {
			mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
		} else {
			return null;
		}

		return mediaFile;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CAMERA_IMAGE_REQUEST_CODE:
			if (resultCode == RESULT_OK) {
				if (fileUri != null) {
					String path = fileUri.getPath();
					if (!TextUtils.isEmpty(path)){
						new CreateScreens(this, new String[] { path }, true).execute();	
					}
				}
			}
			break;
		case GALLERY_IMAGE_REQUEST_CODE:
			if (resultCode == RESULT_OK && data != null) {
				final String[] all_path = data.getStringArrayExtra("all_path");
				if (all_path != null && all_path.length > 0) {
					new CreateScreens(this, all_path, false).execute();
				}
			}
			break;
		}

		if (_zoomView != null) {
			_zoomView.invalidate();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onScreenClick(MXLeftMenuView sender, int index) {
		MXScreen selected = _session.screens.get(index);
		MXScreen current = _session.selectedScreen;

		if ( selected != null ){

			if( current != null && selected.equals(current)) {
				return;
			}

			selectScreenAt(sender, index, false);
		}
	}

	@Override
	public void onScreenNameChanged(MXLeftMenuView view, int index, String name) {
		MXScreen screen = _session.screens.get(index);
		if (screen != null) {
			screen.name = name;
			// Marked for update as shape edits are, so the sync sends the new name.
			if (screen.status == MXEnum.MXScreenStatus.MXScreenStatusCompleted) {
				screen.status = MXEnum.MXScreenStatus.MXScreenStatusUpdate;
			}
			MXDataManager.sharedInstance().updateScreen(screen);
		}
	}

	/**
	 * A static nested class, so it holds only the activity reference passed in. Each image is
	 * centered on a white canvas the size of the display, halved and saved as a new screen. The
	 * first new screen saved is selected once its screenshot exists.
	 */
	private static class CreateScreens extends AsyncTask<String, String, Integer> {
		/**
		 * Set on the first saved screen and read in onPostExecute; −1 means no screen was created.
		 */
		MXEditorActivity activity;
		String[] paths;
		ProgressDialog dialog;
		boolean isImageFromCamera;
		int nextSelectIndex;

		public CreateScreens(MXEditorActivity activity, String[] params, boolean takeImageFromCamera) {
			this.activity = activity;
			this.paths = params;
			this.isImageFromCamera = takeImageFromCamera;
			nextSelectIndex = -1;
		}

		@Override
		protected void onPreExecute() {
			// A non-cancelable progress dialog blocks the editor until onPostExecute dismisses it.
			dialog = new ProgressDialog(activity);
			dialog.setMessage("Loading..");
			dialog.setCancelable(false);
			dialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			// The loop checks the index before reading a path, so an empty array ends at once.
			int processIndex = 0;
			do {
				MXLog.Log(MXLog.LogType.General, "Process image at index " + processIndex);

				if (processIndex >= paths.length) {
					return processIndex;
				}

				String path = paths[processIndex];

				DisplayMetrics displayMetric = MXApplicationManager.sharedInstance().getDisplayMetric();

				Bitmap realPhoto = BitmapFactory.decodeFile(path);
				// A file that is no image is skipped.
				if (realPhoto == null) {
					processIndex++;
					continue;
				}

				// Center the photo on a white screen-sized canvas.
				Bitmap croppedBitmap = Bitmap.createBitmap(displayMetric.widthPixels, displayMetric.heightPixels, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(croppedBitmap);

				// Margins center the fitted photo; a 1080×810 fit on a 1080×1920 display gives a
				// left margin of 0 and a top margin of 555.
				RectF bitmapSize = MXDrawUtils.sizeBitmapFitFrame(realPhoto, new RectF(0, 0, displayMetric.widthPixels, displayMetric.heightPixels));

				c.drawColor(Color.WHITE);
				int marginLeft = (int) ((displayMetric.widthPixels - bitmapSize.width()) / 2);
				int marginTop = (int) ((displayMetric.heightPixels - bitmapSize.height()) / 2);
				c.drawBitmap(realPhoto, new Rect(0, 0, realPhoto.getWidth(), realPhoto.getHeight()), new Rect(marginLeft, marginTop, (int) (marginLeft + bitmapSize.width()), (int) (marginTop + bitmapSize.height())), new Paint());
				c = null;

				MXDrawUtils.recycleBitmap(realPhoto);
				// The display-sized canvas is halved before it is saved.
				Bitmap smallCroppedBitmap = MXDrawUtils.scaleDownBitmapToHalfSize(croppedBitmap, true);

				MXSession session = MXDataManager.sharedInstance().getActiveSession();
				String prexfixName = isImageFromCamera ? "CameraImage" : "GalleryImage";

				// The name prefix tells camera shots from gallery picks.
				MXScreen screen = session.createNewScreen(prexfixName, null);
				boolean saveToScreen = MXScreen.saveImageToScreen(screen, smallCroppedBitmap);
				// The index advances whether or not the save succeeds, so a failed save does not
				// retry the same path.
				processIndex++;

				// Only the first saved screen is remembered, and it is selected afterwards.
				if (saveToScreen && nextSelectIndex == -1) {
					nextSelectIndex = session.screens.indexOf(screen);
				}

				try {
					File f = new File(screen.getScreenShotPath());
					// Waits in 500 ms steps until the saved screenshot file exists, then frees the
					// halved bitmap and pauses 3 s before the next image.
					while (saveToScreen && !f.exists()) {
						Thread.sleep(500);
					}
					// clean memory
					MXDrawUtils.recycleBitmap(smallCroppedBitmap);
					f = null;

					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

			} while (processIndex < paths.length);

			// Waits in 1 s steps until the selected screen's screenshot exists, so initialZoomView
			// can load it right away.
			if (nextSelectIndex >= 0) {
				MXSession session = MXDataManager.sharedInstance().getActiveSession();
				MXScreen selectScreen = session.screens.get(nextSelectIndex);
				File f = new File(selectScreen.getScreenShotPath());
				while (!f.exists()) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}

			return nextSelectIndex;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The field is read, not the result, and both hold the same index.
			if (nextSelectIndex >= 0) {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// The cache is emptied before the new screen is selected, so it is decoded from
				// its new file.
				activity.cleanBitmapCache();
				activity.selectScreenAt(null, nextSelectIndex, false);
				activity._leftMenu.scrollToSelectedScreen();
				activity._rightMenu.scrollToSelectedScreen();
			} else {
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// With no new screen, the menus are refreshed and the canvas redrawn without
				// changing the selection.
				activity._leftMenu.refresh();
				activity._rightMenu.refresh();
				activity._leftMenu.scrollToSelectedScreen();
				activity._rightMenu.scrollToSelectedScreen();

				if (activity._zoomView != null) {
					activity._zoomView.invalidate();
				}
			}

			super.onPostExecute(result);
		}
	}
}
