package com.peltetia.mexplorer.model;

import com.peltetia.mexplorer.database.MXApplicationInfoDataSource;
import com.peltetia.mexplorer.manager.MXSystemInfoManager;

/**
 * The host application under test: its label, version name and package.
 */
public class MXApplicationInformation {
    public String name;
    public String version;
    public String packageName;
    public String sessionId;

    /**
     * Reads the host application as the session starts and stores it as the session's row; the
     * session row must exist already.
     */
    public static MXApplicationInformation appInfoWithSession(MXSession session) {
        MXApplicationInformation appInfo = MXSystemInfoManager.sharedInstance().readAppInfo();
        appInfo.sessionId = session.sessionId;
        MXApplicationInfoDataSource dataSource = new MXApplicationInfoDataSource();
        dataSource.open();
        dataSource.insert(appInfo);
        dataSource.close();
        return appInfo;
    }
}
