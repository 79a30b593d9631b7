/*
 * Declares an empty public class with no fields or methods.
 */
package com.soldarel.pill.utils;

public class Billing {
}
