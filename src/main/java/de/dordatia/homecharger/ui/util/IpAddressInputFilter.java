package de.dordatia.homecharger.ui.util;

import android.text.Spanned;
import android.text.method.DigitsKeyListener;

/**
 * Allows unsigned digits and dots, and lets the text only grow into a dotted IPv4 prefix whose
 * parts are each 0..255.
 */
public class IpAddressInputFilter extends DigitsKeyListener {
	private final static String TAG = IpAddressInputFilter.class.getSimpleName();

	public IpAddressInputFilter() {
		super(false, true);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

		// Pure deletions skip the check below and are always accepted.
		super.filter(source, start, end, dest, dstart, dend);

		//check for digits
		if (end > start) {

			String destinationContent = dest.toString();

			// potential new content string
			String newContent = destinationContent.substring(0, dstart) + source.subSequence(start, end) + destinationContent.substring(dend);

			// Regex should allow correct ip addresses between 0.0.0.0 and 255.255.255.255.
			// Although this is accepted by regex, double check number values
			if (newContent.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {

				// check splitted numbers for correct value
				String[] numberStr = newContent.split("\\.");
				for (int i = 0; i < numberStr.length; i++) {

					// The regex caps each part at three digits, so parsing cannot overflow. split
					// drops a trailing empty part, so "1." yields just "1".
					int num = Integer.valueOf(numberStr[i]);
					if (num > 255) {
						return "";
					}
				}

			} else {
				// current input violates 000.000.000.000 format
				return "";
			}
		}
		return null;
	}

}
