// Stand-in for com.calvodex.ads.fw.onpremise.util.FileUtil, the maker's ADS framework file helper: only the members this module calls.
package com.calvodex.ads.fw.onpremise.util;

import java.io.File;

import org.apache.commons.io.FileUtils;

public class FileUtil {
    /** Deletes the directory and everything in it; true when it is gone. */
    public static boolean deleteDir(File dir) {
        return FileUtils.deleteQuietly(dir);
    }
}
