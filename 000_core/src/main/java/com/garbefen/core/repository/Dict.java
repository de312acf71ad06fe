package com.garbefen.core.repository;

/**
 * Dictionary made from a bex's rows: code from column key, label from column item. With type
 * "multi" the column named by name tells each row's dictionary; otherwise all rows belong to the
 * dictionary called name.
 */
public class Dict {
	private String sName;
	private String sType;
	private String sKey;
	private String sItem;

	public String getName() {
		return sName;
	}

	public void setName(String sName) {
		this.sName = sName;
	}

	public String getType() {
		return sType;
	}

	public void setType(String sType) {
		this.sType = sType;
	}

	public String getKey() {
		return sKey;
	}

	public void setKey(String sKey) {
		this.sKey = sKey;
	}

	public String getItem() {
		return sItem;
	}

	public void setItem(String sItem) {
		this.sItem = sItem;
	}
}
