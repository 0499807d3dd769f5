/*
 * An InputFilter that accepts an edit only when the whole resulting text is 0 to 22 ASCII letters,
 * digits, '-', '_' or whitespace characters. A rejected replacement keeps the replaced text; a
 * rejected insertion is dropped.
 */
package de.dordatia.homecharger.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

public class WallboxNameInputFilter implements InputFilter {
	private final static String TAG = WallboxNameInputFilter.class.getSimpleName();
	final String mRegex;

	public WallboxNameInputFilter() {
		// \s also admits tabs and line breaks, and the empty string matches, so all text may be
		// deleted.
		mRegex = "^[-_a-zA-Z0-9\\s]{0,22}$";
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String stringToCheck = source.toString();
		String destinationContent = dest.toString();

		// potential new content string
		String newContent = destinationContent.substring(0, dstart) + stringToCheck.substring(start, end) + destinationContent.substring(dend);

		boolean passed = newContent.matches(mRegex);

		// Returning dest.subSequence when more is removed than inserted keeps a selected range
		// from being overwritten by a rejected edit.
		return (passed ? null : (dend - dstart > end - start ? dest.subSequence(dstart, dend) : ""));
	}

}
