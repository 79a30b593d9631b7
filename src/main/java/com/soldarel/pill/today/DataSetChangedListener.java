/*
 * Declares one no-argument callback, onDataSetChanged, which implementers provide to receive
 * change notices.
 */
package com.soldarel.pill.today;

public interface DataSetChangedListener
{
	public void onDataSetChanged();
}
