/*
 * Writes a new zip archive through one ZipOutputStream kept in mZip. open must succeed first; then
 * addPath and addFile append entries, and close finishes the archive. Calls on an unopened object
 * answer -1, and open refuses while an archive is still open, so close is needed before reuse.
 * remove closes and then deletes the file at the last opened path, which mPath keeps after close.
 */
package com.im.imlogic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A zip archive being written (java.util.zip): open, add folders and files, close.
 */
public class IMZFile {
    private String mPath;
    private ZipOutputStream mZip;

    /**
     * create true starts a new archive, replacing whatever is at path (an empty folder too, as
     * IMBaseHelper.getFileBasePath leaves one there). Only new archives are written, so create
     * false answers -2. 0 on success, negative otherwise.
     */
    public int open(String path, boolean create) {
        if (path == null || path.isEmpty() || mZip != null) {
            return -1;
        }
        if (!create) {
            return -2;
        }
        mPath = path;
        File file = new File(path);
        try {
            // File.delete removes only an empty folder. A non-empty one stays, the
            // FileOutputStream then throws, and the call ends with -3.
            if (file.isDirectory()) {
                file.delete();
            }
            mZip = new ZipOutputStream(new FileOutputStream(file));
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // mZip is still null here, so close only resets the state. mPath stays set, so a later
        // remove() deletes whatever is at path.
        close();
        return -3;
    }

    /**
     * Adds the files under dir, recursively, as zipFolder/<path below dir>. filter: null adds every
     * file, otherwise only the names ending with it. flags is not used. 0 or negative.
     */
    public int addPath(String dir, String filter, String zipFolder, int flags) {
        if (mZip == null || dir == null) {
            return -1;
        }
        File[] files = new File(dir).listFiles();
        if (files == null) {
            return -2;
        }
        String folder = zipFolder == null ? "" : zipFolder;
        // Normalizes the prefix: "docs" becomes "docs/", while null or empty puts the entries at
        // the archive root.
        if (!folder.isEmpty() && !folder.endsWith("/")) {
            folder += "/";
        }
        int result = 0;
        for (File file : files) {
            int r;
            if (file.isDirectory()) {
                // Subfolders recurse with the prefix unslashed, and the callee appends the slash.
                // Folders get no entries of their own, so an empty subfolder adds nothing.
                r = addPath(file.getPath(), filter, folder + file.getName(), flags);
            } else if (filter == null || file.getName().endsWith(filter)) {
                r = addFile(file.getPath(), folder + file.getName());
            } else {
                r = 0;
            }
            // An error doesn't stop the walk. The remaining files are still added, and the last
            // nonzero code is returned: for example, -2 for one unreadable file among good ones.
            if (r != 0) {
                result = r;
            }
        }
        return result;
    }

    /**
     * Adds one file as nameInZip (its own name when null; leading '/' dropped). 0 or negative.
     */
    public int addFile(String path, String nameInZip) {
        if (mZip == null || path == null) {
            return -1;
        }
        String name = nameInZip == null ? new File(path).getName() : nameInZip;
        // "/a/b.txt" becomes "a/b.txt", because zip entry names are relative.
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        InputStream in = null;
        int result = -2;
        try {
            in = new FileInputStream(path);
            // ZipOutputStream throws on a second entry with the same name, so a duplicate ends as
            // -2 and nothing is added.
            mZip.putNextEntry(new ZipEntry(name));
            copy(in, mZip);
            mZip.closeEntry();
            result = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The input is closed whether or not the copy worked, and errors from close are ignored.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        return result;
    }

    public void close() {
        try {
            if (mZip != null) {
                mZip.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // Cleared even when close threw, so a later open is allowed.
        mZip = null;
    }

    /**
     * Closes the archive and deletes its file.
     */
    public void remove() {
        close();
        if (mPath != null) {
            new File(mPath).delete();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        // read answers -1 at the end of the stream, which ends the loop. Each chunk of up to 8192
        // bytes is written as soon as it is read.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
