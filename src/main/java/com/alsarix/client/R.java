package com.alsarix.client;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int brand_logo = 2130968576;
        public static int ic_launcher = 2130968583;
        public static int ic_launcher_background = 2130968584;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131230720;
        public static int ic_launcher_foreground = 2131230721;
        public static int ic_launcher_round = 2131230722;
    }

    public static final class color {
        private color() {}
        public static int background = 2130837506;
        public static int black = 2130837507;
        public static int white = 2130837514;
    }

    public static final class string {
        private string() {}
        public static int active_server = 2131361792;
        public static int add = 2131361793;
        public static int add_config = 2131361794;
        public static int add_subscription = 2131361795;
        public static int app_menu = 2131361797;
        public static int app_name = 2131361798;
        public static int auto_ping = 2131361800;
        public static int auto_update_24h = 2131361801;
        public static int booster = 2131361802;
        public static int booster_desc = 2131361803;
        public static int cancel = 2131361811;
        public static int close = 2131361812;
        public static int configs_empty = 2131361815;
        public static int configs_title = 2131361816;
        public static int connect = 2131361817;
        public static int connected = 2131361818;
        public static int connecting = 2131361819;
        public static int copied = 2131361820;
        public static int copy = 2131361821;
        public static int days_left = 2131361822;
        public static int delete = 2131361826;
        public static int disconnect = 2131361827;
        public static int disconnected = 2131361828;
        public static int download = 2131361829;
        public static int drawer_announce = 2131361830;
        public static int drawer_announce_sub = 2131361831;
        public static int drawer_app_update = 2131361832;
        public static int drawer_app_update_sub = 2131361833;
        public static int drawer_dns = 2131361834;
        public static int drawer_dns_sub = 2131361835;
        public static int drawer_emergency = 2131361836;
        public static int drawer_emergency_sub = 2131361837;
        public static int drawer_github = 2131361838;
        public static int drawer_github_sub = 2131361839;
        public static int drawer_speedtest = 2131361840;
        public static int drawer_speedtest_sub = 2131361841;
        public static int drawer_split = 2131361842;
        public static int drawer_split_sub = 2131361843;
        public static int drawer_stats = 2131361844;
        public static int drawer_stats_sub = 2131361845;
        public static int drawer_support = 2131361846;
        public static int drawer_support_sub = 2131361847;
        public static int drawer_themes = 2131361848;
        public static int drawer_themes_sub = 2131361849;
        public static int duration_prefix = 2131361851;
        public static int expired = 2131361852;
        public static int fetching = 2131361853;
        public static int group_manual = 2131361854;
        public static int isp_label = 2131361857;
        public static int kill_switch = 2131361858;
        public static int kill_switch_desc = 2131361859;
        public static int lang_auto = 2131361860;
        public static int login = 2131361870;
        public static int login_title = 2131361871;
        public static int login_with_sub = 2131361872;
        public static int menu = 2131361930;
        public static int minutes_suffix = 2131361931;
        public static int no_expiry = 2131361933;
        public static int no_server_selected = 2131361934;
        public static int no_share_link = 2131361935;
        public static int notification_channel = 2131361937;
        public static int of_total = 2131361938;
        public static int onboard_desc1 = 2131361939;
        public static int onboard_desc2 = 2131361940;
        public static int onboard_desc3 = 2131361941;
        public static int onboard_next = 2131361942;
        public static int onboard_skip = 2131361943;
        public static int onboard_start = 2131361944;
        public static int onboard_title1 = 2131361945;
        public static int onboard_title2 = 2131361946;
        public static int onboard_title3 = 2131361947;
        public static int panel_url = 2131361948;
        public static int password = 2131361949;
        public static int paste_clipboard = 2131361950;
        public static int ping = 2131361951;
        public static int ping_all = 2131361952;
        public static int ping_timeout = 2131361953;
        public static int qa_boost = 2131361954;
        public static int qa_kill = 2131361955;
        public static int qa_smart = 2131361956;
        public static int qr_hint = 2131361957;
        public static int refresh_ip = 2131361960;
        public static int remaining_prefix = 2131361961;
        public static int scan_qr = 2131361962;
        public static int server_ip = 2131361964;
        public static int share = 2131361965;
        public static int smart_connect = 2131361966;
        public static int smart_connect_desc = 2131361967;
        public static int smart_connect_need2 = 2131361968;
        public static int status_connected = 2131361973;
        public static int status_connecting = 2131361974;
        public static int status_disconnected = 2131361975;
        public static int status_error = 2131361976;
        public static int status_stopping = 2131361977;
        public static int sub_empty_hint = 2131361978;
        public static int sub_link = 2131361979;
        public static int sub_servers = 2131361980;
        public static int subscriptions = 2131361981;
        public static int tab_configs = 2131361984;
        public static int tab_emergency = 2131361985;
        public static int tab_free = 2131361986;
        public static int tab_home = 2131361987;
        public static int tab_site = 2131361988;
        public static int tab_subs = 2131361989;
        public static int telegram_bot = 2131361990;
        public static int telegram_channel = 2131361991;
        public static int update = 2131361995;
        public static int upload = 2131361996;
        public static int used_prefix = 2131361997;
        public static int username = 2131361998;
        public static int vpn_running = 2131361999;
        public static int your_ip = 2131362000;
    }

    public static final class style {
        private style() {}
        public static int Theme_AlsaRixClient = 2131427338;
    }
}
