/*
 * Reads a dive sequence from a property store: its id and a dives element that lists dive ids.
 * headers runs parallel to diveIds with one null slot per id. setHeader fills a slot later and
 * also replaces that slot's id with the header's log id.
 */
package com.galrelin.common.divelog.log;

import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

import java.util.ArrayList;

public class DiveLogSequence extends Serializable {
	/**
	 * headers and diveIds stay null until readFields reads a dives element, so the getters and
	 * setHeader need that call first.
	 */
	private ArrayList<DiveLogHeader> headers;

	private ArrayList<String> diveIds;
	private String sequenceId;

	public DiveLogSequence() {

	}

	public String getSequenceId() {
		return sequenceId;
	}

	public String getDiveId(int diveNumber) {
		return diveIds.get(diveNumber);
	}

	/**
	 * diveNumber must already have a slot from readFields, because set does not grow either list.
	 */
	public void setHeader(int diveNumber, DiveLogHeader header) {
		headers.set(diveNumber, header);
		diveIds.set(diveNumber, header.getLogId());
	}

	@Override
	public boolean readFields(PropertyStore ps) {
		Holder<String> stringHolder = new Holder<String>();

		ps.readOptionalString("id", stringHolder);
		sequenceId = stringHolder.getValue();

		if (ps.startElement("dives")) {
			headers = new ArrayList<DiveLogHeader>();
			diveIds = new ArrayList<String>();
			Object key = ps.nextElement(null, "diveId");
			while (key != null) {
				// The text of each diveId element is the id, and a null header is added beside it.
				ps.readStringInto(null, stringHolder);
				diveIds.add(stringHolder.getValue());
				headers.add(null);
				key = ps.nextElement(key, "diveId");
			}
			ps.endElement();
		}

		return true;
	}

	/**
	 * Counts slots, including those setHeader has not filled yet.
	 */
	public int getHeaderCount() {
		return headers.size();
	}

}
