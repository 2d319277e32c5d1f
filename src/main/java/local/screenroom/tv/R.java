package local.screenroom.tv;

public final class R {
    private R() {}

    public static final class color {
        public static int ctl_tint = 0x7F030002;
        public static int glass = 0x7F03000A;
        public static int ink = 0x7F03000B;
        public static int lime = 0x7F03000C;
        public static int pill_text = 0x7F030010;
        public static int scrim_clear = 0x7F030012;
        public static int scrim_top = 0x7F030013;
        public static int surface = 0x7F030015;
        public static int surface2 = 0x7F030016;
        public static int text = 0x7F030017;
        public static int text2 = 0x7F030018;
        public static int text3 = 0x7F030019;

        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7F050000;
        public static int card_bg = 0x7F050001;
        public static int ctl_bg = 0x7F050002;
        public static int dialog_bg = 0x7F050003;
        public static int ic_audio = 0x7F050055;
        public static int ic_forward = 0x7F050056;
        public static int ic_launcher_foreground = 0x7F050057;
        public static int ic_lock = 0x7F050058;
        public static int ic_pause = 0x7F050059;
        public static int ic_play = 0x7F05005A;
        public static int ic_rewind = 0x7F05005B;
        public static int ic_skip_next = 0x7F05005C;
        public static int ic_subtitles = 0x7F05005D;
        public static int ic_sun = 0x7F05005E;
        public static int ic_tune = 0x7F05005F;
        public static int ic_volume = 0x7F050060;
        public static int input_bg = 0x7F050061;
        public static int pill_bg = 0x7F0500BA;
        public static int preview_bg = 0x7F0500BB;
        public static int ripple_bg = 0x7F0500BC;
        public static int scrim_bottom = 0x7F0500BD;
        public static int scrim_top = 0x7F0500BE;
        public static int seek_progress = 0x7F0500BF;
        public static int seek_thumb = 0x7F0500C0;

        private drawable() {}
    }

    public static final class id {
        public static int address = 0x7F070027;
        public static int btn_audio = 0x7F07002D;
        public static int btn_bright = 0x7F07002E;
        public static int btn_cc = 0x7F07002F;
        public static int btn_ff = 0x7F070030;
        public static int btn_info = 0x7F070031;
        public static int btn_next = 0x7F070032;
        public static int btn_play = 0x7F070033;
        public static int btn_rw = 0x7F070034;
        public static int buffering = 0x7F070035;
        public static int buttons = 0x7F070036;
        public static int connect = 0x7F07003A;
        public static int connect_btn = 0x7F07003B;
        public static int controls = 0x7F07003C;
        public static int downloads_btn = 0x7F07003E;
        public static int fullscreen = 0x7F070079;
        public static int gesture_bar = 0x7F07007A;
        public static int gesture_box = 0x7F07007B;
        public static int gesture_icon = 0x7F07007C;
        public static int gesture_text = 0x7F07007D;
        public static int hint = 0x7F07007E;
        public static int live_subs = 0x7F070087;
        public static int mode = 0x7F07008A;
        public static int next_cancel = 0x7F07008C;
        public static int next_card = 0x7F07008D;
        public static int next_label = 0x7F07008E;
        public static int next_play = 0x7F07008F;
        public static int next_title = 0x7F070090;
        public static int notice = 0x7F070093;
        public static int player_root = 0x7F070099;
        public static int preview_box = 0x7F07009B;
        public static int preview_img = 0x7F07009C;
        public static int preview_time = 0x7F07009D;
        public static int root = 0x7F0700A0;
        public static int search_btn = 0x7F0700A1;
        public static int seek = 0x7F0700A2;
        public static int seek_left = 0x7F0700A3;
        public static int seek_right = 0x7F0700A4;
        public static int setup = 0x7F0700A5;
        public static int skip = 0x7F0700A6;
        public static int spinner = 0x7F0700A8;
        public static int status = 0x7F0700A9;
        public static int subtitle = 0x7F0700AB;
        public static int time_cur = 0x7F0700BE;
        public static int time_left = 0x7F0700BF;
        public static int title = 0x7F0700C0;
        public static int video = 0x7F0700C1;
        public static int web = 0x7F0700C4;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7F090000;
        public static int activity_player = 0x7F090001;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7F0A0000;

        private mipmap() {}
    }

    public static final class string {
        public static int address_hint = 0x7F0C0000;
        public static int app_name = 0x7F0C0001;
        public static int audio = 0x7F0C0002;
        public static int away = 0x7F0C0003;
        public static int back10 = 0x7F0C0004;
        public static int brightness = 0x7F0C0005;
        public static int cc = 0x7F0C0006;
        public static int connect = 0x7F0C0007;
        public static int connecting_to = 0x7F0C0008;
        public static int downloads = 0x7F0C000A;
        public static int downloads_empty = 0x7F0C000B;
        public static int fwd10 = 0x7F0C0051;
        public static int later = 0x7F0C0052;
        public static int looking = 0x7F0C0053;
        public static int next = 0x7F0C005A;
        public static int not_found = 0x7F0C005B;
        public static int not_found_hint = 0x7F0C005C;
        public static int not_reached = 0x7F0C005D;
        public static int not_reached_hint = 0x7F0C005E;
        public static int play_pause = 0x7F0C005F;
        public static int press_back_again = 0x7F0C0060;
        public static int quality = 0x7F0C0061;
        public static int search_again = 0x7F0C0062;
        public static int skip_intro = 0x7F0C0063;
        public static int skip_recap = 0x7F0C0064;
        public static int update_browser = 0x7F0C0066;
        public static int update_downloader = 0x7F0C0067;
        public static int update_message = 0x7F0C0068;
        public static int update_now = 0x7F0C0069;
        public static int update_title = 0x7F0C006A;

        private string() {}
    }

    public static final class style {
        public static int CtlButton = 0x7F0D0000;
        public static int PillButton = 0x7F0D0021;
        public static int Theme_Screenroom = 0x7F0D002C;
        public static int Theme_Screenroom_Dialog = 0x7F0D002D;
        public static int Theme_Screenroom_Player = 0x7F0D002E;

        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7F0F0000;

        private xml() {}
    }
}
