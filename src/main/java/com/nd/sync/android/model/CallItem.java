/*
 * Value record for one call-log entry, whose equality and hash ignore both id and name.
 */
package com.nd.sync.android.model;

public class CallItem {

	public String name;
	public String number;

	public int id;
	public int type;
	public int date;
	public int duration;

	/**
	 * Two calls are equal when date, duration, type and number all match, so the same call read
	 * under different ids still matches; number must be non-null on both sides.
	 */
	@Override
	public boolean equals(Object v) {
		CallItem oter = (CallItem)v;
		return (date == oter.date && duration == oter.duration && type == oter.type && number.equals(oter.number));
	}
	
	/**
	 * Hashes the same four fields that equals compares, so equal calls hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 17;
		hash = 37 * hash + date;
		hash = 37 * hash + type;
		hash = 37 * hash + duration;
		hash = 37 * hash + number.hashCode();
		return hash;
	}
}
