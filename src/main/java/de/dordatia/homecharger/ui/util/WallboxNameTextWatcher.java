package de.dordatia.homecharger.ui.util;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reverts edits that break the name rule: 1 to 22 characters, and the first one must not be
 * whitespace.
 */
public class WallboxNameTextWatcher implements TextWatcher {
	private final static String TAG = WallboxNameTextWatcher.class.getSimpleName();
	String textBefore = null;
	String textAfter = null;
	String textChanged = null;
	private int indexBefore = 0;
	private EditText edtTxt = null;
	String mFormattedRegex = null;

	public WallboxNameTextWatcher(EditText txtView) {
		edtTxt = txtView;
		// The lookahead requires one non-space first character, which also rules out empty text.
		mFormattedRegex = String.format("^((?=[-_a-zA-Z0-9]{1})([-_a-zA-Z0-9\\s]{0,22}))$");
	}

	@Override
	public void beforeTextChanged(CharSequence str, int start, int count, int after) {
		textBefore = str.toString();
	}

	@Override
	public void onTextChanged(CharSequence str, int start, int before, int count) {
		textChanged = str.toString();
		// Cursor position right after the inserted text.
		indexBefore = start + count;
	}

	@Override
	public void afterTextChanged(Editable str) {
		textAfter = str.toString();

		// setText fires this watcher again, so the listener is removed around every setText to
		// avoid recursion.
		if (textAfter.matches(mFormattedRegex)) {
			// disable ontextchangelistener
			edtTxt.removeTextChangedListener(this);
			// input char is correct
			// => remove listener from parent, reset text, and readd listener to parent
			edtTxt.setText(textAfter);
			// set cursor behind the changed text
			edtTxt.setSelection(indexBefore);
			// enable ontextchangelistener again
			edtTxt.addTextChangedListener(this);
		} else {
			// check if text was shortened
			if (textAfter.length() < textBefore.length()) {
				// Clearing the field completely is left as is, even though empty text fails the
				// regex.
				if (textAfter.length() != 0) {
					// disable ontextchangelistener
					edtTxt.removeTextChangedListener(this);
					// delete some leading or trailing whitespaces
					textAfter = textAfter.trim();
					edtTxt.setText(textAfter);
					// TODO use last valid position instead of 0
					edtTxt.setSelection(0);
					// enable ontextchangelistener again
					edtTxt.addTextChangedListener(this);
				}
			} else {
				// current input violates regex => reset to previous
				// disable ontextchangelistener
				edtTxt.removeTextChangedListener(this);
				// Restores the text captured in beforeTextChanged.
				edtTxt.setText(textBefore);
				if (indexBefore >= 1) {
					// set cursor back to where the rejected input went in; the restored text is
					// shorter by what that input added
					edtTxt.setSelection(indexBefore - (textAfter.length() - textBefore.length()));
				}
				// enable ontextchangelistener again
				edtTxt.addTextChangedListener(this);
			}
		}

	}

}
