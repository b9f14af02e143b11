package com.nd.sync.android.model;

/**
 * A contact's photo: its bytes and, once uploaded, the uri the cloud keeps it under.
 */
public class ContactPhotoInfo {
	private byte[] photo;
	private String photoUri;
	/**
	 * A contact carries a single photo, which is its primary one.
	 */
	private boolean is_primary = true;

	public byte[] getPhoto() {
		return photo;
	}

	public void setPhoto(byte[] photo) {
		this.photo = photo;
	}

	public String getPhotoUri() {
		return photoUri;
	}

	public void setPhotoUri(String photoUri) {
		this.photoUri = photoUri;
	}

	public boolean isPrimary() {
		return is_primary;
	}
}
