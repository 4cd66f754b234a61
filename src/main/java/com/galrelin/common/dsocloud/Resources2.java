/*
 * Holds named int values in five static nested classes, xml, id, string, layout and menu, whose
 * names match Android's resource kinds. Callers read a value by qualifying it, as in
 * Resources2.string.accept, and no class here has methods or mutable state. Most fields are
 * constant variables, which Java copies into each class that reads them. The other 65 are blank
 * finals set in their nested class's static block, so reading one is a real field access that
 * first runs that block. Each nested class keeps its values in its own numeric band, and no two
 * bands overlap.
 */
package com.galrelin.common.dsocloud;

/**
 * The nested classes are static, so each one is initialized on its own: reading
 * Resources2.id.button_cancel runs id's static block and leaves string, layout, xml and menu
 * untouched. Every value lies between 2130903040 (layout.abc_action_bar_title_item) and 2131755022
 * (menu.menu_site_search). All are therefore positive and more than 15 million below
 * Integer.MAX_VALUE (2147483647), so adding a small offset to one, as in the index arithmetic
 * described further down, cannot overflow.
 */
public final class Resources2 {
	/**
	 * Values here run from 2131099648 to 2131099658, the band between layout and string. The two
	 * lowest, 2131099648 and 2131099649, belong to the blank finals dso_loading_data and
	 * dso_request_fields. The constant variables therefore start at pref_filter_options with
	 * 2131099650.
	 */
	public static final class xml {
		public static final int pref_filter_options = 2131099650;
		public static final int prefs_bluebuddy_device_settings = 2131099651;
		public static final int prefs_dcbuddy_device_settings = 2131099652;
		public static final int prefs_device_manager = 2131099653;
		public static final int prefs_product_registration = 2131099654;
		/**
		 * settings_gear_set (2131099656) and settings_gear_sets (2131099657) differ by one
		 * trailing letter in name and by 1 in value. Both are plain ints, so writing one where the
		 * other was meant still compiles and silently yields the neighbouring number.
		 */
		public static final int settings_gear_set = 2131099656;
		public static final int settings_gear_sets = 2131099657;
		public static final int settings_plan_dive = 2131099658;
		/**
		 * Declared without an initializer, this is a blank final that the static block below must
		 * assign exactly once; the class does not compile if that assignment is absent or
		 * repeated. Because its value is not a constant expression, it cannot appear as a switch
		 * case label, as an annotation element value or in the initializer of another constant
		 * variable. Callers read it from the field at run time rather than carrying 2131099649 in
		 * their own class files.
		 */
		public static final int dso_request_fields;
		/**
		 * The first read of this field or of dso_request_fields from another class triggers xml's
		 * initialization, which sets both of them; reading only a constant variable such as
		 * prefs_device_manager does not. A new number written in the static block therefore
		 * reaches callers without recompiling them. By contrast, changing an initialized value
		 * such as settings_plan_dive (2131099658) takes effect in a caller only once that caller
		 * is recompiled.
		 */
		public static final int dso_loading_data;

		static {
			// The two assignments follow the alphabetical order of the field names, and neither
			// reads another field, so their order has no effect on the result.
			dso_loading_data = 2131099648;
			dso_request_fields = 2131099649;
		}
	}
    /**
     * Values here span 2131689472 (action_bar_activity_content) to 2131690267
     * (item_style_terrain). Fields are listed by name, not by value, so neighbours in the source
     * are often far apart: FrameLayout1 is 2131689965 while LinearLayout1 on the next line is
     * 2131689874. Twenty-three fields are blank finals assigned in the static block at the end;
     * every other field here is a constant variable.
     */
    public static final class id {
        public static final int FrameLayout1 = 2131689965;
        public static final int LinearLayout1 = 2131689874;
        public static final int action0 = 2131690146;
        public static final int action_bar = 2131689642;
        /**
         * This is the smallest id value. The run 2131689472 to 2131689496 holds this field,
         * action_bar_spinner, the cast_button_type_ and cast_featurehighlight_ ids, home, up and
         * view_offset_helper, among others. The remaining action_bar_ names sit far above it, from
         * action_bar_title (2131689609) to action_bar (2131689642), so a range check on the
         * action_bar_ prefix cannot use a single interval.
         */
        public static final int action_bar_activity_content = 2131689472;
        public static final int action_bar_container = 2131689641;
        public static final int action_bar_root = 2131689637;
        public static final int action_bar_spinner = 2131689473;
        public static final int action_bar_subtitle = 2131689610;
        public static final int action_bar_title = 2131689609;
        public static final int action_context_bar = 2131689643;
        public static final int action_divider = 2131690150;
        public static final int action_menu_divider = 2131689474;
        public static final int action_menu_presenter = 2131689475;
        /**
         * action_mode_bar_stub (2131689638) is one below action_mode_bar (2131689639), the reverse
         * of their listing order, and action_bar_root (2131689637) sits just below both.
         */
        public static final int action_mode_bar = 2131689639;
        public static final int action_mode_bar_stub = 2131689638;
        public static final int action_mode_close_button = 2131689611;
        public static final int activity_chooser_view_content = 2131689612;
        public static final int ad_container = 2131689699;
        public static final int ad_in_progress_label = 2131689701;
        public static final int ad_label = 2131689700;
        /**
         * id.add is 2131689512 while string.add is 2131230858. Both are ints, so using one where
         * the other was meant compiles and passes the wrong number. The same holds for other names
         * present in two classes, such as empty (id 2131689847, string 2131231078), test (id
         * 2131689586, string 2131231665) and button_about (id 2131690157, string 2131230905).
         */
        public static final int add = 2131689512;
        public static final int adjust_height = 2131689556;
        public static final int adjust_width = 2131689557;
        public static final int alertTitle = 2131689624;
        public static final int all = 2131689536;
        public static final int always = 2131689561;
        public static final int android_pay = 2131689606;
        public static final int android_pay_dark = 2131689597;
        public static final int android_pay_light = 2131689598;
        public static final int android_pay_light_with_border = 2131689599;
        public static final int audio_empty_message = 2131689727;
        public static final int audio_list_view = 2131689725;
        public static final int auto = 2131689519;
        public static final int back_button = 2131690167;
        public static final int background_image_view = 2131689696;
        public static final int background_place_holder_image_view = 2131689698;
        public static final int beginning = 2131689554;
        public static final int book_now = 2131689590;
        public static final int border = 2131689806;
        public static final int bottom = 2131689520;
        public static final int btn_bt_toggle = 2131690020;
        /**
         * btn_cancel (2131690072) and btn_ok (2131690073) lie between layout_applycancel
         * (2131690071) and layout_okcancel (2131690074), with btn_rateme at 2131690075 and
         * layout_savecancel at 2131690076. They are unrelated by value to button_cancel, a
         * separate field set to 2131689693 in the static block.
         */
        public static final int btn_cancel = 2131690072;
        public static final int btn_computer = 2131689970;
        public static final int btn_gen_icon = 2131689882;
        public static final int btn_icon = 2131690024;
        public static final int btn_master_reset = 2131690015;
        public static final int btn_minus = 2131689812;
        public static final int btn_nitrobars = 2131689969;
        public static final int btn_ok = 2131690073;
        public static final int btn_plus = 2131689814;
        public static final int btn_rateme = 2131690075;
        public static final int btn_recover = 2131690013;
        public static final int btn_scan = 2131690018;
        public static final int btn_start_autodive = 2131689840;
        public static final int btn_zoomcontrol = 2131689967;
        public static final int button = 2131689716;
        public static final int buttonPanel = 2131689619;
        /**
         * The four numbered buttons are not evenly spaced: button_0 is 2131689710, button_1
         * 2131689711, button_2 2131689713 and button_3 2131689714, because
         * button_play_pause_toggle holds 2131689712. Computing button_0 + n gives the right id
         * only for n = 0 or 1; for n = 2 it gives the play/pause id.
         */
        public static final int button_0 = 2131689710;
        public static final int button_1 = 2131689711;
        public static final int button_2 = 2131689713;
        public static final int button_3 = 2131689714;
        public static final int button_about = 2131690157;
        public static final int button_bar = 2131690166;
        public static final int button_buy = 2131689733;
        public static final int button_buy_adv_camera = 2131690183;
        public static final int button_buy_adv_computer = 2131690185;
        public static final int button_buy_advanced = 2131690180;
        public static final int button_buy_basic_computer = 2131690184;
        public static final int button_buy_nitrox = 2131690181;
        public static final int button_buy_nitrox_computer = 2131690186;
        public static final int button_buy_tech = 2131690182;
        /**
         * Blank final that receives 2131689693 in the static block. By value this places it
         * between view_spacer (2131689692) and button_save (2131689694), even though it is
         * declared among the button_ names. It is the only static-block value in id below
         * 2131689825.
         */
        public static final int button_cancel;
        public static final int button_clear = 2131689691;
        public static final int button_comment = 2131689959;
        /**
         * Set to 2131690062, the highest of the button fields assigned in the static block;
         * button_force gets 2131690061 and button_skip 2131690060, so value order runs opposite to
         * name order. With edit_default_value_field (2131690059) and the label_ and
         * layout_log_info fields assigned below, they fill the run 2131690049 to 2131690062.
         * Within that run, only label_message_2 (2131690057) and label_default_value (2131690058)
         * are constant variables.
         */
        public static final int button_default;
        public static final int button_export = 2131689978;
        public static final int button_force;
        public static final int button_forgot_password = 2131690113;
        public static final int button_gallery_add = 2131689955;
        public static final int button_gallery_timeline = 2131689954;
        public static final int button_load_gear = 2131689943;
        public static final int button_login = 2131689735;
        public static final int button_padi = 2131690117;
        public static final int button_play_pause_toggle = 2131689712;
        public static final int button_register = 2131690114;
        public static final int button_save = 2131689694;
        public static final int button_save_local = 2131689973;
        public static final int button_save_remote = 2131689974;
        public static final int button_search = 2131690044;
        public static final int button_select = 2131690175;
        public static final int button_select_site = 2131690038;
        public static final int button_share = 2131689975;
        public static final int button_signature = 2131689964;
        public static final int button_skip;
        public static final int buyButton = 2131689587;
        public static final int buy_now = 2131689591;
        public static final int buy_with = 2131689592;
        public static final int buy_with_google = 2131689593;
        public static final int cancel_action = 2131690147;
        /**
         * The nine cast_button_type_ ids fill the unbroken run 2131689476 to 2131689484 in name
         * order. cast_button_type_closed_caption + k therefore reaches each of them for k from 0
         * to 8; for example, k = 4 gives 2131689480, cast_button_type_mute_toggle.
         */
        public static final int cast_button_type_closed_caption = 2131689476;
        public static final int cast_button_type_custom = 2131689477;
        public static final int cast_button_type_empty = 2131689478;
        public static final int cast_button_type_forward_30_seconds = 2131689479;
        public static final int cast_button_type_mute_toggle = 2131689480;
        public static final int cast_button_type_play_pause_toggle = 2131689481;
        public static final int cast_button_type_rewind_30_seconds = 2131689482;
        public static final int cast_button_type_skip_next = 2131689483;
        public static final int cast_button_type_skip_previous = 2131689484;
        public static final int cast_featurehighlight_help_text_body_view = 2131689485;
        public static final int cast_featurehighlight_help_text_header_view = 2131689486;
        public static final int cast_featurehighlight_view = 2131689487;
        public static final int cast_notification_id = 2131689488;
        public static final int center = 2131689521;
        public static final int center_horizontal = 2131689522;
        public static final int center_vertical = 2131689523;
        public static final int check_all_none = 2131689977;
        public static final int checkbox = 2131689633;
        public static final int chk_accept_tos = 2131690198;
        public static final int chk_selected = 2131690088;
        public static final int chk_suppress = 2131689836;
        public static final int chronometer = 2131690152;
        public static final int classic = 2131689600;
        public static final int clip_horizontal = 2131689532;
        public static final int clip_vertical = 2131689533;
        public static final int cmb_module = 2131689798;
        public static final int cmb_profile_conservatism = 2131689917;
        public static final int cmb_section = 2131689800;
        public static final int collapseActionView = 2131689562;
        /**
         * The com_facebook_ ids fall between 2131689759 (com_facebook_picker_list_view) and
         * 2131689779 (com_facebook_usersettingsfragment_login_button). picker_subtitle, whose name
         * lacks the prefix, holds 2131689774 inside that span. A range test over these 21 values
         * therefore also accepts picker_subtitle, while a test on the name prefix would not.
         */
        public static final int com_facebook_login_activity_progress_bar = 2131689761;
        public static final int com_facebook_picker_activity_circle = 2131689760;
        public static final int com_facebook_picker_checkbox = 2131689763;
        public static final int com_facebook_picker_checkbox_stub = 2131689767;
        public static final int com_facebook_picker_divider = 2131689771;
        public static final int com_facebook_picker_done_button = 2131689770;
        public static final int com_facebook_picker_image = 2131689764;
        public static final int com_facebook_picker_list_section_header = 2131689768;
        public static final int com_facebook_picker_list_view = 2131689759;
        public static final int com_facebook_picker_profile_pic_stub = 2131689765;
        public static final int com_facebook_picker_row_activity_circle = 2131689762;
        public static final int com_facebook_picker_search_text = 2131689776;
        public static final int com_facebook_picker_title = 2131689766;
        public static final int com_facebook_picker_title_bar = 2131689773;
        public static final int com_facebook_picker_title_bar_stub = 2131689772;
        public static final int com_facebook_picker_top_bar = 2131689769;
        public static final int com_facebook_search_bar_view = 2131689775;
        public static final int com_facebook_usersettingsfragment_login_button = 2131689779;
        public static final int com_facebook_usersettingsfragment_logo_image = 2131689777;
        public static final int com_facebook_usersettingsfragment_profile_name = 2131689778;
        public static final int contact = 2131689551;
        public static final int container_all = 2131689717;
        public static final int container_current = 2131689718;
        public static final int content = 2131689686;
        public static final int contentPanel = 2131689625;
        public static final int controllers = 2131689697;
        public static final int crash_reporting_present = 2131689489;
        public static final int custom = 2131689631;
        public static final int customPanel = 2131689630;
        public static final int dark = 2131689538;
        public static final int date = 2131689801;
        public static final int decor_content_parent = 2131689640;
        public static final int default_activity_button = 2131689615;
        public static final int demote_common_words = 2131689570;
        public static final int demote_rfc822_hostnames = 2131689571;
        public static final int design_bottom_sheet = 2131689787;
        public static final int design_menu_item_action_area = 2131689794;
        public static final int design_menu_item_action_area_stub = 2131689793;
        public static final int design_menu_item_text = 2131689792;
        public static final int design_navigation_view = 2131689791;
        public static final int disableHome = 2131689500;
        public static final int donate_with = 2131689594;
        public static final int donate_with_google = 2131689595;
        public static final int drawer = 2131689687;
        public static final int drawer_layout = 2131689685;
        /**
         * Blank final set to 2131690059, directly above label_default_value (2131690058), which is
         * a constant variable. The two are one apart in value, but only label_default_value is
         * copied into readers at compile time; this one is read from the field after id is
         * initialized.
         */
        public static final int edit_default_value_field;
        public static final int edit_email = 2131689816;
        public static final int edit_firstname = 2131690189;
        public static final int edit_lastname = 2131690192;
        public static final int edit_name = 2131689823;
        public static final int edit_password = 2131690112;
        public static final int edit_password_confirm = 2131690197;
        public static final int edit_query = 2131689644;
        public static final int edit_username = 2131690109;
        public static final int elements = 2131689807;
        public static final int email = 2131689552;
        public static final int empty = 2131689847;
        public static final int end = 2131689524;
        public static final int end_padder = 2131690155;
        public static final int end_text = 2131689706;
        public static final int enterAlways = 2131689507;
        public static final int enterAlwaysCollapsed = 2131689508;
        public static final int exitUntilCollapsed = 2131689509;
        public static final int expand_activities_button = 2131689613;
        public static final int expanded_controller_layout = 2131689695;
        public static final int expanded_menu = 2131689632;
        public static final int fill = 2131689534;
        public static final int fill_horizontal = 2131689535;
        public static final int fill_vertical = 2131689525;
        public static final int fixed = 2131689579;
        /**
         * Assigned 2131689834 in the static block, one below frag_submit_group (2131689835), which
         * is a constant variable. The run 2131689825 to 2131689834 holds only static-block fields
         * except progressBar2 at 2131689831. Of those ten values, only 2131689831 can serve as a
         * case label.
         */
        public static final int frag_submit_default;
        public static final int frag_submit_group = 2131689835;
        public static final int fragment_scan = 2131690017;
        public static final int gal_timeline = 2131689972;
        public static final int google_wallet_classic = 2131689601;
        public static final int google_wallet_grayscale = 2131689602;
        public static final int google_wallet_monochrome = 2131689603;
        public static final int grayscale = 2131689604;
        public static final int grid_gallery = 2131689953;
        public static final int grp_source = 2131690224;
        public static final int header_start = 2131689803;
        public static final int holo_dark = 2131689581;
        public static final int holo_light = 2131689582;
        public static final int home = 2131689490;
        public static final int homeAsUp = 2131689501;
        public static final int html = 2131689566;
        public static final int hybrid = 2131689558;
        public static final int icon = 2131689617;
        public static final int icon_only = 2131689576;
        public static final int icon_uri = 2131689541;
        public static final int icon_view = 2131689719;
        public static final int ifRoom = 2131689563;
        public static final int image = 2131689614;
        public static final int image_expand = 2131689810;
        public static final int image_graph_background = 2131689875;
        public static final int image_graph_foreground = 2131689876;
        public static final int img_collapsed = 2131690047;
        public static final int img_computericon = 2131689781;
        public static final int img_data = 2131689968;
        public static final int img_expanded = 2131690043;
        public static final int img_graph = 2131689966;
        public static final int img_icon = 2131690083;
        public static final int img_icon_expand = 2131689743;
        public static final int img_logo = 2131689674;
        /**
         * The numbered logos are consecutive by number, not by name: one 2131690067, two
         * 2131690068, three 2131690069, four 2131690070. img_logo_one + (k − 1) therefore gives
         * logo k for k from 1 to 4, although the declarations list four first and two last.
         */
        public static final int img_logo_four = 2131690070;
        public static final int img_logo_one = 2131690067;
        public static final int img_logo_three = 2131690069;
        public static final int img_logo_two = 2131690068;
        public static final int img_photo = 2131690098;
        public static final int img_powerdby_logo = 2131690156;
        public static final int img_profile = 2131690096;
        public static final int img_purchaseitem = 2131690172;
        public static final int img_ribbon = 2131690090;
        public static final int index_entity_types = 2131689572;
        public static final int info = 2131690154;
        public static final int instant_message = 2131689553;
        public static final int intent_action = 2131689542;
        public static final int intent_activity = 2131689543;
        public static final int intent_data = 2131689544;
        public static final int intent_data_id = 2131689545;
        public static final int intent_extra_data = 2131689546;
        /**
         * item_source_all, item_source_local and item_source_remote are 2131690260, 2131690261 and
         * 2131690262, right after menuitem_sitesearch_source (2131690259). The string class has
         * menu_sites_source_all, _local and _remote at 2131231387, 2131231388 and 2131231389 in
         * the same order. Subtracting 2131690260 and adding 2131231387 thus lands on the string
         * with the same suffix; for example, 2131690262 maps to 2131231389.
         */
        public static final int item_source_all = 2131690260;
        public static final int item_source_local = 2131690261;
        public static final int item_source_remote = 2131690262;
        /**
         * By value, the style items run normal 2131690264, satellite 2131690265, hybrid
         * 2131690266, terrain 2131690267, right after menuitem_sitesearch_style (2131690263). The
         * strings menu_site_search_style_ are instead in name order: hybrid 2131231382, normal
         * 2131231383, satellite 2131231384, terrain 2131231385. The offset that works for
         * item_source_ fails here: item_style_hybrid − 2131690264 is 2, which on the string side
         * is the satellite entry.
         */
        public static final int item_style_hybrid = 2131690266;
        public static final int item_style_normal = 2131690264;
        public static final int item_style_satellite = 2131690265;
        public static final int item_style_terrain = 2131690267;
        public static final int item_touch_helper_previous_elevation = 2131689491;
        public static final int label = 2131690021;
        public static final int label_2 = 2131690022;
        public static final int label_default_value = 2131690058;
        /**
         * label_device_name, label_device_uid and label_device_user_id receive 2131690054,
         * 2131690055 and 2131690056, which are consecutive and in name order, so label_device_name
         * + 2 equals label_device_user_id. This holds only once id's static block has finished;
         * code running inside that block before these assignments would read 0.
         */
        public static final int label_device_name;
        public static final int label_device_uid;
        public static final int label_device_user_id;
        /**
         * label_log_date is 2131690053 and label_log_number 2131690052, so value order here is the
         * reverse of name order. layout_log_info (2131690051) lies just below both.
         */
        public static final int label_log_date;
        public static final int label_log_number;
        /**
         * Set to 2131689825, one above label_log_submission_done (2131689824), which is a constant
         * variable. The error labels follow by value in the order already 2131689826, group
         * 2131689827, diver_id 2131689828, ruleset 2131689829, other 2131689830. That differs from
         * the name order of the declarations, and the plain errors label sits further up at
         * 2131689833.
         */
        public static final int label_log_submission_count;
        public static final int label_log_submission_done = 2131689824;
        public static final int label_log_submission_errors;
        public static final int label_log_submission_errors_already;
        public static final int label_log_submission_errors_diver_id;
        public static final int label_log_submission_errors_group;
        public static final int label_log_submission_errors_other;
        public static final int label_log_submission_errors_ruleset;
        /**
         * Holds 2131689832 after the static block runs. progressBar2 (2131689831) lies between it
         * and label_log_submission_errors_other (2131689830), so the submission labels do not form
         * one unbroken run.
         */
        public static final int label_log_submission_progress;
        /**
         * label_message_1 is a blank final set to 2131690049, while label_message_2 is the
         * constant variable 2131690057. The two numbered labels are eight apart, so neither can be
         * derived from the other by adding 1.
         */
        public static final int label_message_1;
        public static final int label_message_2 = 2131690057;
        /**
         * Set to 2131690050, between label_message_1 (2131690049) and layout_log_info
         * (2131690051). These three lowest values of the 2131690049–2131690062 run all come from
         * the static block.
         */
        public static final int label_missing_field;
        public static final int label_number = 2131689813;
        public static final int label_rescan = 2131690019;
        public static final int label_siteName = 2131689808;
        public static final int large = 2131689607;
        public static final int large_icon_uri = 2131689547;
        public static final int layout_airmix = 2131690201;
        public static final int layout_applycancel = 2131690071;
        public static final int layout_appname = 2131689657;
        /**
         * layout_autolog_start (2131689837) is followed by lbl_paragraph_one, lbl_paragraph_two
         * and btn_start_autodive at 2131689838 to 2131689840, and then by this field at
         * 2131689841. lbl_autolog_progress (2131689842) and lbl_depth_value (2131689843) continue
         * the run upward.
         */
        public static final int layout_autolog_progress = 2131689841;
        public static final int layout_autolog_start = 2131689837;
        public static final int layout_buttons = 2131690037;
        public static final int layout_depth = 2131689817;
        public static final int layout_depth_time = 2131690211;
        public static final int layout_details = 2131690029;
        public static final int layout_developer = 2131689669;
        public static final int layout_developer2 = 2131689672;
        public static final int layout_email = 2131690193;
        public static final int layout_extended_info = 2131690220;
        public static final int layout_extended_info_headers = 2131690212;
        public static final int layout_extended_info_lines = 2131690216;
        public static final int layout_firstname = 2131690187;
        public static final int layout_graph = 2131689971;
        public static final int layout_homepage = 2131689666;
        public static final int layout_lastname = 2131690190;
        /**
         * Although its name starts with layout_, this is an id value (2131690051 after
         * initialization) and not a member of the layout class, whose values lie between
         * 2130903040 and 2130903207.
         */
        public static final int layout_log_info;
        public static final int layout_login = 2131689681;
        public static final int layout_logo = 2131690118;
        public static final int layout_main = 2131690120;
        public static final int layout_mainframe = 2131690089;
        public static final int layout_misc_data = 2131690099;
        public static final int layout_okcancel = 2131690074;
        public static final int layout_os = 2131689663;
        public static final int layout_padi = 2131690115;
        public static final int layout_password = 2131690110;
        public static final int layout_password_confirm = 2131690195;
        public static final int layout_pgbholder = 2131690080;
        public static final int layout_pressure = 2131690205;
        public static final int layout_profileframe = 2131690095;
        public static final int layout_root = 2131690023;
        public static final int layout_savecancel = 2131690076;
        public static final int layout_search = 2131690040;
        public static final int layout_search_collapsed = 2131690045;
        public static final int layout_search_expanded = 2131690041;
        public static final int layout_textPart = 2131689738;
        public static final int layout_time = 2131689820;
        public static final int layout_username = 2131690107;
        public static final int layout_version = 2131689660;
        public static final int lbl_addr = 2131690085;
        public static final int lbl_age = 2131690078;
        public static final int lbl_appname_text = 2131689659;
        public static final int lbl_appname_title = 2131689658;
        public static final int lbl_autolog_progress = 2131689842;
        public static final int lbl_collapsed = 2131690046;
        public static final int lbl_comments_title = 2131689956;
        public static final int lbl_conditions_title = 2131689919;
        public static final int lbl_country = 2131690103;
        /**
         * Each count label is followed by its _value id: all 2131689981/2131689982, import
         * 2131689983/2131689984, manual 2131689985/2131689986, plan 2131689987/2131689988, virtual
         * 2131689989/2131689990. So lbl_counts_x_value is lbl_counts_x + 1 for each of the five
         * categories, and stepping by 2 from lbl_counts_all visits the five labels.
         */
        public static final int lbl_counts_all = 2131689981;
        public static final int lbl_counts_all_value = 2131689982;
        public static final int lbl_counts_import = 2131689983;
        public static final int lbl_counts_import_value = 2131689984;
        public static final int lbl_counts_manual = 2131689985;
        public static final int lbl_counts_manual_value = 2131689986;
        public static final int lbl_counts_plan = 2131689987;
        public static final int lbl_counts_plan_value = 2131689988;
        public static final int lbl_counts_virtual = 2131689989;
        public static final int lbl_counts_virtual_value = 2131689990;
        public static final int lbl_date = 2131690097;
        public static final int lbl_datetime = 2131690093;
        public static final int lbl_depth = 2131689818;
        public static final int lbl_depth_value = 2131689843;
        public static final int lbl_details_title = 2131689944;
        public static final int lbl_developer2_text = 2131689673;
        public static final int lbl_developer_text = 2131689671;
        public static final int lbl_developer_title = 2131689670;
        public static final int lbl_dive_counts = 2131689979;
        public static final int lbl_dive_note = 2131690011;
        public static final int lbl_dive_records = 2131690003;
        public static final int lbl_dive_times = 2131689991;
        public static final int lbl_diver_id = 2131690087;
        public static final int lbl_expanded = 2131690042;
        /**
         * For n from 1 to 3, lbl_extn_header is 2131690212 + n, view_extn_line is 2131690216 + n
         * and lbl_extn is 2131690220 + n. Here 2131690212, 2131690216 and 2131690220 are
         * layout_extended_info_headers, layout_extended_info_lines and layout_extended_info. For n
         * = 2 that gives 2131690214, 2131690218 and 2131690222.
         */
        public static final int lbl_ext1 = 2131690221;
        public static final int lbl_ext1_header = 2131690213;
        public static final int lbl_ext2 = 2131690222;
        public static final int lbl_ext2_header = 2131690214;
        public static final int lbl_ext3 = 2131690223;
        public static final int lbl_ext3_header = 2131690215;
        public static final int lbl_gallery_title = 2131689951;
        public static final int lbl_gear_title = 2131689924;
        public static final int lbl_homepage_text = 2131689668;
        public static final int lbl_homepage_title = 2131689667;
        public static final int lbl_howto = 2131690016;
        public static final int lbl_instructions = 2131689815;
        public static final int lbl_lastSeen = 2131690086;
        public static final int lbl_legal = 2131689675;
        public static final int lbl_loading = 2131690082;
        public static final int lbl_location = 2131690094;
        public static final int lbl_location_title = 2131689901;
        public static final int lbl_lognumber = 2131690092;
        public static final int lbl_master_reset = 2131690014;
        public static final int lbl_mix = 2131690200;
        public static final int lbl_module = 2131689797;
        public static final int lbl_name = 2131690084;
        public static final int lbl_os_text = 2131689665;
        public static final int lbl_os_title = 2131689664;
        public static final int lbl_owner = 2131690077;
        public static final int lbl_paragraph_one = 2131689838;
        public static final int lbl_paragraph_two = 2131689839;
        public static final int lbl_position = 2131689877;
        public static final int lbl_press = 2131690204;
        public static final int lbl_pressure = 2131690210;
        public static final int lbl_profile_click = 2131689918;
        public static final int lbl_profile_conservatism = 2131689916;
        public static final int lbl_profile_title = 2131689913;
        /**
         * The record fields follow a different pattern from counts and times. For deepest, the
         * label is 2131690005, its value 2131690006 and its title 2131690007; longest follows with
         * 2131690008, 2131690009 and 2131690010. So _value is label + 1 and _title is label + 2,
         * even though _title sorts before _value by name.
         */
        public static final int lbl_records_deepest = 2131690005;
        public static final int lbl_records_deepest_title = 2131690007;
        public static final int lbl_records_deepest_value = 2131690006;
        public static final int lbl_records_longest = 2131690008;
        public static final int lbl_records_longest_title = 2131690010;
        public static final int lbl_records_longest_value = 2131690009;
        public static final int lbl_recover = 2131690012;
        public static final int lbl_rssi = 2131690101;
        public static final int lbl_scientific_title = 2131689906;
        public static final int lbl_section = 2131689799;
        public static final int lbl_signature_title = 2131689961;
        public static final int lbl_size = 2131690208;
        public static final int lbl_state = 2131690102;
        public static final int lbl_summary_title = 2131689889;
        public static final int lbl_temperature = 2131689844;
        public static final int lbl_temperature_value = 2131689845;
        public static final int lbl_text = 2131690079;
        public static final int lbl_time = 2131689821;
        /**
         * The time labels repeat the count pairing 12 values higher: lbl_times_x − lbl_counts_x is
         * 12 for each category. For plan, 2131689999 − 2131689987 = 12, and for virtual,
         * 2131690001 − 2131689989 = 12. Each _value id is again its label + 1.
         */
        public static final int lbl_times_all = 2131689993;
        public static final int lbl_times_all_value = 2131689994;
        public static final int lbl_times_import = 2131689995;
        public static final int lbl_times_import_value = 2131689996;
        public static final int lbl_times_manual = 2131689997;
        public static final int lbl_times_manual_value = 2131689998;
        public static final int lbl_times_plan = 2131689999;
        public static final int lbl_times_plan_value = 2131690000;
        public static final int lbl_times_virtual = 2131690001;
        public static final int lbl_times_virtual_value = 2131690002;
        public static final int lbl_title = 2131690091;
        public static final int lbl_version_text = 2131689662;
        public static final int lbl_version_title = 2131689661;
        public static final int lbl_whats_new = 2131690063;
        public static final int left = 2131689526;
        public static final int light = 2131689539;
        public static final int line1 = 2131690151;
        public static final int line3 = 2131690153;
        public static final int list = 2131689846;
        public static final int listMode = 2131689497;
        public static final int list_comments = 2131689960;
        public static final int list_item = 2131689616;
        public static final int list_items = 2131689976;
        public static final int list_sites = 2131690048;
        public static final int live_stream_indicator = 2131689707;
        public static final int live_stream_seek_bar = 2131689709;
        public static final int loading_indicator = 2131689702;
        public static final int logo_only = 2131689596;
        public static final int map_location = 2131690039;
        public static final int match_global_nicknames = 2131689573;
        public static final int match_parent = 2131689589;
        public static final int media_actions = 2131690149;
        public static final int menuitem_add = 2131690246;
        public static final int menuitem_delete_site = 2131690252;
        public static final int menuitem_edit = 2131690242;
        public static final int menuitem_edit_site = 2131690251;
        public static final int menuitem_filter = 2131690245;
        public static final int menuitem_gps_site = 2131690255;
        public static final int menuitem_layers = 2131690243;
        public static final int menuitem_plan = 2131690248;
        public static final int menuitem_remove_site = 2131690253;
        public static final int menuitem_resize = 2131690241;
        public static final int menuitem_save = 2131690249;
        public static final int menuitem_search_site = 2131690254;
        public static final int menuitem_sequence = 2131690244;
        public static final int menuitem_share_log = 2131690250;
        public static final int menuitem_sitesearch_map = 2131690257;
        public static final int menuitem_sitesearch_new = 2131690258;
        public static final int menuitem_sitesearch_source = 2131690259;
        public static final int menuitem_sitesearch_style = 2131690263;
        public static final int menuitem_sitesearch_text = 2131690256;
        /**
         * Set to 2131690232 in the static block. It is the only menuitem_ field assigned there;
         * the other menuitem_ ids are constant variables from 2131690240 (menuitem_unpair_all) to
         * 2131690263 (menuitem_sitesearch_style). Despite the name, it is an id value with no
         * numeric tie to the menu class, whose values begin at 2131755009.
         */
        public static final int menuitem_submit;
        public static final int menuitem_unpair_all = 2131690240;
        public static final int middle = 2131689555;
        public static final int mini = 2131689540;
        public static final int monochrome = 2131689605;
        /**
         * The mr_ ids span 2131690121 (mr_chooser_list) to 2131690145 (mr_group_expand_collapse),
         * but volume_item_container, whose name lacks the prefix, holds 2131690138 inside that
         * span. A range test over these values therefore also accepts volume_item_container.
         */
        public static final int mr_art = 2131690132;
        public static final int mr_chooser_list = 2131690121;
        public static final int mr_chooser_route_desc = 2131690124;
        public static final int mr_chooser_route_icon = 2131690122;
        public static final int mr_chooser_route_name = 2131690123;
        public static final int mr_close = 2131690129;
        public static final int mr_control_divider = 2131690135;
        public static final int mr_control_play_pause = 2131690141;
        public static final int mr_control_subtitle = 2131690144;
        public static final int mr_control_title = 2131690143;
        public static final int mr_control_title_container = 2131690142;
        public static final int mr_custom_control = 2131690130;
        public static final int mr_default_control = 2131690131;
        public static final int mr_dialog_area = 2131690126;
        public static final int mr_expandable_area = 2131690125;
        public static final int mr_group_expand_collapse = 2131690145;
        public static final int mr_media_main_control = 2131690133;
        public static final int mr_name = 2131690128;
        public static final int mr_playback_control = 2131690134;
        public static final int mr_title_bar = 2131690127;
        public static final int mr_volume_control = 2131690136;
        public static final int mr_volume_group_list = 2131690137;
        public static final int mr_volume_item_icon = 2131690139;
        public static final int mr_volume_slider = 2131690140;
        public static final int multiply = 2131689513;
        public static final int navigation_header_container = 2131689790;
        public static final int never = 2131689564;
        public static final int next_button = 2131690169;
        public static final int none = 2131689502;
        public static final int normal = 2131689498;
        public static final int omnibox_title_section = 2131689574;
        public static final int omnibox_url_section = 2131689575;
        public static final int parallax = 2131689530;
        public static final int parentPanel = 2131689621;
        public static final int pgb_spinner = 2131690081;
        public static final int pick_time = 2131689822;
        public static final int picker_end = 2131689805;
        public static final int picker_number = 2131689811;
        public static final int picker_start = 2131689804;
        public static final int picker_subtitle = 2131689774;
        public static final int pin = 2131689531;
        /**
         * The place_autocomplete_ ids occupy 2131690158 to 2131690165, but not in name order. By
         * value they run search_button, search_input, clear_button, separator, powered_by_google,
         * progress, prediction_primary_text, prediction_secondary_text. So clear_button
         * (2131690160) is two above search_button, not below it.
         */
        public static final int place_autocomplete_clear_button = 2131690160;
        public static final int place_autocomplete_powered_by_google = 2131690162;
        public static final int place_autocomplete_prediction_primary_text = 2131690164;
        public static final int place_autocomplete_prediction_secondary_text = 2131690165;
        public static final int place_autocomplete_progress = 2131690163;
        public static final int place_autocomplete_search_button = 2131690158;
        public static final int place_autocomplete_search_input = 2131690159;
        public static final int place_autocomplete_separator = 2131690161;
        public static final int plain = 2131689567;
        public static final int production = 2131689583;
        public static final int progressBar = 2131689722;
        /**
         * progressBar (2131689722), progressBar1 (2131690170) and progressBar2 (2131689831) bear
         * no numeric relation to the digit in their names; progressBar1 is the largest of the
         * three. progress_circular (2131689492) and progress_horizontal (2131689493) form a
         * separate adjacent pair in the low band.
         */
        public static final int progressBar1 = 2131690170;
        public static final int progressBar2 = 2131689831;
        public static final int progress_circular = 2131689492;
        public static final int progress_horizontal = 2131689493;
        public static final int radio = 2131689635;
        public static final int ratebar_site_rating = 2131690028;
        public static final int rating_siteRating = 2131689809;
        /**
         * grp_source is 2131690224 and its two radio ids follow directly, at 2131690225 (local)
         * and 2131690226 (remote). grp_source + 1 and grp_source + 2 therefore give those two ids.
         */
        public static final int rdo_source_local = 2131690225;
        public static final int rdo_source_remote = 2131690226;
        public static final int rfc822 = 2131689568;
        public static final int right = 2131689527;
        public static final int root = 2131689676;
        public static final int root_classlist_view = 2131689736;
        public static final int root_computerdetails = 2131689729;
        public static final int root_computerlist_view = 2131689780;
        public static final int root_login = 2131690104;
        public static final int root_navigation = 2131689796;
        public static final int row_city = 2131690030;
        public static final int row_cond_temp_air = 2131689923;
        public static final int row_cond_temp_water = 2131689922;
        public static final int row_cond_vis = 2131689921;
        public static final int row_conservatism = 2131689915;
        public static final int row_country = 2131690027;
        public static final int row_county = 2131690031;
        public static final int row_description = 2131690036;
        public static final int row_det_buddy = 2131689946;
        public static final int row_det_group = 2131689949;
        public static final int row_det_id = 2131689950;
        public static final int row_det_incident = 2131689948;
        public static final int row_det_notes = 2131689947;
        public static final int row_elevation = 2131690035;
        public static final int row_gear_bcd_brand = 2131689937;
        public static final int row_gear_bcd_type = 2131689936;
        public static final int row_gear_exposure_brand = 2131689941;
        public static final int row_gear_exposure_form = 2131689940;
        public static final int row_gear_exposure_thickness = 2131689939;
        public static final int row_gear_exposure_type = 2131689938;
        /**
         * The ten tank rows are consecutive: row_gear_tank_0 is 2131689926 and row_gear_tank_9 is
         * 2131689935, so row_gear_tank_0 + i gives row i for i from 0 to 9; i = 3 gives
         * 2131689929. For i = 10 the sum is 2131689936, which is row_gear_bcd_type, so an index
         * outside 0 to 9 silently selects an unrelated row.
         */
        public static final int row_gear_tank_0 = 2131689926;
        public static final int row_gear_tank_1 = 2131689927;
        public static final int row_gear_tank_2 = 2131689928;
        public static final int row_gear_tank_3 = 2131689929;
        public static final int row_gear_tank_4 = 2131689930;
        public static final int row_gear_tank_5 = 2131689931;
        public static final int row_gear_tank_6 = 2131689932;
        public static final int row_gear_tank_7 = 2131689933;
        public static final int row_gear_tank_8 = 2131689934;
        public static final int row_gear_tank_9 = 2131689935;
        public static final int row_gear_weights = 2131689942;
        public static final int row_gen_device = 2131689886;
        public static final int row_gen_diver = 2131689884;
        public static final int row_gen_number = 2131689887;
        public static final int row_gen_priv = 2131689888;
        public static final int row_gen_title = 2131689885;
        public static final int row_lat = 2131690033;
        public static final int row_long = 2131690032;
        public static final int row_maxdepth = 2131690034;
        public static final int row_scientific_environment = 2131689912;
        public static final int row_scientific_gas = 2131689910;
        public static final int row_scientific_mode = 2131689909;
        public static final int row_scientific_planning = 2131689911;
        public static final int row_scientific_prupose = 2131689908;
        public static final int row_site_country = 2131689905;
        public static final int row_site_state = 2131689904;
        public static final int row_site_title = 2131689903;
        public static final int row_state = 2131690026;
        /**
         * The summary rows are numbered neither by name nor in declaration order. By value they
         * run date 2131689891, starttime 2131689892, endtime 2131689893, bottomtime 2131689894,
         * maxdep 2131689895, avgdep 2131689896, watertemp 2131689897, surfaceint 2131689898,
         * airtype 2131689899, sac 2131689900. Sorting them by id therefore puts airtype ninth,
         * although it is declared first.
         */
        public static final int row_sum_airtype = 2131689899;
        public static final int row_sum_avgdep = 2131689896;
        public static final int row_sum_bottomtime = 2131689894;
        public static final int row_sum_date = 2131689891;
        public static final int row_sum_endtime = 2131689893;
        public static final int row_sum_maxdep = 2131689895;
        public static final int row_sum_sac = 2131689900;
        public static final int row_sum_starttime = 2131689892;
        public static final int row_sum_surfaceint = 2131689898;
        public static final int row_sum_watertemp = 2131689897;
        public static final int row_title = 2131690025;
        public static final int sandbox = 2131689584;
        public static final int satellite = 2131689559;
        public static final int screen = 2131689514;
        public static final int scroll = 2131689510;
        public static final int scrollIndicatorDown = 2131689629;
        public static final int scrollIndicatorUp = 2131689626;
        /**
         * scrollView (2131689627) and scroll_view (2131689878) are distinct fields whose names
         * differ only by case and an underscore. They are 251 apart, and using one for the other
         * compiles. By value, scrollView sits between scrollIndicatorUp (2131689626) and
         * scrollIndicatorDown (2131689629).
         */
        public static final int scrollView = 2131689627;
        public static final int scroll_view = 2131689878;
        public static final int scrollable = 2131689580;
        public static final int scrolling_child_view = 2131689879;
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
        public static final int section_comments = 2131689957;
        public static final int section_conditions = 2131689920;
        public static final int section_counts = 2131689980;
        public static final int section_details = 2131689945;
        public static final int section_gallery = 2131689952;
        public static final int section_gear = 2131689925;
        public static final int section_general = 2131689880;
        public static final int section_general_fields = 2131689883;
        public static final int section_general_horiz = 2131689881;
        public static final int section_location = 2131689902;
        public static final int section_profile = 2131689914;
        public static final int section_records = 2131690004;
        public static final int section_scientific = 2131689907;
        public static final int section_signature = 2131689962;
        public static final int section_summary = 2131689890;
        public static final int section_times = 2131689992;
        public static final int seek_bar = 2131689708;
        public static final int seek_bar_controls = 2131689704;
        public static final int select_dialog_listview = 2131689656;
        public static final int selectionDetails = 2131689588;
        public static final int seperator = 2131690100;
        public static final int shortcut = 2131689634;
        public static final int showCustom = 2131689503;
        public static final int showHome = 2131689504;
        public static final int showTitle = 2131689505;
        public static final int sign_preview = 2131689690;
        public static final int sign_signature = 2131689963;
        public static final int skip_button = 2131690168;
        public static final int slide = 2131689537;
        public static final int small = 2131689608;
        public static final int snackbar_action = 2131689789;
        public static final int snackbar_text = 2131689788;
        public static final int snap = 2131689511;
        public static final int spacer = 2131689620;
        public static final int spin_tanksize = 2131690209;
        public static final int split_action_bar = 2131689494;
        public static final int src_atop = 2131689515;
        public static final int src_in = 2131689516;
        public static final int src_over = 2131689517;
        public static final int standard = 2131689577;
        public static final int start = 2131689528;
        public static final int start_text = 2131689705;
        public static final int status_bar_latest_event_content = 2131690148;
        public static final int status_text = 2131689703;
        public static final int strict_sandbox = 2131689585;
        public static final int submenuarrow = 2131689636;
        public static final int submit_area = 2131689653;
        public static final int subtitle_view = 2131689721;
        public static final int tabMode = 2131689499;
        public static final int tab_host = 2131689723;
        public static final int tabs = 2131689689;
        public static final int terrain = 2131689560;
        public static final int test = 2131689586;
        /**
         * text is 2131689728, far from text1 (2131689548) and text2 (2131689549). Those two are
         * adjacent, so text1 + 1 equals text2, while text is 179 above text2.
         */
        public static final int text = 2131689728;
        public static final int text1 = 2131689548;
        public static final int text2 = 2131689549;
        public static final int textSpacerNoButtons = 2131689628;
        public static final int textTitle = 2131689715;
        public static final int textView1 = 2131690171;
        public static final int text_empty_message = 2131689726;
        public static final int text_input_password_toggle = 2131689795;
        public static final int text_list_view = 2131689724;
        public static final int text_none = 2131689678;
        public static final int thing_proto = 2131689550;
        public static final int time = 2131689802;
        public static final int title = 2131689618;
        public static final int title_template = 2131689623;
        public static final int title_view = 2131689720;
        public static final int toolbar = 2131689688;
        public static final int top = 2131689529;
        public static final int topPanel = 2131689622;
        public static final int touch_outside = 2131689786;
        public static final int txt_betanotice = 2131690177;
        public static final int txt_comment_box = 2131689958;
        public static final int txt_computerexipration = 2131689785;
        public static final int txt_computermanufacturer = 2131689783;
        public static final int txt_computername = 2131689782;
        public static final int txt_computerprice = 2131689784;
        public static final int txt_current_license = 2131690179;
        public static final int txt_depth = 2131689819;
        public static final int txt_email = 2131690194;
        public static final int txt_expiration = 2131690174;
        public static final int txt_firstname = 2131690188;
        public static final int txt_hemix = 2131690203;
        public static final int txt_item_name = 2131690173;
        public static final int txt_lastname = 2131690191;
        public static final int txt_logged_in_as = 2131690178;
        public static final int txt_loginwarning = 2131690176;
        public static final int txt_o2mix = 2131690202;
        public static final int txt_padi = 2131690116;
        public static final int txt_password = 2131690111;
        public static final int txt_password_confirm = 2131690196;
        public static final int txt_pend = 2131690207;
        public static final int txt_pitch = 2131690105;
        public static final int txt_promotext = 2131689682;
        public static final int txt_pstart = 2131690206;
        public static final int txt_title = 2131690106;
        public static final int txt_username = 2131690108;
        public static final int txt_view_tos = 2131690199;
        public static final int up = 2131689495;
        public static final int url = 2131689569;
        public static final int useLogo = 2131689506;
        public static final int view_ext1_line = 2131690217;
        public static final int view_ext2_line = 2131690218;
        public static final int view_ext3_line = 2131690219;
        public static final int view_offset_helper = 2131689496;
        public static final int view_spacer = 2131689692;
        public static final int volume_item_container = 2131690138;
        public static final int wide = 2131689578;
        public static final int withText = 2131689565;
        public static final int wrap_content = 2131689518;

        static {
            // The 23 assignments follow the alphabetical order of the field names, not their
            // values, and none reads another field, so reordering them changes nothing. The block
            // runs once, on the first access from another class to one of these blank finals. Code
            // that reads a field of id from within the block before that field's assignment sees
            // 0.
            button_cancel = 2131689693;
            button_default = 2131690062;
            button_force = 2131690061;
            button_skip = 2131690060;
            edit_default_value_field = 2131690059;
            frag_submit_default = 2131689834;
            label_device_name = 2131690054;
            label_device_uid = 2131690055;
            label_device_user_id = 2131690056;
            label_log_date = 2131690053;
            label_log_number = 2131690052;
            // Apart from menuitem_submit, the block writes three value areas: button_cancel alone
            // at 2131689693; the eight label_log_submission_ fields plus frag_submit_default
            // between 2131689825 and 2131689834; and the device, log, message, default-value and
            // remaining button_ fields between 2131690049 and 2131690062. menuitem_submit adds a
            // fourth isolated value, 2131690232.
            label_log_submission_count = 2131689825;
            label_log_submission_errors = 2131689833;
            label_log_submission_errors_already = 2131689826;
            label_log_submission_errors_diver_id = 2131689828;
            label_log_submission_errors_group = 2131689827;
            label_log_submission_errors_other = 2131689830;
            label_log_submission_errors_ruleset = 2131689829;
            label_log_submission_progress = 2131689832;
            label_message_1 = 2131690049;
            label_missing_field = 2131690050;
            layout_log_info = 2131690051;
            menuitem_submit = 2131690232;
        }
    }

    /**
     * String values span 2131230720 (abc_action_bar_home_description) to 2131231738
     * (value_row_format_error), between the xml and id bands. Thirty-five fields are blank finals
     * set in the static block at the end; the rest are constant variables. As in id, fields are
     * listed by name: abc_capital_on (2131230729), for instance, is followed in the source by
     * abc_font_family_body_1_material (2131230842).
     */
    public static final class string {
        /**
         * Values 2131230720 through 2131230853 all go to names starting with abc_, cast_, common_,
         * mr_, place_autocomplete_ or com_facebook_, or to search_menu_title,
         * status_bar_notification_info_overflow and wallet_buy_button_place_holder. Every other
         * name here, starting with accept at 2131230854, has a higher value.
         */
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
         * The twelve abc_font_family_ strings take 2131230842 to 2131230853 in name order, while
         * the other abc_ strings sit at 2131230720 to 2131230738. A range test on 2131230720 to
         * 2131230738 therefore misses the font-family entries.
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
        public static final int accept = 2131230854;
        public static final int acquiring = 2131230855;
        public static final int action_submit = 2131230857;
        public static final int add = 2131230858;
        public static final int app_dev = 2131230859;
        public static final int app_dev_link = 2131230860;
        public static final int app_homepage_link = 2131230861;
        public static final int app_homepage_name = 2131230862;
        public static final int app_legal = 2131230864;
        public static final int app_name = 2131230865;
        public static final int app_supportedos = 2131230866;
        public static final int app_version = 2131230867;
        public static final int app_whats_new = 2131230868;
        public static final int appbar_scrolling_view_behavior = 2131230869;
        public static final int apply = 2131230870;
        public static final int array_conservatism_conserv = 2131230871;
        public static final int array_conservatism_lib = 2131230872;
        public static final int array_conservatism_moderate = 2131230873;
        /**
         * array_filter_log_owners_ all, friend, me and user run from 2131230874 to 2131230877. The
         * button_rdo_ strings with similar suffixes are alllogs 2131230934, friendslogs
         * 2131230935, mylogs 2131230936 and userlogs 2131230944. The first three are 60 above
         * their array entry, but userlogs is 67 above array_filter_log_owners_user, because the
         * button_rdo_sort names sort between mylogs and userlogs.
         */
        public static final int array_filter_log_owners_all = 2131230874;
        public static final int array_filter_log_owners_friend = 2131230875;
        public static final int array_filter_log_owners_me = 2131230876;
        public static final int array_filter_log_owners_user = 2131230877;
        public static final int array_filter_log_sources_all = 2131230878;
        public static final int array_filter_log_sources_divepal = 2131230879;
        public static final int array_filter_log_sources_local = 2131230880;
        public static final int array_filter_log_types_all = 2131230881;
        public static final int array_filter_log_types_all_hideprof = 2131230882;
        public static final int array_filter_log_types_imported = 2131230883;
        public static final int array_filter_log_types_manual = 2131230884;
        public static final int array_filter_log_types_plan = 2131230885;
        public static final int array_filter_log_types_virtual = 2131230886;
        public static final int array_filter_log_types_web = 2131230887;
        public static final int array_order_by_date = 2131230888;
        public static final int array_order_by_loc = 2131230889;
        public static final int array_order_by_name = 2131230890;
        public static final int array_order_by_owner = 2131230891;
        public static final int array_order_by_type = 2131230892;
        public static final int array_order_method_asc = 2131230893;
        public static final int array_order_method_desc = 2131230894;
        public static final int back_button_label = 2131230895;
        public static final int batt_status_critical = 2131230896;
        public static final int batt_status_low = 2131230897;
        public static final int batt_status_ok = 2131230898;
        public static final int billing_purchaseapproved = 2131230899;
        public static final int bottom_sheet_behavior = 2131230900;
        public static final int btn_default_value_cancel = 2131230901;
        public static final int btn_default_value_default = 2131230902;
        public static final int btn_default_value_force = 2131230903;
        public static final int btn_default_value_skip = 2131230904;
        public static final int button_about = 2131230905;
        public static final int button_autodive_start = 2131230906;
        public static final int button_close_drawer = 2131230909;
        public static final int button_comment = 2131230910;
        public static final int button_edit_continue = 2131230919;
        public static final int button_forgot_password = 2131230921;
        public static final int button_gallery_add = 2131230922;
        public static final int button_gallery_timeline = 2131230923;
        public static final int button_load_gear = 2131230924;
        public static final int button_login = 2131230925;
        public static final int button_minus = 2131230926;
        public static final int button_open_drawer = 2131230929;
        public static final int button_padi = 2131230930;
        public static final int button_plus = 2131230931;
        public static final int button_rate_me = 2131230933;
        public static final int button_rdo_alllogs = 2131230934;
        public static final int button_rdo_friendslogs = 2131230935;
        public static final int button_rdo_mylogs = 2131230936;
        /**
         * The button_rdo_sort strings mix directions and fields in name order: asc 2131230937,
         * date 2131230938, desc 2131230939, location 2131230940, name 2131230941, owner
         * 2131230942, type 2131230943. array_order_by_ (2131230888 to 2131230892) and
         * array_order_method_ (2131230893, 2131230894) keep them apart. So array_order_by_date +
         * 50 is button_rdo_sortdate, but array_order_by_loc + 50 is button_rdo_sortdesc.
         */
        public static final int button_rdo_sortasc = 2131230937;
        public static final int button_rdo_sortdate = 2131230938;
        public static final int button_rdo_sortdesc = 2131230939;
        public static final int button_rdo_sortlocation = 2131230940;
        public static final int button_rdo_sortname = 2131230941;
        public static final int button_rdo_sortowner = 2131230942;
        public static final int button_rdo_sorttype = 2131230943;
        public static final int button_rdo_userlogs = 2131230944;
        public static final int button_register = 2131230946;
        public static final int button_rescan = 2131230948;
        public static final int button_reset_master = 2131230949;
        public static final int button_reset_restore = 2131230950;
        public static final int button_save = 2131230951;
        public static final int button_save_local = 2131230952;
        public static final int button_save_remote = 2131230953;
        public static final int button_save_share = 2131230954;
        public static final int button_search = 2131230955;
        public static final int button_select = 2131230956;
        public static final int button_select_site = 2131230957;
        public static final int button_selected = 2131230958;
        public static final int button_signature = 2131230959;
        public static final int button_viewprofile = 2131230962;
        public static final int cast_ad_label = 2131230739;
        public static final int cast_casting_to_device = 2131230740;
        public static final int cast_closed_captions = 2131230741;
        public static final int cast_closed_captions_unavailable = 2131230742;
        public static final int cast_disconnect = 2131230743;
        public static final int cast_expanded_controller_ad_in_progress = 2131230744;
        public static final int cast_expanded_controller_background_image = 2131230745;
        public static final int cast_expanded_controller_live_stream_indicator = 2131230746;
        public static final int cast_expanded_controller_loading = 2131230747;
        public static final int cast_expanded_controller_skip_ad_label = 2131230748;
        public static final int cast_forward = 2131230749;
        public static final int cast_forward_10 = 2131230750;
        public static final int cast_forward_30 = 2131230751;
        public static final int cast_intro_overlay_button_text = 2131230752;
        /**
         * cast_invalid_stream_duration_text (2131230963) and cast_invalid_stream_position_text
         * (2131230964) lie well above the other cast_ strings, which run from 2131230739 to
         * 2131230775. Instead they sit next to character_counter_pattern (2131230965).
         */
        public static final int cast_invalid_stream_duration_text = 2131230963;
        public static final int cast_invalid_stream_position_text = 2131230964;
        public static final int cast_mute = 2131230753;
        public static final int cast_notification_connected_message = 2131230754;
        public static final int cast_notification_connecting_message = 2131230755;
        public static final int cast_notification_disconnect = 2131230756;
        public static final int cast_pause = 2131230757;
        public static final int cast_play = 2131230758;
        public static final int cast_rewind = 2131230759;
        public static final int cast_rewind_10 = 2131230760;
        public static final int cast_rewind_30 = 2131230761;
        public static final int cast_seek_bar = 2131230762;
        public static final int cast_skip_next = 2131230763;
        public static final int cast_skip_prev = 2131230764;
        public static final int cast_stop = 2131230765;
        public static final int cast_stop_live_stream = 2131230766;
        public static final int cast_tracks_chooser_dialog_audio = 2131230767;
        public static final int cast_tracks_chooser_dialog_cancel = 2131230768;
        public static final int cast_tracks_chooser_dialog_default_track_name = 2131230769;
        public static final int cast_tracks_chooser_dialog_no_audio_tracks = 2131230770;
        public static final int cast_tracks_chooser_dialog_no_text_tracks = 2131230771;
        public static final int cast_tracks_chooser_dialog_none = 2131230772;
        public static final int cast_tracks_chooser_dialog_ok = 2131230773;
        public static final int cast_tracks_chooser_dialog_subtitles = 2131230774;
        public static final int cast_unmute = 2131230775;
        public static final int character_counter_pattern = 2131230965;
        public static final int clear = 2131230978;
        public static final int com_facebook_choose_friends = 2131230817;
        public static final int com_facebook_dialogloginactivity_ok_button = 2131230818;
        public static final int com_facebook_internet_permission_error_message = 2131230819;
        public static final int com_facebook_internet_permission_error_title = 2131230820;
        public static final int com_facebook_loading = 2131230821;
        public static final int com_facebook_loginview_cancel_action = 2131230822;
        public static final int com_facebook_loginview_log_in_button = 2131230823;
        public static final int com_facebook_loginview_log_out_action = 2131230824;
        public static final int com_facebook_loginview_log_out_button = 2131230825;
        public static final int com_facebook_loginview_logged_in_as = 2131230826;
        public static final int com_facebook_loginview_logged_in_using_facebook = 2131230827;
        public static final int com_facebook_logo_content_description = 2131230828;
        public static final int com_facebook_nearby = 2131230829;
        public static final int com_facebook_picker_done_button_text = 2131230830;
        public static final int com_facebook_placepicker_subtitle_catetory_only_format = 2131230831;
        public static final int com_facebook_placepicker_subtitle_format = 2131230832;
        public static final int com_facebook_placepicker_subtitle_were_here_only_format = 2131230833;
        public static final int com_facebook_requesterror_password_changed = 2131230834;
        public static final int com_facebook_requesterror_permissions = 2131230835;
        public static final int com_facebook_requesterror_reconnect = 2131230836;
        public static final int com_facebook_requesterror_relogin = 2131230837;
        public static final int com_facebook_requesterror_web_login = 2131230838;
        public static final int com_facebook_usersettingsfragment_log_in_button = 2131230839;
        public static final int com_facebook_usersettingsfragment_logged_in = 2131230840;
        public static final int com_facebook_usersettingsfragment_not_logged_in = 2131230841;
        public static final int combo_loading = 2131230979;
        public static final int common_google_play_services_enable_button = 2131230776;
        public static final int common_google_play_services_enable_text = 2131230777;
        public static final int common_google_play_services_enable_title = 2131230778;
        public static final int common_google_play_services_install_button = 2131230779;
        public static final int common_google_play_services_install_text_phone = 2131230780;
        public static final int common_google_play_services_install_text_tablet = 2131230781;
        public static final int common_google_play_services_install_title = 2131230782;
        public static final int common_google_play_services_notification_ticker = 2131230783;
        public static final int common_google_play_services_unknown_issue = 2131230784;
        public static final int common_google_play_services_unsupported_text = 2131230785;
        public static final int common_google_play_services_unsupported_title = 2131230786;
        public static final int common_google_play_services_update_button = 2131230787;
        public static final int common_google_play_services_update_text = 2131230788;
        public static final int common_google_play_services_update_title = 2131230789;
        public static final int common_google_play_services_updating_text = 2131230790;
        public static final int common_google_play_services_updating_title = 2131230791;
        public static final int common_google_play_services_wear_update_text = 2131230792;
        public static final int common_open_on_phone = 2131230793;
        public static final int common_signin_button_text = 2131230794;
        public static final int common_signin_button_text_long = 2131230795;
        public static final int computer_buyfor_notavail = 2131230980;
        public static final int computer_buyfor_short_notavail = 2131230981;
        public static final int computer_expires_buynow = 2131230982;
        public static final int computer_expires_never = 2131230983;
        /**
         * Blank final assigned 2131230984, between computer_expires_never (2131230983) and
         * connection_text_connecting (2131230985). connecting and connection_text_connecting are
         * separate fields one apart, and only the latter is a constant variable.
         */
        public static final int connecting;
        public static final int connection_text_connecting = 2131230985;
        public static final int content_logo = 2131230988;
        public static final int contextmenu_gallery_iconify = 2131230990;
        public static final int contextmenu_gallery_remove = 2131230991;
        public static final int contextmenu_gallery_title = 2131230992;
        public static final int contextmenu_log_remove_local = 2131230993;
        public static final int contextmenu_log_remove_remote = 2131230994;
        public static final int contextmenu_log_sync = 2131230995;
        public static final int contextmenu_log_title = 2131230996;
        public static final int create_calendar_message = 2131230997;
        public static final int create_calendar_title = 2131230998;
        public static final int debug_menu_ad_information = 2131230999;
        public static final int debug_menu_creative_preview = 2131231000;
        public static final int debug_menu_title = 2131231001;
        public static final int debug_menu_troubleshooting = 2131231002;
        public static final int decline = 2131231003;
        public static final int delete = 2131231005;
        public static final int dialog_auto_login_failed_update = 2131231006;
        public static final int dialog_confirm_delete_title = 2131231007;
        public static final int dialog_confirm_deleteall = 2131231008;
        public static final int dialog_confirm_deletelocal = 2131231009;
        public static final int dialog_confirm_deleterange = 2131231010;
        public static final int dialog_confirm_deletesynced = 2131231011;
        public static final int dialog_confirm_unpair_all_message = 2131231012;
        public static final int dialog_confirm_unpair_all_yes = 2131231013;
        public static final int dialog_confirm_unpair_one = 2131231014;
        public static final int dialog_confirm_unpair_one_message = 2131231015;
        public static final int dialog_confirm_unpair_one_yes = 2131231016;
        public static final int dialog_confirm_unpair_title = 2131231017;
        /**
         * The seven conflict strings from here through dialog_conflictconfirm_upload_message
         * receive 2131231018 to 2131231024 from the static block. That fills exactly the values
         * between dialog_confirm_unpair_title (2131231017) and dialog_connect_passkey_instructions
         * (2131231025). Value order matches name order: button_get 2131231018, button_send
         * 2131231019, message 2131231020, title 2131231021.
         */
        public static final int dialog_conflict_button_get;
        public static final int dialog_conflict_button_send;
        public static final int dialog_conflict_message;
        public static final int dialog_conflict_title;
        /**
         * download_message is 2131231022, title 2131231023 and upload_message 2131231024. Because
         * all three are blank finals, choosing among them has to use comparisons at run time; a
         * switch with these fields as case labels does not compile.
         */
        public static final int dialog_conflictconfirm_download_message;
        public static final int dialog_conflictconfirm_title;
        public static final int dialog_conflictconfirm_upload_message;
        public static final int dialog_connect_passkey_instructions = 2131231025;
        public static final int dialog_connect_passkey_title = 2131231026;
        public static final int dialog_custom_suppress = 2131231031;
        public static final int dialog_delete_local_message = 2131231032;
        public static final int dialog_delete_remote_message = 2131231033;
        public static final int dialog_delete_site = 2131231034;
        public static final int dialog_delete_title = 2131231035;
        public static final int dialog_diagnostic_message = 2131231036;
        public static final int dialog_diagnostic_message_inprogress = 2131231037;
        public static final int dialog_diagnostic_title = 2131231038;
        public static final int dialog_edit_profile_depth_imperial = 2131231039;
        public static final int dialog_edit_profile_depth_metric = 2131231040;
        public static final int dialog_edit_profile_invaliddepth = 2131231041;
        public static final int dialog_edit_profile_invalidtime = 2131231042;
        public static final int dialog_edit_profile_time = 2131231043;
        public static final int dialog_edit_profile_title = 2131231044;
        public static final int dialog_idc_missing_confirm = 2131231045;
        public static final int dialog_idc_missing_deny = 2131231046;
        public static final int dialog_idc_missing_message = 2131231047;
        public static final int dialog_idc_missing_title = 2131231048;
        public static final int dialog_multisubmit_done = 2131231049;
        /**
         * dialog_multisubmit_done (2131231049) is a constant variable, but every multisubmit field
         * after it is a blank final taking 2131231050 to 2131231058 in name order, ending with
         * progress. dialog_plan_title follows at 2131231059. So dialog_multisubmit_done + 1 is
         * done_count, yet only done itself is copied into readers at compile time.
         */
        public static final int dialog_multisubmit_done_count;
        public static final int dialog_multisubmit_errors;
        public static final int dialog_multisubmit_errors_already;
        public static final int dialog_multisubmit_errors_group_access;
        public static final int dialog_multisubmit_errors_no_diver_id;
        public static final int dialog_multisubmit_errors_other;
        /**
         * The error strings here sort ruleset after other, whereas the error labels in id sort
         * ruleset before other by value. Offsets taken from the _already entries therefore
         * disagree: in id, label_log_submission_errors_ruleset −
         * label_log_submission_errors_already is 3. Here, dialog_multisubmit_errors_ruleset −
         * dialog_multisubmit_errors_already is 4 (2131231056 − 2131231052).
         */
        public static final int dialog_multisubmit_errors_ruleset;
        public static final int dialog_multisubmit_nogroupaccess_message;
        public static final int dialog_multisubmit_progress;
        public static final int dialog_plan_title = 2131231059;
        public static final int dialog_planning_maxpo2_high = 2131231060;
        public static final int dialog_privacy_message = 2131231061;
        public static final int dialog_privacy_title = 2131231062;
        public static final int dialog_rationale_bluetooth_scan = 2131231063;
        public static final int dialog_rationale_disk_access_export = 2131231064;
        public static final int dialog_rationale_disk_access_temp = 2131231065;
        public static final int dialog_rationale_read_phone_id = 2131231066;
        public static final int dialog_reset_master_message = 2131231067;
        public static final int dialog_reset_restore_message = 2131231068;
        public static final int dialog_sequence_title = 2131231069;
        public static final int dialog_simple_site_name_hint = 2131231070;
        public static final int dialog_simple_site_name_instruction = 2131231071;
        public static final int disconnect = 2131231074;
        /**
         * The three dlg_warning_ blank finals receive 2131231075 to 2131231077 in the order
         * default, default_simple, force. That places them between disconnect (2131231074) and
         * empty (2131231078).
         */
        public static final int dlg_warning_default;
        public static final int dlg_warning_default_simple;
        public static final int dlg_warning_force;
        public static final int empty = 2131231078;
        public static final int error_io = 2131231089;
        public static final int error_share_failed_login = 2131231091;
        public static final int facebook_app_id = 2131231094;
        public static final int facebook_login_failed = 2131231095;
        public static final int footer_share_created_by = 2131231096;
        public static final int footer_share_view_online = 2131231097;
        public static final int format_airmix = 2131231098;
        public static final int format_computer_buyfor = 2131231099;
        public static final int format_computer_buyfor_short = 2131231100;
        public static final int format_computer_expires_when = 2131231101;
        /**
         * Unit pairs here are ordered by name, so for depth and elevation the feet entry comes
         * first: format_depth_feet 2131231102 and format_depth_meters 2131231103, then
         * format_elevation_feet 2131231104 and format_elevation_meters 2131231105. The bare
         * format_feet (2131231106) and format_meters (2131231115) are nine apart, because eight
         * other format_ names fall between them alphabetically.
         */
        public static final int format_depth_feet = 2131231102;
        public static final int format_depth_meters = 2131231103;
        public static final int format_elevation_feet = 2131231104;
        public static final int format_elevation_meters = 2131231105;
        public static final int format_feet = 2131231106;
        public static final int format_hms = 2131231107;
        public static final int format_license_buyfor = 2131231108;
        public static final int format_license_buyfor_redeem = 2131231109;
        public static final int format_license_buyfor_short = 2131231110;
        public static final int format_license_buyx_fory = 2131231111;
        public static final int format_license_expires_when = 2131231112;
        public static final int format_license_level = 2131231113;
        public static final int format_license_owner = 2131231114;
        public static final int format_meters = 2131231115;
        public static final int format_minutes = 2131231116;
        public static final int format_partial_pressure = 2131231117;
        /**
         * For pressure, temperature and weight the metric name sorts first: bars 2131231118 and
         * psi 2131231119, cels 2131231125 and faren 2131231126, kg 2131231128 and lbs 2131231129.
         * A rule such as "metric equals imperial plus 1" holds for depth and elevation but gives
         * the wrong string for these three.
         */
        public static final int format_pressure_bars = 2131231118;
        public static final int format_pressure_psi = 2131231119;
        public static final int format_sac_cf = 2131231120;
        public static final int format_sac_lt = 2131231121;
        public static final int format_seconds = 2131231122;
        public static final int format_tank_mix = 2131231123;
        public static final int format_tank_pressure = 2131231124;
        public static final int format_temp_cels = 2131231125;
        public static final int format_temp_faren = 2131231126;
        public static final int format_thickness = 2131231127;
        public static final int format_weight_kg = 2131231128;
        public static final int format_weight_lbs = 2131231129;
        public static final int header_divelog_bcd_brand = 2131231130;
        public static final int header_divelog_bcd_type = 2131231131;
        public static final int header_divelog_comments = 2131231132;
        public static final int header_divelog_cond = 2131231133;
        public static final int header_divelog_cond_temp_air = 2131231134;
        public static final int header_divelog_cond_temp_water = 2131231135;
        public static final int header_divelog_cond_vis = 2131231136;
        public static final int header_divelog_det = 2131231137;
        public static final int header_divelog_det_buddy = 2131231138;
        public static final int header_divelog_det_group = 2131231139;
        public static final int header_divelog_det_id = 2131231140;
        public static final int header_divelog_det_incident = 2131231141;
        public static final int header_divelog_det_notes = 2131231142;
        public static final int header_divelog_exposure_brand = 2131231143;
        public static final int header_divelog_exposure_form = 2131231144;
        public static final int header_divelog_exposure_thickness = 2131231145;
        public static final int header_divelog_exposure_type = 2131231146;
        public static final int header_divelog_gallery = 2131231147;
        public static final int header_divelog_gear = 2131231148;
        public static final int header_divelog_gear_tank = 2131231149;
        public static final int header_divelog_gen = 2131231150;
        public static final int header_divelog_gen_device = 2131231151;
        public static final int header_divelog_gen_divenumber = 2131231152;
        public static final int header_divelog_gen_diver = 2131231153;
        public static final int header_divelog_gen_log = 2131231154;
        public static final int header_divelog_gen_privacy = 2131231155;
        public static final int header_divelog_gen_title = 2131231156;
        public static final int header_divelog_profile = 2131231157;
        public static final int header_divelog_profile_click = 2131231158;
        public static final int header_divelog_profile_conservatism = 2131231159;
        public static final int header_divelog_scientific = 2131231160;
        public static final int header_divelog_scientific_environment = 2131231161;
        public static final int header_divelog_scientific_gas = 2131231162;
        public static final int header_divelog_scientific_mode = 2131231163;
        public static final int header_divelog_scientific_planning = 2131231164;
        public static final int header_divelog_scientific_purpose = 2131231165;
        public static final int header_divelog_signature = 2131231166;
        public static final int header_divelog_site = 2131231167;
        public static final int header_divelog_site_city = 2131231168;
        public static final int header_divelog_site_country = 2131231169;
        public static final int header_divelog_site_county = 2131231170;
        public static final int header_divelog_site_description = 2131231171;
        public static final int header_divelog_site_elevation = 2131231172;
        public static final int header_divelog_site_gps_lat = 2131231173;
        public static final int header_divelog_site_gps_long = 2131231174;
        public static final int header_divelog_site_maxdepth = 2131231175;
        public static final int header_divelog_site_state = 2131231176;
        public static final int header_divelog_site_title = 2131231177;
        public static final int header_divelog_sum = 2131231178;
        public static final int header_divelog_sum_airtype = 2131231179;
        public static final int header_divelog_sum_avgdep = 2131231180;
        public static final int header_divelog_sum_bottomtime = 2131231181;
        public static final int header_divelog_sum_date = 2131231182;
        public static final int header_divelog_sum_endtime = 2131231183;
        public static final int header_divelog_sum_maxdep = 2131231184;
        public static final int header_divelog_sum_sac = 2131231185;
        public static final int header_divelog_sum_starttime = 2131231186;
        public static final int header_divelog_sum_surfaceint = 2131231187;
        public static final int header_divelog_tank_he = 2131231188;
        public static final int header_divelog_tank_mix = 2131231189;
        public static final int header_divelog_tank_o2 = 2131231190;
        public static final int header_divelog_tank_press_imp = 2131231191;
        public static final int header_divelog_tank_press_met = 2131231192;
        public static final int header_divelog_tank_pressure = 2131231193;
        public static final int header_divelog_tank_size = 2131231194;
        public static final int header_divelog_weight_amount = 2131231195;
        public static final int img_content_buddy_type = 2131231196;
        public static final int img_content_expand = 2131231197;
        public static final int img_content_list_expand = 2131231198;
        public static final int img_content_list_icon = 2131231199;
        public static final int img_content_logicon = 2131231200;
        public static final int img_content_reticle = 2131231201;
        public static final int img_content_ribbon = 2131231202;
        public static final int img_logo_galrelin_content = 2131231205;
        public static final int initializing = 2131231206;
        public static final int initializing_is_long = 2131231207;
        /**
         * The age labels take 2131231208 to 2131231213 in alphabetical order: days, hours,
         * minutes, months, now, years. That is not the order of the time spans, so adding 1 to
         * label_commentinfo_age_minutes gives months (2131231211), not hours.
         */
        public static final int label_commentinfo_age_days = 2131231208;
        public static final int label_commentinfo_age_hours = 2131231209;
        public static final int label_commentinfo_age_minutes = 2131231210;
        public static final int label_commentinfo_age_months = 2131231211;
        public static final int label_commentinfo_age_now = 2131231212;
        public static final int label_commentinfo_age_years = 2131231213;
        public static final int label_date_picker_end = 2131231214;
        public static final int label_date_picker_start = 2131231215;
        public static final int label_edit_position_imperial = 2131231216;
        public static final int label_edit_position_metric = 2131231217;
        public static final int label_edit_position_none = 2131231218;
        public static final int label_export = 2131231219;
        public static final int label_export_logbook_instructions = 2131231220;
        public static final int label_export_select_all = 2131231221;
        public static final int label_export_select_none = 2131231222;
        public static final int label_export_select_some = 2131231223;
        public static final int label_info_appname = 2131231224;
        public static final int label_info_developer = 2131231225;
        public static final int label_info_homepage = 2131231226;
        public static final int label_info_os = 2131231227;
        public static final int label_info_version = 2131231228;
        public static final int label_loading = 2131231229;
        public static final int label_logcount_none = 2131231230;
        public static final int label_loginfo_date_none = 2131231234;
        public static final int label_loginfo_location_none = 2131231235;
        public static final int label_loginfo_number = 2131231236;
        public static final int label_loginfo_number_none = 2131231237;
        public static final int label_module = 2131231238;
        public static final int label_promo_dcbuddy = 2131231239;
        public static final int label_promo_placeholder = 2131231240;
        public static final int label_promo_sdc = 2131231241;
        public static final int label_search_collapsed = 2131231242;
        public static final int label_section = 2131231243;
        public static final int label_water_type_fresh = 2131231244;
        public static final int label_water_type_salt = 2131231245;
        public static final int label_what_new = 2131231246;
        public static final int lbl_autodive_description_one = 2131231247;
        public static final int lbl_autodive_description_two = 2131231248;
        public static final int lbl_autolog_in_progress = 2131231249;
        /**
         * lbl_default_value_field_buddys, _gid, _location and lbl_default_value_format_lognum are
         * blank finals receiving 2131231255 to 2131231258; the heading, a constant variable,
         * follows at 2131231259. Then come the blank finals message_1 (2131231260) and
         * message_1_simple (2131231261) and the constant variable message_2 (2131231262).
         * Static-block values and constant variables thus alternate within one lbl_default_value_
         * run.
         */
        public static final int lbl_default_value_field_buddys;
        public static final int lbl_default_value_field_gid;
        public static final int lbl_default_value_field_location;
        public static final int lbl_default_value_format_lognum;
        public static final int lbl_default_value_heading = 2131231259;
        public static final int lbl_default_value_message_1;
        public static final int lbl_default_value_message_1_simple;
        public static final int lbl_default_value_message_2 = 2131231262;
        /**
         * The five mock entries, from mock_devmac to mock_lognum, are constant variables at
         * 2131231263 to 2131231267 in name order. They continue directly after message_2
         * (2131231262).
         */
        public static final int lbl_default_value_mock_devmac = 2131231263;
        public static final int lbl_default_value_mock_devname = 2131231264;
        public static final int lbl_default_value_mock_devuser = 2131231265;
        public static final int lbl_default_value_mock_logdate = 2131231266;
        public static final int lbl_default_value_mock_lognum = 2131231267;
        public static final int lbl_depth = 2131231268;
        public static final int lbl_menu_unpair = 2131231272;
        public static final int lbl_menu_unpair_all = 2131231273;
        public static final int lbl_notify_connected = 2131231274;
        public static final int lbl_notify_data_cootwo_highres = 2131231275;
        public static final int lbl_notify_data_cootwo_lowres = 2131231276;
        public static final int lbl_notify_data_error = 2131231277;
        public static final int lbl_paired_none = 2131231278;
        public static final int lbl_reset_master = 2131231286;
        public static final int lbl_reset_master_howto = 2131231287;
        public static final int lbl_reset_restore = 2131231288;
        public static final int lbl_reset_restore_howto = 2131231289;
        public static final int lbl_scan_adapter_hint = 2131231290;
        public static final int lbl_scan_connected = 2131231291;
        public static final int lbl_scan_connected_2 = 2131231292;
        public static final int lbl_scan_location_services_hint = 2131231293;
        public static final int lbl_scan_permission_hint = 2131231294;
        public static final int lbl_scan_rescan_hint = 2131231295;
        public static final int lbl_temperature = 2131231296;
        /**
         * No single offset links the short license_ names to their license_level_ counterparts.
         * adv 2131231299 and advanced 2131231310 differ by 11, as do advcam and advcomp, but
         * basiccomp 2131231302 and level_basiccomp 2131231314 differ by 12. Even the sign changes:
         * license_nitrox (2131231319) lies above license_level_nitrox (2131231315).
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
        /**
         * The license_level_ strings are consecutive in name order from 2131231310 (advanced) to
         * 2131231318 (tech). A value's position in that run, such as 2131231315 − 2131231310 = 5
         * for nitrox, reflects only its alphabetical rank.
         */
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
        public static final int loading = 2131231323;
        public static final int log_default_title = 2131231324;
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
        public static final int mapmarker_gps_confirmation = 2131231347;
        public static final int mapmarker_gps_title = 2131231348;
        public static final int mapmarker_site_unknown_name = 2131231349;
        public static final int mapmarker_waypoint_ascend = 2131231350;
        public static final int mapmarker_waypoint_descend = 2131231351;
        public static final int mapmarker_waypoint_poi = 2131231352;
        public static final int mapoverlay_selection_snippet = 2131231353;
        public static final int mapoverlay_selection_title = 2131231354;
        public static final int menu_delete = 2131231355;
        public static final int menu_edit = 2131231356;
        public static final int menu_edit_resize = 2131231357;
        public static final int menu_edit_save = 2131231358;
        public static final int menu_filter = 2131231359;
        public static final int menu_layers = 2131231360;
        public static final int menu_log_new = 2131231361;
        public static final int menu_login = 2131231362;
        public static final int menu_logout = 2131231363;
        public static final int menu_plan = 2131231364;
        public static final int menu_save_plan = 2131231365;
        public static final int menu_search = 2131231366;
        public static final int menu_search_site = 2131231367;
        public static final int menu_sequence = 2131231368;
        public static final int menu_settings = 2131231369;
        public static final int menu_share = 2131231370;
        public static final int menu_share_csv = 2131231371;
        public static final int menu_share_dan = 2131231372;
        public static final int menu_share_divepal = 2131231373;
        public static final int menu_share_divepal_sync = 2131231374;
        public static final int menu_share_more = 2131231375;
        public static final int menu_site_gps = 2131231376;
        public static final int menu_site_new = 2131231377;
        public static final int menu_site_remove = 2131231378;
        public static final int menu_site_search_map = 2131231379;
        public static final int menu_site_search_source = 2131231380;
        public static final int menu_site_search_style = 2131231381;
        public static final int menu_site_search_style_hybrid = 2131231382;
        public static final int menu_site_search_style_normal = 2131231383;
        public static final int menu_site_search_style_satellite = 2131231384;
        public static final int menu_site_search_style_terrain = 2131231385;
        public static final int menu_site_search_text = 2131231386;
        public static final int menu_sites_source_all = 2131231387;
        public static final int menu_sites_source_local = 2131231388;
        public static final int menu_sites_source_remote = 2131231389;
        public static final int minus = 2131231390;
        public static final int mr_button_content_description = 2131230796;
        public static final int mr_chooser_searching = 2131230797;
        public static final int mr_chooser_title = 2131230798;
        public static final int mr_controller_album_art = 2131230799;
        public static final int mr_controller_casting_screen = 2131230800;
        public static final int mr_controller_close_description = 2131230801;
        public static final int mr_controller_collapse_group = 2131230802;
        public static final int mr_controller_disconnect = 2131230803;
        public static final int mr_controller_expand_group = 2131230804;
        public static final int mr_controller_no_info_available = 2131230805;
        public static final int mr_controller_no_media_selected = 2131230806;
        public static final int mr_controller_pause = 2131230807;
        public static final int mr_controller_play = 2131230808;
        public static final int mr_controller_stop = 2131230809;
        public static final int mr_system_route_name = 2131230810;
        public static final int mr_user_route_category_name = 2131230811;
        public static final int next_button_label = 2131231400;
        public static final int not_applicable = 2131231401;
        public static final int padi_about = 2131231402;
        public static final int padi_disclaimer = 2131231403;
        public static final int padi_title = 2131231404;
        public static final int place_autocomplete_clear_button = 2131230812;
        public static final int place_autocomplete_search_hint = 2131230813;
        public static final int plus = 2131231405;
        public static final int pref_computer_manufacturer = 2131231422;
        public static final int pref_device_bluebuddy = 2131231423;
        public static final int pref_device_compatabilitymode = 2131231424;
        public static final int pref_device_compatabilitymode_summary_samsung = 2131231425;
        public static final int pref_device_connected_data = 2131231426;
        public static final int pref_device_connected_date = 2131231427;
        public static final int pref_device_connected_date_summary = 2131231428;
        public static final int pref_device_connected_diagnostic = 2131231429;
        public static final int pref_device_connected_emergency = 2131231430;
        public static final int pref_device_connected_info = 2131231431;
        public static final int pref_device_connected_monitor = 2131231432;
        public static final int pref_device_connected_owner = 2131231433;
        public static final int pref_device_connected_private = 2131231434;
        public static final int pref_device_connected_register = 2131231435;
        public static final int pref_device_data_autolog = 2131231436;
        public static final int pref_device_data_interval = 2131231437;
        public static final int pref_device_data_mindepth = 2131231438;
        public static final int pref_device_data_minsi = 2131231439;
        public static final int pref_device_data_mintime = 2131231440;
        public static final int pref_device_date_from = 2131231441;
        public static final int pref_device_date_set = 2131231442;
        public static final int pref_device_dcbuddy = 2131231443;
        public static final int pref_device_disconnected = 2131231444;
        public static final int pref_device_emergency_relationship = 2131231445;
        public static final int pref_device_info_firmware = 2131231446;
        public static final int pref_device_info_hardware = 2131231447;
        public static final int pref_device_info_mfr = 2131231448;
        public static final int pref_device_info_model = 2131231449;
        public static final int pref_device_info_name = 2131231450;
        public static final int pref_device_info_serial = 2131231451;
        public static final int pref_device_info_software = 2131231452;
        public static final int pref_device_info_uid = 2131231453;
        public static final int pref_device_info_upc = 2131231454;
        public static final int pref_device_manage = 2131231455;
        public static final int pref_device_manage_autobatterycheck = 2131231456;
        public static final int pref_device_manage_autodisconnect = 2131231457;
        /**
         * summary_off (2131231458) precedes summary_on (2131231459) because 'f' sorts before 'n',
         * and pref_device_manage_proximity_off (2131231462) precedes _on (2131231463) the same
         * way. So off + 1 equals on for both pairs.
         */
        public static final int pref_device_manage_autodisconnect_summary_off = 2131231458;
        public static final int pref_device_manage_autodisconnect_summary_on = 2131231459;
        public static final int pref_device_manage_disconnect = 2131231460;
        public static final int pref_device_manage_proximity = 2131231461;
        public static final int pref_device_manage_proximity_off = 2131231462;
        public static final int pref_device_manage_proximity_on = 2131231463;
        public static final int pref_device_manage_proximity_range = 2131231464;
        public static final int pref_device_manage_proximity_range_summary = 2131231465;
        public static final int pref_device_manage_reset = 2131231466;
        public static final int pref_device_manage_scan = 2131231467;
        public static final int pref_device_manage_scan_rssi = 2131231468;
        /**
         * For battery, pressure and rssi, the base string, its _summary and its _summary_none sit
         * at base, base + 1 and base + 2; for battery these are 2131231469, 2131231470 and
         * 2131231471. Temperature breaks the pattern with four summaries, cels, cels_none, faren
         * and faren_none, at 2131231479 to 2131231482.
         */
        public static final int pref_device_monitor_battery = 2131231469;
        public static final int pref_device_monitor_battery_summary = 2131231470;
        public static final int pref_device_monitor_battery_summary_none = 2131231471;
        public static final int pref_device_monitor_pressure = 2131231472;
        public static final int pref_device_monitor_pressure_summary = 2131231473;
        public static final int pref_device_monitor_pressure_summary_none = 2131231474;
        public static final int pref_device_monitor_rssi = 2131231475;
        public static final int pref_device_monitor_rssi_summary = 2131231476;
        public static final int pref_device_monitor_rssi_summary_none = 2131231477;
        public static final int pref_device_monitor_temperature = 2131231478;
        public static final int pref_device_monitor_temperature_summary_cels = 2131231479;
        public static final int pref_device_monitor_temperature_summary_cels_none = 2131231480;
        public static final int pref_device_monitor_temperature_summary_faren = 2131231481;
        public static final int pref_device_monitor_temperature_summary_faren_none = 2131231482;
        public static final int pref_device_owner_addr1 = 2131231483;
        public static final int pref_device_owner_addr2 = 2131231484;
        public static final int pref_device_owner_bloodtype = 2131231485;
        public static final int pref_device_owner_cellphone = 2131231486;
        public static final int pref_device_owner_city = 2131231487;
        public static final int pref_device_owner_country = 2131231488;
        public static final int pref_device_owner_firstname = 2131231489;
        public static final int pref_device_owner_homephone = 2131231490;
        public static final int pref_device_owner_hotline = 2131231491;
        public static final int pref_device_owner_insurance = 2131231492;
        public static final int pref_device_owner_lastname = 2131231493;
        public static final int pref_device_owner_note = 2131231494;
        public static final int pref_device_owner_policynr = 2131231495;
        public static final int pref_device_owner_state = 2131231496;
        public static final int pref_device_owner_zip = 2131231497;
        public static final int pref_device_registration = 2131231498;
        public static final int pref_dso_reg_cat_device = 2131231499;
        public static final int pref_dso_reg_cat_organization = 2131231500;
        public static final int pref_dso_reg_cat_personal = 2131231501;
        public static final int pref_dso_reg_device_name = 2131231502;
        public static final int pref_dso_reg_organization_group = 2131231503;
        public static final int pref_dso_reg_organization_org = 2131231504;
        public static final int pref_dso_reg_personal_email = 2131231505;
        public static final int pref_dso_reg_personal_first = 2131231506;
        public static final int pref_dso_reg_personal_last = 2131231507;
        public static final int pref_dso_reg_personal_note = 2131231508;
        public static final int pref_dso_reg_personal_phone = 2131231509;
        public static final int pref_filter_date_after = 2131231510;
        public static final int pref_filter_date_any = 2131231511;
        public static final int pref_filter_date_before = 2131231512;
        public static final int pref_filter_log_types_some = 2131231513;
        public static final int pref_filter_owner = 2131231514;
        public static final int pref_filter_owner_name = 2131231515;
        public static final int pref_filter_source = 2131231516;
        public static final int pref_filter_type = 2131231517;
        public static final int pref_gear_bcd = 2131231518;
        public static final int pref_gear_bcd_model = 2131231519;
        public static final int pref_gear_bcd_type = 2131231520;
        public static final int pref_gear_select_set = 2131231521;
        public static final int pref_gear_setname = 2131231522;
        public static final int pref_gear_suit = 2131231523;
        public static final int pref_gear_suit_brand = 2131231524;
        public static final int pref_gear_suit_form = 2131231525;
        public static final int pref_gear_suit_thickness = 2131231526;
        public static final int pref_gear_suit_type = 2131231527;
        public static final int pref_gear_tank = 2131231528;
        public static final int pref_gear_tank_end = 2131231529;
        public static final int pref_gear_tank_mix = 2131231530;
        public static final int pref_gear_tank_type = 2131231531;
        public static final int pref_gear_weight = 2131231532;
        public static final int pref_group_filter = 2131231533;
        public static final int pref_group_sort = 2131231534;
        /**
         * Blank final assigned 2131231544, just below pref_plan_conservatism (2131231545). It is a
         * separate field from pref_register_summary (2131231585) despite the similar name.
         */
        public static final int pref_nregister_summary;
        public static final int pref_plan_conservatism = 2131231545;
        public static final int pref_plan_gas_mix = 2131231546;
        public static final int pref_plan_max_bot_time = 2131231547;
        public static final int pref_plan_max_depth = 2131231548;
        public static final int pref_plan_max_time = 2131231549;
        public static final int pref_plan_plan_type = 2131231550;
        public static final int pref_plan_plan_type_custom = 2131231551;
        public static final int pref_plan_plan_type_square_depth = 2131231552;
        public static final int pref_plan_plan_type_square_time = 2131231553;
        public static final int pref_plan_start = 2131231554;
        public static final int pref_plan_start_custom = 2131231555;
        public static final int pref_plan_surface_interval = 2131231556;
        /**
         * Set to 2131231557 in the static block, between pref_plan_surface_interval (2131231556)
         * and pref_register_cat_finalize (2131231558). The pref_register_ names after it are
         * constant variables up to pref_register_submit_login (2131231584), and
         * pref_register_summary then takes 2131231585 from the static block.
         */
        public static final int pref_register;
        public static final int pref_register_cat_finalize = 2131231558;
        public static final int pref_register_cat_owner = 2131231559;
        public static final int pref_register_cat_product = 2131231560;
        public static final int pref_register_cat_purchase = 2131231561;
        public static final int pref_register_owner_address = 2131231562;
        public static final int pref_register_owner_city = 2131231563;
        public static final int pref_register_owner_country = 2131231564;
        public static final int pref_register_owner_email = 2131231565;
        public static final int pref_register_owner_first_name = 2131231566;
        public static final int pref_register_owner_last_name = 2131231567;
        public static final int pref_register_owner_state = 2131231568;
        public static final int pref_register_owner_zip = 2131231569;
        public static final int pref_register_product_activation = 2131231570;
        public static final int pref_register_product_name = 2131231571;
        public static final int pref_register_product_uid = 2131231572;
        public static final int pref_register_product_upc = 2131231573;
        public static final int pref_register_purchase_address = 2131231574;
        public static final int pref_register_purchase_city = 2131231575;
        public static final int pref_register_purchase_country = 2131231576;
        public static final int pref_register_purchase_date = 2131231577;
        public static final int pref_register_purchase_name = 2131231578;
        public static final int pref_register_purchase_state = 2131231579;
        public static final int pref_register_purchase_website = 2131231580;
        public static final int pref_register_purchase_zip = 2131231581;
        public static final int pref_register_submit = 2131231582;
        public static final int pref_register_submit_already = 2131231583;
        public static final int pref_register_submit_login = 2131231584;
        public static final int pref_register_summary;
        public static final int pref_sort_direction = 2131231586;
        public static final int pref_sort_orderby = 2131231587;
        /**
         * The gear set strings are ordered by name, so their values run one 2131231593, three
         * 2131231594, two 2131231595. pref_user_gear_set_one + 1 is the "three" string and + 2 the
         * "two" string, so adding a set's number minus one does not reach that set.
         */
        public static final int pref_user_gear_set_one = 2131231593;
        public static final int pref_user_gear_set_three = 2131231594;
        public static final int pref_user_gear_set_two = 2131231595;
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
        public static final int save = 2131231630;
        public static final int scanning = 2131231631;
        public static final int search_menu_title = 2131230814;
        /**
         * share_csv_ and share_dl7_ each have chooser, message and title at consecutive values,
         * and each dl7 entry is exactly 3 above its csv counterpart: share_csv_title is 2131231634
         * and share_dl7_title 2131231637.
         */
        public static final int share_csv_chooser = 2131231632;
        public static final int share_csv_message = 2131231633;
        public static final int share_csv_title = 2131231634;
        public static final int share_dl7_chooser = 2131231635;
        public static final int share_dl7_message = 2131231636;
        public static final int share_dl7_title = 2131231637;
        public static final int skip_button_label = 2131231638;
        /**
         * stats_category_ strings occupy 2131231639 to 2131231645 in name order: all, deepest,
         * import, longest, manual, plan, virtual. In id, counts and times use only all, import,
         * manual, plan and virtual, with deepest and longest under lbl_records_. A category's
         * position therefore differs between the two: import is index 2 here but index 1 among the
         * lbl_counts_ labels.
         */
        public static final int stats_category_all = 2131231639;
        public static final int stats_category_deepest = 2131231640;
        public static final int stats_category_import = 2131231641;
        public static final int stats_category_longest = 2131231642;
        public static final int stats_category_manual = 2131231643;
        public static final int stats_category_plan = 2131231644;
        public static final int stats_category_virtual = 2131231645;
        public static final int stats_footer_localnote = 2131231646;
        public static final int stats_header_counts = 2131231647;
        public static final int stats_header_records = 2131231648;
        public static final int stats_header_times = 2131231649;
        public static final int stats_mock_count = 2131231650;
        public static final int stats_mock_deepest = 2131231651;
        public static final int stats_mock_depth = 2131231652;
        public static final int stats_mock_longest = 2131231653;
        public static final int stats_mock_time = 2131231654;
        public static final int status_bar_notification_info_overflow = 2131230815;
        public static final int store_picture_message = 2131231655;
        public static final int store_picture_title = 2131231656;
        public static final int submit = 2131231657;
        public static final int tab_location = 2131231658;
        public static final int tab_save_log = 2131231659;
        public static final int tab_view_log = 2131231660;
        public static final int tab_view_profile = 2131231661;
        public static final int tagmanager_preview_dialog_button = 2131231662;
        public static final int tagmanager_preview_dialog_message = 2131231663;
        public static final int tagmanager_preview_dialog_title = 2131231664;
        public static final int test = 2131231665;
        public static final int title_my_computers = 2131231672;
        public static final int title_scan = 2131231673;
        public static final int title_scan_rssi = 2131231674;
        public static final int toast_connect = 2131231678;
        public static final int toast_deleteall_compelte = 2131231679;
        public static final int toast_diagnostic_complete = 2131231681;
        public static final int toast_disconnect = 2131231682;
        public static final int toast_error_buddy_service_unavailable = 2131231687;
        public static final int toast_error_edit_site = 2131231688;
        public static final int toast_error_insufficient_license_analysis = 2131231690;
        public static final int toast_error_insufficient_license_plan = 2131231691;
        public static final int toast_error_invalid_bt_device = 2131231692;
        public static final int toast_error_invalid_graph_limits = 2131231693;
        public static final int toast_error_invalid_password = 2131231694;
        public static final int toast_error_invalid_tank = 2131231695;
        public static final int toast_error_invalid_tank_he = 2131231696;
        public static final int toast_error_invalid_tank_mix = 2131231697;
        public static final int toast_error_invalid_tank_o2 = 2131231698;
        public static final int toast_error_invalid_tank_pend = 2131231699;
        public static final int toast_error_invalid_tank_pstart = 2131231700;
        public static final int toast_error_log_nograph = 2131231701;
        public static final int toast_error_login_required = 2131231702;
        public static final int toast_error_maps_unavail = 2131231703;
        public static final int toast_error_no_connection = 2131231704;
        /**
         * Blank final set to 2131231705. It lies between two separate constant variables with
         * near-identical names, toast_error_no_connection (2131231704) and
         * toast_error_noconnection (2131231706), where the underscore alone decides which of the
         * two values a caller gets.
         */
        public static final int toast_error_no_ruleset;
        public static final int toast_error_noconnection = 2131231706;
        public static final int toast_error_noresults = 2131231707;
        public static final int toast_error_registration_already_done = 2131231708;
        public static final int toast_error_registration_field_missing = 2131231709;
        public static final int toast_error_registration_login = 2131231710;
        public static final int toast_error_registration_no_buddy = 2131231711;
        public static final int toast_error_registration_no_owner = 2131231712;
        /**
         * The four toast_error_request_ blank finals take 2131231713 to 2131231716 in name order:
         * cancelled, incomplete, no_device, no_new_logs. That fills the values between
         * toast_error_registration_no_owner (2131231712) and toast_error_saving_local
         * (2131231717).
         */
        public static final int toast_error_request_cancelled;
        public static final int toast_error_request_incomplete;
        public static final int toast_error_request_no_device;
        public static final int toast_error_request_no_new_logs;
        public static final int toast_error_saving_local = 2131231717;
        public static final int toast_error_saving_remote = 2131231718;
        public static final int toast_error_site_notvalid = 2131231719;
        public static final int toast_error_update_googleplay = 2131231720;
        public static final int toast_export_no_selection = 2131231726;
        public static final int toast_license_required = 2131231727;
        public static final int toast_login_cloud = 2131231728;
        public static final int toast_registration_completed = 2131231729;
        /**
         * Blank final set to 2131231730, between toast_registration_completed (2131231729) and
         * toast_saving_success (2131231731). It is the last string assigned in the static block
         * and the highest value assigned there.
         */
        public static final int toast_request_finished;
        public static final int toast_saving_success = 2131231731;
        public static final int toast_share_failed = 2131231732;
        public static final int toast_share_success = 2131231733;
        public static final int toast_share_warning = 2131231734;
        public static final int tos_accept = 2131231735;
        public static final int tos_title = 2131231736;
        public static final int txt_hint_username = 2131231737;
        public static final int value_row_format_error = 2131231738;
        public static final int wallet_buy_button_place_holder = 2131230816;

        static {
            // The 35 assignments run in name order from connecting to toast_request_finished, with
            // values from 2131230984 up to 2131231730. Each value lies between those of its
            // alphabetical neighbours among the constant variables; for example, connecting falls
            // between computer_expires_never and connection_text_connecting. The block only stores
            // numbers, so it has no effect beyond setting these fields.
            connecting = 2131230984;
            dialog_conflict_button_get = 2131231018;
            dialog_conflict_button_send = 2131231019;
            dialog_conflict_message = 2131231020;
            dialog_conflict_title = 2131231021;
            dialog_conflictconfirm_download_message = 2131231022;
            dialog_conflictconfirm_title = 2131231023;
            dialog_conflictconfirm_upload_message = 2131231024;
            dialog_multisubmit_done_count = 2131231050;
            dialog_multisubmit_errors = 2131231051;
            dialog_multisubmit_errors_already = 2131231052;
            dialog_multisubmit_errors_group_access = 2131231053;
            dialog_multisubmit_errors_no_diver_id = 2131231054;
            dialog_multisubmit_errors_other = 2131231055;
            dialog_multisubmit_errors_ruleset = 2131231056;
            dialog_multisubmit_nogroupaccess_message = 2131231057;
            dialog_multisubmit_progress = 2131231058;
            dlg_warning_default = 2131231075;
            dlg_warning_default_simple = 2131231076;
            dlg_warning_force = 2131231077;
            lbl_default_value_field_buddys = 2131231255;
            lbl_default_value_field_gid = 2131231256;
            lbl_default_value_field_location = 2131231257;
            lbl_default_value_format_lognum = 2131231258;
            lbl_default_value_message_1 = 2131231260;
            lbl_default_value_message_1_simple = 2131231261;
            pref_nregister_summary = 2131231544;
            pref_register = 2131231557;
            pref_register_summary = 2131231585;
            toast_error_no_ruleset = 2131231705;
            toast_error_request_cancelled = 2131231713;
            toast_error_request_incomplete = 2131231714;
            toast_error_request_no_device = 2131231715;
            toast_error_request_no_new_logs = 2131231716;
            toast_request_finished = 2131231730;
        }
    }

    /**
     * Layout values are the lowest of the five classes, from 2130903040
     * (abc_action_bar_title_item) to 2130903207 (view_log_source_switch). Four fields, each named
     * dialog_submission_ or fragment_submission_, are blank finals assigned in the static block at
     * the end.
     */
    public static final class layout {
        /**
         * The 26 abc_ layouts fill 2130903040 to 2130903065 without a break, in name order.
         * abc_action_bar_title_item + k therefore reaches each of them for k from 0 to 25, while k
         * = 26 gives 2130903066, activity_info.
         */
        public static final int abc_action_bar_title_item = 2130903040;
        public static final int abc_action_bar_up_container = 2130903041;
        public static final int abc_action_bar_view_list_nav_layout = 2130903042;
        public static final int abc_action_menu_item_layout = 2130903043;
        public static final int abc_action_menu_layout = 2130903044;
        public static final int abc_action_mode_bar = 2130903045;
        public static final int abc_action_mode_close_item_material = 2130903046;
        public static final int abc_activity_chooser_view = 2130903047;
        public static final int abc_activity_chooser_view_list_item = 2130903048;
        public static final int abc_alert_dialog_button_bar_material = 2130903049;
        public static final int abc_alert_dialog_material = 2130903050;
        public static final int abc_dialog_title_material = 2130903051;
        public static final int abc_expanded_menu_layout = 2130903052;
        public static final int abc_list_menu_item_checkbox = 2130903053;
        public static final int abc_list_menu_item_icon = 2130903054;
        public static final int abc_list_menu_item_layout = 2130903055;
        public static final int abc_list_menu_item_radio = 2130903056;
        public static final int abc_popup_menu_header_item_layout = 2130903057;
        public static final int abc_popup_menu_item_layout = 2130903058;
        public static final int abc_screen_content_include = 2130903059;
        public static final int abc_screen_simple = 2130903060;
        public static final int abc_screen_simple_overlay_action_mode = 2130903061;
        public static final int abc_screen_toolbar = 2130903062;
        public static final int abc_search_dropdown_item_icons_2line = 2130903063;
        public static final int abc_search_view = 2130903064;
        public static final int abc_select_dialog_material = 2130903065;
        public static final int activity_info = 2130903066;
        public static final int activity_log_tabs = 2130903067;
        public static final int activity_loglist = 2130903068;
        public static final int activity_loglist_empty = 2130903069;
        public static final int activity_navigation_drawer = 2130903071;
        public static final int activity_navigation_tabs = 2130903072;
        public static final int activity_signature = 2130903073;
        public static final int blank = 2130903074;
        public static final int cast_expanded_controller_activity = 2130903075;
        public static final int cast_help_text = 2130903076;
        public static final int cast_intro_overlay = 2130903077;
        public static final int cast_mini_controller = 2130903078;
        public static final int cast_tracks_chooser_dialog_layout = 2130903079;
        public static final int cast_tracks_chooser_dialog_row_layout = 2130903080;
        public static final int com_facebook_friendpickerfragment = 2130903086;
        public static final int com_facebook_login_activity_layout = 2130903087;
        public static final int com_facebook_picker_activity_circle_row = 2130903088;
        public static final int com_facebook_picker_checkbox = 2130903089;
        public static final int com_facebook_picker_image = 2130903090;
        public static final int com_facebook_picker_list_row = 2130903091;
        public static final int com_facebook_picker_list_section_header = 2130903092;
        public static final int com_facebook_picker_search_box = 2130903093;
        public static final int com_facebook_picker_title_bar = 2130903094;
        public static final int com_facebook_picker_title_bar_stub = 2130903095;
        public static final int com_facebook_placepickerfragment = 2130903096;
        public static final int com_facebook_placepickerfragment_list_row = 2130903097;
        public static final int com_facebook_search_bar_layout = 2130903098;
        public static final int com_facebook_usersettingsfragment = 2130903099;
        public static final int computer_list = 2130903100;
        public static final int design_bottom_sheet_dialog = 2130903101;
        public static final int design_layout_snackbar = 2130903102;
        public static final int design_layout_snackbar_include = 2130903103;
        public static final int design_layout_tab_icon = 2130903104;
        public static final int design_layout_tab_text = 2130903105;
        public static final int design_menu_item_action_area = 2130903106;
        public static final int design_navigation_item = 2130903107;
        public static final int design_navigation_item_header = 2130903108;
        public static final int design_navigation_item_separator = 2130903109;
        public static final int design_navigation_item_subheader = 2130903110;
        public static final int design_navigation_menu = 2130903111;
        public static final int design_navigation_menu_item = 2130903112;
        public static final int design_text_input_password_icon = 2130903113;
        public static final int dialog_class_navigation = 2130903114;
        public static final int dialog_datetime_picker = 2130903115;
        public static final int dialog_delete_date_range = 2130903116;
        public static final int dialog_map_site_popup = 2130903117;
        public static final int dialog_number_picker = 2130903118;
        public static final int dialog_number_slider = 2130903119;
        public static final int dialog_password_recovery = 2130903120;
        public static final int dialog_profile_size = 2130903121;
        public static final int dialog_simple_site_name = 2130903122;
        /**
         * dialog_submission_batch_done, _batch_progress and _default_value receive 2130903123,
         * 2130903124 and 2130903125 from the static block. That places them between
         * dialog_simple_site_name (2130903122) and dialog_submission_group_select (2130903126),
         * which is the only dialog_submission_ layout that is a constant variable.
         */
        public static final int dialog_submission_batch_done;
        public static final int dialog_submission_batch_progress;
        public static final int dialog_submission_default_value;
        public static final int dialog_submission_group_select = 2130903126;
        public static final int dialog_suppress_custom = 2130903127;
        public static final int fragment_autolog = 2130903128;
        public static final int fragment_device_list = 2130903129;
        public static final int fragment_edit_graph = 2130903134;
        public static final int fragment_log_details = 2130903135;
        public static final int fragment_log_graph = 2130903136;
        public static final int fragment_log_graph_analysis = 2130903137;
        public static final int fragment_log_graph_timeline = 2130903138;
        public static final int fragment_log_save = 2130903139;
        public static final int fragment_logbook_export = 2130903140;
        public static final int fragment_logbook_stats = 2130903141;
        public static final int fragment_reset = 2130903142;
        public static final int fragment_reset_master = 2130903143;
        public static final int fragment_reset_restore = 2130903144;
        /**
         * layout.fragment_scan is 2130903145 with fragment_scan_connected at 2130903146, while
         * id.fragment_scan is 2131690017. The class named in front decides which of these numbers
         * a caller receives.
         */
        public static final int fragment_scan = 2130903145;
        public static final int fragment_scan_connected = 2130903146;
        public static final int fragment_site_details = 2130903147;
        public static final int fragment_site_map = 2130903148;
        public static final int fragment_site_search = 2130903149;
        /**
         * Assigned 2130903150 in the static block, one below
         * fragment_submission_default_value_simple (2130903151). Although the two names share a
         * prefix, only the _simple variant is a constant variable, and only it can be a case
         * label.
         */
        public static final int fragment_submission_default_value;
        public static final int fragment_submission_default_value_simple = 2130903151;
        public static final int fragment_whats_new = 2130903153;
        public static final int include_logo_login = 2130903155;
        public static final int layout_button_applycancel = 2130903156;
        public static final int layout_button_okcancel = 2130903157;
        public static final int layout_button_okrateme = 2130903158;
        public static final int layout_button_savecancel = 2130903159;
        public static final int list_commentlist_item = 2130903160;
        public static final int list_commentlist_loading = 2130903161;
        public static final int list_device = 2130903162;
        public static final int list_loglist_checked_item = 2130903163;
        public static final int list_loglist_item = 2130903164;
        public static final int list_loglist_loading = 2130903165;
        public static final int list_loglist_profile_item = 2130903166;
        public static final int list_logresult = 2130903167;
        public static final int list_photo_timeline_item = 2130903168;
        public static final int list_scanning = 2130903169;
        public static final int list_scanresult = 2130903170;
        public static final int list_sharing_item = 2130903171;
        public static final int list_sitelist_item = 2130903172;
        public static final int login = 2130903173;
        public static final int mr_chooser_dialog = 2130903174;
        public static final int mr_chooser_list_item = 2130903175;
        public static final int mr_controller_material_dialog_b = 2130903176;
        public static final int mr_controller_volume_item = 2130903177;
        public static final int mr_playback_control = 2130903178;
        public static final int mr_volume_control = 2130903179;
        public static final int notification_media_action = 2130903180;
        public static final int notification_media_cancel_action = 2130903181;
        public static final int notification_template_big_media = 2130903182;
        public static final int notification_template_big_media_narrow = 2130903183;
        public static final int notification_template_lines = 2130903184;
        public static final int notification_template_media = 2130903185;
        public static final int notification_template_part_chronometer = 2130903186;
        public static final int notification_template_part_time = 2130903187;
        public static final int padi_login = 2130903188;
        public static final int place_autocomplete_fragment = 2130903189;
        public static final int place_autocomplete_item_powered_by_google = 2130903190;
        public static final int place_autocomplete_item_prediction = 2130903191;
        public static final int place_autocomplete_progress = 2130903192;
        public static final int preference_list_fragment = 2130903193;
        public static final int preference_loading = 2130903194;
        public static final int purchase_details = 2130903195;
        public static final int purchase_license = 2130903196;
        public static final int register = 2130903197;
        public static final int select_dialog_item_material = 2130903198;
        public static final int select_dialog_multichoice_material = 2130903199;
        public static final int select_dialog_singlechoice_material = 2130903200;
        public static final int support_simple_spinner_dropdown_item = 2130903201;
        public static final int valuerow_picker_spinner = 2130903202;
        public static final int valuerow_tank_edit = 2130903203;
        public static final int valuerow_tank_spinner = 2130903204;
        public static final int valuerow_tank_view = 2130903205;
        public static final int view_log_graph_analysis_textvalues = 2130903206;
        public static final int view_log_source_switch = 2130903207;

        static {
            // Three of these four values, 2130903123 to 2130903125, are consecutive; the fourth,
            // 2130903150, lies 25 higher. A first read of any of the four from another class runs
            // this block before returning the value.
            dialog_submission_batch_done = 2130903123;
            dialog_submission_batch_progress = 2130903124;
            dialog_submission_default_value = 2130903125;
            fragment_submission_default_value = 2130903150;
        }
    }

	/**
	 * Menu values are the highest of the five classes, from 2131755009 (blank) to 2131755022
	 * (menu_site_search). They increase by exactly one per field from menu_device_list
	 * (2131755013) to the end. device_req is the only blank final here.
	 */
	public static final class menu {
		/**
		 * menu.blank (2131755009) and layout.blank (2130903074) share a name but not a value;
		 * which one a caller gets depends only on the class it names.
		 */
		public static final int blank = 2131755009;
		/**
		 * Blank final assigned 2131755011 in the static block below, which places it between blank
		 * (2131755009) and menu_device_list (2131755013). It is the only menu field whose read
		 * initializes menu and the only one that cannot be a case label.
		 */
		public static final int device_req;
		public static final int menu_device_list = 2131755013;
		public static final int menu_edit_profile = 2131755014;
		public static final int menu_graph_analyze = 2131755015;
		public static final int menu_list_filter = 2131755016;
		public static final int menu_list_log = 2131755017;
		public static final int menu_log = 2131755018;
		public static final int menu_plan = 2131755019;
		public static final int menu_share_log = 2131755020;
		public static final int menu_site_edit = 2131755021;
		public static final int menu_site_search = 2131755022;

		static {
			// Sole assignment in menu's initializer, and the single definite assignment Java
			// requires for device_req to compile.
			device_req = 2131755011;
		}
	}
}
