package com.peltetia.mexplorer.model;

/**
 * A recording profile: how screens are taken (on activity changes and actions, at an interval, or
 * only by hand), the image quality, and the flags the recorder reads. MXConfigs stores it under
 * its name.
 */
public class MXProfile {

    public enum MXProfileType {
        MXProfileTypeRegular(0),
        MXProfileTypeGame(1),
        MXProfileTypeManual(2);

        private int value;

        MXProfileType(int value) {
            this.value = value;
        }

        /**
         * Any unknown code gives the regular type.
         */
        public static MXProfileType fromInt(int v) {
            switch (v) {
                case 1:
                    return MXProfileTypeGame;
                case 2:
                    return MXProfileTypeManual;
            }
            return MXProfileTypeRegular;
        }

        public int intValue() {
            return value;
        }
    }

    public enum MXImageQuality {
        MXImageQualityHigh(0),
        MXImageQualityMedium(1),
        MXImageQualityLow(2);

        private int value;

        MXImageQuality(int value) {
            this.value = value;
        }

        /**
         * Any unknown code gives high quality.
         */
        public static MXImageQuality fromInt(int v) {
            switch (v) {
                case 1:
                    return MXImageQualityMedium;
                case 2:
                    return MXImageQualityLow;
            }
            return MXImageQualityHigh;
        }

        public int intValue() {
            return value;
        }
    }

    /**
     * Default interval of the game profile: 10 * 1000 ms.
     */
    static final long DEFAULT_CAPTURE_SCREEN_DURATION = 10 * 1000;

    private String _name;
    private MXProfileType _type;
    private MXImageQuality _imageQuality;
    private boolean _captureUserAction;
    private boolean _updateScreenOnTouch;
    private boolean _updateScreenOnStop;
    private long _captureScreenDuration;

    /**
     * A new profile is regular, high quality, with the three flags on and no interval; it has no
     * name until one is set.
     */
    public MXProfile() {
        _type = MXProfileType.MXProfileTypeRegular;
        _imageQuality = MXImageQuality.MXImageQualityHigh;
        _captureUserAction = true;
        _updateScreenOnTouch = true;
        _updateScreenOnStop = true;
        _captureScreenDuration = 0;
    }

    /**
     * The built-in profile for one of the three profile names; any other name gets a regular
     * profile. The name is kept, since it is the key the profile is saved under. The manual
     * profile records no actions: its screens come from activity changes and Capture.
     */
    public static MXProfile defaultProfileByName(String name) {
        MXProfile profile = new MXProfile();
        profile.setName(name);
        if ("MX_PROFILE_GAME_NAME".equals(name)) {
            profile.setType(MXProfileType.MXProfileTypeGame);
            profile.setCaptureScreenDuration(DEFAULT_CAPTURE_SCREEN_DURATION);
        } else if ("MX_PROFILE_MANUAL_NAME".equals(name)) {
            profile.setType(MXProfileType.MXProfileTypeManual);
            profile.setCaptureUserAction(false);
        }
        return profile;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public MXProfileType getType() {
        return _type;
    }

    public void setType(MXProfileType type) {
        _type = type;
    }

    public MXImageQuality getImageQuality() {
        return _imageQuality;
    }

    public void setImageQuality(MXImageQuality imageQuality) {
        _imageQuality = imageQuality;
    }

    public boolean isCaptureUserAction() {
        return _captureUserAction;
    }

    public void setCaptureUserAction(boolean captureUserAction) {
        _captureUserAction = captureUserAction;
    }

    public boolean isUpdateScreenOnTouch() {
        return _updateScreenOnTouch;
    }

    public void setUpdateScreenOnTouch(boolean updateScreenOnTouch) {
        _updateScreenOnTouch = updateScreenOnTouch;
    }

    public boolean isUpdateScreenOnStop() {
        return _updateScreenOnStop;
    }

    public void setUpdateScreenOnStop(boolean updateScreenOnStop) {
        _updateScreenOnStop = updateScreenOnStop;
    }

    /**
     * The interval between screens of the game profile, in ms.
     */
    public long getCaptureScreenDuration() {
        return _captureScreenDuration;
    }

    public void setCaptureScreenDuration(long captureScreenDuration) {
        _captureScreenDuration = captureScreenDuration;
    }
}
