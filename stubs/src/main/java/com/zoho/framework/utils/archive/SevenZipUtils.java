// Stand-in for com.zoho.framework.utils.archive.SevenZipUtils, the host server's archive helper, not served by any registry: only the members this module calls.
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SevenZipUtils {

    /**
     * Writes destDir/zipName holding the listed files (paths), each named relative to srcDir. Only the plain form the
     * module uses is done: the two flags false, no exclude lists and no password.
     */
    public static void zip(File srcDir, String zipName, File destDir, boolean flagA, boolean flagB, List<String> includeFiles,
            List<String> excludeFiles, List<String> excludeDirs, String password) throws IOException {
        if (flagA || flagB || excludeFiles != null || excludeDirs != null || password != null) {
            throw new UnsupportedOperationException("SevenZipUtils.zip with options");
        }
        Path base = srcDir.toPath().toAbsolutePath().normalize();
        File target = new File(destDir, zipName);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            for (String name : includeFiles) {
                Path file = new File(name).toPath().toAbsolutePath().normalize();
                if (file.equals(target.toPath().toAbsolutePath().normalize())) {
                    continue;
                }
                String entry = file.startsWith(base) ? base.relativize(file).toString() : file.getFileName().toString();
                zos.putNextEntry(new ZipEntry(entry.replace(File.separatorChar, '/')));
                Files.copy(file, zos);
                zos.closeEntry();
            }
        }
    }
}
