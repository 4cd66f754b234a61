/*
 * Holds a dive log's header: ids, summary fields and the last action with its revision, plus
 * optional user data, profile and sequence records. The setters for user data, profile and site
 * copy ids and summary values from those records into the header and call syncProfileWithUserData,
 * so the order of setter calls decides which values end up in the header. readFields and
 * writeFields move the header fields and the nested userData and profile records through the
 * serialization layer. The static compare uses lastAction and revision to choose between two
 * copies of the same header.
 */
package com.galrelin.common.divelog.log;

import com.galrelin.common.divelog.R;
import com.galrelin.common.serialize.Holder;
import com.galrelin.common.serialize.PropertyStore;
import com.galrelin.common.serialize.SerialArchive;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.util.DateTime;
import com.galrelin.common.util.StreamUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Header of a dive log, holding the identifiers and summary fields of the
 * log together with its profile, user data and sequence.
 */
public class DiveLogHeader extends Serializable {

	/**
	 * Kept only through setSyncState and getSyncState; writeHeaderFields does not write it and
	 * readFields does not read it.
	 */
	public enum SyncState {
		Unknown,
		Local,
		Server,
		Sync,
		OutOfSync,
		ServerNewer,
	}
	
	private String logId;
	private String profileId;
	private String sequenceId;
	private String localId;
	private SyncState syncState;
	
	private int logType;
	private int diveNumber;
	private int revision;
	/**
	 * Drives compare and is written by name in writeHeaderFields; readFields restores it with
	 * HeaderAction.valueOf, so renaming a constant breaks stored headers that use the old name.
	 */
	private HeaderAction lastAction;
	private DateTime diveDate;

	private int userId;
	private String userName;
	private String iconUrl;
	private String summary;
	private String siteName;
	private List<DiveLogComment> comments;
	private Signature signature;
	private int commentIndex;

	private DiveLogUserData userData;
	private DiveLogProfile profile;
	private DiveLogSequence sequence;
	private boolean modified;

	protected enum HeaderAction {

		Create,
		Save,
		Get,
		Store

	}
	
	/**
	 * Create a header with the given sync state
	 */
	public DiveLogHeader(SyncState state) {

		// A header built for the Server state starts with the Get action; every other state starts
		// with Create, which makes compare return -1 for it.
		this.setSyncState(state);

		if (state == SyncState.Server) {

			this.setActionGet();

		} else {

			this.setActionCreate();

		}

		modified = false;
		this.userName = "";
		this.userId = -1;
		this.siteName = "";
		this.summary = "";
		this.comments = new ArrayList<>();
		this.commentIndex = 0;

	}

	/**
	 * Determine which of the headers should be kept, based on the last
	 * action and the revision number of each header.
	 * @param left First DiveLogHeader to compare
	 * @param right Second DiveLogHeader to compare
	 * @return -1, 0, 1 or 2 depending on the actions and revisions of the headers
	 */
	public static int compare (DiveLogHeader left, DiveLogHeader right) {

		// Result codes: 1 keeps left, 2 keeps right, 0 means neither is preferred, -1 is the case
		// the caller must settle. When exactly one side is null the other side wins.
		int choice = 1;

		if (left == null) {

			if (right == null) {

				return 0;

			}

			choice = 2;

		} else if (right == null) {

			choice = 1;

		} else {

			HeaderAction lAction = left.lastAction, rAction = right.lastAction;
			boolean skipRevisionCheck = false;

			// A Create on either side always gives -1, before any revision is looked at.
			if (lAction == HeaderAction.Create || rAction == HeaderAction.Create) {

				return -1;

			}

			// Equal actions: two Saves give -1, two Stores give 0, and two Gets fall through to
			// the plain revision comparison.
			if (lAction == rAction) {

				switch (lAction) {

					case Save:
						return -1;

					case Get:
						skipRevisionCheck = true;
						break;

					case Store:
						return 0;
				}

			} else if (lAction == HeaderAction.Store) {

				// Store against Save favours the Saved side; Store against Get (or a null action)
				// compares revisions.
				if (rAction == HeaderAction.Save) {

					return 2;

				} else {

					skipRevisionCheck = true;

				}
			} else if (rAction == HeaderAction.Store) {

				if (lAction == HeaderAction.Save) {

					return 1;

				} else {

					skipRevisionCheck = true;

				}
			}

			int leftRevision = left.revision, rightRevision = right.revision;

			// Higher revision wins. Example: left revision 4, right revision 2 gives diff 2, so
			// the result is 1.
			if (skipRevisionCheck) {

				int diff = leftRevision - rightRevision;
				if (diff == 0) {
					choice = 0;
				} else if (diff > 0) {
					choice = 1;
				} else {
					choice = 2;
				}

			} else {

				// One of the headers was saved; compare the revisions

				if (rAction == HeaderAction.Save) {

					// The Saved right side wins unless the left has a higher revision. Example:
					// left Get at 3 against right Save at 2 gives -1; against right Save at 5 it
					// gives 2.
					if (leftRevision > rightRevision) {

						choice = -1;

					} else {

						choice = 2;

					}
				} else if (lAction == HeaderAction.Save) {

					// When the Saved side is on the left, the result stays 1 unless the right has
					// a higher revision, which gives -1.
					if (rightRevision > leftRevision) {

						choice = -1;

					}

				} else {

					// Reached if neither action is Save on this path, for example when lastAction
					// is null on one side.
					throw new RuntimeException("Impossible circumstance");

				}
			}
		}
		return choice;

	}

	public int getIconResource() {

		// Log types 0 to 4 each have their own icon; any other value keeps the default icon.
		int iconTypeResource = R.drawable.ic_action_divepal;
		switch (getLogType()) {
			case 0: iconTypeResource = R.drawable.ic_largelist_divetype_web; break;
			case 1: iconTypeResource = R.drawable.ic_largelist_divetype_virtual; break;
			case 2: iconTypeResource = R.drawable.ic_largelist_divetype_plan; break;
			case 3: iconTypeResource = R.drawable.ic_largelist_divetype_log; break;
			case 4: iconTypeResource = R.drawable.ic_largelist_divetype_imported; break;
		}

		return iconTypeResource;

	}

	public String getUserDataField(String id) {

		String value = null;
		if (userData != null) {

			value = userData.getExtraData(id);
			// The simple site name falls back to the site record's name when the extra field is
			// empty.
			if ("DiveLogHeader.simple_site_name".equals(id) && StreamUtil.isEmpty(value) &&
					(userData.getSite() != null)) {

				value = userData.getSite().getName();

			}

		}

		return value;

	}

	public void setLogType(int logType) {

		this.logType = logType;

	}

	public void setSyncState (SyncState syncState) {

		this.syncState = syncState;

	}

	public void setProfile (DiveLogProfile profile) {

		// Also copies the profile's dive id into profileId and, when user data is already set,
		// pushes the profile time into the user data as bottom time and syncs the two.
		this.profile = profile;
		if (profile != null) {

			this.profileId = profile.getDiveId();
			if (this.userData != null) {

				this.userData.setBottomTime(this.profile.getTime());
				syncProfileWithUserData();

			}
		}
	}
	
	public void setSequence (DiveLogSequence sequence) {

		this.sequence = sequence;
		if (sequence != null) {

			sequenceId = sequence.getSequenceId();

		}
	}

	public void setUserData (DiveLogUserData userData) {

		this.userData = userData;
		if (this.userData != null) {

			// Copies these values over the fields readFields may already have filled, so the user
			// data is the source of truth once it is set.
			this.logId = userData.getLogId();
			this.diveDate = userData.getDiveDate();
			this.summary = userData.getSummary();
			this.diveNumber = userData.getDiveNumber();
			this.logType = userData.getLogType();
			boolean updateProfile = false;
			if (this.userData.getSite() != null) {

				updateProfile = true;

			}

			// A revision of zero or less in the user data leaves the header's current revision in
			// place.
			if (userData.getRevisionNumber() > 0) {

				this.revision = userData.getRevisionNumber();

			}

			// If a profile was set first, its time becomes the bottom time here; otherwise
			// setProfile does this later.
			if (profile != null) {

				userData.setBottomTime(this.profile.getTime());
				updateProfile = true;

			}

			// siteName comes from the extra field first and from the site record's name second,
			// through getUserDataField.
			this.siteName = getUserDataField("DiveLogHeader.simple_site_name");
			if (updateProfile) {

				syncProfileWithUserData();

			}
		}
	}

	public void setSite (DiveSite site) {

		if (userData != null) {

			// Does nothing without user data. A null site clears the user data's site but leaves
			// siteName as it was.
			userData.setSite(site);
			if (site != null) {

				this.siteName = site.getName();

			}

			syncProfileWithUserData();
			// Removing the simple site name makes later getUserDataField calls fall back to the
			// site record's name.
			removeUserDataField("DiveLogHeader.simple_site_name");

		}
	}

	@Override
	public void writeFields (SerialArchive archive) throws SerializeException {

		// Write the header fields followed by the user data and the profile

		writeHeaderFields(archive);
		// Nested records are written only when present; the sequence, comments and signature are
		// not written here.
		if (userData != null) {

			archive.writeRecord("userData", userData);

		}

		if (profile != null) {

			archive.writeRecord("profile", profile);

		}
	}

	public void setSignature (Signature signature) {

		this.signature = signature;

	}

	public void setUserDataField(String id, String value) {

		if (userData != null) {

			userData.putExtraData(id, value);

		}

		if ("DiveLogHeader.simple_site_name".equals(id)) {

			this.siteName = value;

		}
	}

	@Override
	public boolean readFields (PropertyStore store) {

		Holder<String> stringHolder = new Holder<>();
		Holder<Integer> intHolder = new Holder<>();
		Holder<Long> longHolder = new Holder<>();

		// Each read reuses the same holder, so a key the store does not find may leave the
		// previous key's value in the holder.
		store.readStringInto("logId", stringHolder); this.logId = stringHolder.getValue();
		store.readStringInto("profileId", stringHolder); this.profileId = stringHolder.getValue();
		store.readStringInto("sequenceId", stringHolder); this.sequenceId = stringHolder.getValue();
		store.readStringInto("localId", stringHolder); this.localId = stringHolder.getValue();
		store.readStringInto("userName", stringHolder); this.userName = stringHolder.getValue();
		store.readInt("userId", intHolder); this.userId = intHolder.getValue();
		store.readInt("logType", intHolder); this.logType = intHolder.getValue();
		store.readInt("diveNumber", intHolder); this.diveNumber = intHolder.getValue();
		store.readStringInto("siteName", stringHolder); this.siteName = stringHolder.getValue();
		store.readStringInto("summary", stringHolder); this.summary = stringHolder.getValue();
		store.readInt("revisionNumber", intHolder); this.revision = intHolder.getValue();

		store.readLong("diveDate", longHolder);
		// A stored dive date of 0 makes the reader try the formatted text date under diveDateIOS
		// instead.
		if (longHolder.getValue() != 0) {
			this.diveDate = new DateTime(longHolder.getValue());
		} else {
			store.readStringInto("diveDateIOS", stringHolder);
			try {
				long time = DateTime.createFormat("yyyy-MM-dd HH:mm:ss").parse(stringHolder.getValue()).getTime();
				this.diveDate = new DateTime(time);
			} catch (ParseException e) {
				// On a parse failure diveDate keeps whatever value it had before this call.
				e.printStackTrace();
			}
		}

		if (store.readStringInto("icon_url", stringHolder)) {
			this.iconUrl = stringHolder.getValue();
		}

		// A header stored without lastAction is treated as Saved.
		if (store.readStringInto("lastAction", stringHolder) && stringHolder.getValue() != null) {

			this.lastAction = HeaderAction.valueOf(stringHolder.getValue());

		} else {

			this.setActionSave();

		}
		// userData is read after the header fields, and setUserData then overwrites logId,
		// diveDate, summary, dive number, log type, site name and possibly revision from it.
		if (store.startElement("userData")) {

			userData = new DiveLogUserData();
			userData.readFields(store);
			setUserData(userData);

			store.endElement();
			
		}
		
		// Read after userData so that setProfile finds the user data and can set its bottom time
		// and sync the two records.
		if (store.startElement("profile")) {
	
			profile = new DiveLogProfile();
			profile.readFields(store);
			setProfile(profile);
	
			store.endElement();
			
		}
		return true;
				
	}

	public void writeHeaderFields (SerialArchive archive) throws SerializeException {

		archive.writeString("userName", userName);
		archive.writeInt("userId", userId);
		archive.writeInt("logType", logType);
		archive.writeInt("diveNumber", diveNumber);
		// Empty site names and summaries are omitted; readFields then reads whatever the store
		// gives for a missing key.
		if (!StreamUtil.isEmpty(siteName)) {
			archive.writeString("siteName", siteName);

		}

		if (!StreamUtil.isEmpty(summary)) {

			archive.writeString("summary", summary);

		}

		archive.writeInt("revisionNumber", revision);
		// profileId and sequenceId are written only when a logId is present.
		if (!StreamUtil.isEmpty(logId)) {

			archive.writeString("logId", logId);

			if (!StreamUtil.isEmpty(profileId)) {

				archive.writeString("profileId", profileId);

			}

			if (!StreamUtil.isEmpty(sequenceId)) {

				archive.writeString("sequenceId", sequenceId);

			}
		}

		if (!StreamUtil.isEmpty(localId)) {

			archive.writeString("localId", localId);

		}

		if (diveDate != null) {

			archive.writeLong("diveDate", diveDate.toMillis());

		}

		if (!StreamUtil.isEmpty(iconUrl)) {

			archive.writeString("icon_url", iconUrl);

		}

		if (lastAction != null) {

			archive.writeString("lastAction", lastAction.name());

		}
	}

	public void removeUserDataField(String dataId) {

		if (userData != null) {

			userData.removeExtraData(dataId);

		}
	}

	public void setIconUrl(String iconUrl) {

		this.iconUrl = iconUrl;

	}

	public String getDisplayName() {

		// Example: an empty summary with site name "Reef" shows "Reef"; a non-empty summary always
		// wins.
		return StreamUtil.isEmpty(this.summary) ? this.siteName : this.summary;

	}
	
	public void setSequenceId (String sequenceId) {
		
		this.sequenceId = sequenceId;
		
	}
	
	public String getUserName () {
		
		return this.userName;
		
	}

	public void setLocalId (String localId) {

		this.localId = localId;

	}

	public String getSiteName () {
		return siteName;
	}

	public DateTime getDiveDate () {
		return diveDate;
	}

	public int getDiveNumber () {
		return diveNumber;
	}

	public String getIconUrl () {
		return iconUrl;
	}

	public DiveLogProfile getProfile () {

		return this.profile;

	}

	public void syncProfileWithUserData() {

		// Needs both records. Without a site the profile is computed against a new default
		// DiveSite, and the profile's SAC value is then stored as the user data's safety stop
		// time.
		if (profile != null && userData != null) {

			if (userData.getSite() != null) {

				profile.calculateSac(userData.getSite());

			} else {

				profile.calculateSac(new DiveSite());

			}

			userData.setSafetyStopTime(profile.getSac());

		}
	}

	
	public DiveLogUserData getUserData () {
		return userData;
	}

	public int getLogType () {
		return logType;
	}

	public String getLogId () {
		return logId;
	}

	public String getProfileId () {
		return profileId;
	}

	public String getSequenceId () {
		return sequenceId;
	}

	public String getLocalId () {
		return localId;
	}

	public SyncState getSyncState () {
		return syncState;
	}

	public void setActionSave() {
		this.lastAction = HeaderAction.Save;
	}

	public void setActionCreate() {
		this.lastAction = HeaderAction.Create;
	}

	public void setActionStore() {
		this.lastAction = HeaderAction.Store;
		// Each Store raises the revision by one, which is the number compare weighs against the
		// other copy.
		revision++;
	}

	public void setActionGet() {
		this.lastAction = HeaderAction.Get;
	}

	public Signature getSignature() {

		return signature;

	}

	public boolean isModified () {

		return this.modified;

	}

	/**
	 * Refresh the children of this record, to ensure that the correct id
	 * fields are set.
	 */
	public void refreshChildren() {

		// Re-runs the setters so ids and copied fields are refreshed, but only for children that
		// hold data: a profile with positive depth and time, user data with a summary, a sequence
		// with headers.
		if (profile != null && profile.getDepth() > 0 && profile.getTime() > 0) {

			setProfile(this.profile);

		}

		if (userData != null && !StreamUtil.isEmpty(this.userData.getSummary())) {

			setUserData(this.userData);

		}


		if (sequence != null && sequence.getHeaderCount() > 0) {

			setSequence(this.sequence);

		}
	}
}
