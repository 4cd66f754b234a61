package com.galrelin.common.divelog;

/**
 * Resource ids of the divelog package under the names its classes use; the values come from the
 * generated R, so they follow the resources.
 */
public final class AppResources {

	public static final class layout {
		public static final int list_sharing_item = R.layout.list_sharing_item;
	}

	public static final class string {
		public static final int dialog_idc_missing_confirm = R.string.dialog_idc_missing_confirm;
		public static final int dialog_idc_missing_deny = R.string.dialog_idc_missing_deny;
		public static final int dialog_idc_missing_message = R.string.dialog_idc_missing_message;
		public static final int dialog_idc_missing_title = R.string.dialog_idc_missing_title;
		public static final int dialog_rationale_disk_access_export = R.string.dialog_rationale_disk_access_export;
		public static final int error_share_failed_login = R.string.error_share_failed_login;
		public static final int header_divelog_gen_log = R.string.header_divelog_gen_log;
		public static final int share_csv_chooser = R.string.share_csv_chooser;
		public static final int share_csv_message = R.string.share_csv_message;
		public static final int share_csv_title = R.string.share_csv_title;
		public static final int share_dl7_chooser = R.string.share_dl7_chooser;
		public static final int share_dl7_message = R.string.share_dl7_message;
		public static final int share_dl7_title = R.string.share_dl7_title;
		public static final int toast_license_required = R.string.toast_license_required;
	}
}
