package de.dordatia.homecharger.utils;

import android.content.Context;

import java.util.Currency;
import java.util.Locale;

/**
 * Units that depend on the user's locale.
 */
public class LocaleUnitsUtil {

    /** Used when the locale names no country, and so no currency. */
    private static final String DEFAULT_CURRENCY_SYMBOL = "€";

    private LocaleUnitsUtil() {
    }

    /**
     * The currency symbol of the locale the app shows, e.g. "€" for Germany.
     */
    public static String getLocalCurrencySymbol(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        try {
            return Currency.getInstance(locale).getSymbol(locale);
        } catch (IllegalArgumentException e) {
            return DEFAULT_CURRENCY_SYMBOL;
        }
    }
}
