/*
 * Maps a combo item's icon, olo icon and video paths to local files under ./icons and ./videos,
 * and deletes files that a new read replaces. read compares each current path with the incoming
 * map before the inherited read overwrites the fields, so the cleanup must come first.
 */
package com.selnoto.touchscreen;

import com.selnoto.db.MappingFactory;
import com.selnoto.one.Log;

import java.util.Map;

public class ComboItem extends com.selnoto.ComboItem {
    protected ComboItem(long id) {
        this.id = id;
    }
    
    /**
     * Cleanup runs only once the store is loaded. A file is deleted when the current path is
     * non-empty and differs from the map value; a missing key counts as different, so "a.png" with
     * no "iconPath" entry deletes ./icons/a.png. Delete failures are logged and do not stop the
     * read.
     */
    @Override
    public void read(MappingFactory factory, Map map) throws Exception {
        // Clean up old resources
        if(Manager.getStore().isLoaded()) {
            if(getIconPath() != null && getIconPath().length() > 0) {
                if(!getIconPath().equals(map.get("iconPath"))) {
                    try {
                        Selnoto.deleteFile(getIconFullPath());
                    }catch(Exception e) {
                        Log.e(e);                        
                    }
                }
            }

            if(getOloIconPath() != null && getOloIconPath().length() > 0) {
                if(!getOloIconPath().equals(map.get("oloIconPath"))) {
                    try {
                        Selnoto.deleteFile(getOloIconFullPath());
                    }catch(Exception e) {
                        Log.e(e);                        
                    }
                }
            }

            if(getVideoPath() != null && getVideoPath().length() > 0) {
                if(!getVideoPath().equals(map.get("videoPath"))) {
                    try {
                        Selnoto.deleteFile(getVideoFullPath());
                    }catch(Exception e) {
                        Log.e(e);                        
                    }
                }
            }
        }        
        // Must follow the comparisons above, because it replaces the old paths they read.
        super.read(factory, map);
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Size and last-modified getters return -1 for a null or empty path instead of querying the
     * file system.
     */
    public long getVideoSize() {
        return getVideoPath() == null || getVideoPath().isEmpty() ? -1 : Selnoto.getFileSize(getVideoFullPath());
    }
    
    public long getVideoLastModified() {
        return getVideoPath() == null || getVideoPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getVideoFullPath());
    }
    
    /**
     * Full paths are null for a null or empty path and otherwise relative, e.g. "clip.mp4" becomes
     * "./videos/clip.mp4".
     */
    public String getVideoFullPath() {
        return getVideoPath() == null || getVideoPath().isEmpty() ? null : "./videos/" + getVideoPath();
    }

    public long getIconSize() {
        return getIconPath() == null || getIconPath().isEmpty() ? -1 : Selnoto.getFileSize(getIconFullPath());
    }
    
    public long getIconLastModified() {
        return getIconPath() == null || getIconPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getIconFullPath());
    }
    
    public String getIconFullPath() {
        return getIconPath() == null || getIconPath().isEmpty() ? null : "./icons/" + getIconPath();
    }
    
    public long getOloIconSize() {
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? -1 : Selnoto.getFileSize(getOloIconFullPath());
    }
    
    public long getOloIconLastModified() {
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? -1 : Selnoto.getFileLastModified(getOloIconFullPath());
    }
    
    /**
     * Olo icons share the ./icons directory with regular icons.
     */
    public String getOloIconFullPath() {
        return getOloIconPath() == null || getOloIconPath().isEmpty() ? null : "./icons/" + getOloIconPath();
    }
}
