package com.nd.sync.android.model;

/**
 * One postal address of a contact. Fields left unset are null, which the writers read as absent.
 */
public class AddressInfo {
	private String street;
	private String city;
	private String region;
	private String postcode;
	private String country;
	private String pobox;
	private String neighborhood;
	private String formatted_address;
	private int typle;
	private String table;
	private boolean is_primary;

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getPostcode() {
		return postcode;
	}

	public void setPostcode(String postcode) {
		this.postcode = postcode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPobox() {
		return pobox;
	}

	public void setPobox(String pobox) {
		this.pobox = pobox;
	}

	public String getNeighborhood() {
		return neighborhood;
	}

	public void setNeighborhood(String neighborhood) {
		this.neighborhood = neighborhood;
	}

	public String getFormatted_address() {
		return formatted_address;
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

	public boolean isPrimary() {
		return is_primary;
	}

	public void setPrimary(boolean is_primary) {
		this.is_primary = is_primary;
	}
}
