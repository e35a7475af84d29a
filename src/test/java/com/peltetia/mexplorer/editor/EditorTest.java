/*
 * Robolectric tests that record a session of plain-coloured screens, open the editor from the
 * host's intent and drive it with synthetic touches, menu clicks and dialog buttons. Each test
 * checks the in-memory session against the copy MXDataManager keeps. record() must run before
 * open(), because open() starts the editor from host and then attach() fills zoom, ox, oy and s.
 * Touch positions are view pixels from the picture's top left corner, so expected shape
 * coordinates are divided by s. The colour shown is read from the centre pixel of the editor view,
 * which works because every screen is a single colour.
 */
package com.peltetia.mexplorer.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.mxhost.HostActivity;
import com.peltetia.mexplorer.MXHostTest;
import com.peltetia.mexplorer.R;
import com.peltetia.mexplorer.editor.view.MXDrawbar;
import com.peltetia.mexplorer.editor.view.MXEditorView;
import com.peltetia.mexplorer.editor.view.MXZoomContainerView;
import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.shape.MXArrow;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXEclipse;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXPencil;
import com.peltetia.mexplorer.model.shape.MXRectangle;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum.MXAnnotationType;
import com.peltetia.mexplorer.util.MXEnum.MXGridType;
import com.peltetia.mexplorer.util.MXEnum.MXScreenStatus;
import com.peltetia.mexplorer.util.MXUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/** The editor opened as the hotspot's Edit does, on a session with recorded screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorTest extends MXHostTest {

	/**
	 * Screen i of record() takes COLORS[i], so screen 0 is red, 1 green and 2 blue, and record()
	 * can make at most three screens before the index runs out.
	 */
	static final int[] COLORS = { Color.RED, Color.GREEN, Color.BLUE };

	HostActivity host;
	MXSession session;
	MXEditorActivity editor;
	MXZoomContainerView zoom;
	/**
	 * ox and oy place the picture view inside the zoom container, and s converts picture units to
	 * view pixels (view = picture * s). attach() sets all three, and it has to run again whenever
	 * the editor builds a new picture view.
	 */
	float ox, oy, s;
	/**
	 * Set by each ACTION_DOWN and reused by every later event of that gesture, since
	 * MotionEvent.obtain expects one down time per gesture.
	 */
	long downTime;

	@After
	public void stopSync() {
		// Guarded because a test may end before open() has set editor.
		if (editor != null) {
			editor.stopAutoUpdateScreenTask();
		}
	}

	/** A session with screens of plain colours as recording leaves them; stopped, the editor opens in edit mode. */
	MXSession record(int screens, boolean stop) {
		// Sets host, which open() later uses to start the editor.
		host = startHost();
		// Seen already, so its timers do not open and close the menus during a test.
		MXConfigs.sharedInstance().setEditorTutorial(true);
		// Project id "1001" matches the one noteType() gives the note types, so inserted types
		// belong to this session's project.
		session = MXSession.sessionWithProjectId("1001", "Editor", "");
		MXDataManager.sharedInstance().setActiveSession(session);
		for (int i = 0; i < screens; i++) {
			session.createNewScreen("Screen " + i, picture(COLORS[i]));
		}
		// Queued behind the screenshots' save tasks, so it ends after their callbacks have run.
		boolean[] saved = { false };
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}

			// onPostExecute runs on the main looper, so waitFor has to let that looper run before
			// saved[0] turns true.
			protected void onPostExecute(Void none) {
				saved[0] = true;
			}
		}.execute();
		waitFor("the screenshots", () -> saved[0]);
		// Without the stop the session is still recording, and the editor then opens on the last
		// screen instead of the first.
		if (stop) {
			session.stopRecording();
		}
		return session;
	}

	static Bitmap picture(int color) {
		// A 200 x 300 bitmap filled with one colour, so the centre pixel shows that colour
		// wherever the view scales or places it.
		Bitmap bitmap = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	/** The hotspot's Edit: the editor started from the host. */
	MXEditorActivity open() {
		host.startActivity(new Intent(host, MXEditorActivity.class));
		// The shadow captures the intent instead of launching it, and Robolectric then builds the
		// editor from it; setup() carries the activity through create, start, resume and visible.
		Intent intent = shadowOf(host).getNextStartedActivity();
		editor = Robolectric.buildActivity(MXEditorActivity.class, intent).setup().get();
		// Pending main-looper work runs before attach() reads the layout positions.
		idle();
		attach();
		return editor;
	}

	void attach() {
		RelativeLayout drawing = editor.findViewById(R.id.drawingContentView);
		// The zoom container is the first child of the drawing area, and its own first child is
		// the picture view whose left and top give ox and oy.
		zoom = (MXZoomContainerView) drawing.getChildAt(0);
		ox = zoom.getChildAt(0).getLeft();
		oy = zoom.getChildAt(0).getTop();
		s = editor.getGlobalScaleFactor();
	}

	/** The colour the editor shows at the middle of the picture. */
	int shownColor() {
		MXEditorView view = editor._editorView;
		// Draws the whole editor view into a bitmap of the same size, so the colour read back
		// includes anything drawn over the picture.
		Bitmap out = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(out));
		return out.getPixel(view.getWidth() / 2, view.getHeight() / 2);
	}

	void tool(MXAnnotationType type) {
		MXDrawbar bar = editor.findViewById(R.id.drawBar);
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Drawbar children carry their MXAnnotationType as a tag, and enum identity makes ==
			// enough. A type with no button leaves the current tool unchanged.
			if (bar.getChildAt(i).getTag() == type) bar.getChildAt(i).performClick();
		}
	}

	void touch(ViewGroup target, int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
		// x and y are shifted by ox and oy, so callers give positions relative to the picture and
		// the event lands in container coordinates. The final 0 is the meta state.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, ox + x, oy + y, 0);
		target.dispatchTouchEvent(e);
		// Returns the event to MotionEvent's pool once it has been dispatched.
		e.recycle();
	}

	/** A finger drag over the picture, in view pixels from its top left corner. */
	void drag(float x0, float y0, float x1, float y1) {
		touch(zoom, MotionEvent.ACTION_DOWN, x0, y0);
		// Ten equal steps. For example, drag(10, 10, 150, 40) at i = 5 moves to (80, 25), and i =
		// 10 reaches the end point before the up.
		for (int i = 1; i <= 10; i++) touch(zoom, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
		touch(zoom, MotionEvent.ACTION_UP, x1, y1);
		idle();
	}

	/** A tap, then the pause that keeps the next one from making a double tap. */
	void tap(float x, float y) {
		touch(zoom, MotionEvent.ACTION_DOWN, x, y);
		touch(zoom, MotionEvent.ACTION_UP, x, y);
		// idleFor moves the looper's fake clock forward, so no real time passes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	void longPress(float x, float y) {
		touch(zoom, MotionEvent.ACTION_DOWN, x, y);
		// One second on the looper clock between down and up, long enough for a long-press timeout
		// to fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(zoom, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	DialogFragment dialog() {
		// Dialog fragments are found by the tag "dialog". The result is null when none is shown,
		// which the grid test relies on.
		return (DialogFragment) editor.getFragmentManager().findFragmentByTag("dialog");
	}

	MXScreen stored() {
		// The stored copy of the selected screen, fetched by id, so asserts can show that an edit
		// was also persisted.
		return MXDataManager.sharedInstance().getScreenById(session.selectedScreen.screenId);
	}

	@Test
	public void opensOnTheLastScreenUnlessStoppedThenOnTheFirst() {
		record(2, false);
		open();
		// Two recorded screens with recording still on, so the editor opens on the last (green)
		// one, and the right menu's bar, which holds the camera and gallery buttons, stays hidden.
		assertSame(session.screens.get(1), session.selectedScreen);
		assertEquals(Color.GREEN, shownColor());
		assertEquals(View.GONE, ((ViewGroup) editor.findViewById(R.id.rl_right_menu)).getChildAt(1).getVisibility());
		editor.onBackPressed();
		// Two back presses before the editor finishes.
		editor.onBackPressed();
		assertTrue(editor.isFinishing());

		session.stopRecording();
		open();
		assertSame(session.screens.get(0), session.selectedScreen);
		assertEquals(Color.RED, shownColor());
		assertEquals(View.VISIBLE, ((ViewGroup) editor.findViewById(R.id.rl_right_menu)).getChildAt(1).getVisibility());
	}

	@Test
	public void aBitmapBiggerThanTheCacheIsStillReturned() {
		record(1, true);
		open();
		editor._bitmapCache.resize(1);
		assertNotNull(editor.getBitmap(session.selectedScreen.getScreenShotPath()));
	}

	@Test
	public void aLateScreenshotDoesNotHoldTheEditorAndShowsOnceWritten() {
		record(2, true);
		open();
		// The second screenshot is moved aside, so selecting that screen finds no file for now.
		File shot = new File(session.screens.get(1).getScreenShotPath()), kept = new File(shot.getPath() + ".bak");
		assertTrue(shot.renameTo(kept));
		boolean[] written = { false };
		// Written 3 s later, as a screenshot still being saved.
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				written[0] = kept.renameTo(shot);
			}
		}, 3000);
		// Left-menu row 1 selects screen 1. written[0] still being false right afterwards shows
		// the click returned without waiting the 3 s for the file.
		rows(editor.findViewById(R.id.rl_left_menu)).getChildAt(1).performClick();
		assertFalse(written[0]);
		waitFor("the screenshot", () -> {
			// Each poll advances the main looper a second, so the editor's own retries run while
			// the timer thread restores the file in real time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return written[0] && editor._editorView != null;
		});
		// The editor rebuilds its picture view for the new screen, so offsets and scale are read
		// again.
		attach();
		assertEquals(Color.GREEN, shownColor());
	}

	@Test
	public void anUnreadableScreenshotLeavesTheEditorUsable() throws Exception {
		record(2, true);
		open();
		// Overwrites the PNG with a few text bytes, so decoding screen 1 fails.
		Files.write(new File(session.screens.get(1).getScreenShotPath()).toPath(), "broken".getBytes());
		View left = editor.findViewById(R.id.rl_left_menu);
		rows(left).getChildAt(1).performClick();
		// Switching back to screen 0 after the failed load must still show its red picture.
		rows(left).getChildAt(0).performClick();
		idle();
		attach();
		assertEquals(Color.RED, shownColor());
	}

	@Test
	public void eachShapeToolStoresItsAnnotation() {
		record(1, true);
		open();
		// Each row pairs a drawbar tool with the shape class it should add. Blackout lands in the
		// screen's blurs and the rest in shapes.
		Object[][] tools = { { MXAnnotationType.Arrow, MXArrow.class }, { MXAnnotationType.Pencil, MXPencil.class },
				{ MXAnnotationType.Rectangle, MXRectangle.class }, { MXAnnotationType.Ellipse, MXEclipse.class },
				{ MXAnnotationType.Blackout, MXBlur.class } };
		for (int i = 0; i < tools.length; i++) {
			tool((MXAnnotationType) tools[i][0]);
			// Each tool gets its own band. For i = 2 the drag runs from (10, 90) to (150, 120), so
			// the bottom edge should be 120 view pixels, within 6.
			drag(10, 10 + 40 * i, 150, 40 + 40 * i);
			ArrayList<MXAnnotation> list = tools[i][0] == MXAnnotationType.Blackout ? session.selectedScreen.blurs : session.selectedScreen.shapes;
			MXShape shape = (MXShape) list.get(list.size() - 1);
			assertEquals(tools[i][1], shape.getClass());
			// Stored coordinates are in picture units, so the view-pixel start 10 is divided by s
			// before comparing.
			assertEquals(10 / s, shape.left, 6);
			assertEquals(150 / s, shape.left + shape.width, 6);
			assertEquals(40 + 40 * i, (shape.top + shape.height) * s, 6);
		}
		MXScreen stored = stored();
		assertEquals(4, stored.shapes.size());
		assertEquals(1, stored.blurs.size());
		// One undo entry per drawn shape: four shapes and one blur make five.
		assertEquals(5, session.selectedScreen.undoStack.size());
		// Storing the blackout also produces its blurred bitmap.
		assertNotNull(((MXBlur) session.selectedScreen.blurs.get(0)).blurBitmap);
	}

	@Test
	public void aSelectedShapeMovesResizesAndIsDeletedOutsideThePicture() {
		record(1, true);
		open();
		tool(MXAnnotationType.Rectangle);
		drag(20, 20, 120, 120);
		MXShape rect = (MXShape) session.selectedScreen.shapes.get(0);
		tool(MXAnnotationType.Select);
		// A tap on the left edge (x 20) of the 20..120 square selects it.
		tap(20, 70);
		assertSame(rect, editor.selectedShape());

		// A drag from the centre moves the square by (30, 20), so its left becomes 20 + 30 = 50
		// and its top 20 + 20 = 40 view pixels.
		drag(70, 70, 100, 90);
		assertEquals(50 / s, rect.rect.left, 2);
		assertEquals(40 / s, rect.rect.top, 2);
		assertEquals(rect.rect.left, ((MXShape) stored().shapes.get(0)).rect.left, 0.01);

		// After the move the square spans 50..150 by 40..140, so (150, 140) is its bottom right
		// corner, and dragging it resizes instead of moving: the right edge goes to 170 and the
		// bottom to 180 while the left stays at 50.
		drag(150, 140, 170, 180);
		assertEquals(50 / s, rect.rect.left, 2);
		assertEquals(170 / s, rect.rect.right, 2);
		assertEquals(180 / s, rect.rect.bottom, 2);

		// -oy - 30 lies 30 pixels above the top of the zoom container, outside the picture, and
		// dropping the shape there deletes it from memory and from storage and hides the delete
		// view.
		drag(100, 100, 100, -oy - 30);
		assertFalse(session.selectedScreen.shapes.contains(rect));
		assertNull(editor.selectedShape());
		assertEquals(0, stored().shapes.size());
		assertEquals(View.GONE, editor.findViewById(R.id.deleteView).getVisibility());
	}

	@Test
	public void undoAndRedoWalkTheEdits() {
		record(1, true);
		open();
		tool(MXAnnotationType.Rectangle);
		drag(20, 20, 120, 120);
		MXShape rect = (MXShape) session.selectedScreen.shapes.get(0);
		float left = rect.rect.left;
		tool(MXAnnotationType.Select);
		tap(20, 70);
		// Moves the square 30 pixels right, giving an undo stack of a creation followed by a move.
		drag(70, 70, 100, 70);
		float moved = rect.rect.left;
		View undo = editor.findViewById(R.id.undo_btn), redo = editor.findViewById(R.id.redo_btn);

		// The first undo reverts the move in memory and in storage, and the second removes the
		// square, leaving nothing to undo.
		undo.performClick();
		assertEquals(left, rect.rect.left, 0.01);
		assertEquals(left, ((MXShape) stored().shapes.get(0)).rect.left, 0.01);
		undo.performClick();
		assertTrue(session.selectedScreen.shapes.isEmpty());
		assertFalse(undo.isEnabled());
		redo.performClick();
		MXShape again = (MXShape) session.selectedScreen.shapes.get(0);
		// Redo brings back a shape with the same id, and a second redo replays the move.
		assertEquals(rect.id, again.id);
		assertEquals(left, again.rect.left, 0.01);
		redo.performClick();
		assertEquals(moved, again.rect.left, 0.01);
		assertFalse(redo.isEnabled());

		// A new edit made after an undo discards the redo history, so the stack holds just the
		// square's creation and the ellipse.
		undo.performClick();
		tool(MXAnnotationType.Ellipse);
		drag(20, 150, 120, 250);
		assertFalse(redo.isEnabled());
		assertEquals(2, session.selectedScreen.undoStack.size());
	}

	Bitmap render(MXShape shape) {
		// A 400 x 600 canvas at scale 1, used to compare how a note looks before and after its
		// type changes.
		Bitmap out = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
		shape.drawShape(new Canvas(out), 1);
		return out;
	}

	View noteButton(String noteTypeId) {
		ViewGroup buttons = dialog().getView().findViewById(R.id.buttonsLayout);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			// Each button in the note dialog carries its MXNoteType as a tag. With no match the
			// method returns null and the caller's click throws.
			if (((MXNoteType) buttons.getChildAt(i).getTag()).noteTypeId.equals(noteTypeId)) return buttons.getChildAt(i);
		}
		return null;
	}

	static MXNoteType noteType(String id, String name, int color) {
		MXNoteType type = new MXNoteType();
		type.noteTypeId = id;
		type.projectId = "1001";
		type.noteName = name;
		type.noteColor = color;
		return type;
	}

	@Test
	public void aNoteTakesATypeAndTextAndUndoShowsTheOldType() {
		record(1, true);
		ArrayList<MXNoteType> types = new ArrayList<>();
		types.add(noteType("n1", "bug", Color.YELLOW));
		types.add(noteType("n2", "idea", Color.MAGENTA));
		MXDataManager.sharedInstance().insertNoteType(types);
		open();
		tool(MXAnnotationType.Note);
		// With the note tool a tap opens the type dialog, and no shape exists until Create is
		// pressed.
		tap(100, 100);
		assertTrue(session.selectedScreen.shapes.isEmpty());
		noteButton("n1").performClick();
		((EditText) dialog().getView().findViewById(R.id.noteEditText)).setText("Crash on save");
		dialog().getView().findViewById(R.id.createButton).performClick();
		idle();
		MXNote note = (MXNote) session.selectedScreen.shapes.get(0);
		// The note keeps the chosen type's id in content and the typed text in description.
		assertEquals("n1", note.content);
		assertEquals("Crash on save", note.description);
		assertEquals(MXAnnotationType.Note, stored().shapes.get(0).type);
		Bitmap bug = render(note);

		tap(100, 100);
		// After two taps on the note the dialog shows again with a Save button, which changes the
		// type to n2 and with it how the note is drawn.
		tap(100, 100);
		noteButton("n2").performClick();
		dialog().getView().findViewById(R.id.saveButton).performClick();
		idle();
		assertEquals("n2", note.content);
		assertFalse(bug.sameAs(render(note)));

		// Undo restores type n1 and a drawing identical to the first one, and redo brings n2 back.
		editor.findViewById(R.id.undo_btn).performClick();
		assertEquals("n1", note.content);
		assertTrue(bug.sameAs(render(note)));
		editor.findViewById(R.id.redo_btn).performClick();
		assertEquals("n2", note.content);
		assertFalse(bug.sameAs(render(note)));
	}

	@Test
	public void aTextBoxKeepsItsTextColourAndSizeAndEmptyDeletesIt() {
		record(1, true);
		open();
		tool(MXAnnotationType.TextBox);
		tap(40, 60);
		RelativeLayout drawing = editor.findViewById(R.id.drawingContentView);
		// The text field's overlay is the drawing area's last child, added by the tap with the
		// TextBox tool.
		ViewGroup overlay = (ViewGroup) drawing.getChildAt(drawing.getChildCount() - 1);
		EditText field = (EditText) overlay.getChildAt(0);
		field.setText("Hello");
		idle();
		field.setSelection(5);
		// A point at the field's left padding edge, halfway down, converted back to picture
		// coordinates because touch() adds ox and oy.
		float x = field.getLeft() + field.getPaddingLeft() - ox, y = field.getTop() + field.getHeight() / 2 - oy;
		touch(overlay, MotionEvent.ACTION_DOWN, x, y);
		touch(overlay, MotionEvent.ACTION_UP, x, y);
		// A touch at the start of the text moves the cursor from 5 to 0 without closing the field.
		assertEquals(0, field.getSelectionStart());
		// A touch away from the field commits the text as an MXText at the tapped spot, in the
		// current default text colour.
		touch(overlay, MotionEvent.ACTION_DOWN, 150, 250);
		touch(overlay, MotionEvent.ACTION_UP, 150, 250);
		idle();
		MXText text = (MXText) session.selectedScreen.shapes.get(0);
		assertEquals("Hello", text.content);
		assertEquals(40 / s, text.rect.left, 2);
		assertEquals(MXConfigs.sharedInstance().getTextColor(), text.color);

		tap(45, 65);
		assertSame(text, editor.selectedShape());
		// A long press on the selected text opens its style dialog. Button 6 gives yellow and size
		// 18, and those also become the defaults in MXConfigs.
		longPress(45, 65);
		dialog().getView().findViewById(R.id.button6).performClick();
		idle();
		int yellow = editor.getResources().getColor(R.color.mx_draw_yellow);
		assertEquals(yellow, text.color);
		assertEquals(yellow, MXConfigs.sharedInstance().getTextColor());
		assertEquals(18, text.size, 0);
		assertEquals(18, MXConfigs.sharedInstance().getFontSize(), 0);
		MXText kept = (MXText) stored().shapes.get(0);
		assertEquals("Hello", kept.content);
		assertEquals(yellow, kept.color);
		assertEquals(text.size, kept.size, 0);

		// Tapping the selected text reopens the field with its content. Emptying it and touching
		// away deletes the shape.
		tap(45, 65);
		overlay = (ViewGroup) drawing.getChildAt(drawing.getChildCount() - 1);
		assertEquals("Hello", ((EditText) overlay.getChildAt(0)).getText().toString());
		((EditText) overlay.getChildAt(0)).setText("");
		touch(overlay, MotionEvent.ACTION_DOWN, 150, 250);
		touch(overlay, MotionEvent.ACTION_UP, 150, 250);
		idle();
		assertTrue(session.selectedScreen.shapes.isEmpty());
	}

	@Test
	public void gridAndBorderSettingsAreKept() {
		record(1, true);
		open();
		// A long press with no shape selected opens the grid dialog. Button 8 picks a yellow
		// square grid and closes it.
		longPress(100, 100);
		dialog().getView().findViewById(R.id.button8).performClick();
		idle();
		int yellow = editor.getResources().getColor(R.color.mx_draw_yellow);
		assertEquals(MXGridType.Square, MXConfigs.sharedInstance().getGridType());
		assertEquals(yellow, MXConfigs.sharedInstance().getGridColor());
		assertNull(dialog());
		longPress(100, 100);
		((android.widget.CompoundButton) dialog().getView().findViewById(R.id.toggleButton)).setChecked(false);
		assertEquals(MXGridType.NoGrid, MXConfigs.sharedInstance().getGridType());
		longPress(100, 100);
		((android.widget.CompoundButton) dialog().getView().findViewById(R.id.toggleButton)).setChecked(true);
		assertEquals(MXGridType.Square, MXConfigs.sharedInstance().getGridType());
		assertTrue(dialog().getView().findViewById(R.id.button8).isSelected());

		tool(MXAnnotationType.Rectangle);
		drag(20, 20, 120, 120);
		MXShape rect = (MXShape) session.selectedScreen.shapes.get(0);
		tool(MXAnnotationType.Select);
		tap(20, 70);
		// With the square selected, the long-press dialog styles it instead: button 10 makes it
		// blue in memory and in storage.
		longPress(20, 70);
		dialog().getView().findViewById(R.id.button10).performClick();
		idle();
		int blue = editor.getResources().getColor(R.color.mx_draw_blue);
		assertEquals(blue, rect.color);
		assertEquals(blue, stored().shapes.get(0).color);
		assertEquals(rect.size, MXConfigs.sharedInstance().getShapeLineWidth(), 0);
		tool(MXAnnotationType.Ellipse);
		// The next ellipse takes the colour and line width last chosen.
		drag(20, 150, 120, 250);
		MXShape ellipse = (MXShape) session.selectedScreen.shapes.get(1);
		assertEquals(blue, ellipse.color);
		assertEquals(rect.size, ellipse.size, 0);
	}

	/** The rows of a menu: the left one's texts, the right one's thumbnail rows. */
	static ViewGroup rows(View menu) {
		// A menu that is itself a ScrollView is used directly; otherwise its first child is taken
		// as the scroll view. The rows are the scroll view's single child.
		View scroll = menu instanceof android.widget.ScrollView ? menu : ((ViewGroup) menu).getChildAt(0);
		return (ViewGroup) ((ViewGroup) scroll).getChildAt(0);
	}

	static Button rowButton(View menu, int row, int button) {
		// The second child of each right-menu row holds its buttons: 0 moves the row up, 1 moves
		// it down, and 2 deletes it.
		return (Button) ((ViewGroup) ((ViewGroup) rows(menu).getChildAt(row)).getChildAt(1)).getChildAt(button);
	}

	String storedNames() {
		// Names in stored order, skipping deleted screens, each followed by a comma, for example
		// "Screen 0,Login,Screen 2,".
		StringBuilder names = new StringBuilder();
		for (MXScreen screen : MXDataManager.sharedInstance().screensOfSession(session.sessionId)) {
			if (screen.status != MXScreenStatus.MXScreenStatusDelete) names.append(screen.name).append(',');
		}
		return names.toString();
	}

	@Test
	public void screensAreRenamedReorderedAndDeleted() {
		record(3, true);
		open();
		View left = editor.findViewById(R.id.rl_left_menu), right = editor.findViewById(R.id.rl_right_menu);
		// A long click turns row 1 into an editable field, and the Done action commits the new
		// name to the menu and to storage.
		rows(left).getChildAt(1).performLongClick();
		EditText name = (EditText) rows(left).getChildAt(1);
		name.setText("Login");
		name.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Login", ((TextView) rows(left).getChildAt(1)).getText().toString());
		assertEquals("Screen 0,Login,Screen 2,", storedNames());

		// Moving the last row up swaps it with Login, and moving the first row down then gives
		// "Screen 2,Screen 0,Login,".
		rowButton(right, 2, 0).performClick();
		assertEquals("Screen 0,Screen 2,Login,", storedNames());
		rowButton(right, 0, 1).performClick();
		assertEquals("Screen 2,Screen 0,Login,", storedNames());

		// The first press of delete leaves all three screens, and the second removes Screen 0.
		// Selection then sits on Login, the green screen renamed earlier.
		rowButton(right, 1, 2).performClick();
		assertEquals(3, session.screens.size());
		rowButton(right, 1, 2).performClick();
		idle();
		assertEquals("Screen 2,Login,", storedNames());
		assertSame(session.screens.get(1), session.selectedScreen);
		attach();
		assertEquals(Color.GREEN, shownColor());
		assertEquals(2, rows(right).getChildCount());
	}

	void givePicture(String path, int color) throws Exception {
		// Makes any missing folders, then writes the bitmap as a PNG.
		new File(path).getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(path)) {
			picture(color).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void picturesFromTheCameraAndTheGalleryBecomeScreens() throws Exception {
		record(1, true);
		open();
		// The right menu's second child is the bar shown once recording has stopped: child 0 opens
		// the camera and child 1 the gallery.
		ViewGroup bar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.rl_right_menu)).getChildAt(1);
		bar.getChildAt(0).performClick();
		Intent camera = shadowOf(editor).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		android.net.Uri uri = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The camera would write to EXTRA_OUTPUT, so the blue PNG is placed at that path before
		// the result arrives with no data.
		givePicture(uri.getPath(), Color.BLUE);
		shadowOf(editor).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the camera screen", () -> session.screens.size() == 2 && session.selectedScreen == session.screens.get(1));
		assertEquals("CameraImage", session.screens.get(1).name);
		attach();
		assertEquals(Color.BLUE, shownColor());

		bar.getChildAt(1).performClick();
		Intent gallery = shadowOf(editor).getNextStartedActivity();
		String path = new File(editor.getCacheDir(), "g.png").getPath(), text = new File(editor.getCacheDir(), "t.txt").getPath();
		givePicture(path, Color.GREEN);
		Files.write(new File(text).toPath(), "no image".getBytes());
		// The gallery answers with paths in "all_path". The text file adds no screen, so one more
		// screen appears, from the PNG.
		shadowOf(editor).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { text, path }));
		waitFor("the gallery screen", () -> session.screens.size() == 3 && session.selectedScreen == session.screens.get(2));
		assertEquals("GalleryImage", MXDataManager.sharedInstance().getScreenById(session.screens.get(2).screenId).name);
	}

	@Test
	public void aPickedPictureThatCannotBeSavedEndsTheLoading() throws Exception {
		record(1, true);
		open();
		MXScreen first = session.selectedScreen;
		String path = new File(editor.getCacheDir(), "g.png").getPath();
		givePicture(path, Color.GREEN);
		// No screen's folder can be made: the session's folder is a file.
		File folder = new File(session.getDirectory());
		MXUtils.deleteDirectory(folder);
		assertTrue(folder.createNewFile());
		ViewGroup bar = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.rl_right_menu)).getChildAt(1);
		bar.getChildAt(1).performClick();
		shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK, new Intent().putExtra("all_path", new String[] { path }));
		// The loading dialog must close even though saving failed. The screen list then counts two
		// while the first screen stays selected.
		waitFor("the loading", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(2, session.screens.size());
		assertSame(first, session.selectedScreen);
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so a field declared in a
		// superclass throws NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void recordingAudioStartsAndStopsTheRecorderThenPlays() throws Exception {
		record(1, true);
		open();
		MXScreen screen = session.selectedScreen;
		View record = editor.findViewById(R.id.record_btn);
		record.performClick();
		// The recorder is found through the screen's audio helper. The first click on the record
		// button starts it, and the clock shows 00:01 after a second.
		MediaRecorder recorder = (MediaRecorder) field(field(screen, "_audioRecorder"), "_recorder");
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		TextView clock = editor.findViewById(R.id.tv_clock);
		waitFor("the clock", () -> clock.getText().toString().equals("00:01"));

		// What the microphone would have written: a file of 3 s.
		new FileOutputStream(screen.getAudioPath()).close();
		// Registers a 3000 ms duration with no preparation delay for the audio path, so the editor
		// reads a three-second length when recording stops.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(screen.getAudioPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// The second click stops and releases the recorder, clears the field, shows the length and
		// shows the clear button.
		record.performClick();
		idle();
		assertNull(field(field(screen, "_audioRecorder"), "_recorder"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		assertEquals("00:03", clock.getText().toString());
		assertEquals(View.VISIBLE, editor.findViewById(R.id.clear_record_btn).getVisibility());

		MediaPlayer last = (MediaPlayer) field(screen, "_mediaPlayer");
		// Once a recording exists the button plays it with a new player.
		record.performClick();
		assertTrue(((MediaPlayer) field(screen, "_mediaPlayer")).isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());   // each new player releases the last
		screen.cleanup();
		assertNull(field(screen, "_mediaPlayer"));

		// A file the player cannot read is not started (which a device answers with an exception).
		ShadowMediaPlayer.addException(DataSource.toDataSource(screen.getAudioPath()), new IOException("unreadable"));
		// ASSERT makes any call on a player in an invalid state throw. Because setting the data
		// source fails, the test fails if the editor still tries to prepare or start the player.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT));
		record.performClick();
	}

	@Test
	public void anIconKeptAtItsSizeStaysUsable() {
		// Scale 1 keeps the icon's size, and the bitmap returned must not be recycled.
		assertFalse(MXDrawUtils.getBitmapResource(RuntimeEnvironment.getApplication(), R.drawable.dark_gesture_double_tap, 1).isRecycled());
	}
}
