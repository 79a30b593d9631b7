/*
 * Look of the selector ball: Circle adds a pointer image, None adds nothing.
 */
package com.soldarel.pill.controls.navigationtab;

public enum SelectorTheme {
	Circle,
	None;
}
