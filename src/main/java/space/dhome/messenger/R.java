package space.dhome.messenger;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int a_back = 2131230720;
        public static int a_logout = 2131230721;
        public static int a_refresh = 2131230722;
        public static int a_search = 2131230723;
        public static int a_send = 2131230724;
        public static int app_name = 2131230726;
        public static int bind_btn = 2131230727;
        public static int bind_fail = 2131230728;
        public static int bind_title = 2131230729;
        public static int cloud_title = 2131230739;
        public static int e_chats = 2131230743;
        public static int e_cloud = 2131230744;
        public static int e_feed = 2131230745;
        public static int e_generic = 2131230746;
        public static int e_messages = 2131230747;
        public static int e_queues = 2131230748;
        public static int e_shop = 2131230749;
        public static int feed_comments = 2131230750;
        public static int feed_title = 2131230751;
        public static int h_login = 2131230752;
        public static int h_message = 2131230753;
        public static int h_password = 2131230754;
        public static int h_search_user = 2131230755;
        public static int h_server = 2131230756;
        public static int lang_en = 2131230759;
        public static int lang_es = 2131230760;
        public static int lang_ru = 2131230761;
        public static int msg_chats = 2131230819;
        public static int msg_queues = 2131230820;
        public static int msg_requests_of = 2131230821;
        public static int notif_channel = 2131230824;
        public static int notif_new_message = 2131230825;
        public static int notif_service = 2131230826;
        public static int set_account = 2131230830;
        public static int set_language = 2131230831;
        public static int set_server = 2131230832;
        public static int set_title = 2131230833;
        public static int shop_title = 2131230834;
        public static int tab_chats = 2131230841;
        public static int tab_cloud = 2131230842;
        public static int tab_feed = 2131230843;
        public static int tab_settings = 2131230844;
        public static int tab_shop = 2131230845;
        public static int vpn_connect = 2131230849;
        public static int vpn_connecting = 2131230850;
        public static int vpn_disconnect = 2131230851;
        public static int vpn_not_configured = 2131230852;
        public static int vpn_off = 2131230853;
        public static int vpn_on = 2131230854;
        public static int vpn_title = 2131230855;
    }

    public static final class style {
        private style() {}
        public static int Theme_App = 2131296266;
    }
}
