package com.peltetia.mexplorer.model;

import com.peltetia.mexplorer.database.MXSystemInfoDataSource;
import com.peltetia.mexplorer.manager.MXSystemInfoManager;

/**
 * The device a session runs on. Every value is text as it is shown and sent, e.g. "1080x1920"
 * or "3.6 GB".
 */
public class MXSystemInformation {
    public String platform;
    public String model;
    public String osVersion;
    public String osApi;
    public String cpu;
    public String cpuFrequency;
    public String resolution;
    public String totalRAM;
    public String availableRAM;
    public String totalDiskSpace;
    public String freeDiskSpace;
    public String sessionId;

    /**
     * Reads the device as the session starts and stores it as the session's row; the session row
     * must exist already.
     */
    public static MXSystemInformation systemInfoWithSession(MXSession session) {
        MXSystemInformation sysInfo = MXSystemInfoManager.sharedInstance().readSysInfo();
        sysInfo.sessionId = session.sessionId;
        MXSystemInfoDataSource dataSource = new MXSystemInfoDataSource();
        dataSource.open();
        dataSource.insert(sysInfo);
        dataSource.close();
        return sysInfo;
    }
}
