// Stand-in for the 91 platform sign-in SDK (NdCommplatform): a user's portrait.
package com.nd.commplatform.entry;

import android.graphics.Bitmap;

public class NdIcon {
	private final Bitmap img;

	public NdIcon(Bitmap img) {
		this.img = img;
	}

	public Bitmap getImg() {
		return img;
	}
}
