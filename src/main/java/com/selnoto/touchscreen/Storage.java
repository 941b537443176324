/*
 * Saves objects as JSON text under the FileSystemStorage app home path and reads them back. A
 * Mappable is first turned into a Map through a MappingFactoryAdapter built on the current store,
 * and that map is serialized with Result. Reading parses the JSON with the shared parser, then
 * either returns the raw map or lets the adapter build or fill an object. Backups are renames that
 * append the backup extension, and the other helpers check, measure, delete and locate files by
 * the same home-relative names.
 */
package com.selnoto.touchscreen;

import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.processing.Result;
import com.selnoto.db.Mappable;
import com.selnoto.one.util.File;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public class Storage {
    /**
     * Suffix that forms a backup name, so "orders.json" is backed up as "orders.json.bak".
     */
    private static String BACKUP_EXTENSION = ".bak";

    /**
     * The boolean passed to write is fixed at true here, and the resulting map is written through
     * the Map overload.
     */
    public static void saveObject(Mappable mappable, String name) throws IOException {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        Map m = mappable.write(mappingFactory, true);
        saveObject(m, name);
    }

    public static void saveObject(Map map, String name) throws IOException {
        // getPath creates the parent directory first, so a name with subfolders can be written
        // without preparing them; try-with-resources closes the stream even if write throws.
        try(OutputStream output = FileSystemStorage.getInstance().openOutputStream(getPath(name))) {
            output.write(Result.fromContent(map).toString().getBytes());
            output.flush();
        }
    }

    public static <T> T restoreObject(Class<T> clazz, String name) throws Exception {
        return restoreObject(clazz, name, true);
    }

    /**
     * A missing file raises IOException rather than returning null. When clazz is Map or a Map
     * subtype, the parsed map is returned as is through an unchecked cast and the adapter is not
     * used; otherwise the adapter creates a new instance of clazz from the map.
     */
    public static <T> T restoreObject(Class<T> clazz, String name, boolean log) throws Exception {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        if(log) {
            Log.p("FILE PATH: " + fileSystemStorage.getAppHomePath() + name);
        }
        if (fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + name)) {
            try(InputStream input = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + name) ) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(input));
                if ( Map.class.isAssignableFrom( clazz ) ) {
                    return (T) json;
                }
                return mappingFactory.create(clazz, json);
            }
        } else {
            throw new IOException("File not found");
        }
    }

    /**
     * Fills an existing object in place instead of creating one. Like the class-based overload, it
     * throws IOException when the file is absent.
     */
    public static void restoreObject(Mappable mappable, String name) throws Exception {
        MappingFactoryAdapter mappingFactory = new MappingFactoryAdapter(Manager.getStore(), Manager.getStore(), Manager.getStore());
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        if (fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + name) ) {
            try(InputStream input = fileSystemStorage.openInputStream(fileSystemStorage.getAppHomePath() + name) ) {
                Map<String, Object> json = ObjectMapperProvider.getJSONParser().parseJSON(new InputStreamReader(input));
                mappable.read(mappingFactory, json);
            }
        } else {
            throw new IOException("File not found");
        }
    }


    public static void deleteObject(String name) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        fileSystemStorage.delete(fileSystemStorage.getAppHomePath() + name );
    }

    public static void renameFile(String from, String to) throws Exception {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        // Only the source gets the home-path prefix; the destination is passed as the bare name.
        fileSystemStorage.rename(fileSystemStorage.getAppHomePath() + from, to );
    }

    public static void backup(String name) throws Exception {
        renameFile(name, name + BACKUP_EXTENSION);
    }

    public static void restoreBackup(String name) throws Exception {
        renameFile(name + BACKUP_EXTENSION, name);
    }

    /**
     * Exceptions are logged rather than thrown.
     */
    public static void deleteBackup(String name) {
        try {
            deleteObject(name + BACKUP_EXTENSION);
        } catch (Exception e) {
            Log.e(e);
        }
    }

    public static boolean hasBackup(String name) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + name + BACKUP_EXTENSION);
    }

    public static boolean exists(String path){
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.exists(fileSystemStorage.getAppHomePath() + path);
    }

    public static long getLength(String path){
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        return fileSystemStorage.getLength(fileSystemStorage.getAppHomePath() + path);
    }

    /**
     * Builds the absolute path and, if it contains the separator, creates everything before the
     * last separator as a directory. For example, home "/app/" and name "orders/today.json" give
     * "/app/orders/today.json", and "/app/orders" is created.
     */
    public static String getPath(String name) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String path = fileSystemStorage.getAppHomePath() + name;
        int index = path.lastIndexOf(fileSystemStorage.getFileSystemSeparator());
        if(index != -1){
            File.mkdir(path.substring(0, index));
        }
        return path;
    }

    /**
     * On Windows a leading slash is dropped from the native path, so "/C:/data/x.txt" becomes
     * "C:/data/x.txt".
     */
    public static String getNativePath(String name) {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();
        String nativePath = fileSystemStorage.toNativePath(name);
        if(Configuration.isWindows() && nativePath.startsWith("/")){
            nativePath = nativePath.substring(1);
        }
        return nativePath;
    }

    /**
     * Adds double quotes around the whole string when it contains a space or an ampersand, so my
     * file.txt comes back as "my file.txt"; other strings are returned unchanged. str must not be
     * null.
     */
    public static String escapeWindowsCmd(String str) {
        if( str.indexOf(" ") != -1 || str.indexOf("&") != -1 ) {
            str = "\"" + str + "\"";
        }
        return str;
    }
}
