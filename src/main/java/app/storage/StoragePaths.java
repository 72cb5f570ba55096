/*
 * Fixed directory paths under the app's external storage root, evaluated once when the interface
 * is first used. Fields are initialized in declaration order, so rootDir exists before the paths
 * built from it and imagesDir before sentDir and tempDir. Subpaths add a leading slash to
 * rootDir's trailing one, giving for example .../UDTeSchool//Images.
 */
package app.storage;

import android.os.Environment;

import java.util.Arrays;
import java.util.List;

public interface StoragePaths
{
    /**
     * getExternalStorageDirectory is read only once, when the interface is initialized.
     */
    String rootDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "UDTeSchool/";

    String imagesDir = initImagesDir();
    
    private static String initImagesDir()
    {
        String oldPath = rootDir + "/PDF";

        return rootDir + "/Images";
    }

    String audiosDir   = rootDir + "/Audios";

    String videosDir = rootDir + "/Videos";

    String sentDir = imagesDir + "/Sent";

    String tempDir = imagesDir + "/Sent/Temp";

    String captureDir = rootDir + "/UDTCaptureImages";

    String filesDir = rootDir + "/UDT_Files";

    String sentVideosDir = rootDir + "/UDT_Sent_Video";

    /**
     * initialized is always true.
     */
    boolean initialized  = initFileTypes();

    private static boolean initFileTypes()
    {
        List<String> docs = Arrays.asList("pdf", "doc", "rtf", "docx", "doc", "xls", "xlsx", "ppt", "pptx", "mp3", "mpa", "m4a", "mp4", "mov",
                "png", "jpg", "txt", "odp", "odt");

        List<String> images = Arrays.asList("pdf", "doc", "docx", "png", "jpg");

        return true;
    }
}
