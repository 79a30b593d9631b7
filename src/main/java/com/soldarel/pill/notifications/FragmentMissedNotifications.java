package com.soldarel.pill.notifications;

import com.soldarel.pill.today.FragmentTodayList;

/**
 * The missed-doses screen: the day list of the doses of all schemes left open up to a time, with
 * the bottom menu to take or skip them all.
 */
public class FragmentMissedNotifications extends FragmentTodayList {
}
