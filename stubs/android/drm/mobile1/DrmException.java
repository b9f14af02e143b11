// Stand-in for android.drm.mobile1.DrmException, which android-all 15 no longer holds.
package android.drm.mobile1;

public class DrmException extends Exception {
	public DrmException(String message) {
		super(message);
	}
}
