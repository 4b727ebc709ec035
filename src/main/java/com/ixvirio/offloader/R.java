package com.ixvirio.offloader;

public final class R
{
    
    public static final class style
    {
        
        public static final int SimpleProgressDialog = 2131230720;
        /**
         * Notification text style
         */
        public static final int NotificationText = 2131230721;
        public static final int NotificationTitle = 2131230722;
        
        public static final int Theme_Transparent = 2131230723;
    }
    
    public static final class xml
    {
        public static final int hotspot_menu = 2130968576;
    }
    
    public static final class string
    {
        public static final int accept = 2131165202;
        public static final int add = 2131165334;
        public static final int added = 2131165317;
        public static final int allowed_carrier_codes = 2131165184;
        public static final int app_name = 2131165204;
        public static final int are_you_sure = 2131165331;
        public static final int auto_connect = 2131165284;
        public static final int auto_connect_summary = 2131165285;
        public static final int auto_signup_username_suffix = 2131165187;
        public static final int cancel = 2131165236;
        public static final int cant_add_wifi_radio_disabled = 2131165241;
        public static final int carrier_preferred_wifi_networks = 2131165196;
        public static final int cellular = 2131165346;
        public static final int connect = 2131165235;
        public static final int conntest_failure_msg = 2131165293;
        public static final int continue_str = 2131165338;
        public static final int credential_added_successfully = 2131165315;
        public static final int credential_removed_successfully = 2131165316;
        public static final int credential_updated_successfully = 2131165320;
        public static final int decline = 2131165203;
        public static final int default_tc_accept = 2131165322;
        public static final int default_tos = 2131165252;
        public static final int delete = 2131165311;
        public static final int ixvirio_license = 2131165186;
        public static final int do_you_have_wifi_password = 2131165233;
        public static final int done = 2131165333;
        public static final int echo_server = 2131165217;
        public static final int encoded_help_text = 2131165253;
        public static final int enter_search_query = 2131165326;
        public static final int error = 2131165313;
        public static final int eula_accept_activity_class = 2131165190;
        public static final int eula_accept_terms_activity = 2131165197;
        public static final int eula_display_activity_class = 2131165189;
        public static final int eula_render_activity = 2131165198;
        public static final int failed_to_add_credential_to_account = 2131165314;
        public static final int failed_to_delete_credential = 2131165318;
        public static final int failed_to_update_credential = 2131165319;
        public static final int finished = 2131165337;
        public static final int global_tc_app_name = 2131165210;
        public static final int global_tc_notify_text = 2131165211;
        public static final int global_tc_text = 2131165212;
        public static final int help = 2131165251;
        public static final int hnd_enabled = 2131165302;
        public static final int hnd_enabled_summary = 2131165303;
        public static final int hnd_help_screen_class = 2131165200;
        public static final int home_network_wizard_msg = 2131165335;
        public static final int home_network_wizard_summary = 2131165287;
        public static final int home_network_wizard_title = 2131165286;
        public static final int home_wifi_found = 2131165209;
        public static final int hotspot_tc_notification = 2131165207;
        public static final int icon_name = 2131165205;
        public static final int incorrect_password = 2131165242;
        public static final int intro_sequence_activity_class = 2131165193;
        public static final int invalid_carrier_msg = 2131165349;
        public static final int invalid_carrier_splash_screen_activity_class = 2131165192;
        public static final int later = 2131165246;
        public static final int loading = 2131165304;
        public static final int map_server = 2131165216;
        public static final int map_wifi_only = 2131165296;
        public static final int map_wifi_only_summary = 2131165297;
        public static final int menu_history = 2131165269;
        public static final int menu_logging_in = 2131165263;
        public static final int menu_login = 2131165262;
        public static final int menu_logout = 2131165265;
        public static final int menu_mapmode = 2131165267;
        public static final int menu_mylocation = 2131165268;
        public static final int menu_no_wifi = 2131165266;
        public static final int menu_online = 2131165264;
        public static final int menu_search = 2131165261;
        public static final int menu_settings = 2131165270;
        public static final int network_will_be_removed_confirm = 2131165324;
        public static final int next = 2131165336;
        public static final int no = 2131165245;
        public static final int no_results_found = 2131165327;
        public static final int notifications_enabled = 2131165298;
        public static final int notifications_enabled_summary = 2131165299;
        public static final int offline = 2131165328;
        public static final int offload = 2131165347;
        public static final int offload_meter = 2131165341;
        public static final int offloader_description_screen_msg = 2131165301;
        public static final int offloader_initial_screen_msg = 2131165300;
        public static final int offloader_introduction_msg = 2131165332;
        public static final int ok = 2131165247;
        public static final int password = 2131165310;
        public static final int password_must_be_8_chars = 2131165239;
        public static final int permdesc_HotspotService = 2131165219;
        public static final int permlab_HotspotService = 2131165218;
        public static final int please_enter_password = 2131165234;
        public static final int please_make_entry = 2131165238;
        public static final int please_try_again = 2131165243;
        public static final int privacy_policy_underlined = 2131165283;
        public static final int profile_server = 2131165215;
        public static final int provider_description = 2131165308;
        public static final int provider_name = 2131165307;
        public static final int qos_score = 2131165330;
        public static final int radio_control_external_trigger_response_class = 2131165199;
        public static final int received = 2131165343;
        public static final int removed = 2131165325;
        public static final int reset_stats = 2131165340;
        public static final int save = 2131165312;
        public static final int sdcard_full_or_not_present = 2131165306;
        public static final int search = 2131165339;
        public static final int sent = 2131165344;
        public static final int server_domain = 2131165213;
        public static final int signin_registration_completed_msg = 2131165295;
        public static final int signin_success_msg = 2131165292;
        public static final int signup_easy_msg = 2131165288;
        public static final int signup_easy_msg_ldpi = 2131165289;
        public static final int signup_enable_easywifi_msg = 2131165280;
        public static final int signup_initial_msg = 2131165290;
        public static final int signup_msg = 2131165275;
        public static final int signup_primary_activity_class = 2131165191;
        public static final int signup_registration_completed_msg = 2131165294;
        public static final int signup_success_msg = 2131165291;
        public static final int since = 2131165329;
        public static final int statically_blacklisted_ssids = 2131165185;
        public static final int status_unavailable = 2131165260;
        public static final int tap_to_connect_to = 2131165208;
        public static final int tnc_acceptance_required_msg = 2131165248;
        public static final int tnc_read_terms_msg = 2131165249;
        public static final int too_short = 2131165237;
        public static final int total = 2131165345;
        public static final int total_wifi_sessions = 2131165348;
        public static final int traffic_statistics = 2131165342;
        public static final int update_notify_text = 2131165206;
        public static final int updated = 2131165321;
        public static final int username = 2131165309;
        public static final int uuid_copied_to_clipboard = 2131165305;
        public static final int view = 2131165323;
        public static final int wifi_available_check_notice = 2131165250;
        public static final int wifi_available_here = 2131165232;
        public static final int wifi_connected = 2131165220;
        public static final int wifi_disabled = 2131165240;
        public static final int wifi_hotspot_community_messages = 2131165278;
        public static final int wifi_hotspot_community_messages_summary = 2131165279;
        public static final int wifi_hotspot_enable_easywifi = 2131165271;
        public static final int wifi_hotspot_enable_easywifi_summary = 2131165272;
        public static final int wifi_hotspot_enable_extended = 2131165273;
        public static final int wifi_hotspot_enable_extended_summary = 2131165274;
        public static final int wifi_hotspot_help_title = 2131165258;
        public static final int wifi_hotspot_logout = 2131165254;
        public static final int wifi_hotspot_logout_summary = 2131165255;
        public static final int wifi_hotspot_personal_accounts = 2131165281;
        public static final int wifi_hotspot_personal_accounts_summary = 2131165282;
        public static final int wifi_hotspot_regurl_title = 2131165259;
        public static final int wifi_hotspot_report_locations = 2131165276;
        public static final int wifi_hotspot_report_locations_summary = 2131165277;
        public static final int wifi_hotspot_tnc_title = 2131165194;
        public static final int wifi_hotspot_uuid_title = 2131165256;
        public static final int wifi_hotspot_version_title = 2131165257;
        public static final int wifi_limited_connectivity = 2131165222;
        public static final int wifi_logged_in = 2131165225;
        public static final int wifi_logged_out = 2131165230;
        public static final int wifi_logging_in = 2131165224;
        public static final int wifi_logging_out = 2131165229;
        public static final int wifi_login_failed = 2131165227;
        public static final int wifi_login_failed_no_ssid = 2131165228;
        public static final int wifi_logout_failed = 2131165231;
        public static final int wifi_manager_class = 2131165188;
        public static final int wifi_manual_login = 2131165201;
        public static final int wifi_manual_login_url = 2131165195;
        public static final int wifi_no_account = 2131165226;
        public static final int wifi_not_connected = 2131165221;
        public static final int wifi_tap_to_login = 2131165223;
        public static final int wsapi_domain = 2131165214;
        public static final int yes = 2131165244;
    }
    
    public static final class layout
    {
        public static final int credential_list = 2130903040;
        public static final int eula = 2130903041;
        public static final int help = 2130903042;
        public static final int home_network_wizard = 2130903043;
        public static final int invalid_carrier_splash = 2130903044;
        public static final int notification = 2130903045;
        public static final int notification_usc_1500 = 2130903046;
        public static final int offload_legend = 2130903047;
        public static final int offloader_description_screen = 2130903048;
        public static final int offloader_initial_screen = 2130903049;
        public static final int provider_add_with_credential = 2130903050;
        public static final int provider_list = 2130903051;
        public static final int provider_tnc = 2130903052;
        public static final int splash = 2130903053;
        public static final int tc_dialog = 2130903054;
        public static final int tc_text = 2130903055;
        public static final int usage_screen = 2130903056;
    }
    
    public static final class integer
    {
        public static final int adaptive_auto_connect_setting_max_disabling = 2131034115;
        public static final int application_splash_screen_timeout = 2131034116;
        public static final int build_time = 2131034126;
        public static final int eula_notify_frequency = 2131034117;
        public static final int ewfn_cpid = 2131034112;
        public static final int hnd_network_response = 2131034114;
        public static final int prefs_try_new_networks_default_value = 2131034113;
        public static final int radio_control_battery_level_threshold = 2131034118;
        public static final int radio_control_enable_connection_wifi_first_timeout = 2131034119;
        public static final int radio_control_enable_connection_wifi_subsequent_timeout = 2131034120;
        public static final int radio_control_signal_strength_duration = 2131034121;
        public static final int radio_control_signal_strength_threshold = 2131034122;
        public static final int radio_control_wifi_disabled_timeout = 2131034123;
        public static final int splash_screen_timeout = 2131034124;
        public static final int traffic_stats_polling_period = 2131034125;
    }
    
    public static final class id
    {
        public static final int TheSplashLayout = 2131296266;
        public static final int credential_list_layout = 2131296256;
        public static final int credential_list_layout_add_button = 2131296258;
        public static final int credential_list_layout_done_button = 2131296257;
        public static final int eula_accept = 2131296260;
        public static final int eula_decline = 2131296261;
        public static final int eula_webview = 2131296259;
        public static final int home_network_button = 2131296265;
        public static final int home_network_wizard = 2131296264;
        public static final int mainlayout = 2131296262;
        public static final int notification_icon = 2131296267;
        public static final int notification_text = 2131296269;
        public static final int notification_title = 2131296268;
        public static final int offload_legend = 2131296270;
        public static final int offload_legend_continue_button = 2131296272;
        public static final int offload_legend_image = 2131296271;
        public static final int offload_webview = 2131296286;
        public static final int offloader_description_screen = 2131296273;
        public static final int offloader_description_screen_msg = 2131296274;
        public static final int offloader_initial_screen = 2131296276;
        public static final int offloader_initial_screen_msg = 2131296277;
        public static final int provider_add_layout = 2131296278;
        public static final int provider_list_search_box = 2131296280;
        public static final int provider_list_search_button = 2131296279;
        public static final int signup_registration_completed_continue_button = 2131296275;
        public static final int tc_accept_msg = 2131296283;
        public static final int tc_dialog = 2131296281;
        public static final int tc_read_terms_msg = 2131296284;
        public static final int tc_ssid_msg = 2131296282;
        public static final int tc_webview = 2131296285;
        public static final int usage_screen_clear_button = 2131296287;
        public static final int webview = 2131296263;
    }
    
    public static final class drawable
    {
        public static final int ixvirio = 2130837504;
        public static final int earth = 2130837505;
        public static final int easywifi = 2130837506;
        public static final int easywifi_small = 2130837507;
        public static final int logout = 2130837508;
        public static final int offload_legend = 2130837509;
        public static final int online = 2130837510;
        public static final int post_login_icon = 2130837511;
        public static final int settings = 2130837512;
        public static final int status_alert = 2130837513;
        public static final int status_offline = 2130837514;
        public static final int status_online = 2130837515;
        public static final int status_updating = 2130837516;
        public static final int terms_icon = 2130837517;
    }
    
    public static final class bool
    {
        public static final int auto_connect_default = 2131099648;
        public static final int auto_signup = 2131099649;
        public static final int check_logout = 2131099650;
        public static final int cvn_setting_visible = 2131099660;
        public static final int enable_offloader_setting_visible = 2131099664;
        public static final int eula_notification_clearable = 2131099675;
        public static final int external_db_enabled = 2131099692;
        public static final int global_tc_required = 2131099653;
        public static final int have_application_splash_screen = 2131099670;
        public static final int hnd_no_response_available = 2131099669;
        public static final int hnd_setting_visible = 2131099659;
        public static final int home_network_setting_visible = 2131099662;
        public static final int logging_enabled = 2131099656;
        public static final int notification_setting_visible = 2131099661;
        public static final int notifications_enabled = 2131099651;
        public static final int passive_mode_default = 2131099655;
        public static final int prioritize_secure_wifi_networks = 2131099686;
        public static final int report_locations_setting_visible = 2131099663;
        public static final int require_phone_number = 2131099654;
        public static final int scanner_behavior = 2131099652;
        public static final int show_eula_on_first_scan = 2131099657;
        public static final int store_personal_creds_locally = 2131099658;
        public static final int tnc_setting_visible = 2131099667;
        public static final int use_adaptive_auto_connect_setting = 2131099668;
        public static final int uuid_setting_visible = 2131099665;
        public static final int version_setting_visible = 2131099666;
        public static final int wifi_control_check_battery_level_on_power_disconnect = 2131099688;
        public static final int wifi_control_enable_at_reboot = 2131099687;
        public static final int wifi_control_enable_monitor_mode = 2131099684;
        public static final int wifi_control_filter_trigger_access_point = 2131099690;
        public static final int wifi_control_filter_trigger_airplane_mode = 2131099691;
        public static final int wifi_control_filter_trigger_battery_level = 2131099676;
        public static final int wifi_control_manual_disabling_filters_all = 2131099677;
        public static final int wifi_control_monitor_success = 2131099678;
        public static final int wifi_control_trigger_disable_battery_low = 2131099679;
        public static final int wifi_control_trigger_low_signal = 2131099680;
        public static final int wifi_control_trigger_no_service = 2131099681;
        public static final int wifi_control_use_connection_timeout_at_power_connect_disconnect = 2131099689;
        public static final int wifi_disable_at_power_disconnected = 2131099682;
        public static final int wifi_disable_at_screen_off = 2131099671;
        public static final int wifi_enable_at_allowed_carrier = 2131099674;
        public static final int wifi_enable_at_power_connected = 2131099673;
        public static final int wifi_enable_at_screen_on = 2131099672;
        public static final int wifi_enable_at_user_activity = 2131099683;
        public static final int wifi_manual_login_for_no_account = 2131099685;
    }
    
    public static final class attr
    {
    }
}
