/*
 * Shows a dialog with two spinners for picking a module and then a section within it, for a given
 * key. Module lists come either synchronously from a raw XML resource or asynchronously from a
 * DataSource; each list is cached per key, and a module's sections are loaded only when that
 * module is first selected. bind must run before show, because it creates the dialog and views on
 * first use or when the context changes, resets the indexes from the Selection, and starts a load
 * or reuses the cached list. The spinner listeners record the chosen positions, and getSelection
 * maps those positions back to module and section ids.
 */
package com.galrelin.common.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.galrelin.common.networking.ResultCallback;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.ui.UiResources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ClassNavigationDialog {
	/**
	 * Each load reports its results as (id, title) pairs through the callback; this class ignores
	 * the boolean return value.
	 */
	public static interface DataSource{
		public boolean loadSections(String key, int module, ResultCallback<List<Pair<Integer, String>>> callback);
		public boolean loadModules(String key, ResultCallback<List<Pair<Integer, String>>> callback);
	}

	/**
	 * Input to bind: key picks the cache entry, module and section are 1-based positions in the
	 * lists rather than ids, a nonzero resId switches to resource loading, and title becomes the
	 * dialog title.
	 */
	public class Selection{
		public String key;
		public String title;
		public int resId;
		public int module;
		public int section;
	}
	
	private class Section{
		public String title;
		public int resId;
		public int id;
	}
	
	/**
	 * A null sections field means the sections are not loaded yet; refreshSectionSpinner starts
	 * the load when it sees null.
	 */
	private class Module{
		public String title;
		public int resId;
		public int id;
		public List<Section> sections;
	}
	
	private int itemLayout = android.R.layout.simple_spinner_item;
	private int dropDownLayout = android.R.layout.simple_spinner_dropdown_item;

	private Context context;
	private Dialog dialog;
	
	private Spinner moduleSpinner;
	private Spinner sectionSpinner;
	
	private Button okButton;
	private Button cancelButton;

	/**
	 * Zero-based spinner positions, set to -1 when a spinner reports that nothing is selected.
	 */
	private int moduleIndex;
	private int sectionIndex;
	
	private List<Module> modules;
	private DataSource listener;
	/**
	 * The list for a key is stored before it is filled, so a second bind with the same key reuses
	 * the list that is still loading.
	 */
	private HashMap<String, List<Module>> cache = new HashMap<String, List<Module>>();
	private String key;
	private boolean fromResource;
	/**
	 * Set by the per-request wrapper callbacks just before they delegate, so the shared callbacks
	 * know which list or module a result belongs to.
	 */
	private List<Module> loadingModules;
	private Module loadingSectionsModule;

	/**
	 * On error, shows the message as a toast and cancels the dialog if it is open.
	 */
	private ResultCallback<List<Pair<Integer, String>>> modulesCallback = new ResultCallback<List<Pair<Integer, String>>>() {

		@Override
		public void onError(String message) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			if (dialog.isShowing()){
				dialog.cancel();
			}
			toast.show();
		}

		@Override
		public void onResult(List<Pair<Integer, String>> value) {
			// Fills the target list in place, so the cached list object receives the modules; the
			// spinner is redrawn only if that list is still the one bound, because a later bind
			// may have switched keys.
			loadingModules.clear();
			for(Pair<Integer, String> entry : value){
				Module module = new Module();
				module.id = entry.first;
				module.title = entry.second;
				module.resId = 0;
				loadingModules.add(module);
			}
			if (loadingModules == modules){
				refreshModuleSpinner();
			}
		}
	};

	private ResultCallback<List<Pair<Integer, String>>> sectionsCallback = new ResultCallback<List<Pair<Integer, String>>>() {

		@Override
		public void onError(String message) {
			Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
			if (dialog.isShowing()){
				dialog.cancel();
			}
			toast.show();
		}

		@Override
		public void onResult(List<Pair<Integer, String>> value) {
			List<Section> sections = new ArrayList<ClassNavigationDialog.Section>();
			for(Pair<Integer, String> entry : value){
				Section section = new Section();
				section.id = entry.first;
				section.title = entry.second;
				section.resId = 0;
				sections.add(section);
			}
			// Sections attach to the module they were requested for.
			loadingSectionsModule.sections = sections;
			// Sections are stored on their module either way, but the spinner is updated only if
			// that module is still the selected one.
			if (modules.indexOf(loadingSectionsModule) == moduleIndex){
				refreshSectionSpinner();
			}
		}
	};

	/**
	 * On error the cache entry is dropped only if it still maps to this request's list, so the
	 * next bind for the key retries the load instead of reusing an empty list.
	 */
	private ResultCallback<List<Pair<Integer, String>>> modulesCallbackFor(final String requestKey, final List<Module> target){
		return new ResultCallback<List<Pair<Integer, String>>>() {

			@Override
			public void onError(String message) {
				if (cache.get(requestKey) == target){
					cache.remove(requestKey);
				}
				modulesCallback.onError(message);
			}

			@Override
			public void onResult(List<Pair<Integer, String>> value) {
				loadingModules = target;
				modulesCallback.onResult(value);
			}
		};
	}

	/**
	 * On error the module's sections stay null, so selecting the module again retries the load.
	 */
	private ResultCallback<List<Pair<Integer, String>>> sectionsCallbackFor(final Module target){
		return new ResultCallback<List<Pair<Integer, String>>>() {

			@Override
			public void onError(String message) {
				sectionsCallback.onError(message);
			}

			@Override
			public void onResult(List<Pair<Integer, String>> value) {
				loadingSectionsModule = target;
				sectionsCallback.onResult(value);
			}
		};
	}

	private AdapterView.OnItemSelectedListener sectionSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			sectionIndex = arg2;
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			sectionIndex = -1;
		}
	};
	
	
	/**
	 * A module change keeps sectionIndex; refreshSectionSpinner resets it to 0 if it falls outside
	 * the new module's sections.
	 */
	private AdapterView.OnItemSelectedListener moduleSelectedListener = new AdapterView.OnItemSelectedListener() {
		
		@Override
		public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			moduleIndex = arg2;
			refreshSectionSpinner();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {
			moduleIndex = -1;
			refreshSectionSpinner();
		}
	};
	
	private View.OnClickListener okClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (dialog.isShowing()){
				dialog.dismiss();
			}
		}
	};

	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if (dialog.isShowing()){
				dialog.cancel();
			}
		}
	};

	/**
	 * Reads module_list/module entries synchronously; module_res_id is a raw resource name
	 * resolved with getIdentifier, which yields 0 when no such resource exists.
	 */
	private void loadModulesFromResource(int resId){
		modules.clear();
		PropertyStore archive = new XmlDomArchive(context.getResources().openRawResource(resId));
		Object node;
		Holder<Integer> holder = new Holder<Integer>();
		Holder<String> stringHolder = new Holder<String>();
		if (archive.startElement("module_list")){
			node = archive.nextElement(null, "module");
			while(node != null){
				Module item = new Module();
				archive.readInt("module_id", holder);
				item.id = holder.getValue();
				archive.readStringInto("module_title", stringHolder);
				item.title = stringHolder.getValue();
				archive.readStringInto("module_res_id", stringHolder);
				item.resId = context.getResources().getIdentifier(stringHolder.getValue(), "raw", context.getPackageName());
				modules.add(item);
				node = archive.nextElement(node, "module");
			}
			archive.endElement();
		}
		refreshModuleSpinner();
	}

	private void loadSectionsFromResource(int resId){
		List<Section> sections = new ArrayList<ClassNavigationDialog.Section>();
		PropertyStore archive = new XmlDomArchive(context.getResources().openRawResource(resId));
		Object node;
		Holder<Integer> holder = new Holder<Integer>();
		Holder<String> stringHolder = new Holder<String>();
		if (archive.startElement("section_list")){
			node = archive.nextElement(null, "section");
			while(node != null){
				Section item = new Section();
				archive.readInt("section_id", holder);
				item.id = holder.getValue();
				archive.readStringInto("section_title", stringHolder);
				item.title = stringHolder.getValue();
				archive.readStringInto("section_res_id", stringHolder);
				item.resId = context.getResources().getIdentifier(stringHolder.getValue(), "raw", context.getPackageName());
				sections.add(item);
				node = archive.nextElement(node, "section");
			}
			archive.endElement();
		}
		// Stores the sections on the currently selected module; this runs only from
		// refreshSectionSpinner, which has already checked that moduleIndex is in range.
		modules.get(moduleIndex).sections = sections;
		refreshSectionSpinner();
	}
	
	/**
	 * The spinner is left untouched unless moduleIndex is within the list, so a Selection with
	 * module 0 gives index -1 and the modules are not shown.
	 */
	private void refreshModuleSpinner(){
		if (modules == null || moduleIndex < 0 || moduleIndex>= modules.size()) return;
		String[] args = new String[modules.size()];
		for(int i = 0; i < modules.size(); i++){
			args[i] = modules.get(i).title;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, itemLayout, args);
		adapter.setDropDownViewResource(dropDownLayout);
		moduleSpinner.setAdapter(adapter);
		moduleSpinner.setSelection(moduleIndex);
		refreshSectionSpinner();
	}

	/**
	 * Three cases: sections already loaded are listed, resource sections are read at once, and
	 * remote sections show a loading placeholder until sectionsCallback arrives.
	 */
	private void refreshSectionSpinner(){
		if (modules == null || moduleIndex < 0 || moduleIndex >= modules.size()) return;
		List<Section> sections = modules.get(moduleIndex).sections;
		if (sections == null){
			if (fromResource){
				loadSectionsFromResource(modules.get(moduleIndex).resId);
			}
			else{
				listener.loadSections(key, modules.get(moduleIndex).id, sectionsCallbackFor(modules.get(moduleIndex)));
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, itemLayout, new String[] { context.getString(UiResources.StringRes.combo_loading) });
				adapter.setDropDownViewResource(dropDownLayout);
				sectionSpinner.setAdapter(adapter);
			}
		}
		else{
			// An out-of-range position falls back to the first entry; for example, section 7 of a
			// module with 3 sections selects position 0.
			if (sectionIndex < 0 || sectionIndex >= sections.size()){
				sectionIndex = 0;
			}
			String[] args = new String[sections.size()];
			for(int i = 0; i < sections.size(); i++){
				args[i] = sections.get(i).title;
			}
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, itemLayout, args);
			adapter.setDropDownViewResource(dropDownLayout);
			sectionSpinner.setAdapter(adapter);
			sectionSpinner.setSelection(sectionIndex);
		}
	}
	
	public void show(){
		dialog.show();
	}
	
	@SuppressLint("InflateParams")
	public void bind(Context context, Selection selection, DataSource moduleList){
		this.context = context;
		this.listener = moduleList;

		// Views and listeners are built once per context and reused when bind is called again with
		// the same context.
		if (dialog == null || dialog.getContext() != context){
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(UiResources.Layout.dialog_class_navigation, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
			dialog = builder.setView(view).create();
			okButton = (Button)view.findViewById(UiResources.Id.btn_ok);
			cancelButton = (Button)view.findViewById(UiResources.Id.btn_cancel);
			moduleSpinner = (Spinner) view.findViewById(UiResources.Id.cmb_module);
			sectionSpinner = (Spinner) view.findViewById(UiResources.Id.cmb_section);
			sectionSpinner.setOnItemSelectedListener(sectionSelectedListener);
			moduleSpinner.setOnItemSelectedListener(moduleSelectedListener);
			okButton.setOnClickListener(okClickListener);
			cancelButton.setOnClickListener(cancelClickListener);
		}

		this.key = selection.key;
		// module and section numbers in the selection are 1-based
		this.moduleIndex = selection.module - 1;  
		this.sectionIndex = selection.section - 1;  
		this.modules = this.cache.get(selection.key);
		if (this.modules == null){
			this.modules = new ArrayList<ClassNavigationDialog.Module>();
			this.cache.put(selection.key, this.modules);
			// Both spinners show the loading text until the modules arrive.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.context, itemLayout, new String[] { this.context.getString(UiResources.StringRes.combo_loading) });
			adapter.setDropDownViewResource(this.dropDownLayout);
			this.moduleSpinner.setAdapter(adapter);
			this.sectionSpinner.setAdapter(adapter);
			if (selection.resId != 0){
				this.fromResource = true;
				// The resource path fills the list and refreshes the spinners before bind returns.
				loadModulesFromResource(selection.resId);
			}
			else{
				this.fromResource = false;
				this.listener.loadModules(selection.key, modulesCallbackFor(selection.key, this.modules));
			}
		}
		else{
			refreshModuleSpinner();
		}

		this.dialog.setTitle(selection.title);
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener){
		this.dialog.setOnCancelListener(listener);
	}

	public void setOnDismissListener(DialogInterface.OnDismissListener listener){
		this.dialog.setOnDismissListener(listener);
	}

	/**
	 * Returns ids, not positions. Example: modules with ids [10, 20] and moduleIndex 1 give module
	 * 20; section is 0 while that module's sections are unloaded or no valid section is selected,
	 * and both are 0 when no module is selected.
	 */
	public Pair<Integer, Integer> getSelection(){
		int module, section;
		if (modules == null || moduleIndex < 0 || moduleIndex >= modules.size()){
			module = 0;
			section = 0;
		}
		else{
			Module moduleInstance = modules.get(moduleIndex);
			module = moduleInstance.id;
			if (moduleInstance.sections == null || sectionIndex < 0 || sectionIndex >= moduleInstance.sections.size()){
				section = 0;
			}
			else{
				section = moduleInstance.sections.get(sectionIndex).id;
			}
		}
		return new Pair<Integer, Integer>(module, section);
	}
}
