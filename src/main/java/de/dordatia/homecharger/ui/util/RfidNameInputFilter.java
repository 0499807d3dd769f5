/*
 * An InputFilter that accepts an edit only if the resulting text encodes to at most MAX_BYTE_SIZE
 * bytes in the platform default charset. Characters that need several bytes (e.g. two in UTF-8)
 * therefore use more of the limit.
 */
package de.dordatia.homecharger.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

public class RfidNameInputFilter implements InputFilter {
	private final static String TAG = RfidNameInputFilter.class.getSimpleName();
	// check against byte length in the default charset
	private final static int MAX_BYTE_SIZE = 12;

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String stringToCheck = source.toString();
		String destinationContent = dest.toString();

		// potential new content string
		String newContent = destinationContent.substring(0, dstart) + stringToCheck.substring(start, end) + destinationContent.substring(dend);

		// null keeps the edit. On rejection, a replacement that removes more than it inserts
		// returns the replaced text so it stays; otherwise "" drops the insertion.
		return ((newContent.getBytes().length <= MAX_BYTE_SIZE) ? null : (dend - dstart > end - start ? dest.subSequence(dstart, dend) : ""));
	}

}
