package com.selnoto.one;

/**
 * A class that declares constants for resources in app resource XML files.
 */
public final class R {


    private R() {
    }


    public static final class style {
        private style() {}
        public static int CN1_EditText_Style=0x7f0d00a1;
        public static int CustomTheme=0x7f0d00a2;
    }
    

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher=0x7f070057;
        public static int ic_stat_notify=0x7f070058;
        public static int icon=0x7f070059;
    }
    

    public static final class string {
        private string() {}
        public static int app_name=0x7f0c001c;
    }
    

    public static final class xml {
        private xml() {}
        public static int file_paths=0x7f0f0000;
    }
    

    public static final class layout {
        private layout() {}
        public static int main=0x7f0b001d;
    }
    

    public static final class attr {
        private attr() {}
        public static int cn1Style=0x7f03004e;
    }
}
