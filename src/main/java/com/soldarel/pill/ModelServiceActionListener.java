/*
 * Callbacks a listener receives when the model service connects or disconnects.
 */
package com.soldarel.pill;

public interface ModelServiceActionListener
{
    void onServiceConnected();
    void onServiceDisconnected();
}
