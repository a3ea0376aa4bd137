/*
 * Holds one timetable PDF entry as parsed from the server and ties it to a local file named from
 * its content id. Identity is the content id alone, so list lookups and set membership ignore
 * every other field.
 */
package com.quarozo.Karlstadsbuss.modules.timetables.objects;

import com.quarozo.Karlstadsbuss.core.constants.CoreConstants;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class PDF implements Serializable{
	private int contentId;
	private String name;
	private int type;
	private String tag;
	private Date validFrom;
	private Date validTo;
	private Date updated;
	private String url;

	public PDF(int contentId, String name, int type, String tag,
			   Date validFrom, Date validTo, Date updated, String url) {
		this.contentId = contentId;
		this.name = name;
		this.type = type;
		this.tag = tag;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.updated = updated;
		this.url = url;
	}

	public Date getUpdated() {
		return updated;
	}

	public Date getValidTo() {
		return validTo;
	}

	public Date getValidFrom() {
		return validFrom;
	}

	public String getTag() {
		return tag;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public int getContentId() {
		return contentId;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * For contentId 42 this gives kbpdf42.pdf, so two entries with the same id map to the same
	 * file.
	 */
	public String getPDFStorageName() {
		return "kbpdf"+this.contentId+".pdf";
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof PDF) {
			return ((PDF) o).contentId == this.contentId;
		}
		return false;
	}

	@Override
	public int hashCode() {
		return contentId;
	}

	public File getStorageFile() {
		File dir = CoreConstants.getAppContext().getFilesDir();
		return new File(dir, getPDFStorageName());
	}

	/**
	 * True only when this copy's update time is strictly earlier than the other's; equal times
	 * count as not updated.
	 */
	public boolean isUpdated(PDF newVersion) {
		return this.updated.before(newVersion.updated);
	}

	/**
	 * Checks only that the file exists in app storage, not its content or age.
	 */
	public boolean isDownloaded() {
		File existing = this.getStorageFile();
		return existing.exists();
	}
}
