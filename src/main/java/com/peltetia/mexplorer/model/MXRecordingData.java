/*
 * Holds one recorded user action on a mobile screen: the touched points in screen pixels, an
 * action name with optional extra info, and the target view's type, name and value.
 * parseFromWebview reads a JSON event sent from a page inside a WebView and turns page coordinates
 * into screen points, while parseFromView describes a tap on a native view and keeps a soft
 * reference to it. The names these produce, "tap", "pan" and "change", are ones
 * MXAction.parseAction accepts, and the pan direction is filled here so that step need not derive
 * it.
 */
package com.peltetia.mexplorer.model;

import android.graphics.PointF;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.peltetia.mexplorer.util.MXUtils;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object contains data about mobile element recorded
 */
public class MXRecordingData {
    public ArrayList<MXPoint> absolutePoints;// points represent for position on screen
    public String actionName;//Action typed
    public String actionAdditionInfo;//Extra detail of the action (direction such as up/left, pinch in/out, check on/off)
    public String viewName;//Some additional information from the View
    public String viewValue;//View value if exist
    public String viewType;//The object view being clicked( button, combox, radio...)
    /**
     * A soft reference lets the view be collected while the recording lives on, so getView may
     * return null even after setView.
     */
    public SoftReference<View> viewRef;

    /**
     * Get view referenced by this element, worst result is NULL if that view can no find or had been destroyed
     */
    public View getView() {
        if (viewRef == null) return null;
        return viewRef.get();
    }

    /**
     * Set view referenced by this element
     */
    public void setView(View view) {
        viewRef = new SoftReference<View>(view);
    }

    public MXRecordingData() {
        super();
        absolutePoints = new ArrayList<>();
    }

    /**
     * Expects an object with an "action" string and an "extra" object, and returns null when
     * "extra" is absent. A JSON or other error is printed and whatever rdata holds at that point
     * is returned, which is null only if the failure came before it was created.
     */
    public static MXRecordingData parseFromWebview(WebView webview, String event) {
        MXRecordingData rdata = null;
        try {
            JSONObject obj = new JSONObject(event);
            String actionType = obj.get("action").toString();
            JSONObject extra = obj.has("extra") ? obj.getJSONObject("extra") : null;
            if (extra == null)
                return null;
            rdata = new MXRecordingData();
            // A missing ctrlType becomes 17, which controlTypeToString, like any value outside 0
            // to 16, maps to "Here".
            int ctrlType = extra.has("ctrlType") ? extra.getInt("ctrlType") : 17;
            // parse points
            if (extra.has("points")) {
                // The points value is read through its string form, so both a JSON array and a
                // string holding one are accepted; each entry needs integer clientX and clientY.
                JSONArray pointsAry = new JSONArray(extra.get("points").toString());
                int len = pointsAry.length();
                for (int i = 0; i < len; i++) {
                    JSONObject p = pointsAry.getJSONObject(i);
                    int clientX = p.getInt("clientX");
                    int clientY = p.getInt("clientY");
                    rdata.absolutePoints.add(getRawPointFromWebView(webview, clientX, clientY));
                }
            }
            // action and info
            if (actionType.compareToIgnoreCase("onTouched") == 0) {
                rdata.actionName = "tap";
                rdata.viewType = controlTypeToString(ctrlType);
                // For an unknown control ("Here") name and value stay null, so parseAction later
                // describes the tap as "Tap on Here".
                if (rdata.viewType.compareToIgnoreCase("Here") != 0) {
                    rdata.viewName = extra.has("name") ? extra.get("name").toString() : null;
                    rdata.viewValue = extra.has("value") ? extra.get("value").toString() : null;
                }
            } else if (actionType.compareToIgnoreCase("onMoved") == 0) {
                rdata.actionName = "pan";
                // The direction is set from the first and last point here, so a move event with no
                // points throws at this call and is caught below.
                rdata.actionAdditionInfo = MXPoint.getActionDirectionFrom2Point(
                        rdata.absolutePoints.get(0),
                        rdata.absolutePoints.get(rdata.absolutePoints.size() - 1));
                rdata.viewType = "WebView";
            } else if (actionType.compareToIgnoreCase("onChanged") == 0) {
                rdata.actionName = "change";
                rdata.viewName = extra.has("name") ? extra.get("name").toString() : null;
                rdata.viewValue = extra.has("value") ? extra.get("value").toString() : null;
                rdata.viewType = controlTypeToString(ctrlType);
            } else if (actionType.compareToIgnoreCase("modalDialog") == 0) {
                // modal dialog record message
                String name = extra.has("name") ? extra.getString("name") : null;
                String value = extra.has("value") ? extra.getString("value") : null;
                String response = extra.has("response") ? extra.getString("response") : null;
                String defaultValue = extra.has("defaultValue") ? extra.getString("defaultValue") : null;
                StringBuilder sb = new StringBuilder();
                // The dialog text goes into viewValue; with name "alert" and value "Saved" it
                // reads "Closed alert dialog" and then "message: Saved" on a new line, with
                // response and default value lines added only when present.
                sb.append("Closed ").append(name).append(" dialog");
                sb.append("\nmessage: ").append(value);
                if (response != null)
                    sb.append("\nresponse: ").append(response);
                if (defaultValue != null)
                    sb.append("\ndefault value: ").append(defaultValue);
                rdata.viewValue = sb.toString();

                rdata.viewType = "WebViewModalDialog";
                rdata.actionName = "tap";
                // use center of webview as a POINT
                Rect rect = MXUtils.getRectInScreen(webview);
                // A dialog event carries no touch point, so the centre of the WebView's on-screen
                // rect is used; this keeps the point list non-empty, which parseAction requires.
                rdata.absolutePoints.add(new MXPoint(rect.exactCenterX(), rect.exactCenterY()));
            } else {
                // Any other action name is raised here and caught below the same way as a JSON
                // error.
                throw new Exception("json string is not supported, [" + event + "]");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rdata;
    }

    /**
     * The view line appears only when viewType is set, and empty name, value or extra info are
     * left out.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Action name = ").append(actionName);
        if (!TextUtils.isEmpty(actionAdditionInfo))
            sb.append(" ").append(actionAdditionInfo);

        if (!TextUtils.isEmpty(viewType)) {
            sb.append("\nView=").append(viewType);
            if (!TextUtils.isEmpty(viewName))
                sb.append(" ").append(viewName);
            if (!TextUtils.isEmpty(viewValue))
                sb.append(" ").append(viewValue);
        }
        if (absolutePoints != null && absolutePoints.size() > 0)
            sb.append("\nPoints = ").append(MXPoint.toString(absolutePoints));
        return sb.toString();
    }

    /**
     * Always records a tap; the view's simple class name becomes the type unless VIEW_TYPE_MAPPING
     * renames it, and a mapping to "View" clears name and value so plain containers are described
     * by type alone. No points are added, so parseAction returns null for this result until points
     * are filled in.
     */
    public static MXRecordingData parseFromView(View view) {
        if (view == null)
            return null;
        MXRecordingData rdata = new MXRecordingData();
        // viewRef
        rdata.setView(view);
        // action name
        rdata.actionName = "tap";
        // view type
        rdata.viewType = view.getClass().getSimpleName();
        //view text
        rdata.viewName = MXUtils.getStringFromView(view);
        if (!TextUtils.isEmpty(rdata.viewType)) {
            String displayText = null;
            if (VIEW_TYPE_MAPPING.containsKey(rdata.viewType))
                displayText = VIEW_TYPE_MAPPING.get(rdata.viewType);
            if (!TextUtils.isEmpty(displayText)) {
                rdata.viewType = displayText;
                if (displayText.equals("View")) {
                    rdata.viewValue = null;
                    rdata.viewName = null;
                }
            }
        }
        return rdata;
    }

    /**
     * Keyed by the simple class name from getSimpleName; DecorView and the three layout containers
     * all collapse to "View".
     */
    static final HashMap<String, String> VIEW_TYPE_MAPPING = new HashMap<String, String>();

    static {
        VIEW_TYPE_MAPPING.put("DecorView", "View");
        VIEW_TYPE_MAPPING.put("RelativeLayout", "View");
        VIEW_TYPE_MAPPING.put("FrameLayout", "View");
        VIEW_TYPE_MAPPING.put("LinearLayout", "View");
        VIEW_TYPE_MAPPING.put("select", "ComboBox");
    }

    /**
     * Scales the page's client coordinates with MXUtils.convertDpPointToPixel and then shifts them
     * by the WebView's top-left corner on screen; if the scaled point is (30,60) and the WebView
     * starts at (0,200), the result is (30,260).
     */
    static MXPoint getRawPointFromWebView(WebView webview, float cx, float cy) {
        PointF pointF = MXUtils.convertDpPointToPixel(webview.getContext(), cx, cy);
        Rect rect = MXUtils.getRectInScreen(webview);
        return new MXPoint(pointF.x + rect.left, pointF.y + rect.top);
    }

    /**
     * Maps the page's numeric control codes 0 to 16 to type names, and every other code gives
     * "Here", which parseFromWebview treats as no known control.
     */
    static String controlTypeToString(int controlType) {
        switch (controlType) {
            case 0:
                return "Button";
            case 1:
                return "Input";
            case 2:
                return "Radio";
            case 3:
                return "CheckBox";
            case 4:
                return "ComboBox";
            case 5:
                return "Tree";
            case 6:
                return "List";
            case 7:
                return "ListItem";
            case 8:
                return "TreeItem";
            case 9:
                return "Menu";
            case 10:
                return "ComboBoxItem";
            case 11:
                return "Tab";
            case 12:
                return "Text";
            case 13:
                return "Link";
            case 14:
                return "Image";
            case 15:
                return "Common";
            case 16:
                return "TitleBar";
            default:
                return "Here";
        }
    }
}
