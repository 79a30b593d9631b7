package com.soldarel.pill.winmanager;

//Actions WinManager passes to its fragments; fragments handle them by overriding onActionWinManager
public enum WinManagerActions {
    /**
     * Sent when the action bar's left button is clicked.
     */
    ActionBarLeftButtonClick,
    ActionBarRightButtonClick,
    DeviceBackButtonPressed
}
