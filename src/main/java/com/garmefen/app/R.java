package com.garmefen.app;

public final class R {
    private R() {}
    public static final class mipmap {
        public static int ic_launcher = 2131230720;
        private mipmap() {}
    }
    public static final class color {
        public static int fundo = 2130837508;
        private color() {}
    }
    public static final class style {
        public static int Tela = 2131361792;
        private style() {}
    }
}
