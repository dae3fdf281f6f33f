package de.teltato.app;

public final class R {

    private R() { }

    public static final class id {
        // Hauptnavigation
        public static int bottom_bar = 2131230825;
        public static int toolbar = 2131231265;
        public static int scroll_content = 2131231157;
        public static int items_container = 2131230992;
        public static int btn_home = 2131230836;
        public static int btn_news = 2131230837;
        public static int btn_status = 2131230840;
        public static int btn_donate = 2131230834;
        public static int img_home = 2131230979;
        public static int img_news = 2131230980;
        public static int img_status = 2131230981;
        public static int img_donate = 2131230978;
        public static int txt_home = 2131231278;
        public static int txt_news = 2131231279;
        public static int txt_status = 2131231280;
        public static int txt_donate = 2131231277;

        // Startseite
        public static int search_box = 2131231161;
        public static int health_card = 2131230963;
        public static int health_icon = 2131230964;
        public static int health_text = 2131230965;
        public static int btn_filter_offline = 2131230835;
        public static int btn_pin = 2131230838;

        // Liste: Service-Eintrag und Kategorie
        public static int service_icon = 2131231175;
        public static int service_name = 2131231176;
        public static int service_description = 2131231174;
        public static int service_badges = 2131231173;
        public static int category_name = 2131230854;

        // Status-Seite
        public static int btn_clear_news = 2131230832;
        public static int btn_test_notification = 2131230841;
        public static int btn_request_battery_exemption = 2131230839;
        public static int text_battery_status = 2131231246;
        public static int switch_notifications = 2131231223;
        public static int switch_favorites_only = 2131231222;
        public static int progress_bar = 2131231130;
        public static int swipe_refresh = 2131231221;
        public static int incident_title = 2131230984;
        public static int incident_content = 2131230983;
        public static int monitor_name = 2131231041;
        public static int status_icon = 2131231215;
        public static int status_badge = 2131231214;
        public static int btn_close_incident = 2131230833;

        // Menü
        public static int action_settings_page = 2131230794;
        public static int action_settings = 2131230793;
        public static int action_git = 2131230784;
        public static int action_open_browser = 2131230791;
        public static int action_contact = 2131230778;
        public static int action_forum = 2131230783;
        public static int action_website = 2131230797;
        public static int action_version = 2131230796;
        public static int action_dns_setup = 2131230782;
        public static int action_search = 2131230792;

        // Spenden-Seite
        public static int card_paypal = 2131230851;
        public static int card_patreon = 2131230850;
        public static int card_liberapay = 2131230849;
        public static int card_bitcoin = 2131230846;
        public static int card_wero = 2131230852;
        public static int card_btc = 2131230847;
        public static int link_paypal = 2131231006;
        public static int link_patreon = 2131231005;
        public static int link_liberapay = 2131231004;
        public static int link_wero = 2131231007;
        public static int link_btc = 2131231003;
        public static int bank_info = 2131230817;
        public static int row_holder = 2131231145;
        public static int row_iban = 2131231146;
        public static int row_bic = 2131231144;
        public static int row_bank = 2131231143;

        // Einstellungs-Seite
        public static int card_language = 2131230848;
        public static int text_current_language = 2131231248;

        // Teilen-Sheet
        public static int share_icon = 2131231179;
        public static int share_name = 2131231180;
        public static int share_header = 2131231178;
        public static int share_action = 2131231177;

        // Nachrichten-Seite
        public static int news_badge = 2131231083;
        public static int news_title = 2131231086;
        public static int news_date = 2131231084;
        public static int news_description = 2131231085;

        // Web-Seite
        public static int webview = 2131231295;
        public static int scrollView = 2131231156;

        // Spenden-Fortschritt
        public static int donation_progress = 2131230909;
        public static int donation_status_text = 2131230910;

        // Bank-Details als Text
        public static int text_holder = 2131231249;
        public static int text_iban = 2131231250;
        public static int text_bic = 2131231247;
        public static int text_bank = 2131231245;

        // Bottom-Navigation
        public static int bottom_nav_container = 2131230827;
        public static int bottom_bar_container = 2131230826;

        private id() { }
    }

    public static final class string {
        // App
        public static int app_name = 2131820573;

        // Navigation / Seitentitel
        public static int nav_home = 2131820759;
        public static int nav_news = 2131820760;
        public static int nav_status = 2131820761;
        public static int nav_donate = 2131820758;
        public static int title_status = 2131820839;
        public static int title_news = 2131820837;
        public static int title_donate = 2131820836;
        public static int title_settings = 2131820838;

        // Menü-Einträge
        public static int menu_website = 2131820695;
        public static int menu_git = 2131820693;
        public static int menu_open_browser = 2131820694;
        public static int menu_contact = 2131820691;
        public static int menu_forum = 2131820692;

        // Statuszeile / Hinweise
        public static int status_all_ok = 2131820827;
        public static int status_partial_outage = 2131820831;
        public static int status_unknown = 2131820832;
        public static int status_offline_filter = 2131820830;
        public static int status_incident = 2131820829;
        public static int hint_search = 2131820647;
        public static int enable_notifications = 2131820637;
        public static int error_loading = 2131820640;
        public static int no_app_found = 2131820764;
        public static int no_services_found = 2131820765;

        // Abzeichen
        public static int badge_new = 2131820578;
        public static int badge_recommended = 2131820579;
        public static int badge_account = 2131820576;
        public static int badge_high_availability = 2131820577;
        public static int badge_shutting_down = 2131820580;

        // Status-Seite
        public static int section_notifications = 2131820786;
        public static int section_battery = 2131820784;
        public static int background_notice = 2131820575;
        public static int btn_allow_background = 2131820595;
        public static int btn_test_notification = 2131820596;
        public static int battery_status_exempt = 2131820587;
        public static int battery_status_active = 2131820586;
        public static int battery_summary = 2131820588;
        public static int notifications_summary = 2131820773;
        public static int permission_required = 2131820779;
        public static int test_notification_title = 2131820834;
        public static int test_notification_body = 2131820833;
        public static int test_sent = 2131820835;

        public static int favorites_only_notifications = 2131820644;
        public static int favorites_only_notifications_summary = 2131820645;

        // Hintergrund-Abgleich (Benachrichtigungen)
        public static int notif_sync_channel_name = 2131820771;
        public static int notif_sync_text = 2131820772;
        public static int notif_all_clear_title = 2131820767;
        public static int notif_all_clear_text = 2131820766;

        // Sprache
        public static int section_language = 2131820785;
        public static int current_language = 2131820613;
        public static int lang_system = 2131820652;
        public static int lang_de = 2131820650;
        public static int lang_en = 2131820651;

        // Spenden-Seite: Bankdaten
        public static int bank_holder = 2131820582;
        public static int bank_iban = 2131820583;
        public static int bank_bic = 2131820581;
        public static int bank_name = 2131820584;
        public static int bank_transfer = 2131820585;
        public static int donate_title = 2131820630;
        public static int donate_desc = 2131820629;

        // Kopieren
        public static int copy_addresses = 2131820610;
        public static int copy_link = 2131820611;
        public static int copy_toast = 2131820612;

        // Downloads
        public static int download_started = 2131820635;
        public static int download_saved = 2131820634;
        public static int download_open = 2131820631;
        public static int download_save_failed = 2131820633;
        public static int download_too_large = 2131820636;
        public static int download_permission_denied = 2131820632;

        // DNS-Einrichtung
        public static int dns_setup_unsupported = 2131820621;
        public static int dns_setup_copy_and_open = 2131820619;
        public static int dns_setup_open_site = 2131820620;
        public static int cancel = 2131820604;

        // DNS-Variantenwahl
        public static int dns_setup = 2131820618;
        public static int dns_variant_blank = 2131820625;
        public static int dns_variant_normal = 2131820628;
        public static int dns_variant_hard = 2131820627;
        public static int dns_variant_clean = 2131820626;

        // DNS-Status
        public static int dns_status_off = 2131820623;
        public static int dns_status_active = 2131820622;
        public static int dns_status_other = 2131820624;
        public static int dns_copied_hint = 2131820617;

        public static int distributor_find_title = 2131820615;
        public static int distributor_find_message = 2131820614;
        public static int distributor_other = 2131820616;

        // Ungelesene Nachrichten
        public static int unread_format = 2131820840;
        public static int news_unread_one = 2131820762;
        public static int news_unread_plural = 2131820763;

        // Benachrichtigungs-Kanal
        public static int notif_channel_name = 2131820769;
        public static int notif_channel_desc = 2131820768;

        // Verknüpfungen
        public static int shortcut_service_gone = 2131820824;
        public static int add_to_home_screen = 2131820571;

        public static int notif_news_title = 2131820770;

        public static int service_more_info = 2131820787;
        public static int category_favorites = 2131820605;

        // Teilen
        public static int share_act_bookmark = 2131820788;
        public static int share_act_bookmark_paste = 2131820789;
        public static int share_act_cloud = 2131820790;
        public static int share_act_e2e = 2131820791;
        public static int share_act_encrypt_file = 2131820792;
        public static int share_act_encrypted = 2131820793;
        public static int share_act_expiring = 2131820794;
        public static int share_act_image_upload = 2131820795;
        public static int share_act_local_device = 2131820796;
        public static int share_act_password = 2131820797;
        public static int share_act_pdf_tools = 2131820798;
        public static int share_act_photo_post = 2131820799;
        public static int share_act_post = 2131820800;
        public static int share_act_qr = 2131820801;
        public static int share_act_quick_transfer = 2131820802;
        public static int share_act_read_later = 2131820803;
        public static int share_act_send_encrypted = 2131820804;
        public static int share_act_shorten = 2131820805;
        public static int share_act_sign = 2131820806;
        public static int share_act_translate = 2131820807;
        public static int share_act_translate_multi = 2131820808;
        public static int share_act_upload_link = 2131820809;
        public static int share_files_hint = 2131820810;
        public static int share_files_no_access = 2131820811;
        public static int share_files_title = 2131820812;
        public static int share_link = 2131820813;
        public static int share_link_title = 2131820814;
        public static int share_section_post = 2131820815;
        public static int share_section_recent = 2131820816;
        public static int share_section_save = 2131820817;
        public static int share_section_send = 2131820818;
        public static int share_section_tools = 2131820819;
        public static int share_target_label = 2131820820;
        public static int share_text_copied = 2131820821;
        public static int share_text_paste = 2131820822;
        public static int share_text_title = 2131820823;

        private string() { }
    }

    public static final class color {
        public static int primary = 2131034864;
        public static int surface = 2131034879;
        public static int onPrimary = 2131034863;
        public static int background = 2131034141;
        public static int ic_launcher_background = 2131034208;
        public static int notification_accent = 2131034860;
        public static int switch_thumb = 2131034880;
        public static int switch_track = 2131034887;

        private color() { }
    }

    public static final class plurals {
        public static int notif_outage_title = 2131689474;
        public static int notif_outage_text = 2131689473;

        private plurals() { }
    }

    public static final class drawable {
        public static int ic_home = 2131165354;
        public static int ic_news = 2131165365;
        public static int ic_donate = 2131165347;
        public static int ic_settings = 2131165375;
        public static int ic_status = 2131165376;
        public static int ic_teltato_custom = 2131165328;
        public static int ic_pin = 2131165370;
        public static int ic_pin_outline = 2131165371;
        public static int ic_open_browser = 2131165369;
        public static int ic_home_outline = 2131165355;
        public static int ic_status_outline = 2131165377;
        public static int ic_news_outline = 2131165366;
        public static int ic_donate_outline = 2131165348;
        public static int ic_heart = 2131165352;
        public static int ic_more_vert = 2131165360;
        public static int ic_contact_outline = 2131165345;
        public static int ic_forum_outline = 2131165351;
        public static int ic_check_circle = 2131165341;
        public static int ic_warning = 2131165378;
        public static int ic_cancel = 2131165340;
        public static int ic_filter_list = 2131165349;
        public static int ic_search = 2131165372;
        public static int bg_badge = 2131165305;
        public static int bg_hero_card = 2131165306;
        public static int bg_search_bar = 2131165311;
        public static int bg_service_badge = 2131165312;
        public static int bg_incident_card = 2131165307;
        public static int bg_incident_warning = 2131165310;
        public static int bg_incident_danger = 2131165308;
        public static int bg_incident_info = 2131165309;
        public static int card_background = 2131165321;
        public static int header_logo = 2131165327;
        public static int ic_teltato_logo = 2131165329;
        public static int ic_teltato_logo_padded = 2131165330;
        public static int ic_teltato_round = 2131165331;
        public static int ic_teltato_silhouette = 2131165332;
        public static int ic_contact = 2131165344;
        public static int ic_copy = 2131165346;
        public static int ic_forum = 2131165350;
        public static int ic_help = 2131165353;
        public static int ic_notification_af = 2131165367;
        public static int ic_notification_custom = 2131165368;
        public static int ic_search_white = 2131165374;
        public static int logo = 2131165379;
        public static int logo_bitcoin = 2131165380;
        public static int logo_large = 2131165381;
        public static int logo_liberapay = 2131165382;
        public static int logo_patreon = 2131165383;
        public static int logo_paypal = 2131165384;
        public static int logo_wero = 2131165385;
        public static int qr_bitcoin = 2131165458;
        public static int qr_paypal = 2131165459;
        public static int qr_wero = 2131165460;

        private drawable() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() { }
    }

    public static final class style {
        public static int Theme_TeltaTo = 2131886603;
        public static int ToolbarThemeOverlay = 2131886822;
        public static int Theme_TeltaTo_Translucent = 2131886605;
        public static int Theme_TeltaTo_Dialog = 2131886604;

        private style() { }
    }

    public static final class layout {
        public static int activity_donate = 2131427356;
        public static int activity_donate_backup = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_news = 2131427359;
        public static int activity_settings = 2131427360;
        public static int activity_status = 2131427361;
        public static int activity_web = 2131427362;
        public static int bottom_navigation = 2131427363;
        public static int item_category = 2131427382;
        public static int item_news = 2131427383;
        public static int item_service = 2131427384;
        public static int item_share_header = 2131427385;
        public static int item_share_target = 2131427386;
        public static int item_status_health = 2131427387;
        public static int item_status_incident = 2131427388;
        public static int item_status_monitor = 2131427389;

        private layout() { }
    }

    public static final class menu {
        public static int toolbar_menu = 2131558400;
        public static int web_menu = 2131558401;

        private menu() { }
    }

    public static final class raw {
        public static int services = 2131755008;

        private raw() { }
    }

    public static final class xml {
        public static int file_paths = 2132017152;
        public static int share_shortcuts = 2132017153;

        private xml() { }
    }
}
