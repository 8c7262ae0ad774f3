package com.selvolia.radiokesari;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 0x7f060021;
        public static int grey = 0x7f060066;
        public static int ic_launcher_background = 0x7f060069;
        public static int orange = 0x7f0602fb;
        public static int purple_200 = 0x7f060304;
        public static int purple_500 = 0x7f060305;
        public static int purple_700 = 0x7f060306;
        public static int teal_200 = 0x7f060313;
        public static int teal_700 = 0x7f060314;
        public static int white = 0x7f060317;

        private color() {
        }
    }

    public static final class dimen {
        public static int edge_button_padding = 0x7f070090;
        public static int edge_top_margin = 0x7f070091;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int background_app = 0x7f08007a;
        public static int ic_facebook = 0x7f0800e0;
        public static int ic_instagram = 0x7f0800e1;
        public static int ic_launcher_background = 0x7f0800e3;
        public static int ic_launcher_foreground = 0x7f0800e4;
        public static int ic_notification = 0x7f0800ec;
        public static int ic_pause = 0x7f0800ed;
        public static int ic_play = 0x7f0800ee;
        public static int ic_stop = 0x7f0800f0;
        public static int ic_whatsapp = 0x7f0800f1;
        public static int ic_x = 0x7f0800f2;
        public static int ic_youtube = 0x7f0800f3;
        public static int radio_logo = 0x7f08013d;

        private drawable() {
        }
    }

    public static final class font {
        public static int lato = 0x7f090000;

        private font() {
        }
    }

    public static final class id {
        public static int facebookButton = 0x7f0a00eb;
        public static int instaButton = 0x7f0a0119;
        public static int loadingOverlay = 0x7f0a012b;
        public static int logoImageView = 0x7f0a012c;
        public static int playButton = 0x7f0a019e;
        public static int socialLinksCard = 0x7f0a01d5;
        public static int statusTextView = 0x7f0a01ea;
        public static int streamTimeTextView = 0x7f0a01ed;
        public static int titleTextView = 0x7f0a0215;
        public static int twitterButton = 0x7f0a0226;
        public static int whatsappButton = 0x7f0a0237;
        public static int youtubeButton = 0x7f0a0241;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 0x7f0d001c;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0f0000;
        public static int ic_launcher_background = 0x7f0f0001;
        public static int ic_launcher_foreground = 0x7f0f0002;
        public static int ic_launcher_round = 0x7f0f0003;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f11001c;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_RadioKesari = 0x7f120299;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f140000;
        public static int data_extraction_rules = 0x7f140001;

        private xml() {
        }
    }
}
