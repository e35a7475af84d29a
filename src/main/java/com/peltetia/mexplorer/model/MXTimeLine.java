/*
 * Records a session's link to its project's time type. timeLineWithSession looks up the project's
 * time type, copies its id and reference when one exists, and inserts the new row. getTimeType
 * returns the cached type or loads it by id from the time type table. totalTime starts at 0.
 */
package com.peltetia.mexplorer.model;

import com.peltetia.mexplorer.database.MXTimeTypeDataSource;
import com.peltetia.mexplorer.database.MXTimelineDataSource;
import com.peltetia.mexplorer.manager.MXDataManager;

import java.util.UUID;

public class MXTimeLine {
    public String timeLineId = UUID.randomUUID().toString();
    public String timeTypeId;
    public String sessionId;
    public String serverId;
    public int totalTime;
    private MXTimeType _mxTimeType;

    public static MXTimeLine timeLineWithSession(String projectId, String sessionId){
        MXTimeLine timeLine = new MXTimeLine();
        timeLine.sessionId = sessionId;

        // With no time type for the project, timeTypeId stays null, and getTimeType will later
        // query with that null id.
        MXTimeType mxTimeType = MXDataManager.sharedInstance().timeTypeOfProject(projectId);
        if(mxTimeType != null){
            timeLine._mxTimeType = mxTimeType;
            timeLine.timeTypeId = mxTimeType.timeTypeId;
        }

        MXTimelineDataSource dataSource = new MXTimelineDataSource();
        dataSource.open();
        dataSource.insert(timeLine);
        dataSource.close();
        dataSource = null;
        return timeLine;
    }

    public MXTimeLine(){
        this.totalTime = 0;
    }

    public MXTimeType getTimeType(){
        if(_mxTimeType == null){
            MXTimeTypeDataSource dataSource = new MXTimeTypeDataSource();
            dataSource.open();
            _mxTimeType = dataSource.getTimeTypeById(timeTypeId);
            dataSource.close();
        }
        return _mxTimeType;
    }
}
