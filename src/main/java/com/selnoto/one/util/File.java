/*
 * Creates and deletes directory trees through Codename One file storage: mkdir builds each missing
 * parent before the target, and rmdir removes contents depth first before the directory itself.
 */
package com.selnoto.one.util;

import com.codename1.io.FileSystemStorage;

import java.io.IOException;

public class File {
    public static void mkdir(String path) {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        // Loops until the path exists; each pass either creates the path when its parent exists or
        // recursively creates the parent and tries again. For a/b/c with only a present, the first
        // pass builds a/b and the second builds c. A creation that leaves the path missing ends
        // the method quietly.
        while (!fs.exists(path)) {
            
            // if the full path contains one or more directories that need to
            //    be created, create them first.
            // if there are no subdirectories in the path, do a simple directory
            //    create.
            int lastIndex = path.lastIndexOf(fs.getFileSystemSeparator());
            if (lastIndex != -1) {
                String folder = path.substring(0, lastIndex);
                if (fs.exists(folder)) {
                    fs.mkdir(path);
                    if (!fs.exists(path)) {
                        return;
                    }
                } else {
                    mkdir(folder);
                    if (!fs.exists(folder)) {
                        return;
                    }
                }
            } else {
                fs.mkdir(path);
                if (!fs.exists(path)) {
                    return;
                }
            }
        }
    }
    
    public static void rmdir(String path) throws IOException {
        FileSystemStorage fs = FileSystemStorage.getInstance();
        // Missing paths and plain files are ignored; only a directory is emptied and deleted.
        if (fs.exists(path) && fs.isDirectory(path)) {
            String[] contents = fs.listFiles(path);
            if (contents != null) {
                for (String content : contents) {
                    if (fs.isDirectory(path + fs.getFileSystemSeparator() + content)) {
                        rmdir(path + fs.getFileSystemSeparator() + content);
                    } else {
                        fs.delete(path + fs.getFileSystemSeparator() + content);
                    }
                }
            }
            // The directory itself is deleted last, after its contents are gone.
            fs.delete(path);
        }
    }

}
