/*
 * Lists the button kinds, from Back and Close to MissedPills and Delete.
 */
package com.soldarel.pill.winmanager;

public enum ButtonTypes {
    Back, Close, More, Navigation, New, None, Ok, Save,MissedPills,Delete
}
