package com.nd.sync.android.model;

/**
 * One organization of a contact. Fields left unset are null, which the writers read as absent.
 */
public class OrganizationInfo {
	private String company;
	private String department;
	private String title;
	private String office_location;
	private String job_description;
	private String phonetic_name;
	private String phonetic_name_style;
	private String symbol;
	private int typle;
	private String table;

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDepartment() {
		return department;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOffice_location() {
		return office_location;
	}

	public void setOffice_location(String office_location) {
		this.office_location = office_location;
	}

	public String getJob_description() {
		return job_description;
	}

	public void setJob_description(String job_description) {
		this.job_description = job_description;
	}

	public String getPhonetic_name() {
		return phonetic_name;
	}

	public void setPhonetic_name(String phonetic_name) {
		this.phonetic_name = phonetic_name;
	}

	public String getPhonetic_name_style() {
		return phonetic_name_style;
	}

	public String getSymbol() {
		return symbol;
	}

	public void setSymbol(String symbol) {
		this.symbol = symbol;
	}

	public int getTyple() {
		return typle;
	}

	public void setTyple(int typle) {
		this.typle = typle;
	}

	/**
	 * Never returns null: an unset label reads as an empty string, as in ItemInfo.
	 */
	public String getTable() {
		return table == null ? "" : table;
	}

	public void setTable(String table) {
		this.table = table;
	}
}
