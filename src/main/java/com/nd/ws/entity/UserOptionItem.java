/*
 * Holds one usage record: a function code, a label, a time and a count. getGzipJson writes each
 * record as an object with the keys FunctionID, Label, OptionTime and OptionTimes, so the getter's
 * spelling never reaches the JSON.
 */
package com.nd.ws.entity;

public class UserOptionItem {

	private Integer funtionID;
	private String label;
	private Long optionTime;
	private Integer optionTimes;

	public UserOptionItem() {
		
	}

	public UserOptionItem(Integer funtionID, String label, Long optionTime,
			Integer optionTimes) {
		super();
		this.funtionID = funtionID;
		this.label = label;
		this.optionTime = optionTime;
		this.optionTimes = optionTimes;
	}

	public Integer getFuntionID() {
		return funtionID;
	}

	public void setFuntionID(Integer funtionID) {
		this.funtionID = funtionID;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Long getOptionTime() {
		return optionTime;
	}

	public void setOptionTime(Long optionTime) {
		this.optionTime = optionTime;
	}

	public Integer getOptionTimes() {
		return optionTimes;
	}

	public void setOptionTimes(Integer optionTimes) {
		this.optionTimes = optionTimes;
	}

}
