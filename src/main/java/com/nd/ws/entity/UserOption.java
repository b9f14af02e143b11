/*
 * A plain data holder for one report header: the device, the OS, the product, the network type and
 * the send time, plus an array of usage items. UserOptionUtil.getGzipJson reads the scalar getters
 * into the JSON header, but it takes the records from a separate List argument.
 */
package com.nd.ws.entity;

public class UserOption {

	private String imei;
	private Integer os;
	private String version;
	private Integer productID;
	private String productVersion;
	private Long sendTime;
	private Integer webWay; 
	private String model;
	/**
	 * getGzipJson never reads this array, so setting it alone puts no records into the posted
	 * payload.
	 */
	private UserOptionItem[] userOptionItems;
	
	public UserOption() {
		
	}

	/**
	 * Leaves userOptionItems null. The parameter order (model and webWay before sendTime,
	 * productID last but one) differs from the field order, so positional callers must follow this
	 * signature and not the field list.
	 */
	public UserOption(String imei, Integer os, String version, String model,
			Integer webWay, Long sendTime, Integer productID,
			String productVersion) {
		super();
		this.imei = imei;
		this.os = os;
		this.version = version;
		this.model = model;
		this.webWay = webWay;
		this.sendTime = sendTime;
		this.productID = productID;
		this.productVersion = productVersion;
	}

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public Integer getOs() {
		return os;
	}

	public void setOs(Integer os) {
		this.os = os;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public Integer getWebWay() {
		return webWay;
	}

	public void setWebWay(Integer webWay) {
		this.webWay = webWay;
	}

	public Long getSendTime() {
		return sendTime;
	}

	public void setSendTime(Long sendTime) {
		this.sendTime = sendTime;
	}

	public Integer getProductID() {
		return productID;
	}

	public void setProductID(Integer productID) {
		this.productID = productID;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public void setProductVersion(String productVersion) {
		this.productVersion = productVersion;
	}

	public UserOptionItem[] getUserOptionItems() {
		return userOptionItems;
	}

	public void setUserOptionItems(UserOptionItem[] userOptionItems) {
		this.userOptionItems = userOptionItems;
	}
	
}
