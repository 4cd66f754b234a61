package com.galrelin.common.bluebuddyapp.log;

import com.galrelin.common.bluebuddy.model.Reading;
import com.galrelin.common.bluebuddy.model.StatusReport;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.util.DateTime;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds one BlueBuddy log: a StatusReport header, the ordered samples and the source device's id,
 * type and name. writeFields emits these into an archive and readFields loads them back from a
 * store, so both must keep the same keys.
 */
public class BlueBuddyLogData extends Serializable {


	/**
	 * Log header.
	 */
	private StatusReport header;
	
	/**
	 * List of log samples.
	 */
	private List<Reading> samples = new ArrayList<Reading>();
	
	/**
	 * Associated device.
	 */
	private String source;
	
	/**
	 * Associated device type.
	 */
	private String sourceType;
	
	/**
	 * Associated device name.
	 */
	private String sourceName;
	

	/**
	 * @return the header
	 */
	public StatusReport getHeader() {
		return header;
	}

	/**
	 * @param header the header to set
	 */
	public void setHeader(StatusReport header) {
		this.header = header;
	}

	/**
	 * Append a sample.
	 * @param lastDepth the sample to append
	 */
	public void addSample(Reading lastDepth) {
		samples.add(lastDepth);
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.serialize.Serializable#writeFields(com.galrelin.common.serialize.SerialArchive)
	 */
	@Override
	public void writeFields(SerialArchive arc) throws SerializeException {
		
		// Write out device info
		if (source != null) {
			arc.writeAttribute("source", source);
		}
		if (sourceType != null) {
			arc.writeAttribute("source_type", sourceType);
		}
		if (sourceName != null) {
			arc.writeAttribute("source_name", sourceName);
		}
		
		if (header != null) {
			arc.startElement("header");
			// Key mapping: enabled is "completed", endValue is "diveTime", startValue is
			// "logNumber", limitValue is "numSamples". readFields reads the same names back.
			arc.writeElement("completed", header.enabled);
			arc.writeElement("diveTime", header.endValue);
			arc.writeElement("logNumber", header.startValue);
			arc.writeElement("numSamples", header.limitValue);
			// readFields parses this pattern, so both sides must keep it in step.
			arc.writeElement("startTime", header.dateValue.formatWith("yyyy-MM-dd HH:mm:ss"));
			arc.endElement();
		}
		
		arc.startElement("samples");
		for (Reading reading : samples) {
			arc.startElement("sample");
			// Key mapping: sequence is "time", rawDepth is "press", depth is "temp". readFields
			// reads them back as int, int and float.
			arc.writeAttribute("time", reading.sequence);
			arc.writeAttribute("press", reading.rawDepth);
			arc.writeAttribute("temp", reading.depth);
			arc.endElement();
		}
		arc.endElement();
		
		
	}

	/**
	 * @param datasource the datasource to set
	 */
	public void setSource(String datasource) {
		this.source = datasource;
	}

	/* (non-Javadoc)
	 * @see com.galrelin.common.serialize.Serializable#readFields(com.galrelin.common.serialize.PropertyStore)
	 */
	@Override
	public boolean readFields(PropertyStore store) {
		// True only when both a header and a samples block were found. Samples are looked for only
		// inside the header branch.
		boolean result = false;
		
		Holder<Boolean> booleanHolder = new Holder<Boolean>();
		Holder<Integer> intHolder = new Holder<Integer>();
		Holder<Float> floatHolder = new Holder<Float>();
		Holder<String> stringHolder = new Holder<String>();

		store.readOptionalString("source", stringHolder);
		this.source = stringHolder.getValue();
		store.readOptionalString("source_type", stringHolder);
		this.sourceType = stringHolder.getValue();
		store.readOptionalString("source_name", stringHolder);
		this.sourceName = stringHolder.getValue();
		
		if (store.startElement("header")) {
			header = new StatusReport();
			store.readBoolean("completed", booleanHolder);
			header.enabled = booleanHolder.getValue();
			store.readInt("diveTime", intHolder);
			header.endValue = intHolder.getValue();
			store.readInt("logNumber", intHolder);
			header.startValue = intHolder.getValue();
			store.readInt("numSamples", intHolder);
			header.limitValue = intHolder.getValue();
			store.readStringInto("startTime", stringHolder);
			try {
				header.dateValue = new DateTime(DateTime.createFormat("yyyy-MM-dd HH:mm:ss").parse(stringHolder.getValue()));
			} catch (ParseException e) {
				// An unparsable start time falls back to a fixed date instead of failing the whole
				// load.
				header.dateValue = new DateTime(2000, 0, 1);
			}
			store.endElement();
		
			if (store.startElement("samples")) {
				result = true;
				// Iterate over the sample elements
				Object obj = store.nextElement(null, "sample");
				Reading reading;
				// Replaces the list, dropping any samples added before loading.
				samples = new ArrayList<Reading>();
				while (obj != null) {
					reading = new Reading(0, 0, 0);

					store.readOptionalInt("time", intHolder);
					reading.sequence = intHolder.getValue();
					
					store.readOptionalInt("press", intHolder);
					reading.rawDepth = intHolder.getValue();
					
					store.readOptionalFloat("temp", floatHolder);
					reading.depth = floatHolder.getValue();
					
					samples.add(reading);
					
					obj = store.nextElement(obj, "sample");
				}
				store.endElement();
			}
		}
		
		return result;
	}

	/**
	 * @param sourceType the sourceType to set
	 */
	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	/**
	 * Checks whether the sample equals one of the last three samples.
	 * @param sample the sample to look for
	 * @return true if a matching sample was found
	 */
	public boolean hasRecentSample(Reading sample) {
		// Compares only the newest three samples, newest first, with exact float equality on
		// depth. An empty list returns false.
		boolean result = false;
		int len = samples.size();
		
		int index = len - 1;
		for (int i = 0; i < 3; i++) {
			int j = index - i;
			// Fewer than three samples: stop once the index passes the start of the list.
			if (j < 0) {
				break;
			}
			Reading match = samples.get(j);
			if ((match.sequence == sample.sequence) &&
				(match.rawDepth == sample.rawDepth) &&
				(match.depth == sample.depth)) {
				result = true;
				break;
			}
		}
		
		return result;
	}

	/**
	 * @return the samples as an array
	 */
	public Reading[] getSamples() {
		// The array is new, but it holds the same Reading objects as the list.
		Reading[] result = new Reading[samples.size()];
		return samples.toArray(result);
	}

	/**
	 * @return the number of samples
	 */
	public int getSampleCount() {
		return samples.size();
	}

	/**
	 * @param sourceName the sourceName to set
	 */
	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	/**
	 * @return the source
	 */
	public String getSource() {
		return source;
	}

	/**
	 * @return the sourceType
	 */
	public String getSourceType() {
		return sourceType;
	}

	/**
	 * @return the sourceName
	 */
	public String getSourceName() {
		return sourceName;
	}

}
