package org.melsavel.melsavel;

public final class R {
    private R() { }
    public static final class drawable {
        public static int melsavel_icon = 0x7f040058;
        private drawable() { }
    }
    public static final class style {
        public static int AppTheme = 0x7f090000;
        private style() { }
    }
}
