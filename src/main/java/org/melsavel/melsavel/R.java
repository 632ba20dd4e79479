package org.melsavel.melsavel;

public final class R {
    private R() { }
    public static final class drawable {
        public static int ic_launcher = 0x7f040000;
        public static int melsavel_icon = 0x7f040058;
        public static int presplash = 0x7f040059;
        private drawable() { }
    }
    public static final class id {
        public static int author = 0x7f050028;
        public static int emptyText = 0x7f05002d;
        public static int icon = 0x7f050030;
        public static int projectList = 0x7f05003c;
        public static int title = 0x7f050050;
        private id() { }
    }
    public static final class layout {
        public static int chooser_item = 0x7f070000;
        public static int main = 0x7f070002;
        public static int project_chooser = 0x7f07001a;
        public static int project_empty = 0x7f07001b;
        private layout() { }
    }
    public static final class mipmap {
        public static int icon = 0x7f080000;
        private mipmap() { }
    }
    public static final class string {
        public static int app_name = 0x7f090000;
        public static int presplash_color = 0x7f090019;
        public static int private_version = 0x7f09001a;
        public static int urlScheme = 0x7f09001c;
        private string() { }
    }
    public static final class style {
        public static int AppTheme = 0x7f090000;
        public static int KivySupportCutout = 0x7f0a0000;
        private style() { }
    }
}
