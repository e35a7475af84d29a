package com.peltetia.mexplorer.model;

import android.text.TextUtils;

import com.peltetia.mexplorer.database.MXLocationInfoDataSource;
import com.peltetia.mexplorer.manager.MXSystemInfoManager;

import java.util.ArrayList;

/**
 * A position as text, and the address parts a geocoder found for it (any may be null).
 */
public class MXLocationInformation {
    public String latitude;
    public String longitude;
    public String feature;
    public String street;
    public String district;
    public String city;
    public String country;
    public String sessionId;

    /**
     * The address parts that are known, joined with ", ".
     */
    public String address() {
        ArrayList<String> parts = new ArrayList<String>();
        for (String part : new String[] { feature, street, district, city, country }) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return TextUtils.join(", ", parts);
    }

    /**
     * Stores the device's last known position as the session's row; the session row must exist
     * already. Without a known position the row is empty. No address is looked up here, since this
     * runs on the UI thread.
     */
    public static MXLocationInformation locationWithSession(MXSession session) {
        MXLocationInformation locInfo = MXSystemInfoManager.sharedInstance().readLocationInfo();
        if (locInfo == null) {
            locInfo = new MXLocationInformation();
        }
        locInfo.sessionId = session.sessionId;
        MXLocationInfoDataSource dataSource = new MXLocationInfoDataSource();
        dataSource.open();
        dataSource.insert(locInfo);
        dataSource.close();
        return locInfo;
    }
}
