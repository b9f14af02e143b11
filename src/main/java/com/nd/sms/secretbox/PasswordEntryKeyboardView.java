package com.nd.sms.secretbox;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The on-screen keypad of the password screens (pwdKeyView), loaded with
 * R.xml.password_kbd_numeric: digit keys send 0-9, delete sends Keyboard.KEYCODE_DELETE and OK
 * sends 10 to the screen's OnKeyboardActionListener.
 */
public class PasswordEntryKeyboardView extends KeyboardView {

	public PasswordEntryKeyboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
