/*
 * Uploads a screen's screenshot to the server and records the returned image URL on that screen.
 * The connection overrides its parent's request setup to POST a PNG to the screen's images
 * endpoint. createData builds the request body from a double-size copy of the stored screenshot.
 * On success the JSON "url" is saved on the stored screen, and on its active-session copy when
 * that copy exists. The screen is marked completed only when its version has not moved past
 * _uploadVersion.
 */
package com.peltetia.mexplorer.network.connection;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.peltetia.mexplorer.manager.MXConfigs;
import com.peltetia.mexplorer.manager.MXDataManager;
import com.peltetia.mexplorer.model.MXScreen;
import com.peltetia.mexplorer.model.MXSession;
import com.peltetia.mexplorer.network.MXNetworkResponse;
import com.peltetia.mexplorer.util.MXDrawUtils;
import com.peltetia.mexplorer.util.MXEnum;
import com.peltetia.mexplorer.util.MXLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.entity.FileEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload screenshot image.
 */

public class MXUploadImageConnection extends MXCreateScreenConnection {

    public MXUploadImageConnection(String screenId) {
        super(screenId);
    }

    @Override
    protected void createHttpParameters() {
        // The parent's setup runs first, so the assignments below take precedence for this
        // request.
        super.createHttpParameters();

        /*
         * URL:
         * /sessions/:sessionId/screens/:screenId/images
         */
        query = MXConfigs.sharedInstance().geteXplorerHost() + "/sessions/" + _session.serverId + "/screens" + "/" + _screen.serverId + "/images";
        httpMethod = MXNetworkConnection.MXHttpMethod.POST;
        contentType = "image/png";
        fileName = _screen.screenShotName;
    }

    @Override
    protected void createData() {

        // The screen is looked up by id here rather than read from _screen.
        MXScreen screen = MXDataManager.sharedInstance().getScreenById(screenId);

        // If the file cannot be decoded, origin is null, scaleUpBitmapToDoubleSize returns null
        // and no request entity is set.
        Bitmap origin = BitmapFactory.decodeFile(screen.getScreenShotPath());

        // Each side is multiplied by 2.0 and cast to int, so 540x960 becomes 1080x1920; passing
        // true recycles origin unless the scaler returned it unchanged.
        Bitmap scaledBitmap = MXDrawUtils.scaleUpBitmapToDoubleSize(origin, true);

        if (scaledBitmap != null) {
            try {
                // The scaled copy is written next to the original screenshot with "_scaled.png"
                // appended to its path.
                File newFile = new File(screen.getScreenShotPath() + "_scaled.png");

                FileOutputStream out = new FileOutputStream(newFile);
                scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);

                out.close();
                out.flush();

                MXLog.Log(MXLog.LogType.WebService, "Upload image size: " + (newFile.length() / 1024.0F) + " KB");
                // The entity reads from the file on disk, so that file must still exist when the
                // request is sent.
                _requestEntity = new FileEntity(newFile, contentType);

                MXDrawUtils.recycleBitmap(scaledBitmap);

                newFile = null;

            } catch (IOException e) {
                e.printStackTrace();

                MXDrawUtils.recycleBitmap(scaledBitmap);
            }
        }
    }

    @Override
    protected void parseSucceededResult(MXNetworkResponse response) {

        try {

            JSONObject root = new JSONObject(response.resultBody);

            String serverURL = null;
            // The screen is fetched again so that the data manager's current copy is the one
            // updated.
            _screen = MXDataManager.sharedInstance().getScreenById(screenId);

            if (root.has("url")) {
                serverURL = root.getString("url");
            }

            if (!TextUtils.isEmpty(serverURL) && _screen != null) {

                _screen.screenShotURL = serverURL;

                // A screen edited after the upload started has a higher version, for example 4
                // against an _uploadVersion of 3; it gets the URL but keeps its status.
                if (_screen.version <= _uploadVersion) {
                    _screen.status = MXEnum.MXScreenStatus.MXScreenStatusCompleted;

                    MXSession activeSession = MXDataManager.sharedInstance().getActiveSession();
                    // The active session's screen list is updated as well, so it shows the same
                    // status and URL as the stored screen.
                    if (activeSession != null && activeSession.sessionId.equals(_screen.sessionId)) {
                        MXScreen activeScreen = activeSession.searchScreen(screenId);
                        if (activeScreen != null) {
                            activeScreen.status = MXEnum.MXScreenStatus.MXScreenStatusCompleted;
                            activeScreen.screenShotURL = serverURL;
                        }
                    }

                }

                // A negative return from updateScreen is treated as a failed save and only logged.
                if (MXDataManager.sharedInstance().updateScreen(_screen) < 0) {
                    MXLog.Log(MXLog.LogType.General, "Could not update screen");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The result is reported even when the body is not valid JSON or has no "url".
        setResult(response);
    }

    @Override
    protected void parseFailedResult(String errorMessage) {

        setResult(errorMessage);
    }


}
