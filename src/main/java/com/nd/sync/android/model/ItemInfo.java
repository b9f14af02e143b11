/*
 * One entry of a multi-valued contact field, such as the phone or email items in Contact's lists,
 * held through plain accessors.
 */
package com.nd.sync.android.model;

public class ItemInfo {
    private String data;
    private int typle;
    private boolean is_primary;
    private int kind;
    private String table;
    
    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
    }
    
    public int getTyple() {
        return typle;
    }
    
    public void setTyple(int typle) {
        this.typle = typle;
    }
    
    public boolean isPrimary() {
        return is_primary;
    }
    
    public void setPrimary(boolean is_primary) {
        this.is_primary = is_primary;
    }
    
    public int getKind() {
        return kind;
    }
    
    public void setKind(int kind) {
        this.kind = kind;
    }
    
    /**
     * Never returns null: an unset table reads as "", so callers can compare or concatenate it
     * without a null check.
     */
    public String getTable() {
		return table == null ? "" : table;
	}

	public void setTable(String table) {
		this.table = table;
	}

}
