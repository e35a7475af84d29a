/*
 * Holds a hotspot toolbar button's type, its state and the theme attribute for its image. The
 * constructor picks the attribute from the type and sets the state to Normal. The other classes
 * read and change the public fields directly.
 */
package com.peltetia.mexplorer.hotspot;

import com.peltetia.mexplorer.R;

public class MXHotspotButton
{

    public enum MXHotspotButtonType
    {
        MXHotspotButtonTypeNew,
        MXHotspotButtonTypeStop,
        MXHotspotButtonTypeCapture,
        MXHotspotButtonTypeEdit,
        MXHotspotButtonTypeComplete,
        MXHotspotButtonTypeInfo,
        MXHotspotButtonTypeMore
    }

    public enum MXHotspotButtonState
    {
        MXHotspotButtonStateNormal,
        MXHotspotButtonStateDisable,
        MXHotspotButtonStateHighlight
    }

    public MXHotspotButtonType type;
    public MXHotspotButtonState state;
    /**
     * An R.attr theme attribute rather than a drawable id; it must be resolved against a theme, as
     * MXRecordView does through MXThemeUtils.
     */
    public int attributeId;

    public MXHotspotButton (MXHotspotButtonType typeParam)
    {
        this.type = typeParam;
        this.state = MXHotspotButtonState.MXHotspotButtonStateNormal;

        // Every type has a case, so attributeId is always set; a null type throws
        // NullPointerException from the enum switch.
        switch (type)
        {
            case MXHotspotButtonTypeNew:
                this.attributeId = R.attr.mx_btn_add_new;
                break;
            case MXHotspotButtonTypeStop:
                this.attributeId = R.attr.mx_btn_stop;
                break;
            case MXHotspotButtonTypeCapture:
            	this.attributeId = R.attr.mx_btn_capture;
                break;
            case MXHotspotButtonTypeEdit:
            	this.attributeId = R.attr.mx_btn_edit;
                break;
            case MXHotspotButtonTypeComplete:
            	this.attributeId = R.attr.mx_btn_hotspot_complete;
                break;
            case MXHotspotButtonTypeInfo:
            	this.attributeId = R.attr.mx_btn_info;
                break;
            case MXHotspotButtonTypeMore:
            	this.attributeId = R.attr.mx_btn_more;
                break;
        }
    }
}
