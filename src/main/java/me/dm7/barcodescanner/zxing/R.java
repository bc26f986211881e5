package me.dm7.barcodescanner.zxing;

public final class R {
    private R() {}

    public static final class layout {
        public static final int merge_camera_preview_view_finder = 0x7f0d00d5;

        private layout() {}
    }

    public static final class integer {
        public static final int viewfinder_border_length = 0x7f0b0010;
        public static final int viewfinder_border_width = 0x7f0b0011;

        private integer() {}
    }

    public static final class id {
        public static final int camera_preview = 0x7f0a00ab;
        public static final int view_finder_view = 0x7f0a0348;

        private id() {}
    }

    public static final class color {
        public static final int viewfinder_border = 0x7f0600ee;
        public static final int viewfinder_laser = 0x7f0600ef;
        public static final int viewfinder_mask = 0x7f0600f0;

        private color() {}
    }
}
