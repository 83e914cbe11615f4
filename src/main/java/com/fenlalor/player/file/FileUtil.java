package com.fenlalor.player.file;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Scanner;

/**
 * Whole-file text read/write (UTF-8).
 */
public class FileUtil {
    /** The file's text, or "" when it is missing, empty or unreadable. */
    public static String readFile(String path) {
        try (Scanner s = new Scanner(new File(path), "UTF-8")) {
            return s.useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }

    /** Writes text to path, making the folder first. */
    public static void writeFile(String path, String text) {
        File f = new File(path);
        if (f.getParentFile() != null) f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(text.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isExistFile(String path) {
        return new File(path).exists();
    }
}
