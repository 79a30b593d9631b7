package com.soldarel.pill.utils;

import com.soldarel.pill.winmanager.WinManagerFragment;

/**Empty fragment stub.
 * 
 *
 */
public class Empty extends WinManagerFragment {

}
