/*
 * Holds a reference to a caller's scheme list, set by the constructor or the setter without
 * copying.
 */
package com.soldarel.pill.model.alarm;

import com.soldarel.pill.model.ISchemeItem;

import java.util.GregorianCalendar;
import java.util.List;

public class SchemesPillEventsCollection {
	
	private class CurrentPeriod{

		public GregorianCalendar startDate;
		public GregorianCalendar endDate;
		
	}
	
	/**
	 * Null after the no-argument constructor until setSchemeItemCollection is called.
	 */
	private List<ISchemeItem> schemes;
	
	public SchemesPillEventsCollection(){
		
	}
	
	public SchemesPillEventsCollection(List<ISchemeItem> ischemes){
		schemes = ischemes;
	}
	
	public void setSchemeItemCollection(List<ISchemeItem> list){
		this.schemes = list;
	}
	

}
