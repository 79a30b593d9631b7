/*
 * Days of the week, each with a day number matching Calendar.DAY_OF_WEEK (Sunday is 1) and a
 * single-bit sync number, so a set of days can be packed into one int with encode and unpacked
 * with decode.
 */
package com.soldarel.pill.model;

import java.util.EnumSet;

public enum WeekDays {

    SUNDAY(1, 1, "Sunday"), MONDAY(2, 2, "Monday"), TUESDAY(3, 4, "Tuesday"), WEDNESDAY(
            4, 8, "Wednesday"), THURSDAY(5, 16, "Thursday"), FRIDAY(6, 32,
            "Friday"), SATURDAY(7, 64, "Saturday");

    public static final EnumSet<WeekDays> EMPTY = EnumSet
            .noneOf(WeekDays.class);
    public static final EnumSet<WeekDays> WORKDAYS = EnumSet.range(
            WeekDays.MONDAY, WeekDays.FRIDAY);
    public static final EnumSet<WeekDays> THE_WHOLE_WEEK = EnumSet
            .allOf(WeekDays.class);

    private final int dayNo;
    /**
     * Powers of two from 1 for Sunday to 64 for Saturday, so each day owns a distinct bit.
     */
    private final int syncNo;
    private final String dayName;

    public int getDayNumber() {
        return this.dayNo;
    }

    public int getSyncNumber() {
        return this.syncNo;
    }

    public String getDayName() {
        return this.dayName;
    }

    WeekDays(int no, int syncNo, String name) {
        this.dayName = name;
        this.syncNo = syncNo;
        this.dayNo = no;
    }

    public final boolean isWorkday() {
        return WORKDAYS.contains(this);
    }

    public static boolean containsByNo(int dayno) {
        for (WeekDays val : values()) {
            if (val.dayNo == dayno)
                return true;
        }
        return false;
    }

    public static WeekDays searchByNo(int dayno) {
        for (WeekDays element : WeekDays.values()) {
            if (element.dayNo == dayno) {
                return element;
            }
        }
        throw new IllegalArgumentException("There is no value with id '" + dayno
                + "' in WeekDays enum");
    }

    /**
     * ORs the bits of each day: MONDAY and FRIDAY give 2 | 32 = 34, and a null or empty set gives
     * 0.
     */
    public static int encode(EnumSet<WeekDays> enumset) {
        int ret = 0;
        if (enumset != null)
            for (WeekDays en : enumset)
                ret |= en.getSyncNumber();

        return ret;
    }

    public static EnumSet<WeekDays> decode(int val) {
        // Clones EMPTY so the shared constant set is not changed by the adds below.
        EnumSet<WeekDays> ret = WeekDays.EMPTY.clone();
        for (WeekDays day : WeekDays.values()) {
            // A day is included when its bit is set, so decode(34) yields MONDAY and FRIDAY, and
            // bits above 64 are ignored.
            if ((day.getSyncNumber() & val) == day.getSyncNumber())
                ret.add(day);
        }
        return ret;
    }
}
