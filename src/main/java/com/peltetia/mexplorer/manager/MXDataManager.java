package com.peltetia.mexplorer.manager;

import com.peltetia.mexplorer.database.MXAnnotationDataSource;
import com.peltetia.mexplorer.database.MXApplicationInfoDataSource;
import com.peltetia.mexplorer.database.MXNoteTypeDataSource;
import com.peltetia.mexplorer.database.MXScreenDataSource;
import com.peltetia.mexplorer.database.MXSessionDataSource;
import com.peltetia.mexplorer.database.MXSystemInfoDataSource;
import com.peltetia.mexplorer.database.MXTimeTypeDataSource;
import com.peltetia.mexplorer.database.MXTimelineDataSource;
import com.peltetia.mexplorer.model.MXAction;
import com.peltetia.mexplorer.model.MXAnnotation;
import com.peltetia.mexplorer.model.MXApplicationInformation;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.model.MXSystemInformation;
import com.peltetia.mexplorer.model.MXTimeLine;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.model.shape.MXArrow;
import com.peltetia.mexplorer.model.shape.MXBlur;
import com.peltetia.mexplorer.model.shape.MXEclipse;
import com.peltetia.mexplorer.model.shape.MXNote;
import com.peltetia.mexplorer.model.shape.MXPencil;
import com.peltetia.mexplorer.model.shape.MXRectangle;
import com.peltetia.mexplorer.model.shape.MXShape;
import com.peltetia.mexplorer.model.shape.MXText;

import java.util.ArrayList;

/**
 * The library's store: sessions, screens and their annotations, timelines and project settings
 * in the database, plus the in-memory active session and the annotation handed to the note
 * dialog. Each call opens its data source and closes it again, so any thread may call.
 * Numeric results are row counts or ids, negative on failure.
 */
public class MXDataManager {
	static MXDataManager _instance;

	private volatile MXSession _activeSession;
	private volatile MXAnnotation _selectedAnnotation;

	public static synchronized MXDataManager sharedInstance() {
		if (_instance == null) {
			_instance = new MXDataManager();
		}
		return _instance;
	}

	/**
	 * The session being recorded or edited, null when there is none.
	 */
	public MXSession getActiveSession() {
		return _activeSession;
	}

	public void setActiveSession(MXSession session) {
		_activeSession = session;
	}

	public MXAnnotation getSelectedAnnotation() {
		return _selectedAnnotation;
	}

	public void setAnnotation(MXAnnotation annotation) {
		_selectedAnnotation = annotation;
	}

	// Session

	/**
	 * A fresh copy of the stored row, null when there is none.
	 */
	public MXSession getSessionById(String sessionId) {
		MXSessionDataSource dataSource = new MXSessionDataSource();
		dataSource.open();
		MXSession session = dataSource.getById(sessionId);
		dataSource.close();
		return session;
	}

	/**
	 * Also raises the stored version; an empty serverId or executorToken keeps the stored one.
	 */
	public long updateSession(MXSession session) {
		MXSessionDataSource dataSource = new MXSessionDataSource();
		dataSource.open();
		long result = dataSource.update(session);
		dataSource.close();
		return result;
	}

	/**
	 * Removes the session with its timelines, screens, annotations and information rows.
	 */
	public long deleteSession(String sessionId) {
		MXSessionDataSource dataSource = new MXSessionDataSource();
		dataSource.open();
		long result = dataSource.delete(sessionId);
		dataSource.close();
		return result;
	}

	public MXSystemInformation sysInfoBySessionId(String sessionId) {
		MXSystemInfoDataSource dataSource = new MXSystemInfoDataSource();
		dataSource.open();
		MXSystemInformation sysInfo = dataSource.sysInfoBySessionId(sessionId);
		dataSource.close();
		return sysInfo;
	}

	public MXApplicationInformation appInfoBySessionId(String sessionId) {
		MXApplicationInfoDataSource dataSource = new MXApplicationInfoDataSource();
		dataSource.open();
		MXApplicationInformation appInfo = dataSource.appInfoBySessionId(sessionId);
		dataSource.close();
		return appInfo;
	}

	// Timeline

	/**
	 * A session has the one timeline it was created with; null when it has none.
	 */
	public MXTimeLine selectedTimeLineOfSession(String sessionId) {
		ArrayList<MXTimeLine> timeLines = timeLinesOfSession(sessionId);
		return timeLines.isEmpty() ? null : timeLines.get(0);
	}

	public ArrayList<MXTimeLine> timeLinesOfSession(String sessionId) {
		MXTimelineDataSource dataSource = new MXTimelineDataSource();
		dataSource.open();
		ArrayList<MXTimeLine> timeLines = dataSource.timeLinesOfSession(sessionId);
		dataSource.close();
		return timeLines;
	}

	public long updateTimeLine(MXTimeLine timeLine) {
		MXTimelineDataSource dataSource = new MXTimelineDataSource();
		dataSource.open();
		long result = dataSource.update(timeLine);
		dataSource.close();
		return result;
	}

	// Project settings

	/**
	 * Null when the project's settings have not been stored.
	 */
	public MXTimeType timeTypeOfProject(String projectId) {
		MXTimeTypeDataSource dataSource = new MXTimeTypeDataSource();
		dataSource.open();
		MXTimeType timeType = dataSource.timeTypeOfProject(projectId);
		dataSource.close();
		return timeType;
	}

	/**
	 * True also when the project had none, as on its first selection.
	 */
	public boolean deleteTimeTypeOfProject(String projectId) {
		MXTimeTypeDataSource dataSource = new MXTimeTypeDataSource();
		dataSource.open();
		int result = dataSource.deleteTimeTypeOfProject(projectId);
		dataSource.close();
		return result >= 0;
	}

	public boolean insertTimeType(MXTimeType timeType) {
		MXTimeTypeDataSource dataSource = new MXTimeTypeDataSource();
		dataSource.open();
		long result = dataSource.insert(timeType);
		dataSource.close();
		return result >= 0;
	}

	/**
	 * True also when the project had none, as on its first selection.
	 */
	public boolean deleteNoteTypeOfProject(String projectId) {
		MXNoteTypeDataSource dataSource = new MXNoteTypeDataSource();
		dataSource.open();
		int result = dataSource.deleteNoteTypeOfProject(projectId);
		dataSource.close();
		return result >= 0;
	}

	/**
	 * False when any of them could not be stored.
	 */
	public boolean insertNoteType(ArrayList<MXNoteType> noteTypes) {
		boolean result = true;
		MXNoteTypeDataSource dataSource = new MXNoteTypeDataSource();
		dataSource.open();
		for (MXNoteType noteType : noteTypes) {
			if (dataSource.insert(noteType) < 0) {
				result = false;
			}
		}
		dataSource.close();
		return result;
	}

	/**
	 * Never null; empty when the project's settings have not been stored.
	 */
	public ArrayList<MXNoteType> noteTypeOfProject(String projectId) {
		MXNoteTypeDataSource dataSource = new MXNoteTypeDataSource();
		dataSource.open();
		ArrayList<MXNoteType> noteTypes = dataSource.noteTypeOfProject(projectId);
		dataSource.close();
		return noteTypes;
	}

	public MXNoteType noteTypeById(String noteTypeId) {
		MXNoteTypeDataSource dataSource = new MXNoteTypeDataSource();
		dataSource.open();
		MXNoteType noteType = dataSource.noteTypeById(noteTypeId);
		dataSource.close();
		return noteType;
	}

	// Screen

	/**
	 * A fresh copy of the stored row with its annotations, null when there is none.
	 */
	public MXScreen getScreenById(String screenId) {
		MXScreenDataSource dataSource = new MXScreenDataSource();
		dataSource.open();
		MXScreen screen = dataSource.getById(screenId);
		dataSource.close();
		if (screen != null) {
			loadAnnotations(screen);
		}
		return screen;
	}

	/**
	 * Also raises the stored version; an empty serverId or URL keeps the stored one.
	 */
	public long updateScreen(MXScreen screen) {
		MXScreenDataSource dataSource = new MXScreenDataSource();
		dataSource.open();
		long result = dataSource.update(screen);
		dataSource.close();
		return result;
	}

	/**
	 * Takes the local screenId; the screen's annotations go with it.
	 */
	public long deleteScreen(String screenId) {
		MXScreenDataSource dataSource = new MXScreenDataSource();
		dataSource.open();
		long result = dataSource.delete(screenId);
		dataSource.close();
		return result;
	}

	/**
	 * Every stored screen of the session with its annotations, Delete status included, by order
	 * number. Never null.
	 */
	public ArrayList<MXScreen> screensOfSession(String sessionId) {
		MXScreenDataSource dataSource = new MXScreenDataSource();
		dataSource.open();
		ArrayList<MXScreen> screens = dataSource.screensOfSession(sessionId);
		dataSource.close();
		for (MXScreen screen : screens) {
			loadAnnotations(screen);
		}
		return screens;
	}

	/**
	 * Stores each screen's orderNumber; false when one of them has no row.
	 */
	public boolean updateScreenOrder(ArrayList<MXScreen> screens) {
		boolean result = true;
		MXScreenDataSource dataSource = new MXScreenDataSource();
		dataSource.open();
		for (MXScreen screen : screens) {
			if (dataSource.updateOrder(screen) <= 0) {
				result = false;
			}
		}
		dataSource.close();
		return result;
	}

	/**
	 * Replaces the stored annotations of the screen with its shapes, blurs and actions. Returns
	 * how many were stored, or -1 when one could not be.
	 */
	public long insertScreenAnnotation(MXScreen screen) {
		ArrayList<MXAnnotation> annotations = new ArrayList<MXAnnotation>(screen.shapes);
		annotations.addAll(screen.blurs);
		annotations.addAll(screen.actions);
		long result = annotations.size();
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		dataSource.deleteAnnotationOfScreen(screen.screenId);
		for (MXAnnotation annotation : annotations) {
			if (dataSource.insert(annotation) < 0) {
				result = -1;
			}
		}
		dataSource.close();
		return result;
	}

	/**
	 * Fills the screen's lists with its stored annotations, rebuilt as the classes the editor
	 * draws and casts: drawn types as their shape (from the points, like
	 * MXScreen.createAnnotationWith), recorded actions as MXAction.
	 */
	private void loadAnnotations(MXScreen screen) {
		MXAnnotationDataSource dataSource = new MXAnnotationDataSource();
		dataSource.open();
		ArrayList<MXAnnotation> rows = dataSource.annotationOfScreen(screen.screenId);
		dataSource.close();

		for (MXAnnotation row : rows) {
			MXAnnotation annotation;
			switch (row.type) {
			case Pencil:
				annotation = new MXPencil(row.points);
				break;
			case Arrow:
				annotation = new MXArrow(row.points);
				break;
			case Rectangle:
				annotation = new MXRectangle(row.points);
				break;
			case Ellipse:
				annotation = new MXEclipse(row.points);
				break;
			case Blackout:
				annotation = new MXBlur(row.points);
				break;
			case Note:
				annotation = new MXNote(row.points);
				break;
			case TextBox:
				annotation = new MXText(row.points);
				break;
			default:
				annotation = new MXAction();
				annotation.points = row.points;
				annotation.startPoint = row.startPoint;
				annotation.endPoint = row.endPoint;
				annotation.anchorPoint = row.anchorPoint;
				annotation.left = row.left;
				annotation.top = row.top;
				annotation.width = row.width;
				annotation.height = row.height;
				break;
			}
			annotation.id = row.id;
			annotation.screenId = row.screenId;
			annotation.type = row.type;
			annotation.description = row.description;
			annotation.zIndex = row.zIndex;
			annotation.orderNumber = row.orderNumber;
			annotation.color = row.color;
			annotation.size = row.size;
			annotation.opacity = row.opacity;
			annotation.name = row.name;
			annotation.content = row.content;
			annotation.createDate = row.createDate;

			if (annotation instanceof MXBlur) {
				screen.blurs.add(annotation);
			} else if (annotation instanceof MXShape) {
				screen.shapes.add(annotation);
			} else {
				screen.actions.add(annotation);
			}
		}
	}
}
