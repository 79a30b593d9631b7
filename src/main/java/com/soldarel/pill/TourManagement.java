/*
 * Names the guided-tour sections and converts a set of them to and from an int bitmask that gives
 * each constant its own bit.
 */
package com.soldarel.pill;

import java.util.EnumSet;

public enum TourManagement
{
    Notification(1),
    SchemesList(2),
    Calendar(4);

    private final int syncNo;

    int getSyncNumber(){ return syncNo; }

    TourManagement(int syncNumber)
    {
        syncNo = syncNumber;
    }

    public static final EnumSet<TourManagement> EMPTY = EnumSet.noneOf(TourManagement.class);
    public static final EnumSet<TourManagement> ALL   = EnumSet.allOf(TourManagement.class);

    public static boolean isFragmentShowed(EnumSet<TourManagement> value, TourManagement fragment)
    {
        if (value != null)  {
            for (TourManagement item : value)
                if (item == fragment) return true;
        }
        return false;
    }


    /**
     * ORs each member's bit: {Notification, Calendar} gives 1 | 4 = 5, and null or empty gives 0.
     */
    public static int encode(EnumSet<TourManagement> data)
    {
        int ret = 0;
        if (data != null) {
            for (TourManagement element : data) ret = ret | element.getSyncNumber();
        }
        return ret;
    }

    /**
     * Adds each constant whose bit is set, so decode(5) returns Notification and Calendar; bits
     * other than 1, 2 and 4 are ignored.
     */
    public static EnumSet<TourManagement> decode(int data)
    {
        EnumSet<TourManagement> ret = TourManagement.EMPTY.clone();
        for (TourManagement element : TourManagement.values())
            if ((element.getSyncNumber() & data) == element.getSyncNumber())
                ret.add(element);
        return ret;
    }
}
