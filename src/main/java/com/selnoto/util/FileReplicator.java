package com.selnoto.util;

import java.util.Map;

/**
 * File replication contract: an archive path, setup from a property map, start under a handler
 * name, shutdown, doTask, a master flag and a debug query; ".bak" marks backup files.
 */
public interface FileReplicator {
    public static final String BAK_FILE_SUFFIX = ".bak";
    public static final String WILDCARD_BAK_FILE_SUFFIX = "*" + BAK_FILE_SUFFIX;

    public String getArchive();
    public void init(Map properties);
    public void fireEvent(String name);
    public void start(String handlerName);
    public void shutdown();
    public void doTask() throws Exception;
    public void setMaster(boolean master);
    public boolean isMaster();
    public boolean isDebug();
}
