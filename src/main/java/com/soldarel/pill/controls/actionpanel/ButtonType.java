/*
 * Names each kind of button. The button view maps each constant to a title, and most of them to an
 * icon; None gives an empty slot.
 */
package com.soldarel.pill.controls.actionpanel;

public enum ButtonType {
    None,
    MySchemes,
    Today,
    Settings,
    Calendar,
    Accept,
    Cancel,
    Hold,
    GoBack,
    Move,
    AcceptAll,
    CancelAll,
    HoldAll,
    Complete,
    Start,
    ReStart,
    Pause,
    Edit,
    Delete,
    CalendarOneDay,
    CalendarToday,
    CalendarWeek,
    CalendarMounth,
    SendScheme
}
