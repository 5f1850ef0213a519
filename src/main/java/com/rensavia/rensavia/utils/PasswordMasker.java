/*
 * Password display transformation that masks only part of the text: characters at indexes 3 to 6
 * show as '*' and the rest stay visible.
 */
package com.rensavia.rensavia.utils;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

public class PasswordMasker extends PasswordTransformationMethod {

	@Override
	public CharSequence getTransformation(CharSequence source, View view) {
		return new MaskedCharSequence(source);
	}

	private class MaskedCharSequence implements CharSequence {

		private CharSequence text;

		public MaskedCharSequence(CharSequence newText) {
			text = newText;
		}

		@Override
		public char charAt(int index) {
			// Four positions are masked, so "0912345678" displays as "091****678". Text of three
			// characters or fewer shows unmasked, and the length never changes.
			if (index > 2 && index < 7)
				return '*';
			return text.charAt(index);
		}

		public int length() {
			return text.length();
		}

		public CharSequence subSequence(int start, int end) {
			return text.subSequence(start, end);
		}
	}

}
