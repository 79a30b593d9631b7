/*
 * Selects the dark or light layouts for the panel and for each button.
 */
package com.soldarel.pill.controls.actionpanel;

public enum ActionPanelTheme {
    light, dark
}
