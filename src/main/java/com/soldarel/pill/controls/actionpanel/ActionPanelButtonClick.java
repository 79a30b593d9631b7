/*
 * Called with the panel, the tapped button view and that button's type.
 */
package com.soldarel.pill.controls.actionpanel;

import android.view.View;

public interface ActionPanelButtonClick {
    void onClick(ActionPanel panel, View v, ButtonType btn);
}
