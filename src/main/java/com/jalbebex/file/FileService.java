package com.jalbebex.file;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileService {

    /**
     * A new file in the movies folder named after the camera and the current time.
     */
    public static File getFormattedVideoFilePath(String cameraName) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        dir.mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name = (cameraName == null ? "camera" : cameraName.replaceAll("[^A-Za-z0-9]", "_")) + "_" + time + ".flv";
        return new File(dir, name);
    }
}
