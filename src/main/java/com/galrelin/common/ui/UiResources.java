/*
 * Gives the ui package's classes fixed field names for the application's resource ids, grouped
 * into nested classes by resource kind. Each field copies its value from the generated R when its
 * nested class is first loaded. Callers use these names, and only this file refers to R.
 */
package com.galrelin.common.ui;

import com.galrelin.divecomputertraining.suunto.R;

/**
 * Resource ids of the ui package under the names its classes use; the values come from the
 * generated R, so they follow the resources.
 */
public final class UiResources {

	/**
	 * Colours of selected and unselected segment buttons.
	 */
	public static final class ColorRes {
		public static final int segment_button_selected_color = R.color.segment_button_selected_color;
		public static final int segment_button_unselected_color = R.color.segment_button_unselected_color;
	}

	/**
	 * Corner radius and border width of segment buttons, spelled as the resources name them.
	 */
	public static final class DimenRes {
		public static final int segment_button_conner_radius = R.dimen.segment_button_conner_radius;
		public static final int segment_button_stroke_border = R.dimen.segment_button_stroke_border;
	}

	/**
	 * View ids of the picker dialogs and value rows. btn_ok appears both here and in IdRes, with
	 * the same value.
	 */
	public static final class Id {
		public static final int btn_cancel = R.id.btn_cancel;
		public static final int btn_minus = R.id.btn_minus;
		public static final int btn_ok = R.id.btn_ok;
		public static final int btn_plus = R.id.btn_plus;
		public static final int cmb_module = R.id.cmb_module;
		public static final int cmb_section = R.id.cmb_section;
		public static final int label_number = R.id.label_number;
		public static final int picker_number = R.id.picker_number;
	}

	/**
	 * View ids used by the activity layouts: toolbar, drawer, tabs, info and signature screens.
	 */
	public static final class IdRes {
		public static final int btn_ok = R.id.btn_ok;
		public static final int btn_rateme = R.id.btn_rateme;
		public static final int button_cancel = R.id.button_cancel;
		public static final int button_clear = R.id.button_clear;
		public static final int button_save = R.id.button_save;
		public static final int drawer = R.id.drawer;
		public static final int drawer_layout = R.id.drawer_layout;
		public static final int lbl_homepage_text = R.id.lbl_homepage_text;
		public static final int lbl_whats_new = R.id.lbl_whats_new;
		public static final int sign_preview = R.id.sign_preview;
		public static final int tabs = R.id.tabs;
		public static final int toolbar = R.id.toolbar;
	}

	/**
	 * Layouts of the picker and navigation dialogs and of the spinner value row.
	 */
	public static final class Layout {
		public static final int dialog_class_navigation = R.layout.dialog_class_navigation;
		public static final int dialog_number_picker = R.layout.dialog_number_picker;
		public static final int dialog_number_slider = R.layout.dialog_number_slider;
		public static final int valuerow_picker_spinner = R.layout.valuerow_picker_spinner;
	}

	/**
	 * Layouts, plus the drawables the rows and segments set as backgrounds.
	 */
	public static final class LayoutRes {
		public static final int activity_info = R.layout.activity_info;
		public static final int activity_navigation_drawer = R.layout.activity_navigation_drawer;
		public static final int activity_navigation_tabs = R.layout.activity_navigation_tabs;
		public static final int activity_signature = R.layout.activity_signature;
		public static final int fragment_whats_new = R.layout.fragment_whats_new;
		public static final int preference_loading = R.layout.preference_loading;
		/**
		 * From here on the values are R.drawable ids, even though they sit beside the layouts.
		 */
		public static final int btn_spinner_holo_light = R.drawable.btn_spinner_holo_light;
		public static final int segment_radio_checked = R.drawable.segment_radio_checked;
		public static final int segment_radio_unchecked = R.drawable.segment_radio_unchecked;
	}

	/**
	 * Strings of the info, drawer and what's-new screens, plus the value row's format error.
	 */
	public static final class StringRes {
		public static final int app_homepage_link = R.string.app_homepage_link;
		public static final int app_homepage_name = R.string.app_homepage_name;
		public static final int app_version = R.string.app_version;
		public static final int app_whats_new = R.string.app_whats_new;
		public static final int button_close_drawer = R.string.button_close_drawer;
		public static final int button_open_drawer = R.string.button_open_drawer;
		public static final int clear = R.string.clear;
		public static final int combo_loading = R.string.combo_loading;
		public static final int label_what_new = R.string.label_what_new;
		public static final int value_row_format_error = R.string.value_row_format_error;
	}

	/**
	 * The style id of the dialog theme.
	 */
	public static final class StyleRes {
		public static final int Theme_AppCompat_Dialog = R.style.Theme_AppCompat_Dialog;
	}

	/**
	 * Each int[] lists the attribute ids to pass to obtainStyledAttributes, and the int fields
	 * beside it are indexes into the returned TypedArray, one per attribute. The arrays are the
	 * same objects R holds, not copies.
	 */
	public static final class Styleable {
		public static final int[] SegmentedGroup = R.styleable.SegmentedGroup;
		public static final int SegmentedGroup_sc_border_width = R.styleable.SegmentedGroup_sc_border_width;
		public static final int SegmentedGroup_sc_checked_text_color = R.styleable.SegmentedGroup_sc_checked_text_color;
		public static final int SegmentedGroup_sc_corner_radius = R.styleable.SegmentedGroup_sc_corner_radius;
		public static final int SegmentedGroup_sc_tint_color = R.styleable.SegmentedGroup_sc_tint_color;
		public static final int SegmentedGroup_sc_unchecked_tint_color = R.styleable.SegmentedGroup_sc_unchecked_tint_color;
		/**
		 * The text_row attributes: value limits, precision, editability, header and value type.
		 */
		public static final int[] text_row = R.styleable.text_row;
		public static final int text_row_max_value = R.styleable.text_row_max_value;
		public static final int text_row_min_value = R.styleable.text_row_min_value;
		public static final int text_row_precision = R.styleable.text_row_precision;
		public static final int text_row_row_editable = R.styleable.text_row_row_editable;
		public static final int text_row_row_header = R.styleable.text_row_row_header;
		public static final int text_row_valuetype = R.styleable.text_row_valuetype;
	}
}
