package com.ixlavel.app;

public final class R {

    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0b001c;
    }

    public static final class style {
        private style() {}
        public static int Theme_IxlaVel = 0x7f0c010f;
    }
}
