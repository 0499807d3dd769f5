package de.dordatia.homecharger.ui.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only if the whole resulting text is a number with at most the given integer and
 * fraction digits. A comma or a dot is accepted as the separator.
 */
public class DecimalDigitsInputFilter implements InputFilter {
	private final static String TAG = DecimalDigitsInputFilter.class.getSimpleName();
	String mFormattedRegex = null;

	/**
	 * constructor to set maximum integer and fraction digits
	 * @param digitsBeforeZero maximum number of integer digits
	 * @param digitsAfterZero maximum number of fraction digits
	 */
	public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {

		// accept both comma and dot as decimal separator
		mFormattedRegex = String.format("^\\d{0,%d}[%s%s]\\d{0,%d}$|^\\d{0,%d}$", digitsBeforeZero, ",", "\\.", digitsAfterZero, digitsBeforeZero);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		String stringToCheck = source.toString();
		String destinationContent = dest.toString();

		// potential new content string
		String newContent = destinationContent.substring(0, dstart) + stringToCheck.substring(start, end) + destinationContent.substring(dend);

		// Example with (3, 2): "123,45", "12." and "" pass, while "1234" and "1,234" fail.
		boolean passed = newContent.matches(mFormattedRegex);

		// Returning null keeps the input exactly as typed.
		if (passed) {
			return null;
		} else {
			// prevent entry if something is selected which should be overwritten
			return dend - dstart > end - start ? dest.subSequence(dstart, dend) : "";
		}
	}

}
