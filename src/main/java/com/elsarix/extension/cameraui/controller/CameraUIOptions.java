package com.elsarix.extension.cameraui.controller;

import java.util.Locale;

public class CameraUIOptions
{

    public static final String DEVICE_BACK  = "back";
    public static final String DEVICE_FRONT = "front";

    /**
     * Expected to be DEVICE_BACK or DEVICE_FRONT.
     */
    public String /*DeviceType*/    device                  = DEVICE_BACK;

    public String /*VideoQuality*/  videoQuality            = "medium";
    /**
     * -1 means no duration limit, so EXTRA_DURATION_LIMIT is left out.
     */
    public int                      videoMaximumDuration    = -1;

    public boolean                  saveToCameraRoll        = true;

    // Saves capture files in the app cache directory
    // otherwise we will save in a directory only accessible by
    // the app (used if saveToCameraRoll is false)
    public boolean                  saveFilesInCache    = true;



    /**
     * Converts the video quality option into a number suitable for an
     * intent EXTRA_VIDEO_QUALITY option
     *
     * @return
     */
    public int videoQualityForIntent()
    {
        // Only "low" gives 0 (low quality); any other value, including "medium", gives 1 (high).
        return "low".equals( videoQuality ) ? 0 : 1;
    }

    /**
     * Converts the device value (back|front) into 1 for the front camera,
     * or -1 otherwise
     *
     * @return
     */
    public int getCameraFacingForIntent()
    {
        // Any value other than "front" gives -1.
        return (DEVICE_FRONT.equals(device)) ? 1 : -1;
    }


    @Override
    public String toString()
    {
        return String.format( Locale.UK,
                "[%s:%s:%d:%b]",
                device,
                videoQuality,
                videoMaximumDuration,
                saveToCameraRoll
        );
    }

}
