/*
 * Holds one skin's identity (name, type and scope) plus descriptive id, display name, version and
 * install time, all fixed at construction with no setters. Equality and hashing use only the
 * identity triple, so a skin rebuilt with the short constructor matches a fully described one.
 */
package com.nd.sms.skin;

import android.text.TextUtils;

/**
 * 皮肤信息。一个皮肤由名称、类型(0 应用自带, 1 内置, 2 皮肤包)和作用范围(0 主界面, 1 短信弹窗)确定;
 * id、显示名、版本和安装时间只是附带的信息。
 */
public class Skin {
	private int mId;
	private String mName;
	private int mType;
	private String mDisplayName;
	private String mVersion;
	private int mScope;
	private long mInstallTime;

	/**
	 * Leaves the id at 0, the display name and version null, and the install time at 0. That is
	 * enough for equals and hashCode.
	 */
	public Skin(String name, int type, int scope) {
		this(0, name, type, null, null, scope);
	}

	public Skin(int id, String name, int type, String displayName, String version, int scope) {
		this(id, name, type, displayName, version, scope, 0);
	}

	public Skin(int id, String name, int type, String displayName, String version, int scope,
			long installTime) {
		mId = id;
		mName = name;
		mType = type;
		mDisplayName = displayName;
		mVersion = version;
		mScope = scope;
		mInstallTime = installTime;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public int getType() {
		return mType;
	}

	public String getDisplayName() {
		return mDisplayName;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getScope() {
		return mScope;
	}

	public long getInstallTime() {
		return mInstallTime;
	}

	/**
	 * 只比较名称、类型和作用范围: 保存的当前皮肤只记下这三项。
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// instanceof also rejects null, so equals(null) returns false.
		if (!(o instanceof Skin)) {
			return false;
		}
		Skin other = (Skin) o;
		return mType == other.mType && mScope == other.mScope
				&& TextUtils.equals(mName, other.mName);
	}

	@Override
	public int hashCode() {
		// A null name hashes as 0, consistent with TextUtils.equals treating two null names as
		// equal. Type and scope are folded in with factor 31, so equal skins hash equally.
		int result = mName == null ? 0 : mName.hashCode();
		result = 31 * result + mType;
		return 31 * result + mScope;
	}
}
