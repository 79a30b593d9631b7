/*
 * Callback for outside-touch events; sender names the class the touch came from.
 */
package com.soldarel.pill.winmanager;

public interface OutSideTouchListener {

    void handleOutSideTouchListenerEvent(Class<?> sender);
}
