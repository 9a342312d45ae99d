/*
 * Manages a directory of files under Constants.DIR_CACHE, each addressed by a relative path.
 * Building a Cache first prunes that directory. Files are sorted oldest first by modification
 * time, those older than 30 days are deleted, and if more than 200 remain the oldest extras are
 * deleted too. After that, getFile, isFileExist and the two putFile overloads read and write
 * single files there.
 */
package com.telroren.logipol.android.objets;

import com.telroren.logipol.android.mobile.Constants;
import com.telroren.logipol.android.util.ConvertirPhoto;
import com.telroren.logipol.android.util.DateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

public class Cache {

    private static final String TAG = "LV5_CACHE";

    public Cache() {
        this.vider();
    }

    private void vider() {
        // The list arrives sorted oldest first, or null when the directory cannot be listed, in
        // which case nothing is pruned.
        File[] listeFichiersParDate = this.getListeFichiersParDate();
        if (listeFichiersParDate != null && listeFichiersParDate.length > 0) {
            Pair files[] = new Pair[listeFichiersParDate.length];
            for (int i = 0; i < listeFichiersParDate.length; i++) {
                files[i] = new Pair(listeFichiersParDate[i]);
            }
            Arrays.sort(files);
            for (int i = 0; i < listeFichiersParDate.length; i++) {
                listeFichiersParDate[i] = files[i].f;
            }
            // suppression des fichiers de + de 30 jours
            int i = 0;
            // The for-each keeps walking the array it started with even after the variable is
            // reassigned below, so every original file is checked against the cutoff.
            for(File f : listeFichiersParDate) {
                if(new Date(f.lastModified()).before(DateUtil.ajouteJours(new Date(), -30))) {
                    f.delete();
                    i++;
                }
                // Once anything has been deleted, the directory is listed again, so the size check
                // below counts only the files that are left.
                if(i > 0) {
                    listeFichiersParDate = getListeFichiersParDate();
                }
            }
            // suppression des fichiers au-delà du nombre de fichiers max
            if(listeFichiersParDate.length > 200)
                for(i=0; i<listeFichiersParDate.length - 200; i++) {
                    File file = listeFichiersParDate[i];
                    if(file != null)
                        file.delete();
                }
        }
    }

    private File[] getListeFichiersParDate() {
        // listFiles yields null for a missing or unreadable directory, and that null is returned
        // as is.
        File[] files = new File(Constants.DIR_CACHE).listFiles();
        if(files != null && files.length > 0) {
            Pair[] filesT = new Pair[files.length];
            for(int i=0; i<files.length; i++) {
                Pair pair = new Pair(files[i]);
                filesT[i] = pair;
            }
            Arrays.sort(filesT);
            for(int i=0; i<files.length; i++)
                files[i] = filesT[i].f;
        }
        return files;
    }

    private void init() {

    }

    public File getFile(String relativePath) {
        File f = new File(Constants.DIR_CACHE, relativePath);
        return f.exists() ? f : null;
    }

    public boolean isFileExist(String relativePath) {
        File f = new File(Constants.DIR_CACHE, relativePath);
        return f.exists();
    }

    public void putFile(String relativePath, byte[] bytes) throws IOException {
        File file = new File(Constants.DIR_CACHE, relativePath);
        // createNewFile does nothing if the file exists, and the FileOutputStream then truncates
        // it, so existing content is replaced. Parent directories are not created, so a missing
        // one ends in an IOException.
        file.createNewFile();
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public void putFile(String relativePath, String base64Data) throws IOException {
        File file = new File(Constants.DIR_CACHE, relativePath);
        file.createNewFile();
        // Decodes the base64 text before writing, and otherwise behaves like the byte overload.
        byte[] bytes = ConvertirPhoto.base64ToByteArray(base64Data);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(bytes);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    public String toString() {
        return "";
    }

    /**
     * Sort key that pairs a file with its modification time, read once so the key cannot change
     * during Arrays.sort.
     */
    class Pair implements Comparable {
        public long t;
        public File f;

        public Pair(File file) {
            f = file;
            t = file.lastModified();
        }

        @Override
        public int compareTo(Object o) {
            long u = ((Pair) o).t;
            // Compares the values instead of subtracting them, which gives ascending order by time
            // without long overflow.
            return t < u ? -1 : t == u ? 0 : 1;
        }
    }
}
