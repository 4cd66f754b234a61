package com.galrelin.common.divelog.comm;

import com.galrelin.common.divelog.log.DiveLogComment;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.Serializable;

import java.util.ArrayList;
import java.util.List;

public class LogCommentResult extends Serializable {
	public int totalPages;
	public List<DiveLogComment> comments;

	/**
	 * Reads from store. It fails only when totalPages is missing. comments stays null when no
	 * userLogComment entry exists. Otherwise one comment is read per entry until nextElement
	 * returns null.
	 */
	@Override
	public boolean readFields(PropertyStore store) {
		Holder<Integer> hi = new Holder<Integer>();

		if (store.readInt("totalPages", hi) == false)
			return false;

		totalPages = hi.getValue();

		Object obj = store.nextElement(null, "userLogComment");

		if (obj == null)
			comments = null;
		else {
			comments = new ArrayList<DiveLogComment>();

			while (obj != null) {
				DiveLogComment comment = new DiveLogComment();
				comment.readFields(store);
				comments.add(comment);
				obj = store.nextElement(obj, "userLogComment");
			}
		}

		return true;
	}
}
