/*
 * Gathers the package's resource ids into nested holder classes, one per R resource type, so other
 * classes refer to AppResources.X.name instead of R directly. Each field is a static final int
 * copied from the same-named field of this package's R when its holder class is first initialized.
 * A resource that is renamed or removed makes this file fail to compile, not its users. The same
 * drawable can appear in more than one holder, always with an identical value.
 */
package com.galrelin.common.bluebuddyapp;

/**
 * Resource ids of the bluebuddyapp package under the names its classes use; the values come from
 * the generated R, so they follow the resources. ComputerModelIds are the computer and action icons
 * (drawables).
 */
public final class AppResources {

	/**
	 * Ids of R.string entries, listed alphabetically; a name here only guarantees that the string
	 * resource exists, not what its text or format arguments are.
	 */
	public static final class StringResources {
		public static final int action_dso_upload_share = R.string.action_dso_upload_share;
		public static final int connecting = R.string.connecting;
		public static final int dialog_connect_passkey_instructions = R.string.dialog_connect_passkey_instructions;
		public static final int dialog_connect_passkey_title = R.string.dialog_connect_passkey_title;
		public static final int dialog_createlog_title = R.string.dialog_createlog_title;
		public static final int dialog_diagnostic_title = R.string.dialog_diagnostic_title;
		/**
		 * divelog.AppResources.string has a field of the same name, but it reads the divelog
		 * package's R, so the two ids are not shown to be equal.
		 */
		public static final int dialog_rationale_disk_access_export = R.string.dialog_rationale_disk_access_export;
		public static final int initializing = R.string.initializing;
		public static final int initializing_is_long = R.string.initializing_is_long;
		public static final int lbl_dc_device_none = R.string.lbl_dc_device_none;
		public static final int lbl_download_connect_new = R.string.lbl_download_connect_new;
		public static final int lbl_download_connect_re = R.string.lbl_download_connect_re;
		public static final int lbl_paired_none = R.string.lbl_paired_none;
		public static final int lbl_progress_dc_log = R.string.lbl_progress_dc_log;
		/**
		 * This value is an R.string id; IdResources.lbl_progress_log has the same name but holds
		 * an R.id value, so the two must not be swapped.
		 */
		public static final int lbl_progress_log = R.string.lbl_progress_log;
		public static final int lbl_progress_log_header = R.string.lbl_progress_log_header;
		public static final int lbl_progress_total = R.string.lbl_progress_total;
		/**
		 * lbl_progress_total, lbl_progress_total_count and lbl_progress_total_indeterminate are
		 * three separate strings; which one a progress label gets is decided by its caller.
		 */
		public static final int lbl_progress_total_count = R.string.lbl_progress_total_count;
		public static final int lbl_progress_total_indeterminate = R.string.lbl_progress_total_indeterminate;
		public static final int log_default_title = R.string.log_default_title;
		public static final int pref_aaus_default_environ_none = R.string.pref_aaus_default_environ_none;
		public static final int pref_device_bluebuddy = R.string.pref_device_bluebuddy;
		public static final int pref_device_dcbuddy = R.string.pref_device_dcbuddy;
		public static final int pref_device_disconnected = R.string.pref_device_disconnected;
		public static final int pref_user_units_imperial = R.string.pref_user_units_imperial;
		public static final int pref_user_units_metric = R.string.pref_user_units_metric;
		public static final int title_dumping = R.string.title_dumping;
		public static final int title_send_email = R.string.title_send_email;
		public static final int title_settings = R.string.title_settings;
		public static final int title_sites = R.string.title_sites;
		public static final int toast_download_complete = R.string.toast_download_complete;
		public static final int toast_download_error = R.string.toast_download_error;
		public static final int toast_download_no_new = R.string.toast_download_no_new;
		public static final int toast_error_buddy_service_unavailable = R.string.toast_error_buddy_service_unavailable;
		public static final int toast_error_initiallogin_invalid = R.string.toast_error_initiallogin_invalid;
		public static final int toast_error_invalid_bt_device = R.string.toast_error_invalid_bt_device;
		public static final int toast_share_failed = R.string.toast_share_failed;
		public static final int toast_share_success = R.string.toast_share_success;
		public static final int toast_share_warning = R.string.toast_share_warning;
	}

	/**
	 * View and menu-item ids taken from R.id. Several names pair up by suffix, such as
	 * btn_date_from with layout_date_from and pgb_log with lbl_progress_log, but each is a
	 * separate id.
	 */
	public static final class IdResources {
		public static final int btn_date_from = R.id.btn_date_from;
		public static final int btn_date_to = R.id.btn_date_to;
		public static final int btn_device_all = R.id.btn_device_all;
		public static final int btn_download_all = R.id.btn_download_all;
		public static final int btn_download_new = R.id.btn_download_new;
		public static final int btn_download_range = R.id.btn_download_range;
		public static final int btn_get = R.id.btn_get;
		public static final int btn_reconnect = R.id.btn_reconnect;
		public static final int btn_settings = R.id.btn_settings;
		public static final int chk_suppress = R.id.chk_suppress;
		public static final int item_settings = R.id.item_settings;
		public static final int item_upload_all = R.id.item_upload_all;
		public static final int layout_date_from = R.id.layout_date_from;
		public static final int layout_date_to = R.id.layout_date_to;
		public static final int lbl_device = R.id.lbl_device;
		public static final int lbl_instructions = R.id.lbl_instructions;
		public static final int lbl_last = R.id.lbl_last;
		public static final int lbl_message = R.id.lbl_message;
		public static final int lbl_progress_log = R.id.lbl_progress_log;
		public static final int lbl_progress_total = R.id.lbl_progress_total;
		public static final int list_logs = R.id.list_logs;
		public static final int menuitem_add = R.id.menuitem_add;
		public static final int pgb_log = R.id.pgb_log;
		public static final int pgb_total = R.id.pgb_total;
		public static final int spin_amount = R.id.spin_amount;
		public static final int spin_device = R.id.spin_device;
	}

	/**
	 * Layout ids from R.layout; the three fragment_download layouts are distinct resources with
	 * distinct ids, and which one is inflated is decided by the callers.
	 */
	public static final class LayoutResources {
		public static final int dialog_suppress_custom = R.layout.dialog_suppress_custom;
		public static final int fragment_diagnostic_dc = R.layout.fragment_diagnostic_dc;
		public static final int fragment_download = R.layout.fragment_download;
		public static final int fragment_download_dc = R.layout.fragment_download_dc;
		public static final int fragment_download_disconnected = R.layout.fragment_download_disconnected;
		/**
		 * list_logresult is a layout id; LogResultAdapter takes layout ids through its
		 * constructor, and the one it gets is chosen by whoever builds it.
		 */
		public static final int list_logresult = R.layout.list_logresult;
	}

	/**
	 * Drawable ids from R.drawable. Five computer icons are repeated in ComputerModelIds from the
	 * same R field and so with the same value, while ic_action_help_light, ic_computer_cootwo_128,
	 * ic_computer_nitroxbuddy_128 and ic_computer_nitroxbuddy2_128 appear only here.
	 */
	public static final class DrawableResources {
		public static final int ic_action_help_light = R.drawable.ic_action_help_light;
		/**
		 * Same R field as ComputerModelIds.ic_computer_bluebuddy_128, so either holder gives the
		 * same value.
		 */
		public static final int ic_computer_bluebuddy_128 = R.drawable.ic_computer_bluebuddy_128;
		public static final int ic_computer_cootwo_128 = R.drawable.ic_computer_cootwo_128;
		public static final int ic_computer_dcbuddy_128 = R.drawable.ic_computer_dcbuddy_128;
		public static final int ic_computer_maxtec_128 = R.drawable.ic_computer_maxtec_128;
		public static final int ic_computer_nitroxbuddy2_128 = R.drawable.ic_computer_nitroxbuddy2_128;
		public static final int ic_computer_nitroxbuddy_128 = R.drawable.ic_computer_nitroxbuddy_128;
		public static final int ic_computer_sdb_128 = R.drawable.ic_computer_sdb_128;
		public static final int ic_computer_techbuddy_128 = R.drawable.ic_computer_techbuddy_128;
	}

	/**
	 * This holder exposes a single menu id.
	 */
	public static final class MenuResources {
		public static final int activity_main = R.menu.activity_main;
	}

	/**
	 * Array ids from R.array. Each divelog_scient_aaus_ array (environment, gas, method, mode,
	 * purpose) has a pref_aaus_ _values array with the same suffix, while
	 * divelog_profile_conservatism and dialog_createlog_options have no such partner. Because they
	 * are separate resources, nothing in this class keeps their element counts in step.
	 */
	public static final class ArrayResources {
		public static final int dialog_createlog_options = R.array.dialog_createlog_options;
		public static final int divelog_profile_conservatism = R.array.divelog_profile_conservatism;
		public static final int divelog_scient_aaus_environment = R.array.divelog_scient_aaus_environment;
		public static final int divelog_scient_aaus_gas = R.array.divelog_scient_aaus_gas;
		public static final int divelog_scient_aaus_method = R.array.divelog_scient_aaus_method;
		public static final int divelog_scient_aaus_mode = R.array.divelog_scient_aaus_mode;
		public static final int divelog_scient_aaus_purpose = R.array.divelog_scient_aaus_purpose;
		public static final int pref_aaus_environment_values = R.array.pref_aaus_environment_values;
		public static final int pref_aaus_gas_values = R.array.pref_aaus_gas_values;
		public static final int pref_aaus_method_values = R.array.pref_aaus_method_values;
		public static final int pref_aaus_mode_values = R.array.pref_aaus_mode_values;
		public static final int pref_aaus_purpose_values = R.array.pref_aaus_purpose_values;
	}

	/**
	 * The only R.xml id held here is settings; divelog.AppResources.xml lists its own settings
	 * screens from that package's R.
	 */
	public static final class XmlResources {
		public static final int settings = R.xml.settings;
	}

	/**
	 * The first six entries use the ic_ naming of DrawableResources, five of them repeating its
	 * computer icons with equal values; the dc_ entries after them are in alphabetical order, and
	 * dc_sher_wisdom3 uses a shorter prefix than the dc_sherwood_ entries.
	 */
	public static final class ComputerModelIds {
		public static final int ic_action_dsocloud_upload = R.drawable.ic_action_dsocloud_upload;
		public static final int ic_computer_bluebuddy_128 = R.drawable.ic_computer_bluebuddy_128;
		public static final int ic_computer_dcbuddy_128 = R.drawable.ic_computer_dcbuddy_128;
		public static final int ic_computer_maxtec_128 = R.drawable.ic_computer_maxtec_128;
		public static final int ic_computer_sdb_128 = R.drawable.ic_computer_sdb_128;
		public static final int ic_computer_techbuddy_128 = R.drawable.ic_computer_techbuddy_128;
		/**
		 * A line here compiles only if R.drawable has a field of the same name, so the drawable
		 * must exist before its entry is added.
		 */
		public static final int dc_aeris_a300 = R.drawable.dc_aeris_a300;
		public static final int dc_aeris_a300ai = R.drawable.dc_aeris_a300ai;
		public static final int dc_aeris_a300xt = R.drawable.dc_aeris_a300xt;
		public static final int dc_aeris_atmos_ai = R.drawable.dc_aeris_atmos_ai;
		public static final int dc_aeris_manta = R.drawable.dc_aeris_manta;
		public static final int dc_aeris_t3 = R.drawable.dc_aeris_t3;
		public static final int dc_aeris_xr2 = R.drawable.dc_aeris_xr2;
		public static final int dc_genesis_reactpro_w = R.drawable.dc_genesis_reactpro_w;
		public static final int dc_mares_puck = R.drawable.dc_mares_puck;
		public static final int dc_mares_puck_air = R.drawable.dc_mares_puck_air;
		public static final int dc_oc_atom2 = R.drawable.dc_oc_atom2;
		public static final int dc_oc_atom3 = R.drawable.dc_oc_atom3;
		public static final int dc_oc_geo = R.drawable.dc_oc_geo;
		public static final int dc_oc_geo_2 = R.drawable.dc_oc_geo_2;
		public static final int dc_oc_oc1 = R.drawable.dc_oc_oc1;
		public static final int dc_oc_oci_y = R.drawable.dc_oc_oci_y;
		public static final int dc_oc_ocs = R.drawable.dc_oc_ocs;
		public static final int dc_oc_proplus2 = R.drawable.dc_oc_proplus2;
		public static final int dc_oc_proplus3_bis = R.drawable.dc_oc_proplus3_bis;
		public static final int dc_oc_veo2 = R.drawable.dc_oc_veo2;
		public static final int dc_oc_veo3 = R.drawable.dc_oc_veo3;
		public static final int dc_oc_veo_250 = R.drawable.dc_oc_veo_250;
		public static final int dc_oc_vt3 = R.drawable.dc_oc_vt3;
		public static final int dc_oc_vt4 = R.drawable.dc_oc_vt4;
		public static final int dc_sher_wisdom3 = R.drawable.dc_sher_wisdom3;
		public static final int dc_sherwood_insight2 = R.drawable.dc_sherwood_insight2;
		public static final int dc_sherwood_insight_w = R.drawable.dc_sherwood_insight_w;
		public static final int dc_sherwood_wisdom2_navcon = R.drawable.dc_sherwood_wisdom2_navcon;
		public static final int dc_suunto_cobra = R.drawable.dc_suunto_cobra;
		public static final int dc_suunto_cobra2 = R.drawable.dc_suunto_cobra2;
		public static final int dc_suunto_cobra3 = R.drawable.dc_suunto_cobra3;
		public static final int dc_suunto_d4 = R.drawable.dc_suunto_d4;
		public static final int dc_suunto_d4i = R.drawable.dc_suunto_d4i;
		public static final int dc_suunto_d6 = R.drawable.dc_suunto_d6;
		public static final int dc_suunto_d6i = R.drawable.dc_suunto_d6i;
		public static final int dc_suunto_d9 = R.drawable.dc_suunto_d9;
		public static final int dc_suunto_d9tx = R.drawable.dc_suunto_d9tx;
		public static final int dc_suunto_dx = R.drawable.dc_suunto_dx;
		public static final int dc_suunto_helo2 = R.drawable.dc_suunto_helo2;
		public static final int dc_suunto_vyper = R.drawable.dc_suunto_vyper;
		public static final int dc_suunto_vyperair = R.drawable.dc_suunto_vyperair;
		public static final int dc_suunto_vytec = R.drawable.dc_suunto_vytec;
		public static final int dc_suunto_zoop = R.drawable.dc_suunto_zoop;
		public static final int dc_tus_iq900_zen = R.drawable.dc_tus_iq900_zen;
	}
}
