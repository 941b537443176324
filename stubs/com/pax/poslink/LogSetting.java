// Stand-in for the PAX POSLink SDK's LogSetting (com.pax.poslink.LogSetting); the stand-in writes no log.
package com.pax.poslink;

public class LogSetting {
    private static LOGLEVEL level = LOGLEVEL.ERROR;
    private static String outputPath;

    public enum LOGLEVEL {
        DEBUG,
        ERROR
    }

    public static void setLevel(LOGLEVEL logLevel) {
        level = logLevel;
    }

    public static void setOutputPath(String path) {
        outputPath = path;
    }
}
