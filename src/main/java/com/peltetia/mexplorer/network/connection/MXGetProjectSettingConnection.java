/*
 * Downloads a project's settings and replaces the locally stored time types and note types with
 * them. parseSucceededResult reads the first settings item, builds MXTimeType and MXNoteType lists
 * and sorts both by category. It then deletes the project's old rows and inserts the new ones:
 * only the first time type after sorting, and at most four note types. It reports true when
 * parsing succeeds; a parse or color error marks the request failed and passes the exception
 * message to parseFailedResult.
 */
package com.peltetia.mexplorer.network.connection;

import android.graphics.Color;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXNoteType;
import com.peltetia.mexplorer.model.MXTimeType;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MXGetProjectSettingConnection extends MXExplorerConnection
{
	private String _projectID;
	
	public MXGetProjectSettingConnection(String projectId)
	{
		_projectID = projectId;
	}
	
	@Override
	protected void createHttpParameters()
	{
		httpMethod = MXNetworkConnection.MXHttpMethod.GET;
		query = MXConfigs.sharedInstance().geteXplorerHost() + "/project-settings/" + _projectID;
	}
	
	@Override
	protected void createData()
	{
		
	}
	
	@Override
	protected void parseFailedResult(String errorMessage)
	{
		setResult(errorMessage);
	}
	
	@Override
	protected void parseSucceededResult(MXNetworkResponse response)
	{
		try
		{						
			JSONObject topJson = new JSONObject(response.resultBody);
			JSONArray itemsJsonArray = topJson.getJSONArray("items");
			// Only the first item is used; an empty items array throws JSONException and ends as a
			// failure.
			JSONObject jsonObject = itemsJsonArray.getJSONObject(0);
			
			JSONArray timeTypeJsonArray = jsonObject.getJSONArray("time_types");
			// create timeTypes from the JSON array
			ArrayList<MXTimeType> timeTypes = new ArrayList<MXTimeType>();
			if (timeTypeJsonArray.length() > 0)
			{
				int size = timeTypeJsonArray.length();
				for (int i = 0; i < size; i++)
				{
					JSONObject object = timeTypeJsonArray.getJSONObject(i);
					
					MXTimeType timeType = new MXTimeType();
					// A missing id, name or category falls back to an empty string or 0.
					timeType.timeTypeId = object.has("id") ? (String) object.get("id") : "";
					String colorString = object.has("color") ? (String) object.get("color") : "";
					// Color.parseColor accepts forms like "#RRGGBB". An empty string throws
					// StringIndexOutOfBoundsException and an unknown one IllegalArgumentException;
					// the handler below reports both as a failure.
					timeType.timeTypeColor = Color.parseColor(colorString);
					timeType.timeTypeName = object.has("name") ? (String) object.get("name") : "";
					timeType.category = object.has("category_id") ? object.getInt("category_id") : 0;
					// Each type is tagged with the requested project, so the later delete and
					// insert address the same project.
					timeType.projectId = _projectID;
					
					timeTypes.add(timeType);
				}
			}
			
			JSONArray noteJsonArray = jsonObject.getJSONArray("note_types");
			// create noteTypes from the JSON array
			ArrayList<MXNoteType> noteTypes = new ArrayList<MXNoteType>();
			if (noteJsonArray.length() > 0)
			{
				int size = noteJsonArray.length();
				for (int i = 0; i < size; i++)
				{
					JSONObject object = noteJsonArray.getJSONObject(i);
					
					MXNoteType noteType = new MXNoteType();
					noteType.noteTypeId = object.has("id") ? (String) object.get("id") : "";
					String colorString = object.has("color") ? (String) object.get("color") : "";
					// Same color rules as for time types; any entry with an unparsable color
					// aborts the whole update before anything is deleted.
					noteType.noteColor = Color.parseColor(colorString);
					noteType.noteName = object.has("name") ? (String) object.get("name") : "";
					noteType.category = object.has("category_id") ? object.getInt("category_id") : 0;
					noteType.projectId = _projectID;
					
					noteTypes.add(noteType);
				}
			}
			
			// Sorting comes before selection, so the kept time type and the kept note types have
			// the lowest category values; Collections.sort is stable, so equal categories keep the
			// server's order.
			sortTimeType(timeTypes);
			sortNoteType(noteTypes);
			
			if (timeTypes.size() > 0)
			{
				// Old time types are deleted only when at least one new type was parsed, and the
				// new one is inserted only if the delete succeeded; e.g. categories 3, 1 and 2
				// leave just the type with category 1.
				if (MXDataManager.sharedInstance().deleteTimeTypeOfProject(_projectID))
				{
					if (MXDataManager.sharedInstance().insertTimeType(timeTypes.get(0)))
					{
						MXLog.Log(MXLog.LogType.Database, "Insert time line " + timeTypes.get(0).timeTypeName + " of " + timeTypes.get(0).projectId);
					}
					else
					{
						MXLog.Log(MXLog.LogType.Database, "Could not INSERT time type");
					}
				}
				else
				{
					MXLog.Log(MXLog.LogType.Database, "Could not DELETE time type");
				}
			}
			if (noteTypes.size() > 0)
			{				
				ArrayList<MXNoteType> insertNotes = new ArrayList<MXNoteType>();
				// Caps the notes at four: with six sorted notes, indexes 0 to 3 are inserted and
				// the last two dropped.
				if (noteTypes.size() > 4)
				{
					int noteSize = 4;
					for (int i = 0; i < noteSize; i++)
					{
						insertNotes.add(noteTypes.get(i));
					}
				}
				else
				{
					insertNotes.addAll(noteTypes);
				}
				
				if (MXDataManager.sharedInstance().deleteNoteTypeOfProject(_projectID))
				{
					if (MXDataManager.sharedInstance().insertNoteType(insertNotes))
					{
						MXLog.Log(MXLog.LogType.Database, "Insert note line " + noteTypes.get(0).noteName + " of " + noteTypes.get(0).projectId);
					}
					else
					{
						MXLog.Log(MXLog.LogType.Database, "Could not INSERT note type");
					}
				}
				else
				{
					MXLog.Log(MXLog.LogType.Database, "Could not DELETE note type");
				}
			}
			
			// Reached even when a delete or insert failed, since those cases are only logged.
			setResult(true);
		}
		catch (JSONException | IllegalArgumentException | StringIndexOutOfBoundsException e)
		{
			e.printStackTrace();
			_requestFailed = true;
			parseFailedResult(e.getMessage());
		}
	}
	
	/**
	 * Orders by ascending category; a negative difference puts setting1 first, e.g. 1 minus 3
	 * places category 1 before category 3.
	 */
	private void sortTimeType(ArrayList<MXTimeType> settings)
	{
		Collections.sort(settings, new Comparator<MXTimeType>()
		{
			@Override
			public int compare(MXTimeType setting1, MXTimeType setting2)
			{
				return setting1.category - setting2.category;
			}
		});
	}
	
	/**
	 * Same ascending category order for note types.
	 */
	private void sortNoteType(ArrayList<MXNoteType> settings)
	{
		Collections.sort(settings, new Comparator<MXNoteType>()
		{
			@Override
			public int compare(MXNoteType setting1, MXNoteType setting2)
			{
				return setting1.category - setting2.category;
			}
		});
	}
}
