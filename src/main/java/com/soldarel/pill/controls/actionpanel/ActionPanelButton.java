/*
 * Holds one button's state for a panel; forceCreateButtons copies selected, visible, type and
 * showTitle into a button view.
 */
package com.soldarel.pill.controls.actionpanel;

public class ActionPanelButton {
    public boolean selected;
    public boolean enabled;
    public boolean visible;
    public ButtonType type;
    public boolean showTitle;


    public ActionPanelButton(boolean selected, boolean enabled, ButtonType type, boolean showTitle) {
        this.selected = selected;
        this.enabled = enabled;
        // This constructor always makes the button visible.
        this.visible = true;
        this.type = type;
        this.showTitle = showTitle;
    }

    public ActionPanelButton(boolean selected, boolean enabled, boolean visible, ButtonType type, boolean showTitle) {
        this.selected = selected;
        this.enabled = enabled;
        this.visible = visible;
        this.type = type;
        this.showTitle = showTitle;
    }
}
