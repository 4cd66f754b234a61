/*
 * Collects the divelog package's resource ids into nested holders in two naming styles:
 * capitalized holders (Arrays, DiveIcons, Ids, Layouts, Menus, Strings) and lowercase holders
 * named after R's own inner classes (anim, id, layout, menu, string, xml). Every field is a static
 * final int copied from the same-named field of this package's R when its holder is first
 * initialized. Many names are declared in both styles, such as Ids.img_icon and id.img_icon; they
 * read the same R field, so either holder yields the same value.
 */
package com.galrelin.common.divelog;

/**
 * Resource ids of the divelog package under the names its classes use; the values come from the
 * generated R, so they follow the resources.
 */
public final class AppResources {

	/**
	 * Inside AppResources the simple name Arrays means this holder, so code nested here that needs
	 * java.util.Arrays must write its full name. It holds one R.array id, which shares the
	 * dialog_delete prefix with Layouts.dialog_delete_date_range and several Strings entries.
	 */
	public static final class Arrays {
		public static final int dialog_delete_options = R.array.dialog_delete_options;
	}

	/**
	 * Holds every R.drawable id this class exposes for the package, not only dive icons: the
	 * checked and unchecked action icons, map pins, markers, ribbons, a promo image and
	 * timeline_highlight are all drawables.
	 */
	public static final class DiveIcons {
		/**
		 * The checked and unchecked icons are separate drawables, so whatever shows a check state
		 * has to choose between these two ids itself.
		 */
		public static final int ic_action_checked_light = R.drawable.ic_action_checked_light;
		public static final int ic_action_unchecked_light = R.drawable.ic_action_unchecked_light;
		public static final int ic_diveflag = R.drawable.ic_diveflag;
		public static final int ic_marker_ascent = R.drawable.ic_marker_ascent;
		public static final int ic_marker_descent = R.drawable.ic_marker_descent;
		public static final int ic_marker_feature = R.drawable.ic_marker_feature;
		public static final int ic_promo_dcbuddy = R.drawable.ic_promo_dcbuddy;
		public static final int ic_ribbon_oos = R.drawable.ic_ribbon_oos;
		public static final int ic_ribbon_remote = R.drawable.ic_ribbon_remote;
		public static final int ic_ribbon_sync = R.drawable.ic_ribbon_sync;
		/**
		 * pin_diveflag_local and pin_diveflag_server are distinct drawables, as are ic_ribbon_oos,
		 * ic_ribbon_remote and ic_ribbon_sync; nothing here maps a log's source or state to one of
		 * them.
		 */
		public static final int pin_diveflag_local = R.drawable.pin_diveflag_local;
		public static final int pin_diveflag_server = R.drawable.pin_diveflag_server;
		public static final int timeline_highlight = R.drawable.timeline_highlight;
	}

	/**
	 * View ids from R.id. Ten of them (img_icon, img_ribbon, lbl_datetime, lbl_location,
	 * lbl_lognumber, lbl_title, map_location, row_country, row_state, row_title) are repeated in
	 * the lowercase id holder with the same values.
	 */
	public static final class Ids {
		public static final int btn_cancel = R.id.btn_cancel;
		public static final int btn_icon = R.id.btn_icon;
		public static final int btn_ok = R.id.btn_ok;
		public static final int button_select_site = R.id.button_select_site;
		public static final int chk_selected = R.id.chk_selected;
		public static final int img_icon = R.id.img_icon;
		public static final int img_ribbon = R.id.img_ribbon;
		public static final int layout_details = R.id.layout_details;
		public static final int layout_savecancel = R.id.layout_savecancel;
		public static final int lbl_datetime = R.id.lbl_datetime;
		public static final int lbl_location = R.id.lbl_location;
		public static final int lbl_lognumber = R.id.lbl_lognumber;
		public static final int lbl_mix = R.id.lbl_mix;
		public static final int lbl_pressure = R.id.lbl_pressure;
		public static final int lbl_size = R.id.lbl_size;
		public static final int lbl_title = R.id.lbl_title;
		public static final int map_location = R.id.map_location;
		/**
		 * The four menuitem_*_site ids are menu-item ids; Menus.menu_site_edit is the only menu
		 * resource in the capitalized holders, and this class does not fix which items it defines.
		 */
		public static final int menuitem_delete_site = R.id.menuitem_delete_site;
		public static final int menuitem_edit_site = R.id.menuitem_edit_site;
		public static final int menuitem_gps_site = R.id.menuitem_gps_site;
		public static final int menuitem_remove_site = R.id.menuitem_remove_site;
		public static final int menuitem_search_site = R.id.menuitem_search_site;
		/**
		 * picker_start and picker_end are separate views; any check that the start comes before
		 * the end is left to the code that reads them.
		 */
		public static final int picker_end = R.id.picker_end;
		public static final int picker_start = R.id.picker_start;
		public static final int ratebar_site_rating = R.id.ratebar_site_rating;
		public static final int row_city = R.id.row_city;
		public static final int row_country = R.id.row_country;
		public static final int row_county = R.id.row_county;
		public static final int row_description = R.id.row_description;
		public static final int row_elevation = R.id.row_elevation;
		public static final int row_lat = R.id.row_lat;
		public static final int row_long = R.id.row_long;
		public static final int row_maxdepth = R.id.row_maxdepth;
		public static final int row_state = R.id.row_state;
		public static final int row_title = R.id.row_title;
		/**
		 * txt_hemix, txt_o2mix, txt_pend and txt_pstart share their suffixes with the
		 * toast_error_invalid_tank_he, _o2, _pend and _pstart strings, but pairing a field with
		 * its error text is done by the callers.
		 */
		public static final int spin_tanksize = R.id.spin_tanksize;
		public static final int txt_hemix = R.id.txt_hemix;
		public static final int txt_o2mix = R.id.txt_o2mix;
		public static final int txt_pend = R.id.txt_pend;
		public static final int txt_pstart = R.id.txt_pstart;
	}

	/**
	 * Layout ids from R.layout. The three valuerow_tank_ layouts (edit, spinner, view) are
	 * separate resources, so findViewById for one of the Ids entries returns null when called on a
	 * layout that does not contain that view.
	 */
	public static final class Layouts {
		public static final int dialog_delete_date_range = R.layout.dialog_delete_date_range;
		public static final int fragment_site_details = R.layout.fragment_site_details;
		public static final int valuerow_tank_edit = R.layout.valuerow_tank_edit;
		public static final int valuerow_tank_spinner = R.layout.valuerow_tank_spinner;
		public static final int valuerow_tank_view = R.layout.valuerow_tank_view;
	}

	/**
	 * Holds one R.menu id; the lowercase menu holder below lists three other menu resources and
	 * has no entry for menu_site_edit.
	 */
	public static final class Menus {
		public static final int menu_site_edit = R.menu.menu_site_edit;
	}

	/**
	 * String ids for the capitalized holders. Ten of them also appear in the lowercase string
	 * holder with the same values: dialog_delete_title, the four format_ entries, the four
	 * label_loginfo_ entries and toast_error_maps_unavail.
	 */
	public static final class Strings {
		/**
		 * dialog_confirm_deleteall, deletelocal, deleterange and deletesynced are four distinct
		 * confirmation strings; which one a delete dialog shows is chosen by the calling code.
		 */
		public static final int dialog_confirm_delete_title = R.string.dialog_confirm_delete_title;
		public static final int dialog_confirm_deleteall = R.string.dialog_confirm_deleteall;
		public static final int dialog_confirm_deletelocal = R.string.dialog_confirm_deletelocal;
		public static final int dialog_confirm_deleterange = R.string.dialog_confirm_deleterange;
		public static final int dialog_confirm_deletesynced = R.string.dialog_confirm_deletesynced;
		public static final int dialog_delete_site = R.string.dialog_delete_site;
		public static final int dialog_delete_title = R.string.dialog_delete_title;
		/**
		 * Feet and meters are separate strings, so the unit must be chosen before the lookup;
		 * their placeholders are defined in the string resources, not here.
		 */
		public static final int format_depth_feet = R.string.format_depth_feet;
		public static final int format_depth_meters = R.string.format_depth_meters;
		public static final int format_tank_mix = R.string.format_tank_mix;
		public static final int format_tank_pressure = R.string.format_tank_pressure;
		public static final int header_divelog_tank_he = R.string.header_divelog_tank_he;
		public static final int header_divelog_tank_o2 = R.string.header_divelog_tank_o2;
		/**
		 * The imperial and metric pressure headers are distinct ids from each other and from the
		 * o2 and he headers above them.
		 */
		public static final int header_divelog_tank_press_imp = R.string.header_divelog_tank_press_imp;
		public static final int header_divelog_tank_press_met = R.string.header_divelog_tank_press_met;
		public static final int label_loginfo_date_none = R.string.label_loginfo_date_none;
		public static final int label_loginfo_location_none = R.string.label_loginfo_location_none;
		public static final int label_loginfo_number = R.string.label_loginfo_number;
		public static final int label_loginfo_number_none = R.string.label_loginfo_number_none;
		public static final int toast_deleteall_compelte = R.string.toast_deleteall_compelte;
		/**
		 * The six toast_error_invalid_tank strings are separate messages: one general, and one
		 * each for he, mix, o2, pend and pstart.
		 */
		public static final int toast_error_invalid_tank = R.string.toast_error_invalid_tank;
		public static final int toast_error_invalid_tank_he = R.string.toast_error_invalid_tank_he;
		public static final int toast_error_invalid_tank_mix = R.string.toast_error_invalid_tank_mix;
		public static final int toast_error_invalid_tank_o2 = R.string.toast_error_invalid_tank_o2;
		public static final int toast_error_invalid_tank_pend = R.string.toast_error_invalid_tank_pend;
		public static final int toast_error_invalid_tank_pstart = R.string.toast_error_invalid_tank_pstart;
		public static final int toast_error_maps_unavail = R.string.toast_error_maps_unavail;
	}

	/**
	 * Animation ids from R.anim: slide_up_in, slide_down_out and static are separate resources, so
	 * an activity transition that takes an enter and an exit animation needs two of these ids.
	 */
	public static final class anim {
		public static final int activity_transition_slide_down_out = R.anim.activity_transition_slide_down_out;
		public static final int activity_transition_slide_up_in = R.anim.activity_transition_slide_up_in;
		public static final int activity_transition_static = R.anim.activity_transition_static;
	}

	/**
	 * Lowercase twin of Ids with many more entries. Names that share a suffix are still distinct
	 * views: item_source_all, item_source_local and item_source_remote are different ids from
	 * rdo_source_local and rdo_source_remote, and the lbl_records_ title and value ids come in
	 * separate pairs.
	 */
	public static final class id {
		public static final int button_export = R.id.button_export;
		public static final int button_login = R.id.button_login;
		public static final int button_search = R.id.button_search;
		public static final int check_all_none = R.id.check_all_none;
		public static final int content = R.id.content;
		public static final int gal_timeline = R.id.gal_timeline;
		public static final int image_graph_background = R.id.image_graph_background;
		public static final int image_graph_foreground = R.id.image_graph_foreground;
		public static final int img_graph = R.id.img_graph;
		public static final int img_icon = R.id.img_icon;
		public static final int img_photo = R.id.img_photo;
		public static final int img_profile = R.id.img_profile;
		public static final int img_ribbon = R.id.img_ribbon;
		public static final int item_source_all = R.id.item_source_all;
		public static final int item_source_local = R.id.item_source_local;
		public static final int item_source_remote = R.id.item_source_remote;
		/**
		 * The four item_style_ ids (hybrid, normal, satellite, terrain) give one id per choice;
		 * turning a chosen id into a map type happens in the code that handles the selection.
		 */
		public static final int item_style_hybrid = R.id.item_style_hybrid;
		public static final int item_style_normal = R.id.item_style_normal;
		public static final int item_style_satellite = R.id.item_style_satellite;
		public static final int item_style_terrain = R.id.item_style_terrain;
		public static final int layout_graph = R.id.layout_graph;
		public static final int layout_login = R.id.layout_login;
		public static final int layout_search = R.id.layout_search;
		public static final int layout_search_collapsed = R.id.layout_search_collapsed;
		public static final int layout_search_expanded = R.id.layout_search_expanded;
		public static final int lbl_age = R.id.lbl_age;
		/**
		 * lbl_counts_ and lbl_times_ each have five value ids for the same categories (all,
		 * import, manual, plan, virtual), so a count and a time for one category go into two
		 * separate views.
		 */
		public static final int lbl_counts_all_value = R.id.lbl_counts_all_value;
		public static final int lbl_counts_import_value = R.id.lbl_counts_import_value;
		public static final int lbl_counts_manual_value = R.id.lbl_counts_manual_value;
		public static final int lbl_counts_plan_value = R.id.lbl_counts_plan_value;
		public static final int lbl_counts_virtual_value = R.id.lbl_counts_virtual_value;
		public static final int lbl_datetime = R.id.lbl_datetime;
		public static final int lbl_depth = R.id.lbl_depth;
		public static final int lbl_location = R.id.lbl_location;
		public static final int lbl_lognumber = R.id.lbl_lognumber;
		public static final int lbl_owner = R.id.lbl_owner;
		public static final int lbl_position = R.id.lbl_position;
		public static final int lbl_records_deepest_title = R.id.lbl_records_deepest_title;
		public static final int lbl_records_deepest_value = R.id.lbl_records_deepest_value;
		public static final int lbl_records_longest_title = R.id.lbl_records_longest_title;
		public static final int lbl_records_longest_value = R.id.lbl_records_longest_value;
		public static final int lbl_text = R.id.lbl_text;
		public static final int lbl_time = R.id.lbl_time;
		public static final int lbl_times_all_value = R.id.lbl_times_all_value;
		public static final int lbl_times_import_value = R.id.lbl_times_import_value;
		public static final int lbl_times_manual_value = R.id.lbl_times_manual_value;
		public static final int lbl_times_plan_value = R.id.lbl_times_plan_value;
		public static final int lbl_times_virtual_value = R.id.lbl_times_virtual_value;
		public static final int lbl_title = R.id.lbl_title;
		public static final int list_items = R.id.list_items;
		public static final int list_sites = R.id.list_sites;
		public static final int map_location = R.id.map_location;
		public static final int menuitem_add = R.id.menuitem_add;
		public static final int menuitem_edit = R.id.menuitem_edit;
		public static final int menuitem_filter = R.id.menuitem_filter;
		public static final int menuitem_resize = R.id.menuitem_resize;
		public static final int menuitem_sitesearch_map = R.id.menuitem_sitesearch_map;
		public static final int menuitem_sitesearch_new = R.id.menuitem_sitesearch_new;
		public static final int menuitem_sitesearch_text = R.id.menuitem_sitesearch_text;
		public static final int rdo_source_local = R.id.rdo_source_local;
		public static final int rdo_source_remote = R.id.rdo_source_remote;
		public static final int row_country = R.id.row_country;
		public static final int row_state = R.id.row_state;
		public static final int row_title = R.id.row_title;
	}

	/**
	 * Layout ids from R.layout, with no overlap with the Layouts holder; list_loglist_item,
	 * list_loglist_checked_item, list_loglist_loading and list_loglist_profile_item are four
	 * separate row layouts, each with its own resource id.
	 */
	public static final class layout {
		public static final int activity_log_tabs = R.layout.activity_log_tabs;
		public static final int activity_loglist = R.layout.activity_loglist;
		public static final int computer_list = R.layout.computer_list;
		public static final int fragment_edit_graph = R.layout.fragment_edit_graph;
		public static final int fragment_log_graph_timeline = R.layout.fragment_log_graph_timeline;
		public static final int fragment_logbook_export = R.layout.fragment_logbook_export;
		public static final int fragment_logbook_stats = R.layout.fragment_logbook_stats;
		public static final int fragment_site_map = R.layout.fragment_site_map;
		public static final int fragment_site_search = R.layout.fragment_site_search;
		public static final int list_loglist_checked_item = R.layout.list_loglist_checked_item;
		public static final int list_loglist_item = R.layout.list_loglist_item;
		public static final int list_loglist_loading = R.layout.list_loglist_loading;
		public static final int list_loglist_profile_item = R.layout.list_loglist_profile_item;
		public static final int list_photo_timeline_item = R.layout.list_photo_timeline_item;
		public static final int list_sharing_item = R.layout.list_sharing_item;
		public static final int list_sitelist_item = R.layout.list_sitelist_item;
		public static final int view_log_source_switch = R.layout.view_log_source_switch;
	}

	/**
	 * Three menu ids from R.menu; together with Menus.menu_site_edit these are all the menu
	 * resources this class exposes.
	 */
	public static final class menu {
		public static final int menu_edit_profile = R.menu.menu_edit_profile;
		public static final int menu_list_log = R.menu.menu_list_log;
		public static final int menu_site_search = R.menu.menu_site_search;
	}

	/**
	 * String ids in the lowercase style. The array_ entries are single R.string values named after
	 * choices (conservatism levels, log owner and type filters, sort keys and order), not R.array
	 * ids, so they are looked up one at a time rather than as a list.
	 */
	public static final class string {
		public static final int array_conservatism_conserv = R.string.array_conservatism_conserv;
		public static final int array_conservatism_lib = R.string.array_conservatism_lib;
		public static final int array_conservatism_moderate = R.string.array_conservatism_moderate;
		public static final int array_filter_log_owners_all = R.string.array_filter_log_owners_all;
		public static final int array_filter_log_owners_friend = R.string.array_filter_log_owners_friend;
		public static final int array_filter_log_owners_me = R.string.array_filter_log_owners_me;
		public static final int array_filter_log_owners_user = R.string.array_filter_log_owners_user;
		public static final int array_filter_log_types_all = R.string.array_filter_log_types_all;
		public static final int array_filter_log_types_all_hideprof = R.string.array_filter_log_types_all_hideprof;
		public static final int array_filter_log_types_imported = R.string.array_filter_log_types_imported;
		public static final int array_filter_log_types_manual = R.string.array_filter_log_types_manual;
		public static final int array_filter_log_types_plan = R.string.array_filter_log_types_plan;
		public static final int array_filter_log_types_virtual = R.string.array_filter_log_types_virtual;
		public static final int array_filter_log_types_web = R.string.array_filter_log_types_web;
		public static final int array_order_by_date = R.string.array_order_by_date;
		public static final int array_order_by_loc = R.string.array_order_by_loc;
		public static final int array_order_by_name = R.string.array_order_by_name;
		public static final int array_order_by_owner = R.string.array_order_by_owner;
		public static final int array_order_by_type = R.string.array_order_by_type;
		public static final int array_order_method_asc = R.string.array_order_method_asc;
		public static final int array_order_method_desc = R.string.array_order_method_desc;
		public static final int contextmenu_log_remove_local = R.string.contextmenu_log_remove_local;
		public static final int contextmenu_log_remove_remote = R.string.contextmenu_log_remove_remote;
		public static final int contextmenu_log_title = R.string.contextmenu_log_title;
		public static final int dialog_delete_local_message = R.string.dialog_delete_local_message;
		public static final int dialog_delete_remote_message = R.string.dialog_delete_remote_message;
		public static final int dialog_delete_title = R.string.dialog_delete_title;
		/**
		 * dialog_idc_missing_confirm, _deny, _message and _title share one prefix and are four
		 * separate ids, so all four must exist in the resources for this holder to compile.
		 */
		public static final int dialog_idc_missing_confirm = R.string.dialog_idc_missing_confirm;
		public static final int dialog_idc_missing_deny = R.string.dialog_idc_missing_deny;
		public static final int dialog_idc_missing_message = R.string.dialog_idc_missing_message;
		public static final int dialog_idc_missing_title = R.string.dialog_idc_missing_title;
		/**
		 * Same name as
		 * bluebuddyapp.AppResources.StringResources.dialog_rationale_disk_access_export, but read
		 * from this package's R, so this class does not establish that the two values are equal.
		 */
		public static final int dialog_rationale_disk_access_export = R.string.dialog_rationale_disk_access_export;
		public static final int error_share_failed_login = R.string.error_share_failed_login;
		public static final int format_depth_feet = R.string.format_depth_feet;
		public static final int format_depth_meters = R.string.format_depth_meters;
		public static final int format_hms = R.string.format_hms;
		public static final int format_tank_mix = R.string.format_tank_mix;
		public static final int format_tank_pressure = R.string.format_tank_pressure;
		public static final int format_thickness = R.string.format_thickness;
		public static final int format_weight_kg = R.string.format_weight_kg;
		public static final int format_weight_lbs = R.string.format_weight_lbs;
		public static final int header_divelog_gen_log = R.string.header_divelog_gen_log;
		/**
		 * The six label_commentinfo_age_ strings cover now, minutes, hours, days, months and
		 * years; picking the unit for an age, and any rounding, is done by the caller.
		 */
		public static final int label_commentinfo_age_days = R.string.label_commentinfo_age_days;
		public static final int label_commentinfo_age_hours = R.string.label_commentinfo_age_hours;
		public static final int label_commentinfo_age_minutes = R.string.label_commentinfo_age_minutes;
		public static final int label_commentinfo_age_months = R.string.label_commentinfo_age_months;
		public static final int label_commentinfo_age_now = R.string.label_commentinfo_age_now;
		public static final int label_commentinfo_age_years = R.string.label_commentinfo_age_years;
		public static final int label_edit_position_imperial = R.string.label_edit_position_imperial;
		public static final int label_edit_position_metric = R.string.label_edit_position_metric;
		public static final int label_edit_position_none = R.string.label_edit_position_none;
		public static final int label_export_select_all = R.string.label_export_select_all;
		public static final int label_export_select_none = R.string.label_export_select_none;
		public static final int label_export_select_some = R.string.label_export_select_some;
		public static final int label_loginfo_date_none = R.string.label_loginfo_date_none;
		public static final int label_loginfo_location_none = R.string.label_loginfo_location_none;
		public static final int label_loginfo_number = R.string.label_loginfo_number;
		public static final int label_loginfo_number_none = R.string.label_loginfo_number_none;
		public static final int label_promo_dcbuddy = R.string.label_promo_dcbuddy;
		public static final int label_promo_sdc = R.string.label_promo_sdc;
		public static final int mapmarker_gps_confirmation = R.string.mapmarker_gps_confirmation;
		public static final int mapmarker_gps_title = R.string.mapmarker_gps_title;
		public static final int mapmarker_site_unknown_name = R.string.mapmarker_site_unknown_name;
		public static final int pref_computer_manufacturer = R.string.pref_computer_manufacturer;
		public static final int pref_filter_date_any = R.string.pref_filter_date_any;
		public static final int pref_filter_log_types_some = R.string.pref_filter_log_types_some;
		public static final int pref_plan_max_bot_time = R.string.pref_plan_max_bot_time;
		public static final int pref_plan_max_time = R.string.pref_plan_max_time;
		public static final int pref_plan_plan_type_custom = R.string.pref_plan_plan_type_custom;
		public static final int pref_plan_plan_type_square_depth = R.string.pref_plan_plan_type_square_depth;
		public static final int pref_plan_plan_type_square_time = R.string.pref_plan_plan_type_square_time;
		public static final int pref_plan_start = R.string.pref_plan_start;
		public static final int pref_plan_start_custom = R.string.pref_plan_start_custom;
		/**
		 * share_csv_ and share_dl7_ each provide a chooser, a message and a title string, so the
		 * two formats have parallel sets of three ids.
		 */
		public static final int share_csv_chooser = R.string.share_csv_chooser;
		public static final int share_csv_message = R.string.share_csv_message;
		public static final int share_csv_title = R.string.share_csv_title;
		public static final int share_dl7_chooser = R.string.share_dl7_chooser;
		public static final int share_dl7_message = R.string.share_dl7_message;
		public static final int share_dl7_title = R.string.share_dl7_title;
		public static final int title_my_computers = R.string.title_my_computers;
		public static final int toast_error_invalid_graph_limits = R.string.toast_error_invalid_graph_limits;
		public static final int toast_error_log_nograph = R.string.toast_error_log_nograph;
		public static final int toast_error_login_required = R.string.toast_error_login_required;
		public static final int toast_error_maps_unavail = R.string.toast_error_maps_unavail;
		public static final int toast_error_noconnection = R.string.toast_error_noconnection;
		public static final int toast_error_noresults = R.string.toast_error_noresults;
		public static final int toast_error_site_notvalid = R.string.toast_error_site_notvalid;
		public static final int toast_error_update_googleplay = R.string.toast_error_update_googleplay;
		public static final int toast_export_no_selection = R.string.toast_export_no_selection;
		public static final int toast_license_required = R.string.toast_license_required;
	}

	/**
	 * XML resource ids from R.xml; pref_filter_options and the three settings_ screens are
	 * separate files, and settings_gear_set and settings_gear_sets differ only by the final s, so
	 * they are easy to confuse.
	 */
	public static final class xml {
		public static final int pref_filter_options = R.xml.pref_filter_options;
		public static final int settings_gear_set = R.xml.settings_gear_set;
		public static final int settings_gear_sets = R.xml.settings_gear_sets;
		public static final int settings_plan_dive = R.xml.settings_plan_dive;
	}
}
