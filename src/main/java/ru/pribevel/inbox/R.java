package ru.pribevel.inbox;

public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 2131558428;
        public static int share_label = 2131558438;
        public static int offline = 2131558436;
    }

    public static final class style {
        private style() {
        }

        public static int CrmTheme = 2131624097;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131492864;
    }

    public static final class xml {
        private xml() {
        }

        public static int file_paths = 2131755008;
        public static int network_security_config = 2131755009;
    }
}
