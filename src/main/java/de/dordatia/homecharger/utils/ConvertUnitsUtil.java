/*
 * Converts stored integer quantities, such as thousandths of a price, watt-hours, amperes and
 * values divided by ten, into locale-formatted strings or scaled numbers, and turns Unix seconds
 * into date strings. The string methods share one static DecimalFormat, which each of them
 * replaces with a fresh default-locale instance before setting its fraction digits. All scaling
 * goes through getIntToDecimal, whose scale fixes how many decimals survive the BigDecimal
 * division.
 */
package de.dordatia.homecharger.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ConvertUnitsUtil {
    private final static String TAG = ConvertUnitsUtil.class.getSimpleName();
    /**
     * Used as the per-phase voltage when turning amperes into power.
     */
    public static final int VOLTAGE = 230;

    private static final SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm",
            Locale.getDefault());
    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd.MM.yy",
            Locale.getDefault());
    private static final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd.MM.yy HH:mm",
            Locale.getDefault());
    private static DecimalFormat decimalFormatter = (DecimalFormat) DecimalFormat.getInstance();

    /**
     * Prices are stored as whole thousandths, rounded to the nearest, so 1.2345 becomes 1235.
     */
    public static int convertDecimalToIntPrice(double price) {
        return (int) Math.round(price * 1000D);
    }

    public static String convertIntToDecimalPrice(int value) {
        refreshDecimalFormatterLocale();
        // The divide keeps the dividend's scale of 2 and rounds half up, so 1235 becomes 1235.00 /
        // 1000 = 1.235, then 1.24, shown as 1.24 or 1,24 depending on the locale.
        BigDecimal number = getIntToDecimal(value, 2).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
        decimalFormatter.setMinimumFractionDigits(2);
        return decimalFormatter.format(number);
    }

    public static String convertAmpereToKiloWattString(int ampere, int phases, int minDigits) {
        refreshDecimalFormatterLocale();
        // For 16 A on 3 phases the product is 11040 W; with minDigits 1 that is 11.04 kW, rounded
        // to 11.0.
        BigDecimal number = getIntToDecimal(ampere * phases * VOLTAGE, minDigits).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
        decimalFormatter.setMinimumFractionDigits(minDigits);
        return decimalFormatter.format(number);
    }

    public static BigDecimal convertAmpereToKiloWatt(int ampere, int phases, int minDigits) {
        return getIntToDecimal(ampere * phases * VOLTAGE, minDigits).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
    }

    public static String convertWHToKWH(int wh, int minDigits) {
        refreshDecimalFormatterLocale();
        BigDecimal number = getIntToDecimal(wh, minDigits).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
        decimalFormatter.setMinimumFractionDigits(minDigits);
        return decimalFormatter.format(number);
    }

    public static String convertLiterToString(int liter, int minDigits) {
        refreshDecimalFormatterLocale();
        // Divides by 10 under the same scale rule, so 125 with minDigits 1 gives 12.5.
        BigDecimal number = getIntToDecimal(liter, minDigits).divide(BigDecimal.valueOf(10L), RoundingMode.HALF_UP);
        decimalFormatter.setMinimumFractionDigits(minDigits);
        return decimalFormatter.format(number);
    }

    public static int convertWHToKWH(int wh) {
        // Scale 0 rounds to whole kWh half up, so 1500 Wh gives 2 and 1499 gives 1.
        BigDecimal number = getIntToDecimal(wh, 0).divide(BigDecimal.valueOf(1000L), RoundingMode.HALF_UP);
        return number.intValue();
    }

    /**
     * Rounds to the nearest Wh, and a null argument throws NullPointerException on unboxing.
     */
    public static int convertKWHToWH(Double kwh) {
        return (int) Math.round(kwh * 1000D);
    }

    public static String convertMeterToKilometerString(int meter, int minDigits) {
        refreshDecimalFormatterLocale();
        BigDecimal number = getIntToDecimal(meter, minDigits).divide(BigDecimal.valueOf(10L), RoundingMode.HALF_UP);
        decimalFormatter.setMinimumFractionDigits(minDigits);
        DecimalFormatSymbols symbols = decimalFormatter.getDecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        return decimalFormatter.format(number);
    }

    public static int convertMeterToKilometer(int meter, int minDigits) {
        BigDecimal number = getIntToDecimal(meter, minDigits).divide(BigDecimal.valueOf(10L), RoundingMode.HALF_UP);
        return number.intValue();
    }

    public static String convertSecondsToDateTime(final long seconds) {
        // Seconds are multiplied by 1000 into epoch milliseconds and formatted in the default time
        // zone.
        return dateTimeFormatter.format(new Date(seconds * 1000L));
    }

    public static String convertSecondsToDate(final long seconds) {
        return dateFormatter.format(new Date(seconds * 1000L));
    }

    private static BigDecimal getIntToDecimal(int value, int minDigits) {
        BigDecimal decBigDecimal = new BigDecimal(value);
        // Raising the scale of an integer never needs rounding; a negative minDigits throws
        // ArithmeticException when digits would be dropped, as for 15 at scale -1.
        decBigDecimal = decBigDecimal.setScale(minDigits);
        return decBigDecimal;
    }

    private Date getAsDate(int minutes) {
        return new Date(minutes * 60 * 1000);
    }

    private static void refreshDecimalFormatterLocale()
    {
        // A new instance each call follows the current default locale and drops the fraction
        // settings from any earlier call.
        decimalFormatter = (DecimalFormat) DecimalFormat.getInstance();
    }
}
