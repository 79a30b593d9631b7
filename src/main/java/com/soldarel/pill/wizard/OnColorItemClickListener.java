/*
 * Callback for a colour item click, passing its hue and colour value.
 */
package com.soldarel.pill.wizard;

public interface OnColorItemClickListener {
    void onColorItemClick(float hue, int color);
}
