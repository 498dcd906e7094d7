/*
 * Keeps the state of one entity's sync between calls. The setters fill the local and cloud
 * versions and the sync type, calcProcessPasent turns the current index into a fraction, and reset
 * clears all of it before the next entity.
 */
package com.dalbevex.tenyear.model.cloud;

import java.util.Locale;

/**
 * Shared part of the entity contexts: the version column and the per-sync state (versions, sync
 * type, progress) of the file-based sync. Subclasses supply the table, names and row mapping.
 */
public abstract class BaseCloudContext implements CloudEntityContext {

	private int localVersion;
	private int cloudVersion;
	private int lastUpdateVersion;
	/**
	 * Null after reset until setSyncType is called; calcProcessPasent then takes the merge
	 * branches.
	 */
	private SyncType syncType;
	private float processPasent;

	@Override
	public String getVersionKey() {
		return "ZVERSION";
	}

	@Override
	public void reset() {
		localVersion = 0;
		cloudVersion = 0;
		lastUpdateVersion = 0;
		syncType = null;
		processPasent = 0;
	}

	@Override
	public float getProcessPasent() {
		return processPasent;
	}

	/**
	 * Downloads report the version reached against the cloud version, uploads the version they
	 * start from against the local version. A merge downloads first and then uploads, so each
	 * phase fills half. Example: download, cloud version 20, index 5 gives 0.25.
	 */
	@Override
	public void calcProcessPasent(int downloadIndex, int uploadBase) {
		// A version of 0 counts as finished (1) instead of dividing by zero, and Math.min caps any
		// overshoot at 1.
		float download = cloudVersion > 0 ? Math.min(1f, (float) downloadIndex / cloudVersion) : 1f;
		float upload = localVersion > 0 ? Math.min(1f, (float) uploadBase / localVersion) : 1f;
		if (syncType == SyncType.SyncTypeDownload) {
			processPasent = download;
		} else if (syncType == SyncType.SyncTypeUpload) {
			processPasent = upload;
		} else if (uploadBase > 0) {
			// Upload phase of a merge: local version 40 and base 10 give 0.5 + 0.5 * 0.25 = 0.625.
			// With base 0 the download half is reported.
			processPasent = 0.5f + 0.5f * upload;
		} else {
			processPasent = 0.5f * download;
		}
	}

	@Override
	public void setLocalVersion(int localVersion) {
		this.localVersion = localVersion;
	}

	@Override
	public int getLocalVersion() {
		return localVersion;
	}

	@Override
	public void setCloudVersion(int cloudVersion) {
		this.cloudVersion = cloudVersion;
	}

	@Override
	public void setLastUpdateVersion(int lastUpdateVersion) {
		this.lastUpdateVersion = lastUpdateVersion;
	}

	@Override
	public void setSyncType(SyncType syncType) {
		this.syncType = syncType;
	}

	/**
	 * Thousands, then hundreds: version 12345 lies in "12/123".
	 */
	@Override
	public String getFolderWithVersion(int version) {
		// Integer division puts small versions in folder 0: version 999 lies in "0/9", version
		// 1000 in "1/10".
		return String.format(Locale.US, "%d/%d", version / 1000, version / 100);
	}
}
