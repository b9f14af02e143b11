/*
 * Plain bean for one backup-history record, read and written only through its getters and setters,
 * with no logic of its own.
 */
package com.nd.sync.android.model;

public class BackupHistoryItem {

	private String device_id;
	private String batch_number;
	private String phone_model;
	private int backup_total_sms;
	private long dateline;
	
	private String device_alias;
	
	public String getDeviceId() {
		return device_id;
	}
	
	public void setDeviceId(String device_id) {
		this.device_id = device_id;
	}
	
	public String getBatchNumber() {
		return batch_number;
	}
	
	public void setBatchNumber(String batch_number) {
		this.batch_number = batch_number;
	}
	
	public String getPhoneModel() {
		return phone_model;
	}
	
	public void setPhoneModel(String phone_model) {
		this.phone_model = phone_model;
	}
	
	/**
	 * The backup total lives in backup_total_sms; this getter and setBackupTotal read and write
	 * that field.
	 */
	public int getBackupTotal() {
		return backup_total_sms;
	}
	
	public void setBackupTotal(int backup_total) {
		this.backup_total_sms = backup_total;
	}
	
	public long getDateline() {
		return dateline;
	}
	
	public void setDateline(long dateline) {
		this.dateline = dateline;
	}

	public String getDeviceAlias() {
		return device_alias;
	}

	public void setDeviceAlias(String device_alias) {
		this.device_alias = device_alias;
	}
	
}
