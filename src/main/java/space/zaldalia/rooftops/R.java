package space.zaldalia.rooftops;

public final class R {
    private R() {}
    public static final class string { private string() {} public static int app_name = 0x7f020000; }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f010000;
        public static int ic_launcher_background = 0x7f010001;
        public static int ic_launcher_foreground = 0x7f010002;
        public static int ic_launcher_monochrome = 0x7f010003;
    }
}
