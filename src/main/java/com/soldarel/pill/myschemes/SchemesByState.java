/*
 * Holds the schemes that share one state, taking that state from the item it is created with;
 * viewHeight starts at zero.
 */
package com.soldarel.pill.myschemes;

import com.soldarel.pill.model.SchemeState;

import java.util.ArrayList;

public class SchemesByState {
    SchemeState schemeState;
    ArrayList<ExtSchemeItem> schemes;
    public int viewHeight = 0;

    public SchemesByState(ExtSchemeItem item)
    {
        schemeState = item.item.state;
        schemes = new ArrayList<ExtSchemeItem>();
        schemes.add(item);
    }
}
