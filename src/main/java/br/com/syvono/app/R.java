package br.com.syvono.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_frente = 0x7f04001b;
        public static int ic_launcher_fundo = 0x7f04001c;
        public static int ic_notificacao = 0x7f04001d;

        private drawable() {
        }
    }

    public static final class color {
        public static int fundo = 0x7f02000f;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {
        }
    }

    public static final class style {
        public static int Tema = 0x7f0b0000;

        private style() {
        }
    }
}
