package com.soldarel.controls.spinner;

import android.content.Context;

/**
 * The simple Array wheel adapter
 */
public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter
{
    /** The items array */
    private T[] items;

    /**
     * Constructor
     * @param context the current context
     * @param items the items
     */
    public ArrayWheelAdapter(Context context, T[] items)
    {
        super(context);
        this.items = items;
    }

    public void setData(T[] items) {
        this.items = items;
    }

    @Override
    public CharSequence getItemText(int index) {
        // Out-of-range indexes give null instead of throwing; a null element still throws on
        // toString.
        if (index >= 0 && index < items.length) {
            final T item = items[index];
            // CharSequence items keep their styling; anything else goes through toString.
            return item instanceof CharSequence ? (CharSequence) item : item.toString();
        }
        return null;
    }

    @Override
    public int getItemsCount() {
        return items.length;
    }
}
