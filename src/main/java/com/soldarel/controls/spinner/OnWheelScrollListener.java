package com.soldarel.controls.spinner;

/**
 * Wheel scrolling listener interface.
 * <p>Mostly that events can be used together with OnWheelChangedListener for better controlling.
 * For example: you can get OnWheelChangedListener.onChanged() only when scrolling is finished.
 */
public interface OnWheelScrollListener
{
    /**
     * Callback method to be invoked when scrolling started.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingStarted(WheelView wheel);

    /**
     * Callback method to be invoked when scrolling ended.
     * @param wheel the wheel view whose state has changed.
     */
    void onScrollingFinished(WheelView wheel);
}
