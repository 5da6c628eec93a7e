package com.jalbebex.registration;

import com.jalbebex.HubbleApplication;

import java.io.File;

public class Util {

    public static boolean isLatestSnapshotAvailable(String regId) {
        return new File(getLatestSnapshotPath(regId)).isFile();
    }

    /**
     * The file that keeps the last frame seen of the camera.
     */
    public static String getLatestSnapshotPath(String regId) {
        File dir = new File(HubbleApplication.AppContext.getFilesDir(), "snapshots");
        dir.mkdirs();
        return new File(dir, regId + ".jpg").getAbsolutePath();
    }
}
