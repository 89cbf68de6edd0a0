/* Stand-in for the scroll bar library of this package, which no registry serves here. */
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Shows the row's date from an IDateableAdapter with the chosen parts: month and day give "5 Mar". */
public class DateAndTimeIndicator extends Indicator {
    private final SimpleDateFormat format;

    public DateAndTimeIndicator(Context context, boolean year, boolean month, boolean day, boolean time) {
        String pattern = (day ? "d " : "") + (month ? "MMM " : "") + (year ? "yyyy " : "") + (time ? "HH:mm" : "");
        format = new SimpleDateFormat(pattern.trim(), Locale.getDefault());
    }

    @Override
    String getText(RecyclerView.Adapter adapter, int position) {
        Date date = adapter instanceof IDateableAdapter ? ((IDateableAdapter) adapter).getDateForElement(position) : null;
        return date == null ? null : format.format(date);
    }
}
