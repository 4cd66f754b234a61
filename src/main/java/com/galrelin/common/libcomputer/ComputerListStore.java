/*
 * Keeps a cached list of ComputerInfo records in the app-private file "my_computers_cache.xml" and
 * reconciles each record's ownership with a billing service. loadComputers reads an "items"
 * element whose "item" children each fill one ComputerInfo. saveAndFilterComputers first marks
 * records purchased through billing as owned. When local is set, it then drops unowned records and
 * rewrites the cache, and last it keeps only records whose manufacturer is in the given array. The
 * methods share only the file name, so the file written with local set is what the next load
 * reads.
 */
package com.galrelin.common.libcomputer;

import android.content.Context;
import android.util.Log;

import com.galrelin.common.billing.Billing;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.xml.XmlDomArchive;
import com.galrelin.common.serialize.xml.XmlWriter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ComputerListStore {
	
	/**
	 * Builds a new list on each call. A missing cache file yields an empty list rather than an
	 * exception, and a file without an "items" element also yields an empty list.
	 */
	public static List<ComputerInfo> loadComputers(final Context ctx) {
		
		List<ComputerInfo> lst;
		
		try {
			
			lst = new ArrayList<ComputerInfo>();
			
			FileInputStream fi = ctx.openFileInput("my_computers_cache.xml");
			
			PropertyStore archive = new XmlDomArchive(fi);
			if (archive.startElement("items")) {
				
				// Passing null starts at the first "item" child, and each later call is given the
				// previous record so it can advance. A null result ends the loop.
				Object tmp= archive.nextElement(null, "item");
				
				while (tmp != null) {
					
					ComputerInfo ci = new ComputerInfo();
					ci.readFields(archive);
					
					lst.add(ci);
					
					tmp = archive.nextElement(tmp, "item");
				}
				
				archive.endElement();
			}
			
			
		}catch (FileNotFoundException e) {
			lst = new ArrayList<ComputerInfo>();
		}
		
		return lst;
	}
	
	/**
	 * Works on the caller's list in place, so with local set the caller's list loses its unowned
	 * records even when a filtered copy is returned. A null bs skips the ownership check entirely.
	 */
	public static List<ComputerInfo> saveAndFilterComputers(Context ctx, Billing.BillingService bs, List<ComputerInfo> lst, boolean local, String[] manufacturers) {
		
		//Reconcile ownership and, when local, drop unowned items
		
		for (int i = 0; i < lst.size(); i++) {
			
    		//If the unit is not owned remotely but was purchased locally, mark it as owned
    		if (!lst.get(i).owned || lst.get(i).endUse != null) {
    			
    			// Only records that are unowned or that carry an endUse are checked. A purchase
    			// found under gearId makes the record owned and clears endUse, so the local pass
    			// below keeps it.
    			if (bs != null && bs.isPurchased("unknown", lst.get(i).gearId)) {
    				Log.d("DeviceListPostProcess", "Item " + lst.get(i).gearId + " is locally owned but not remotely.");
    				lst.get(i).owned = true;
    				lst.get(i).endUse = null;
    			}
    		}
    		
    		if (local) {
    			if (lst.get(i).owned == false) {
    				// Stepping i back after a removal keeps the next record from being skipped.
    				// Removing index 2 shifts index 3 down to 2, and i-- makes the loop look at
    				// index 2 again.
    				lst.remove(i);
    				i--;
    			}
    		}
		}
		
		if (local) {
			
			FileOutputStream fo = null;
			try {
				// MODE_PRIVATE replaces the whole previous cache with the records written below.
				fo = ctx.openFileOutput("my_computers_cache.xml", Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			SerialArchive archive = new XmlWriter(fo);
			
			archive.startElement("items");
			
			for (int i = 0; i < lst.size(); i++) {
				if (lst.get(i).owned == true){
					try {
						// A record that fails to write is logged and skipped, and the remaining
						// records are still written.
						archive.writeRecord("item", lst.get(i));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			
			try {
				archive.endElement();
				archive.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		// A record is added once for each array entry equal to its manufacturer, so {"A", "A"}
		// puts an "A" record in the result twice. A null array returns the list unfiltered.
		if (manufacturers != null) {
			List<ComputerInfo> tmp = new ArrayList<ComputerInfo>();
			
			for (ComputerInfo ci : lst) {
				for (String man : manufacturers) {
					if (ci.gearManufacturer.equals(man)) 
						tmp.add(ci);
				}
			}
			
			lst = tmp;
		}
		
		return lst;
		
	}
}
