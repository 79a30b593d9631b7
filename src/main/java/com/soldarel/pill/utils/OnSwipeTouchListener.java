package com.soldarel.pill.utils;

/**
 * Type of WinManager.winManagerSwipe; the window manager's swipes go through its own listeners.
 */
public class OnSwipeTouchListener {
}
