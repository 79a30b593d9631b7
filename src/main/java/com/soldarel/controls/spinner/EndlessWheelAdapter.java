/*
 * Supplies a wheel with a growable list of consecutive days, each with a short day-and-month label
 * as its item text. fillItemsAround seeds the list around a date, and addItemsAfter and
 * addItemsBefore extend either end starting from its last or first item, so the list must be
 * non-empty before they are called.
 */
package com.soldarel.controls.spinner;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class EndlessWheelAdapter extends AbstractWheelTextAdapter
{
    class DateWithString
    {
        final DateFormat dateFormat    = new SimpleDateFormat("dd MMM", Locale.getDefault());
        final DateFormat dateFormat_en = new SimpleDateFormat("MMM dd", Locale.getDefault());
        final GregorianCalendar date;
        final String            strDate;

        public DateWithString(GregorianCalendar date)
        {
            // Cloned because the fill loops keep advancing one calendar and pass it in each time;
            // without a copy every item would hold the final date.
            this.date = (GregorianCalendar) date.clone();
            if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage()))
                strDate = dateFormat_en.format(date.getTimeInMillis());
            else
                strDate = dateFormat.format(date.getTimeInMillis());
        }
    }

    private final ArrayList<DateWithString> items = new ArrayList<DateWithString>();


    public void fillItemsAround(GregorianCalendar date)
    {
        GregorianCalendar startDate = (GregorianCalendar) date.clone();
        startDate.add(Calendar.DAY_OF_MONTH, -30);
        GregorianCalendar endDate = (GregorianCalendar) date.clone();
        endDate.add(Calendar.DAY_OF_MONTH, 30);

        // Appends without clearing, from 30 days before the date up to but not including 30 days
        // after, which is 60 items.
        while (startDate.before(endDate))
        {
            items.add(new DateWithString(startDate));
            startDate.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    public void addItemsAfter(int days)
    {
        GregorianCalendar startDate = (GregorianCalendar) items.get(items.size() - 1).date.clone();
        GregorianCalendar endDate = (GregorianCalendar) startDate.clone();
        endDate.add(Calendar.DAY_OF_MONTH, days);

        // Advances before adding, so the last existing day is not repeated: days = 3 after the
        // 10th adds the 11th, 12th and 13th, and zero or less adds nothing.
        while (startDate.before(endDate))
        {
            startDate.add(Calendar.DAY_OF_MONTH, 1);
            items.add(new DateWithString(startDate));
        }
    }

    public boolean addItemsBefore(int days)
    {
        GregorianCalendar endDate = (GregorianCalendar) items.get(0).date.clone();
        GregorianCalendar startDate = (GregorianCalendar) endDate.clone();
        startDate.add(Calendar.DAY_OF_MONTH, -days);

        // Inserted days sit at midnight; for days = 2 and a first item of the 10th at 15:00, the
        // loop inserts the 9th, then the 8th, and stops there.
        endDate.set(Calendar.SECOND, 0);
        endDate.set(Calendar.MILLISECOND, 0);
        endDate.set(Calendar.MINUTE, 0);
        endDate.set(Calendar.HOUR_OF_DAY, 0);

        while (endDate.after(startDate))
        {
            endDate.add(Calendar.DAY_OF_MONTH, -1);
            // Each insert at the front moves every existing item's index up by one.
            items.add(0, new DateWithString(endDate));
        }
        return true;
    }

    public EndlessWheelAdapter(Context context)
    {
        super(context);
    }

    @Override
    protected CharSequence getItemText(int position)
    {
        return items.get(position).strDate;
    }

    @Override
    public int getItemsCount()
    {
        return items.size();
    }

    public GregorianCalendar getDate(int index)
    {
        return items.get(index).date;
    }

    /**
     * Linear scan comparing only day, month and year, so time of day is ignored; returns -1 when
     * no item matches.
     */
    public int getIndex(GregorianCalendar date)
    {
        for (int i = 0; i < items.size(); i++)
        {
            final DateWithString item = items.get(i);

            if (item.date.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH) &&
                    item.date.get(Calendar.MONTH) == date.get(Calendar.MONTH) &&
                    item.date.get(Calendar.YEAR) == date.get(Calendar.YEAR))
                return i;
        }
        return -1;
    }
}
