/*
 * Holds one fingerprint row and converts it to and from the column names used by
 * FingerprintManager's table. readFields and writeFields are the two halves of that mapping. Bytes
 * go out as Base64 text, and log time is stored as a count of minutes, so a round trip can move
 * the time up to the next whole minute. The two lookup methods map the numeric make and model pair
 * to an app computer-model id and to a vendor code string. They cover the same six makes but
 * handle unlisted models differently.
 */
package com.galrelin.common.bluebuddyapp.log;

import android.util.Base64;

import com.galrelin.common.bluebuddyapp.AppResources;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;

public class FingerprintRecord {

	/**
	 * -1 marks a record that has not been stored yet. FingerprintManager.save reads this value to
	 * choose between update and insert, and writes the inserted row id back.
	 */
	protected long rowId = -1;

	public String logId;
	public byte[] fingerprint;
	public String serial;
	public int make;
	public int model;
	/**
	 * Milliseconds in memory, while the table holds whole minutes; readFields and writeFields
	 * convert between the two.
	 */
	public long logTimeMillis;

	/**
	 * Chooses a table by make, then an entry by model. A make outside the listed ones returns 0.
	 * Within a known make, an unlisted model takes that maker's default entry; for example, make 1
	 * with model 99 gives the same id as model 19. Make 17 with model 17753 breaks without
	 * assigning, so it also returns 0, unlike other unlisted models of that make.
	 */
	public int resolveComputerType()
	{
		int computerType = 0;
		// Each inner switch is followed by its own break, so no make ever falls into the next
		// make's table.
		switch(make) {
		case 1:
			switch(model) {
			case 14:
				computerType = AppResources.ComputerModelIds.dc_suunto_d9; break;
			case 15:
				computerType = AppResources.ComputerModelIds.dc_suunto_d6; break;
			case 17:
				computerType = AppResources.ComputerModelIds.dc_suunto_cobra2; break;
			case 18:
				computerType = AppResources.ComputerModelIds.dc_suunto_d4; break;
			case 19:
				computerType = AppResources.ComputerModelIds.dc_suunto_vyperair; break;
			case 20:
				computerType = AppResources.ComputerModelIds.dc_suunto_cobra3; break;
			case 21:
				computerType = AppResources.ComputerModelIds.dc_suunto_helo2; break;
			case 25:
				computerType = AppResources.ComputerModelIds.dc_suunto_d4i; break;
			case 26:
				computerType = AppResources.ComputerModelIds.dc_suunto_d6i; break;
			case 27:
				computerType = AppResources.ComputerModelIds.dc_suunto_d9tx; break;
			case 28:
				computerType = AppResources.ComputerModelIds.dc_suunto_dx; break;

			default:
				computerType = AppResources.ComputerModelIds.dc_suunto_vyperair; break;
			} break;
		case 2:
			switch(model) {
			case 10:
				computerType = AppResources.ComputerModelIds.dc_suunto_vyper; break;
			case 11:
				computerType = AppResources.ComputerModelIds.dc_suunto_vytec; break;
			case 12:
				computerType = AppResources.ComputerModelIds.dc_suunto_cobra; break;
			case 22:
				computerType = AppResources.ComputerModelIds.dc_suunto_zoop; break;
			default:
				computerType = AppResources.ComputerModelIds.dc_suunto_zoop; break;
			} break;
		// Several models of this make share one id, such as 17230, 17481 and 17489, and some ids
		// appear under more than one case.
		case 17:
			switch(model) {
			case 16984:
				computerType = AppResources.ComputerModelIds.dc_oc_vt3; break;
			case 16985:
				computerType = AppResources.ComputerModelIds.dc_aeris_t3; break;
			case 17218:
				computerType = AppResources.ComputerModelIds.dc_oc_atom2; break;
			case 17220:
				computerType = AppResources.ComputerModelIds.dc_oc_geo; break;
			case 17221:
				computerType = AppResources.ComputerModelIds.dc_aeris_manta; break;
			case 17230:
			case 17481:
			case 17489:
				computerType = AppResources.ComputerModelIds.dc_oc_oc1; break;
			case 17232:
				computerType = AppResources.ComputerModelIds.dc_sherwood_wisdom2_navcon; break;
			case 17235:
				computerType = AppResources.ComputerModelIds.dc_sherwood_insight2; break;
			case 17239:
				computerType = AppResources.ComputerModelIds.dc_tus_iq900_zen; break;
			case 17241:
				computerType = AppResources.ComputerModelIds.dc_oc_veo2; break;
			case 17242:
				computerType = AppResources.ComputerModelIds.dc_oc_veo3; break;
			case 17473:
				computerType = AppResources.ComputerModelIds.dc_tus_iq900_zen; break;
			case 17474:
				computerType = AppResources.ComputerModelIds.dc_tus_iq900_zen; break;
			case 17475:
				computerType = AppResources.ComputerModelIds.dc_aeris_atmos_ai; break;
			case 17476:
				computerType = AppResources.ComputerModelIds.dc_oc_proplus2; break;
			case 17478:
				computerType = AppResources.ComputerModelIds.dc_oc_geo_2; break;
			case 17479:
			case 17490:
				computerType = AppResources.ComputerModelIds.dc_oc_vt4; break;
			case 17484:
			case 17494:
				computerType = AppResources.ComputerModelIds.dc_oc_atom3; break;
			case 17488:
				computerType = AppResources.ComputerModelIds.dc_oc_ocs; break;
			case 17495:
				computerType = AppResources.ComputerModelIds.dc_aeris_a300ai; break;
			case 17496:
				computerType = AppResources.ComputerModelIds.dc_sher_wisdom3; break;
			case 17498:
				computerType = AppResources.ComputerModelIds.dc_aeris_a300; break;
			case 17729:
				computerType = AppResources.ComputerModelIds.dc_aeris_a300xt; break;
			case 17733:
				computerType = AppResources.ComputerModelIds.dc_sherwood_insight2; break;
			case 17734:
				computerType = AppResources.ComputerModelIds.dc_sherwood_insight2; break;
			case 17736:
				computerType = AppResources.ComputerModelIds.dc_oc_proplus3_bis; break;
			case 17739:
				computerType = AppResources.ComputerModelIds.dc_oc_oci_y; break;
			case 17742:
				computerType = AppResources.ComputerModelIds.dc_tus_iq900_zen; break;
			case 17753:
				break;
			default:
				computerType = AppResources.ComputerModelIds.dc_oc_atom2; break;
			} break;
		// Both branches assign the same id, so every model of make 18 resolves alike.
		case 18:
			switch(model) {
			case 16964:
				computerType = AppResources.ComputerModelIds.dc_aeris_atmos_ai; break;
			default:
				computerType = AppResources.ComputerModelIds.dc_aeris_atmos_ai; break;
			} break;
		case 19:
			switch(model) {
			case 16967:
				computerType = AppResources.ComputerModelIds.dc_genesis_reactpro_w; break;
			case 16972:
				computerType = AppResources.ComputerModelIds.dc_oc_veo_250; break;
			case 16981:
				computerType = AppResources.ComputerModelIds.dc_aeris_xr2; break;
			case 16986:
				computerType = AppResources.ComputerModelIds.dc_sherwood_insight_w;break;
			case 17236:
				computerType = AppResources.ComputerModelIds.dc_genesis_reactpro_w; break;
			default:
				computerType = AppResources.ComputerModelIds.dc_oc_veo_250; break;
			} break;
		case 33:
			switch(model) {
			case 7:
				computerType = AppResources.ComputerModelIds.dc_mares_puck; break;
			case 19:
				computerType = AppResources.ComputerModelIds.dc_mares_puck_air; break;
			default:
				computerType = AppResources.ComputerModelIds.dc_mares_puck; break;
			} break;
		}
		return computerType;
	}
	/**
	 * Reads each column by name through the store and always returns true. Base64.decode turns the
	 * stored text back into the original bytes, reversing what writeFields does.
	 */
	protected boolean readFields(PropertyStore store) {
		boolean result = true;

		Holder<Integer> int_holder = new Holder<Integer>();
		Holder<String> string_holder = new Holder<String>();

		// rowId is read through an Integer holder and widened to long, so ids come in only within
		// int range.
		store.readInt("_id", int_holder);
		rowId = int_holder.getValue();
		store.readStringInto("log_id", string_holder);
		logId = string_holder.getValue();
		store.readStringInto("log_fingerprint", string_holder);
		fingerprint = Base64.decode(string_holder.getValue(), Base64.DEFAULT);
		store.readStringInto("dev_serial", string_holder);
		serial = string_holder.getValue();
		store.readInt("dev_make", int_holder);
		make = int_holder.getValue();
		store.readInt("dev_model", int_holder);
		model = int_holder.getValue();
		store.readInt("log_time", int_holder);
		// The stored minute count is scaled back to milliseconds; a stored 2 becomes 120000. The
		// cast to long comes before the multiplication, so large minute counts do not wrap in int
		// arithmetic.
		logTimeMillis = ((long)int_holder.getValue()) * 60000L;

		return result;
	}

	/**
	 * Writes every column except _id, which the caller supplies separately to update or gets back
	 * from insert. Returns false when the archive throws SerializeException partway through.
	 */
	protected boolean writeFields(SerialArchive archive) {
		boolean result = false;

		try {
			archive.writeString("log_id", logId);
			// Uses Base64.DEFAULT, the same flags hasFingerprint uses for its lookup value, so
			// stored and queried text agree.
			archive.writeString("log_fingerprint", Base64.encodeToString(fingerprint, Base64.DEFAULT));
			archive.writeString("dev_serial", serial);
			archive.writeInt("dev_make", make);
			archive.writeInt("dev_model", model);
			// For example, 90000 ms is 1 minute with 30000 left over, so 2 is written and
			// readFields later returns 120000. By contrast, 120000 ms divides exactly and also
			// writes 2.
			if(this.logTimeMillis % 60000L == 0) {
				archive.writeInt("log_time", (int)(this.logTimeMillis / 60000L));
			} else {
				// Stored in whole minutes, a partial minute counts as one more
				archive.writeInt("log_time", ((int)(this.logTimeMillis / 60000L)) + 1);
			}

			result = true;

		} catch (SerializeException ex) {

		}

		return result;
	}

	/**
	 * Returns the vendor code for the make and model, or null when nothing matches. Case order
	 * matters here: makes are listed as 2, 1, 17, 18, 19, 33, and a miss only falls into later
	 * tables. Make 2 with model 14 misses its own table, falls into make 1's and gets 245. Make 1
	 * with model 10 never reaches make 2's table, finds nothing further down, and returns null.
	 */
	public String getVendorCode() {
		String retval = null;

		// A model missing from its maker's table is looked up in the tables that follow
		switch(make) {
		case 2:
			switch(model) {
				case 10: retval = "314"; break;
				case 11: retval = "351"; break;
				case 12: retval = "129";break;
				case 22: retval = "234";break;
			} if(retval != null) break;
		case 1:
			switch(model) {
				case 14: retval = "245";break;
				case 15: retval = "244";break;
				case 17: retval = "350"; break;
				case 18: retval = "243"; break;
				case 19: retval = "249";break;
				case 20: retval = "242";break;
				case 21: retval = "269"; break;
				case 25: retval = "346";break;
				case 26: retval = "344";break;
				case 27: retval = "348"; break;
				case 28: retval = "349"; break;
			} if(retval != null) break;
		case 17:
			switch(model) {
			case 16984: retval = "191"; break;
			case 16985: retval = "190"; break;
			case 17230:
			case 17481:
			case 17489: retval = "77"; break;
			case 17218: retval = "237"; break;
			case 17220: retval = "212"; break;
			case 17221: retval = "213"; break;
			case 17232: retval = "356"; break;
			case 17235: retval = "357"; break;
			case 17239: retval = "x"; break;
			case 17241: retval = "248"; break;
			case 17242: retval = "164"; break;
			case 17473: retval = "161"; break;
			case 17474: retval = "x"; break;
			case 17475: retval = "132"; break;
			case 17476: retval = "133"; break;
			case 17478: retval = "214"; break;
			case 17479:
			case 17490:
				retval = "233"; break;
			case 17484: // O.C. Atom 3.0
			case 17494: retval = "250"; break;
			case 17495: retval = "326"; break;
			case 17496: retval = "345"; break;
			case 17498: retval = "335"; break;
			case 17729: retval = "338"; break;
			case 17733: retval = "360"; break;
			case 17734: retval = "343"; break;
			case 17736: retval = "353"; break;
			case 17739: retval = "354"; break;
			// Make 17 model 17753 has a code here, although resolveComputerType returns 0 for it.
			case 17753: retval = "367"; break;
			case 17742: retval = "x"; break;
			case 17488: retval = "313"; break;
			} if(retval != null) break;
		case 18:
			switch(model) {
			case 16964: retval = "132"; break;
			} if(retval != null) break;
		case 19:
			switch(model) {
			case 16967:
			case 17236:
				retval = "495"; break;
			case 16972: retval = "236"; break;
			case 16981: retval = "273"; break;
			case 16986: retval = "359"; break;
			} if(retval != null) break;
		case 33:
			switch(model) {
			case 7: retval = "131"; break;
			case 19: retval = "355"; break;
			} break;

		}

		return retval;
	}
}
