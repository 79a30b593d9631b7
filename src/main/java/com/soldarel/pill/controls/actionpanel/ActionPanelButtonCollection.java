/*
 * Keeps a panel's button models in order and looks them up by type. Every lookup goes through
 * findButtonIndex, which returns the first match or -1, and the helpers do nothing when the type
 * is absent.
 */
package com.soldarel.pill.controls.actionpanel;

import java.util.ArrayList;
import java.util.Collection;

public class ActionPanelButtonCollection extends ArrayList<ActionPanelButton> {
    /**
	 * Serial version
	 */
	private static final long serialVersionUID = 1L;

	public ActionPanelButtonCollection() {
        super();
    }

    public ActionPanelButtonCollection(Collection<? extends ActionPanelButton> collection) {
        super(collection);
    }

    public ActionPanelButtonCollection(int capacity) {
        super(capacity);
    }

    public void addButton(ButtonType button) {
        // New buttons start unselected, not enabled, visible and with their title shown.
        this.add(new ActionPanelButton(false, false, button, true));
    }

    public void addButton(ActionPanelButton button) {
        this.add(button);
    }

    public void changeButton(ButtonType oldbutton, ButtonType newbutton) {
        int oldindex = this.findButtonIndex(oldbutton);
        if (oldindex != -1) {
            // The selected, enabled and title flags carry over, but visible resets to true because
            // of the constructor used.
            ActionPanelButton newButton = new ActionPanelButton(this.get(oldindex).selected,
                    this.get(oldindex).enabled, newbutton, this.get(oldindex).showTitle);
            this.set(oldindex, newButton);
        }
    }

    public void removeButton(ButtonType button) {
        int finded = this.findButtonIndex(button);
        if (finded != -1) {
            this.remove(finded);
        }
    }

    public ActionPanelButton findButton(ButtonType button) {
        int finded = this.findButtonIndex(button);
        ActionPanelButton resultBtn = null;
        if (finded != -1) {
            resultBtn = this.get(finded);
        }
        return resultBtn;
    }

    public int findButtonIndex(ButtonType button) {
        int finded = -1;

        for (int i = 0; i < this.size(); i++) {
            // Enum compareTo returns 0 only for the same constant. A null type throws a
            // NullPointerException, and any duplicates after the first are never reached.
            if (this.get(i).type.compareTo(button) == 0) {
                finded = i;
                return finded;
            }
        }

        return finded;
    }

    public void setSelected(ButtonType button, boolean selected) {
        int finded = this.findButtonIndex(button);
        if (finded != -1) {
            this.get(finded).selected = selected;
        }
    }

    public void setOneTimeSelected(ButtonType button, boolean selected) {
        // Clearing first leaves at most one button selected; an absent type, or selected set to
        // false, leaves none selected.
        this.clearSelection();
        int finded = this.findButtonIndex(button);
        if (finded != -1) {
            this.get(finded).selected = selected;
        }
    }

    public void clearSelection() {
        for (int i = 0; i < this.size(); i++) {
            this.get(i).selected = false;
        }
    }
}
