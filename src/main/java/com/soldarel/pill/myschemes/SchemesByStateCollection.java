/*
 * Keeps schemes grouped by state with one group per distinct state, skipping Deleted schemes, and
 * sorts groups by comparing their states. The collection is its own comparator, so sort orders
 * groups by SchemeState.compareTo, and regroupSchemes rebuilds the grouping after item states
 * change.
 */
package com.soldarel.pill.myschemes;

import com.soldarel.pill.model.SchemeState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SchemesByStateCollection extends ArrayList<SchemesByState> implements Comparator<SchemesByState> {
	private static final long serialVersionUID = -4356876772294807559L;
	
	public void addNewScheme(ExtSchemeItem item)
	{
        if (item.item.state == SchemeState.Deleted) {
            return;
        }
		if (size() != 0)
		{
			for (SchemesByState element : this) {
			    if (element.schemeState.equals(item.item.state))
                {
					element.schemes.add(item);
					return;
				}
			}
		}
		add(new SchemesByState(item));		
	}
	
	public void regroupSchemes()
	{
		// ArrayList.clone is shallow, so temp shares the old group objects; addNewScheme builds
		// fresh groups, moving items whose state changed and dropping those now Deleted.
		SchemesByStateCollection temp = (SchemesByStateCollection)clone();
		clear();
		for (SchemesByState element : temp) {
			 for (ExtSchemeItem scheme : element.schemes) {
			   addNewScheme(scheme);
			}
		}
		sort();
	}
	
	@Override
	public int compare(SchemesByState lhs, SchemesByState rhs) {
		return lhs.schemeState.compareTo(rhs.schemeState);
	}
	
	public void sort()
	{
		Collections.sort(this, this);
	}	
}
