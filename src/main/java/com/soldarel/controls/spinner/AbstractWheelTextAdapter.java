package com.soldarel.controls.spinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base adapter for wheels whose items are plain text. Subclasses give the text of each item and
 * the count; this class turns the text into TextViews, reusing the views the wheel hands back.
 * Every row (item, focused item and empty row) has the same text size and padding, so all rows
 * have the same height.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter
{
    /** Colour of the item text */
    private static final int TEXT_COLOR = 0xFF333333;

    /** Colour of the focused (centre) item text; matches the wheel's selector lines */
    private static final int FOCUSED_TEXT_COLOR = 0xFF1976D2;

    /** Text size, in sp */
    private static final int TEXT_SIZE = 20;

    /** Padding around the text of a row, in dp */
    private static final int PADDING_VERTICAL_DP   = 8;
    private static final int PADDING_HORIZONTAL_DP = 12;

    /** The current context */
    protected final Context context;

    /**
     * Each observer is kept at most once, and null is never added.
     */
    private final List<DataSetObserver> observers = new ArrayList<DataSetObserver>();

    /**
     * Constructor
     * @param context the current context
     */
    protected AbstractWheelTextAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Returns the text of an item
     * @param index the item index, in [0, getItemsCount())
     * @return the text to show; null shows an empty row
     */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent)
    {
        // An index out of range, or null text, gives an empty row of the usual height instead of
        // failing.
        return bindText(convertView, textFor(index), false);
    }

    @Override
    public View getFocusedItem(int index, View convertView, ViewGroup parent)
    {
        return bindText(convertView, textFor(index), true);
    }

    @Override
    public View getEmptyItem(View convertView, ViewGroup parent)
    {
        // Empty rows get the plain item style, so they are exactly as tall as rows with text.
        return bindText(convertView, "", false);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer)
    {
        if (observer != null && !observers.contains(observer))
            observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer)
    {
        observers.remove(observer);
    }

    /**
     * Styles a row. Called for every row each time it is bound, so a recycled view always gets
     * the look of its new role. Subclasses may override it to change the look.
     * @param view the row's text view
     * @param focused whether the row is the wheel's current (centre) item
     */
    protected void configureTextView(TextView view, boolean focused)
    {
        view.setTextColor(focused ? FOCUSED_TEXT_COLOR : TEXT_COLOR);
        view.setTypeface(focused ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // Sized in sp, so it follows the user's font scale. Every kind of row gets the same size,
        // which keeps the row heights equal.
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        view.setGravity(Gravity.CENTER);
        // One line, cut with an ellipsis. setSingleLine would make the view scroll horizontally,
        // which centres the text badly in a row of fixed width.
        view.setMaxLines(1);
        view.setEllipsize(TextUtils.TruncateAt.END);
        // Padding is converted from dp to px on every bind. Adding 0.5 before truncating rounds to
        // the nearest pixel.
        final float density = context.getResources().getDisplayMetrics().density;
        // At density 1.5, 8 dp gives 12 px and 12 dp gives 18 px.
        final int vertical = (int) (PADDING_VERTICAL_DP * density + 0.5f);
        final int horizontal = (int) (PADDING_HORIZONTAL_DP * density + 0.5f);
        view.setPadding(horizontal, vertical, horizontal, vertical);
    }

    /**
     * Text of an index, or empty text outside [0, getItemsCount()).
     */
    private CharSequence textFor(int index)
    {
        // The count is read afresh each time, so after the data shrinks a stale index gives an
        // empty row, not an out-of-range getItemText call.
        if (index < 0 || index >= getItemsCount())
            return "";
        final CharSequence text = getItemText(index);
        return text != null ? text : "";
    }

    /**
     * Reuses convertView when it is a TextView and otherwise makes a new one. The returned view is
     * always a TextView, styled for its role and holding the text.
     */
    private View bindText(View convertView, CharSequence text, boolean focused)
    {
        // Any TextView can be reused: configureTextView restyles it completely.
        TextView view;
        if (convertView instanceof TextView)
            view = (TextView) convertView;
        else
        {
            view = new TextView(context);
            // A measured TextView reads its layout params when its text changes, so it needs some
            // even outside a parent.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        configureTextView(view, focused);
        view.setText(text);
        return view;
    }
}
