package com.quadanix.server;

public final class R {

    private R() {}

    public static final class drawable {

        public static int brand_logo = 2130968576;

        public static int ic_device = 2130968583;

        public static int ic_gallery = 2130968584;

        public static int ic_history = 2130968585;

        public static int ic_launcher_background = 2130968586;

        public static int ic_launcher_monochrome = 2130968587;

        public static int ic_package = 2130968588;

        public static int ic_server = 2130968589;

        public static int ic_shield = 2130968590;

        public static int ic_touch = 2130968591;

        public static int ic_wifi = 2130968592;

        private drawable() {}
    }

    public static final class mipmap {

        public static int ic_launcher = 2131230720;

        public static int ic_launcher_foreground = 2131230721;

        private mipmap() {}
    }

    public static final class string {

        public static int about = 2131361792;

        public static int add_device = 2131361793;

        public static int add_device_hint = 2131361794;

        public static int apk_only = 2131361796;

        public static int app_name = 2131361797;

        public static int back = 2131361800;

        public static int brand_description = 2131361801;

        public static int cancel = 2131361809;

        public static int capture = 2131361810;

        public static int change_selection = 2131361811;

        public static int check_ui_tree = 2131361812;

        public static int choose_apk = 2131361813;

        public static int coming_later = 2131361816;

        public static int confirm = 2131362097;

        public static int connect = 2131361817;

        public static int connect_device = 2131361818;

        public static int connect_port = 2131361819;

        public static int connect_port_hint = 2131361820;

        public static int connected_count = 2131361821;

        public static int connection_port_value = 2131361822;

        public static int delete = 2131361826;

        public static int developer_settings_detail = 2131361827;

        public static int development_status = 2131361828;

        public static int device_input = 2131361829;

        public static int device_label = 2131361830;

        public static int device_options = 2131361831;

        public static int device_overview = 2131361832;

        public static int devices = 2131361833;

        public static int disconnect = 2131361834;

        public static int discovery_failed = 2131361835;

        public static int discovery_hint = 2131361836;

        public static int discovery_searching = 2131361837;

        public static int dismiss = 2131361838;

        public static int error_address = 2131361840;

        public static int error_code = 2131361841;

        public static int error_generic = 2131361842;

        public static int error_identity = 2131361843;

        public static int error_pair_code = 2131361844;

        public static int error_pair_first = 2131361845;

        public static int error_port = 2131361846;

        public static int error_selection = 2131361847;

        public static int gallery = 2131361848;

        public static int gallery_empty_hint = 2131361849;

        public static int gallery_notice = 2131361850;

        public static int grant_connect = 2131361851;

        public static int history = 2131361852;

        public static int history_empty_hint = 2131361853;

        public static int history_notice = 2131361854;

        public static int history_result_hint = 2131361855;

        public static int home = 2131361856;

        public static int independent_app = 2131361858;

        public static int input_tool_detail = 2131361860;

        public static int install_apk = 2131361861;

        public static int install_confirm = 2131361862;

        public static int install_tool_detail = 2131361863;

        public static int intro = 2131361864;

        public static int job_failed = 2131361865;

        public static int job_interrupted = 2131361866;

        public static int job_passed = 2131361867;

        public static int job_running = 2131361868;

        public static int job_unknown = 2131361869;

        public static int language_system = 2131361870;

        public static int launch_app = 2131361871;

        public static int launch_tool_detail = 2131361872;

        public static int local_access = 2131361882;

        public static int local_access_summary = 2131361883;

        public static int local_lab_notice = 2131361884;

        public static int navigation_keys = 2131361942;

        public static int network_devices = 2131361944;

        public static int newer = 2131361945;

        public static int no_captures = 2131361946;

        public static int no_jobs = 2131361947;

        public static int older = 2131361949;

        public static int open_developer_settings = 2131361950;

        public static int operations = 2131361951;

        public static int operations_notice = 2131361952;

        public static int package_name = 2131361953;

        public static int pair = 2131361954;

        public static int pair_code = 2131361955;

        public static int pair_device = 2131361956;

        public static int pair_notice = 2131361957;

        public static int pair_port = 2131361958;

        public static int pairing_port_value = 2131361959;

        public static int presence_approval = 2131361960;

        public static int presence_channel = 2131361961;

        public static int presence_connecting = 2131361962;

        public static int presence_online = 2131361963;

        public static int presence_permission = 2131361964;

        public static int presence_settings = 2131361965;

        public static int presence_start_error = 2131361966;

        public static int presence_title = 2131361967;

        public static int private_address = 2131361968;

        public static int refresh_status = 2131361971;

        public static int reject = 2131362098;

        public static int remote_check = 2131361972;

        public static int remote_check_approve = 2131361973;

        public static int remote_check_decline = 2131361974;

        public static int remote_check_hint = 2131361975;

        public static int remote_check_registration = 2131361976;

        public static int remote_check_resend = 2131361977;

        public static int remote_check_saved_hint = 2131361978;

        public static int remote_check_seconds = 2131361979;

        public static int remote_check_title = 2131361980;

        public static int remote_check_unavailable = 2131361981;

        public static int remote_code = 2131361982;

        public static int remote_code_expired = 2131361983;

        public static int remote_code_hint = 2131361984;

        public static int remote_confirm_hint = 2131361985;

        public static int remote_confirm_title = 2131361986;

        public static int remote_conflict = 2131361987;

        public static int remote_forbidden = 2131361988;

        public static int remote_foreground_hint = 2131361989;

        public static int remote_https_error = 2131361990;

        public static int remote_inspect = 2131361991;

        public static int remote_job_capture = 2131361992;

        public static int remote_job_execute = 2131361993;

        public static int remote_job_install = 2131361994;

        public static int remote_job_key = 2131361995;

        public static int remote_job_key_code = 2131361996;

        public static int remote_job_launch = 2131361997;

        public static int remote_job_logcat = 2131361998;

        public static int remote_job_no_target = 2131361999;

        public static int remote_job_saved_hint = 2131362000;

        public static int remote_job_send_saved = 2131362001;

        public static int remote_job_status = 2131362002;

        public static int remote_job_stream = 2131362003;

        public static int remote_job_swipe = 2131362004;

        public static int remote_job_tap = 2131362005;

        public static int remote_job_target_hint = 2131362006;

        public static int remote_job_title = 2131362007;

        public static int remote_job_unavailable = 2131362008;

        public static int remote_key_rejected = 2131362009;

        public static int remote_logcat_hint = 2131362010;

        public static int remote_network_error = 2131362011;

        public static int remote_online = 2131362012;

        public static int remote_panel_url = 2131362013;

        public static int remote_pause = 2131362099;

        public static int remote_pending = 2131362014;

        public static int remote_pending_hint = 2131362015;

        public static int remote_qr_error = 2131362016;

        public static int remote_qr_hint = 2131362017;

        public static int remote_qr_prompt = 2131362018;

        public static int remote_register = 2131362019;

        public static int remote_registered = 2131362020;

        public static int remote_registration_revoked = 2131362021;

        public static int remote_retry = 2131362022;

        public static int remote_revoke = 2131362023;

        public static int remote_revoke_hint = 2131362024;

        public static int remote_revoke_title = 2131362100;

        public static int remote_scan_qr = 2131362025;

        public static int remote_start = 2131362026;

        public static int remote_start_over = 2131362101;

        public static int remote_stop = 2131362027;

        public static int remote_storage_error = 2131362028;

        public static int remote_stream_hint = 2131362029;

        public static int remote_unregistered = 2131362030;

        public static int remove = 2131362031;

        public static int remove_confirm = 2131362032;

        public static int same_phone_pair_hint = 2131362033;

        public static int save = 2131362034;

        public static int saved_devices = 2131362035;

        public static int saved_empty = 2131362036;

        public static int saved_port_hint = 2131362037;

        public static int screen_tool_detail = 2131362038;

        public static int screen_tools = 2131362039;

        public static int search_network = 2131362040;

        public static int select_devices_first = 2131362041;

        public static int selected_devices = 2131362043;

        public static int selection_disconnected = 2131362044;

        public static int selection_hint = 2131362045;

        public static int self_wireless_hint = 2131362046;

        public static int servernox_connection = 2131362047;

        public static int servernox_connection_detail = 2131362048;

        public static int settings = 2131362049;

        public static int share = 2131362050;

        public static int shizuku = 2131362051;

        public static int shizuku_allow = 2131362052;

        public static int shizuku_detail = 2131362053;

        public static int shizuku_install = 2131362054;

        public static int shizuku_install_hint = 2131362055;

        public static int shizuku_open = 2131362056;

        public static int shizuku_permission_hint = 2131362057;

        public static int shizuku_ready_hint = 2131362058;

        public static int shizuku_settings_detail = 2131362059;

        public static int shizuku_start_hint = 2131362060;

        public static int shizuku_update_hint = 2131362061;

        public static int status_connecting = 2131362067;

        public static int status_denied = 2131362068;

        public static int status_disconnected = 2131362069;

        public static int status_failed = 2131362070;

        public static int status_not_installed = 2131362071;

        public static int status_not_running = 2131362072;

        public static int status_paired = 2131362073;

        public static int status_permission = 2131362074;

        public static int status_ready = 2131362075;

        public static int status_tool_detail = 2131362076;

        public static int status_unsupported = 2131362077;

        public static int stop_search = 2131362078;

        public static int tagline = 2131362081;

        public static int tap = 2131362082;

        public static int this_device = 2131362084;

        public static int this_device_detail = 2131362085;

        public static int version_code_value = 2131362088;

        public static int wireless_adb = 2131362089;

        public static int wireless_adb_detail = 2131362090;

        public static int wireless_guide = 2131362091;

        public static int wireless_guide_summary = 2131362092;

        public static int wireless_setup = 2131362093;

        public static int wireless_step_one = 2131362094;

        public static int wireless_step_three = 2131362095;

        public static int wireless_step_two = 2131362096;

        private string() {}
    }

    public static final class xml {

        public static int shared_files = 2131558400;

        private xml() {}
    }
}
