/*
 * Formats a millisecond timestamp as weekday, month, day and year in the device's default locale.
 */
package com.cyteria.home.companion.presentation.history;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public String format(long timestamp) {
        Date date = new Date(timestamp);
        // A new formatter is built on each call, so no instance is shared between calls.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE - MMM dd, yyyy", Locale.getDefault());
        return simpleDateFormat.format(date);
    }
}
