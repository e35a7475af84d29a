package com.peltetia.mexplorer.model;

import com.peltetia.mexplorer.database.MXNetworkInfoDataSource;
import com.peltetia.mexplorer.manager.MXSystemInfoManager;

/**
 * The device's network: the Wi-Fi fields are set only while on Wi-Fi, so an empty ssid means a
 * mobile connection. The carrier codes are the mobile country and network codes.
 */
public class MXNetworkInformation {
    public String ssid;
    public String bssid;
    public String ipAddress;
    public String macAddress;
    public String carrierName;
    public String carrierCountryCode;
    public String carrierNetworkCode;
    public String sessionId;

    /**
     * Reads the network as the session starts and stores it as the session's row; the session row
     * must exist already.
     */
    public static MXNetworkInformation networkInfoWithSession(MXSession session) {
        MXNetworkInformation netInfo = MXSystemInfoManager.sharedInstance().readNetInfo();
        netInfo.sessionId = session.sessionId;
        MXNetworkInfoDataSource dataSource = new MXNetworkInfoDataSource();
        dataSource.open();
        dataSource.insert(netInfo);
        dataSource.close();
        return netInfo;
    }
}
