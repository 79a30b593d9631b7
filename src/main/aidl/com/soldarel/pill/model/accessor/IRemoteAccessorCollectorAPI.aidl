package com.soldarel.pill.model.accessor;

import com.soldarel.pill.model.SchemeItem;
import com.soldarel.pill.model.SchemeItemsCollection;
import com.soldarel.pill.model.WeekTimesSettings;
import com.soldarel.pill.model.alarm.DoseItem;
import com.soldarel.pill.model.alarm.PillEventCollection;
import com.soldarel.pill.model.alarm.PillEventItem;

/**
 * The model service's binder: schemes, their daily events and pill events. Dates are epoch
 * milliseconds, statuses PillStatus ids; schemeID -1 means all schemes.
 */
interface IRemoteAccessorCollectorAPI {
    SchemeItemsCollection getSchemes();
    SchemeItemsCollection getActiveSchemes();
    SchemeItemsCollection getRunningSchemes();
    void truncateSchemes();
    long addScheme(in SchemeItem item, boolean fireEvent);
    void addDailyEvents(in SchemeItem item, long schemeID);
    int deleteDailyEvents(long schemeID);
    void loadSchemes();
    SchemeItem getSchemeById(long schemeId);
    WeekTimesSettings getDailyEvents(long schemeID, int dailyEventsCount);
    int getDailyEvent(int schemeID, int eventNo);
    int modifyScheme(in SchemeItem item, boolean fireEvent);
    void deleteScheme(long schemeId, boolean fireEvent);
    long getLastPillEventTime(long schemeId);
    long getCurrentActivity(long schemeId);
    SchemeItemsCollection getNotRemovedSchemes();
    long getMaxLastPillEventTime();
    PillEventCollection getMissedPillEvents(long toDate);
    long getMissedPillCount(long toDate);
    SchemeItemsCollection getRemovedSchemes();
    int deletePills(long schemeID, boolean fireEvent);
    int deletePillsFrom(long schemeID, long fromDate, boolean fireEvent);
    void deletePillsFromByStatus(long schemeID, long fromDate, int statusID, boolean fireEvent);
    int deletePillsPeriod(long schemeID, long fromDate, long toDate, boolean fireEvent);
    int deleteActivePillsPeriod(long schemeID, long fromDate, long toDate, boolean fireEvent);
    boolean isPillEventExists(in PillEventItem pillEventInfo);
    long addPillEventInfo(in PillEventItem pillInfo, boolean fireEvent);
    long addPillEvents(in PillEventCollection pillEvItems, boolean fireEvent);
    int updatePillEventInfo(in PillEventItem pillInfo, boolean fireEvent);
    PillEventItem getPillEventInfo(in PillEventItem pillEventInfo);
    PillEventItem getPillEventByID(long id);
    long getCountPills(long schemeID);
    String[] loadPillNames();
    PillEventCollection getAllPillEventsByPeriodByOriginalTime(long schemeID, long fromDate, long toDate);
    PillEventCollection getAllPillEventsByPeriod(long schemeID, long fromDate, long toDate);
    PillEventCollection getAllPillEventsByPeriodWithNot(String schemeID, long fromDate, long toDate);
    long getCountPillTimeByStatusPeriod(long schemeID, int statusID, long fromDate, long toDate);
    long getCountPillTimeByStatusPeriodByOriginalTime(long schemeID, int statusID, long fromDate, long toDate);
    PillEventCollection getPillsByStatus(long schemeID, int pillStatusID);
    DoseItem getDosePillEvents(long schemeID, int status);
    long getCountPillsByDate(long schemeID, long fromDate, long toDate);
    long getLastPills(long schemeID);
    long getLastPillsByStatus(long schemeID, int pillStatusID);
    void updatePills(in PillEventCollection pillEventCollection, int statusid, boolean fireEvent);
    void updateScheme(in SchemeItem schemeItem, boolean fireEvent);
    long getMissedPillDateStart(long schemeID, long toDate);
    void convertActivePillsToMissed(long schemeID, boolean fireEvent);
    PillEventCollection getMissedPillEventsByScheme(long schemeID, long toDate);
    PillEventItem getNextAlarm(long schemeID, long sysnow);
    PillEventItem getDelayedPill(long schemeID, long fromDate, long toDate);
}
