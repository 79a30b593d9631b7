/*
 * Converts density-independent pixels to pixels and keeps the default display's width, height and
 * orientation in static fields shared by the whole process. The getters only read that cache, so
 * they return 0 until getScreenSize has run once. changeOrientation swaps the cached width and
 * height rather than measuring the display again. ActionBar reads the cached width here to size
 * its header area.
 */
package com.soldarel.pill.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

public class SizeUtils {
    /**
     * Scales dp by the density in the given metrics, e.g. 60 dp at density 2.0 gives 120 px.
     */
    public static float dpToPx(float dp, DisplayMetrics dm)   	    
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, dm);
				
    }

	private static int m_nDisplayWidth;
	private static int m_nDisplayHeight;
	private static int m_nDisplayOrientation;
	@SuppressLint("NewApi")
	public static void getScreenSize(Context activity, WindowManager windowManager){
		
		Point point = new Point();
        int orientation = activity.getResources().getConfiguration().orientation;
        
        // At SDK level 11 or above the size comes from Display.getSize into a Point; below that it
        // comes from getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= 11)
        {
        	windowManager.getDefaultDisplay().getSize(point);
        	m_nDisplayWidth = point.x;
        	m_nDisplayHeight = point.y;
        }
        else
        {
        	   Display display = windowManager.getDefaultDisplay();
        	   m_nDisplayWidth = display.getWidth();
        	   m_nDisplayHeight = display.getHeight();
        }
		m_nDisplayOrientation = orientation;
	}
	
	public static int getDisplayWidth()
	{
		return m_nDisplayWidth;
	}
	public static int getDisplayHeight()
	{
		return m_nDisplayHeight;
	}
	public static int getDisplayOrientation()
	{
		return m_nDisplayOrientation;
	}
	
	/**
	 * Exchanges the cached width and height without querying the display, e.g. 480x800 becomes
	 * 800x480, and stores the orientation value the caller passes in.
	 */
	public static void changeOrientation(int newOrientation)
	{
		int tmp=getDisplayWidth();
		m_nDisplayWidth=m_nDisplayHeight;
		m_nDisplayHeight=tmp;
		m_nDisplayOrientation=newOrientation;
	}
}
