/*
 * Maps names to fixed int values in three nested groups (Strings, Layouts and Ids), with no
 * methods and no state that changes. Each field is static final with a constant initializer, so
 * the Java compiler copies its value into every class that reads it. A changed number therefore
 * takes effect in a caller only after that caller is recompiled. The same values can also serve as
 * switch case labels. The compiler stops a name from repeating within one group, but nothing
 * checks that values stay distinct or ordered.
 */
package com.galrelin.common.billing;

/**
 * Declared final and holding only the three nested classes, it has no instance data, and every
 * value is reached through a qualified name such as AppResources.Ids.button_login. A simple name
 * can stand for different numbers in different groups: button_select is 2131230956 in Strings but
 * 2131690175 in Ids, so dropping or mixing up the group prefix compiles fine yet yields a
 * different int.
 */
public final class AppResources
{
    /**
     * Entries are listed by name, but their values do not rise with that order. abc_capital_on is
     * 2131230729, the next line jumps to 2131230842, and abc_search_hint after that block drops
     * back to 2131230730. Code must not assume listing order matches numeric order.
     */
    public final static class Strings
    {
        public static final int abc_action_bar_home_description = 2131230720;
        public static final int abc_action_bar_home_description_format = 2131230721;
        public static final int abc_action_bar_home_subtitle_description_format = 2131230722;
        public static final int abc_action_bar_up_description = 2131230723;
        public static final int abc_action_menu_overflow_description = 2131230724;
        public static final int abc_action_mode_done = 2131230725;
        public static final int abc_activity_chooser_view_see_all = 2131230726;
        public static final int abc_activitychooserview_choose_application = 2131230727;
        public static final int abc_capital_off = 2131230728;
        public static final int abc_capital_on = 2131230729;
        /**
         * The twelve font-family names hold twelve consecutive values, 2131230842 through
         * 2131230853, all higher than the abc entries listed after them.
         */
        public static final int abc_font_family_body_1_material = 2131230842;
        public static final int abc_font_family_body_2_material = 2131230843;
        public static final int abc_font_family_button_material = 2131230844;
        public static final int abc_font_family_caption_material = 2131230845;
        public static final int abc_font_family_display_1_material = 2131230846;
        public static final int abc_font_family_display_2_material = 2131230847;
        public static final int abc_font_family_display_3_material = 2131230848;
        public static final int abc_font_family_display_4_material = 2131230849;
        public static final int abc_font_family_headline_material = 2131230850;
        public static final int abc_font_family_menu_material = 2131230851;
        public static final int abc_font_family_subhead_material = 2131230852;
        public static final int abc_font_family_title_material = 2131230853;
        public static final int abc_search_hint = 2131230730;
        public static final int abc_searchview_description_clear = 2131230731;
        public static final int abc_searchview_description_query = 2131230732;
        public static final int abc_searchview_description_search = 2131230733;
        public static final int abc_searchview_description_submit = 2131230734;
        public static final int abc_searchview_description_voice = 2131230735;
        public static final int abc_shareactionprovider_share_with = 2131230736;
        public static final int abc_shareactionprovider_share_with_application = 2131230737;
        public static final int abc_toolbar_collapse_description = 2131230738;
        /**
         * From here down to scanning, values rise strictly with name order: acquiring is
         * 2131230855, app_name is 2131230865 and so on up to scanning at 2131231631, with gaps
         * between the smaller blocks.
         */
        public static final int acquiring = 2131230855;
        public static final int app_name = 2131230865;
        public static final int billing_purchaseapproved = 2131230899;
        public static final int button_about = 2131230905;
        public static final int button_forgot_password = 2131230921;
        public static final int button_login = 2131230925;
        public static final int button_padi = 2131230930;
        public static final int button_register = 2131230946;
        public static final int button_select = 2131230956;
        public static final int button_selected = 2131230958;
        public static final int connecting = 2131230984;
        public static final int connection_text_connecting = 2131230985;
        public static final int content_logo = 2131230988;
        public static final int dialog_auto_login_failed_update = 2131231006;
        public static final int dialog_rationale_disk_access_export = 2131231064;
        public static final int dialog_rationale_disk_access_temp = 2131231065;
        public static final int dialog_rationale_read_phone_id = 2131231066;
        public static final int disconnect = 2131231074;
        public static final int empty = 2131231078;
        public static final int format_license_buyfor = 2131231108;
        public static final int format_license_buyfor_redeem = 2131231109;
        public static final int format_license_buyfor_short = 2131231110;
        public static final int format_license_buyx_fory = 2131231111;
        public static final int format_license_expires_when = 2131231112;
        public static final int format_license_level = 2131231113;
        public static final int format_license_owner = 2131231114;
        public static final int initializing = 2131231206;
        public static final int initializing_is_long = 2131231207;
        public static final int label_promo_placeholder = 2131231240;
        /**
         * The 23 license names from license_adv to license_tech take consecutive values 2131231299
         * through 2131231321. Within this block the next name in the listing is always exactly one
         * higher.
         */
        public static final int license_adv = 2131231299;
        public static final int license_advcam = 2131231300;
        public static final int license_advcomp = 2131231301;
        public static final int license_basiccomp = 2131231302;
        public static final int license_buy_loginwarning = 2131231303;
        public static final int license_buy_loginwarning_beta = 2131231304;
        public static final int license_buyfor_notavail = 2131231305;
        public static final int license_default_name = 2131231306;
        public static final int license_expires_buynow = 2131231307;
        public static final int license_expires_never = 2131231308;
        public static final int license_googleplay_id = 2131231309;
        public static final int license_level_advanced = 2131231310;
        public static final int license_level_advcam = 2131231311;
        public static final int license_level_advcomp = 2131231312;
        public static final int license_level_basic = 2131231313;
        public static final int license_level_basiccomp = 2131231314;
        public static final int license_level_nitrox = 2131231315;
        public static final int license_level_nitroxcomp = 2131231316;
        public static final int license_level_premium = 2131231317;
        public static final int license_level_tech = 2131231318;
        public static final int license_nitrox = 2131231319;
        public static final int license_nitroxcomp = 2131231320;
        public static final int license_tech = 2131231321;
        /**
         * The 22 login names take consecutive values 2131231325 through 2131231346, in the same
         * order as listed.
         */
        public static final int login_email = 2131231325;
        public static final int login_email_hint = 2131231326;
        public static final int login_failed_bannedip = 2131231327;
        public static final int login_failed_banneduser = 2131231328;
        public static final int login_failed_devicelimit = 2131231329;
        public static final int login_failed_invalid = 2131231330;
        public static final int login_failed_missing_phone_id_perm = 2131231331;
        public static final int login_failed_missingparam = 2131231332;
        public static final int login_failed_padiusernotenrolled = 2131231333;
        public static final int login_failed_padiusernotlinked = 2131231334;
        public static final int login_failed_unknown = 2131231335;
        public static final int login_firstname = 2131231336;
        public static final int login_firstname_hint = 2131231337;
        public static final int login_lastname = 2131231338;
        public static final int login_lastname_hint = 2131231339;
        public static final int login_password = 2131231340;
        public static final int login_password_confirm = 2131231341;
        public static final int login_password_hint = 2131231342;
        public static final int login_pitch = 2131231343;
        public static final int login_title = 2131231344;
        public static final int login_username = 2131231345;
        public static final int login_username_hint = 2131231346;
        public static final int not_applicable = 2131231401;
        public static final int padi_about = 2131231402;
        public static final int padi_disclaimer = 2131231403;
        public static final int padi_title = 2131231404;
        /**
         * The recovery and register names form one run of 24 consecutive values, 2131231606 for
         * recovery_complete_instructions through 2131231629 for register_view_tos.
         */
        public static final int recovery_complete_instructions = 2131231606;
        public static final int recovery_complete_title = 2131231607;
        public static final int recovery_failed_all_field_required = 2131231608;
        public static final int recovery_failed_email_does_not_exist = 2131231609;
        public static final int recovery_failed_invalid_entry = 2131231610;
        public static final int recovery_failed_no_entry = 2131231611;
        public static final int recovery_failed_unknown = 2131231612;
        public static final int recovery_instructions = 2131231613;
        public static final int recovery_title = 2131231614;
        public static final int register_accept_tos = 2131231615;
        public static final int register_failed_emailinvalid = 2131231616;
        public static final int register_failed_emailtaken = 2131231617;
        public static final int register_failed_incomplete = 2131231618;
        public static final int register_failed_namelength = 2131231619;
        public static final int register_failed_namelong = 2131231620;
        public static final int register_failed_nameshort = 2131231621;
        public static final int register_failed_nametaken = 2131231622;
        public static final int register_failed_pwmatch = 2131231623;
        public static final int register_failed_pwshort = 2131231624;
        public static final int register_failed_unknown = 2131231625;
        public static final int register_success = 2131231626;
        public static final int register_title = 2131231627;
        public static final int register_tos_not_accepted = 2131231628;
        public static final int register_view_tos = 2131231629;
        public static final int scanning = 2131231631;
        /**
         * These two values, 2131230814 and 2131230815, are lower than every value from acquiring
         * onward, which is where the ascending order of this group breaks.
         */
        public static final int search_menu_title = 2131230814;
        public static final int status_bar_notification_info_overflow = 2131230815;
        /**
         * Ascending order resumes here: submit is 2131231657, toast_license_required is
         * 2131231727, and the two tos entries are 2131231735 and 2131231736.
         */
        public static final int submit = 2131231657;
        public static final int toast_license_required = 2131231727;
        public static final int tos_accept = 2131231735;
        public static final int tos_title = 2131231736;
    }
    
    /**
     * Entries follow neither name order nor numeric order. The second line holds 2130903042 and
     * the third holds 2130903041, and later lines jump between 2130903049 and 2130903201.
     */
    public static final class Layouts
    {
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        /**
         * This value, 2130903052, follows 2130903048 in the listing. The missing 2130903049 to
         * 2130903051 appear at the three abc_ dialog lines further down.
         */
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_header_item_layout = 2130903057;
        public static final int abc_popup_menu_item_layout = 2130903058;
        public static final int abc_search_dropdown_item_icons_2line = 2130903063;
        public static final int abc_search_view = 2130903064;
        /**
         * The notification_ entries here hold 2130903180, 2130903181, 2130903183, 2130903185 and
         * 2130903187. The remaining 2130903182, 2130903184 and 2130903186 are declared separately
         * below, so the seven names share a range while being listed apart.
         */
        public static final int notification_media_action = 2130903180;
        public static final int notification_media_cancel_action = 2130903181;
        public static final int notification_template_big_media_narrow = 2130903183;
        public static final int notification_template_media = 2130903185;
        public static final int notification_template_part_time = 2130903187;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903051;
        public static final int select_dialog_item_material = 2130903198;
        public static final int notification_template_big_media = 2130903182;
        public static final int notification_template_lines = 2130903184;
        public static final int abc_select_dialog_material = 2130903065;
        public static final int abc_screen_simple_overlay_action_mode = 2130903061;
        public static final int abc_screen_toolbar = 2130903062;
        public static final int abc_screen_content_include = 2130903059;
        public static final int abc_screen_simple = 2130903060;
        public static final int include_logo_login = 2130903155;
        public static final int notification_template_part_chronometer = 2130903186;
        public static final int dialog_password_recovery = 2130903120;
        public static final int select_dialog_multichoice_material = 2130903199;
        public static final int select_dialog_singlechoice_material = 2130903200;
        /**
         * login is 2130903173, padi_login is 2130903188, purchase_license is 2130903196 and
         * purchase_details is 2130903195. Purchase_license is listed first, but it is one higher
         * than purchase_details.
         */
        public static final int login = 2130903173;
        public static final int padi_login = 2130903188;
        public static final int purchase_license = 2130903196;
        public static final int purchase_details = 2130903195;
        public static final int register = 2130903197;
        public static final int support_simple_spinner_dropdown_item = 2130903201;
    }
    
    /**
     * Blank lines split this group into runs that follow neither name nor numeric order. Related
     * values are often spread over distant lines, so a search by number must cover the whole
     * class.
     */
    public final static class Ids
    {
	    /**
	     * These seven lines, together with line1 (2131690151), line3 (2131690153) and info
	     * (2131690154) further down, fill the run 2131690146 through 2131690155 with no value
	     * repeated.
	     */
	    public static final int status_bar_latest_event_content = 2131690148;
	    public static final int action0 = 2131690146;
	    public static final int action_divider = 2131690150;

	    public static final int cancel_action = 2131690147;
	    public static final int end_padder = 2131690155;
	    public static final int chronometer = 2131690152;
	    public static final int media_actions = 2131690149;
	    /**
	     * This is the lowest value in the group, 2131689472. With action_bar_spinner,
	     * action_menu_divider and action_menu_presenter, declared much later, it forms the run
	     * 2131689472 through 2131689475.
	     */
	    public static final int action_bar_activity_content = 2131689472;
	    public static final int button_cancel = 2131689693;
	    public static final int text = 2131689728;

	    /**
	     * The purchase-related names from here, plus txt_loginwarning, txt_betanotice,
	     * txt_logged_in_as, txt_current_license and the button_buy_* entries scattered below,
	     * cover every value from 2131690172 through 2131690186.
	     */
	    public static final int img_purchaseitem = 2131690172;
	    public static final int txt_item_name = 2131690173;
	    public static final int txt_expiration = 2131690174;
	    public static final int button_buy_advanced = 2131690180;
	    public static final int button_buy_nitrox = 2131690181;
	    public static final int button_buy_adv_camera = 2131690183;
	    public static final int button_buy_adv_computer = 2131690185;
	    public static final int button_select = 2131690175;

	    /**
	     * The two progress values 2131689492 and 2131689493 continue with split_action_bar
	     * (2131689494) and up (2131689495), both declared far below.
	     */
	    public static final int progress_circular = 2131689492;
	    public static final int progress_horizontal = 2131689493;

	    /**
	     * normal (2131689498) sits between listMode (2131689497) and tabMode (2131689499). Those
	     * three plus disableHome, homeAsUp, none, showCustom, showHome, showTitle and useLogo
	     * cover 2131689497 through 2131689506.
	     */
	    public static final int normal = 2131689498;

	    public static final int edit_query = 2131689644;
	    /**
	     * add is 2131689512. With multiply, screen, src_atop, src_in, src_over and wrap_content
	     * declared later, it forms the run 2131689512 through 2131689518.
	     */
	    public static final int add = 2131689512;
	    public static final int button_buy_nitrox_computer = 2131690186;
	    public static final int button_buy_tech = 2131690182;
	    public static final int button_buy_basic_computer = 2131690184;
	    public static final int txt_loginwarning = 2131690176;
	    public static final int button_buy = 2131689733;

	    public static final int txt_current_license = 2131690179;
	    public static final int txt_logged_in_as = 2131690178;
	    public static final int root_computerdetails = 2131689729;
	    public static final int txt_promotext = 2131689682;

	    public static final int button_login = 2131689735;

	    public static final int img_logo = 2131689674;
	    /**
	     * The fifteen lines from root_login to layout_logo hold consecutive values 2131690104
	     * through 2131690118 in listing order. The run stops at layout_buttons, whose 2131690037
	     * is far lower, and layout_main resumes at 2131690120.
	     */
	    public static final int root_login = 2131690104;
	    public static final int txt_pitch = 2131690105;
	    public static final int txt_title = 2131690106;
	    public static final int layout_username = 2131690107;
	    public static final int txt_username = 2131690108;
	    public static final int edit_username = 2131690109;
	    public static final int layout_password = 2131690110;
	    public static final int txt_password = 2131690111;
	    public static final int edit_password = 2131690112;
	    public static final int button_forgot_password = 2131690113;
	    public static final int button_register = 2131690114;
	    public static final int layout_padi = 2131690115;
	    public static final int txt_padi = 2131690116;
	    public static final int button_padi = 2131690117;
	    public static final int layout_logo = 2131690118;
	    public static final int layout_buttons = 2131690037;
	    public static final int layout_main = 2131690120;
	    /**
	     * The four img_logo entries hold consecutive values 2131690067 through 2131690070,
	     * matching their listing order.
	     */
	    public static final int img_logo_one = 2131690067;
	    public static final int img_logo_two = 2131690068;
	    public static final int img_logo_three = 2131690069;
	    public static final int img_logo_four = 2131690070;

	    public static final int img_powerdby_logo = 2131690156;
	    /**
	     * The firstname, lastname, email, password_confirm and tos entries span 2131690187 through
	     * 2131690199. They are interleaved with unrelated lines such as info, radio, line1 and
	     * line3. edit_email is the exception, outside that span.
	     */
	    public static final int edit_firstname = 2131690189;
	    public static final int info = 2131690154;
	    public static final int txt_firstname = 2131690188;
	    public static final int layout_firstname = 2131690187;
	    public static final int layout_lastname = 2131690190;
	    public static final int edit_lastname = 2131690192;
	    public static final int layout_email = 2131690193;
	    public static final int txt_lastname = 2131690191;
	    public static final int txt_email = 2131690194;
	    /**
	     * This value, 2131689816, is one above lbl_instructions (2131689815) rather than inside
	     * the 2131690187 to 2131690199 span held by the neighbouring registration names.
	     */
	    public static final int edit_email = 2131689816;
	    public static final int layout_password_confirm = 2131690195;
	    public static final int txt_password_confirm = 2131690196;
	    public static final int radio = 2131689635;
	    public static final int line1 = 2131690151;
	    public static final int edit_password_confirm = 2131690197;
	    public static final int chk_accept_tos = 2131690198;
	    public static final int line3 = 2131690153;
	    public static final int txt_view_tos = 2131690199;
	    public static final int button_about = 2131690157;

	    /**
	     * From here to the end, entries are sorted by name, but values are not. action_bar is
	     * 2131689642, action_bar_container is 2131689641 and action_bar_root is 2131689637.
	     */
	    public static final int action_bar = 2131689642;
	    public static final int action_bar_container = 2131689641;
	    public static final int action_bar_root = 2131689637;
	    public static final int action_bar_spinner = 2131689473;
	    public static final int action_bar_subtitle = 2131689610;
	    public static final int action_bar_title = 2131689609;
	    public static final int action_context_bar = 2131689643;
	    public static final int action_menu_divider = 2131689474;
	    public static final int action_menu_presenter = 2131689475;
	    public static final int action_mode_bar = 2131689639;
	    public static final int action_mode_bar_stub = 2131689638;
	    public static final int action_mode_close_button = 2131689611;
	    public static final int activity_chooser_view_content = 2131689612;
	    public static final int alertTitle = 2131689624;
	    public static final int always = 2131689561;
	    public static final int beginning = 2131689554;
	    public static final int bottom = 2131689520;
	    public static final int buttonPanel = 2131689619;
	    public static final int checkbox = 2131689633;
	    public static final int collapseActionView = 2131689562;
	    public static final int contentPanel = 2131689625;
	    public static final int custom = 2131689631;
	    public static final int customPanel = 2131689630;
	    public static final int decor_content_parent = 2131689640;
	    public static final int default_activity_button = 2131689615;
	    public static final int disableHome = 2131689500;
	    public static final int end = 2131689524;
	    public static final int expand_activities_button = 2131689613;
	    public static final int expanded_menu = 2131689632;
	    public static final int home = 2131689490;
	    public static final int homeAsUp = 2131689501;
	    public static final int icon = 2131689617;
	    public static final int ifRoom = 2131689563;
	    public static final int image = 2131689614;
	    public static final int lbl_instructions = 2131689815;
	    public static final int listMode = 2131689497;
	    public static final int list_item = 2131689616;
	    public static final int middle = 2131689555;
	    public static final int multiply = 2131689513;
	    public static final int never = 2131689564;
	    public static final int none = 2131689502;
	    public static final int parentPanel = 2131689621;
	    public static final int screen = 2131689514;
	    public static final int scrollIndicatorDown = 2131689629;
	    public static final int scrollIndicatorUp = 2131689626;
	    public static final int scrollView = 2131689627;
	    public static final int search_badge = 2131689646;
	    public static final int search_bar = 2131689645;
	    public static final int search_button = 2131689647;
	    public static final int search_close_btn = 2131689652;
	    public static final int search_edit_frame = 2131689648;
	    public static final int search_go_btn = 2131689654;
	    public static final int search_mag_icon = 2131689649;
	    public static final int search_plate = 2131689650;
	    public static final int search_src_text = 2131689651;
	    public static final int search_voice_btn = 2131689655;
	    public static final int select_dialog_listview = 2131689656;
	    public static final int shortcut = 2131689634;
	    public static final int showCustom = 2131689503;
	    public static final int showHome = 2131689504;
	    public static final int showTitle = 2131689505;
	    public static final int spacer = 2131689620;
	    public static final int split_action_bar = 2131689494;
	    public static final int src_atop = 2131689515;
	    public static final int src_in = 2131689516;
	    public static final int src_over = 2131689517;
	    public static final int submenuarrow = 2131689636;
	    public static final int submit_area = 2131689653;
	    public static final int tabMode = 2131689499;
	    public static final int text2 = 2131689549;
	    public static final int textSpacerNoButtons = 2131689628;
	    public static final int time = 2131689802;
	    public static final int title = 2131689618;
	    public static final int title_template = 2131689623;
	    public static final int top = 2131689529;
	    public static final int topPanel = 2131689622;
	    /**
	     * This value, 2131690177, falls inside the purchase run that starts at img_purchaseitem,
	     * even though the line sits among the alphabetically sorted entries.
	     */
	    public static final int txt_betanotice = 2131690177;
	    public static final int up = 2131689495;
	    public static final int useLogo = 2131689506;
	    public static final int withText = 2131689565;
	    public static final int wrap_content = 2131689518;
    }
}
