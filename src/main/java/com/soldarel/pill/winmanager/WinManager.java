/*
 * Hosts an app's screens inside one inflated template: an action bar, a swipe pager, top and
 * bottom content areas and a navigation strip that can collapse. Screens are registered by tag.
 * Those whose fragment holder is "FlipView" also go into an ordered list, which supplies the
 * pager's pages and the bottom navigation's entries. showScreen hides the current screen, moves
 * the pager or switches the action bar to single-header mode, then shows the new screen and sets
 * the navigation strip; a swipe reaches applyScreen through the page-change listener. setActivity
 * must come before createAdapter, and createNavigation before any "FlipView" screen is added or
 * shown. A bitmap LRU cache and static listener lists for outside-touch and swipe events round it
 * out.
 */
package com.soldarel.pill.winmanager;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.controls.CustomViewPager;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.OnSwipeTouchListener;
import com.soldarel.pill.utils.SizeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class WinManager extends LinearLayout implements View.OnTouchListener {
    /**
     * Shared by every WinManager instance because it is static; the frame container touch and the
     * pin click fire it, and releaseWinManager empties it.
     */
    private static final List<OutSideTouchListener> _listenersOutSideTouch = new ArrayList<OutSideTouchListener>();
    public static OnSwipeTouchListener winManagerSwipe;
    /**
     * screenContainers holds every added screen by tag, while screenIndex keeps only "FlipView"
     * tags in the order they were added; a tag's position in screenIndex is its pager page.
     */
    private final HashMap<String, WinManagerScreenOptions> screenContainers = new HashMap<String, WinManagerScreenOptions>();
    private final ArrayList<String> screenIndex = new ArrayList<String>();
    /**
     * Lets the pager keep up to three pages on each side of the current one alive, so their
     * fragments are not destroyed on each swipe.
     */
    private final int OFFSCREEN_PAGE_LIMIT = 3;
    /**
     * Stays empty until the first screen is shown; both show paths skip hiding the old screen in
     * that case.
     */
    private String currentScreen = "";
    private WinManagerScreenOptions screenOptions;

    private ActionBar actionBar;
    private AppNavigation bottomAppNavigation;

    /**
     * True while the navigation strip is expanded to full height, false while it is collapsed; the
     * pin click reads it to choose which way to toggle.
     */
    private boolean navigationVisibility = true;
    private View template;

    private Context context;
    private CustomViewPager pagecontainer;
    private FragmentActivity mainActivity;
    private int currentOrientation;
    private LruCache<String, Bitmap> mMemoryCache;
    View shadow;

    public WinManager(Context context) {
        super(context);
        initWinManager(context);
    }

    public WinManager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWinManager(context);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public WinManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWinManager(context);
    }

    /**
     * All three constructors end here, so the template and cache exist before any other method
     * runs.
     */
    private void initWinManager(Context context) {
        this.context = context;

        LayoutInflater mainInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true makes the template this layout's child; every later
        // view lookup goes through template.
        template = mainInflater.inflate(R.layout.win_manager_main_template, this, true);

        shadow = template.findViewById(R.id.topShadow);
        actionBar = (ActionBar) template.findViewById(R.id.actionBar);
        LinearLayout framecontainer = (LinearLayout) template.findViewById(R.id.framecontainer);
        pagecontainer = (CustomViewPager) template.findViewById(R.id.pagecontainer);
        ImageView navigationContainerPinImage = (ImageView) template.findViewById(R.id.navigationContainerPinImage);

        // The cache gets one sixteenth of the heap limit, in kilobytes; a 64 MB limit gives 65536
        // KB and a 4096 KB cache, and sizeOf also counts in kilobytes so the units match.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 16;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        };

        // Listeners hear the click first, with AppNavigation.class as sender. Then the strip is
        // collapsed if it was expanded; otherwise it is expanded, raised above its siblings and
        // told which screen is current.
        navigationContainerPinImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WinManager.fireOutSideTouch(AppNavigation.class);
                if (navigationVisibility) {
                    navigationContainerClose();
                } else {
                    navigationContainerShow();
                    getNavigationContainer().bringToFront();
                    if (bottomAppNavigation != null)
                        bottomAppNavigation.selectePage(currentScreen);
                }
            }
        });

        // Returning false leaves the touch unconsumed, so child views still get it after the
        // outside-touch listeners have been told.
        framecontainer.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, android.view.MotionEvent event) {
                WinManager.fireEventOutSideTouch(WinManager.class);
                return false;
            }
        });
    }

    /**
     * addScreen, showScreen and applyScreen use bottomAppNavigation without a null check, so this
     * must run before a "FlipView" screen is added or shown.
     */
    public void createNavigation() {
        bottomAppNavigation = new AppNavigation(getActivityContext());
    }

    public void setActionBarSettingsFragment(ActionBarSettings settings) {
        actionBar.setParams(settings);
    }

    /**
     * A null fragment hides the top area. A detached fragment is reattached; any other is placed
     * in topContentContainer by replace. commitAllowingStateLoss does not throw when the activity
     * has already saved its state, but that change can then be lost on restore.
     */
    public void setTopFragment(final WinManagerFragment topFragment) {
        FragmentActivity fa = (FragmentActivity) getActivityContext();
        FragmentTransaction fTrans = fa.getSupportFragmentManager().beginTransaction();
        fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        if (topFragment != null) {
            topContainerShow();
            if (topFragment.isDetached())
                fTrans.attach(topFragment);
            else
                fTrans.replace(R.id.topContentContainer, topFragment);
        } else
            topContainerHide();
        fTrans.commitAllowingStateLoss();
    }

    /**
     * Same flow as setTopFragment, for the bottom content area.
     */
    public void setBottomFragment(final WinManagerFragment bottomFragment) {
        FragmentActivity fa = (FragmentActivity) getActivityContext();
        FragmentTransaction fTrans = fa.getSupportFragmentManager().beginTransaction();
        fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
        if (bottomFragment != null) {
            bottomContainerShow();
            if (bottomFragment.isDetached()) {
                fTrans.attach(bottomFragment);
            } else
                fTrans.replace(R.id.bottomContentContainer, bottomFragment);
        } else
            bottomContainerHide();
        fTrans.commitAllowingStateLoss();
    }

    /**
     * A non-null fragment starts with the strip collapsed and the pin showing. A null one hides
     * both the strip and its pin.
     */
    public void setNavigation(WinManagerFragment navigationFragment) {
        FragmentActivity fa = (FragmentActivity) getActivityContext();
        FragmentTransaction fTrans = fa.getSupportFragmentManager().beginTransaction();
        fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);

        if (navigationFragment != null) {
            navigationContainerClose();
            navigationContainerPinShow();
            if (navigationFragment.isDetached())
                fTrans.attach(navigationFragment);
            else {
                fTrans.replace(R.id.navigationContainer, navigationFragment);
            }
        } else {
            navigationContainerHide();
            navigationContainerPinHide();
        }
        fTrans.commitAllowingStateLoss();
    }

    /**
     * Looks up the same view the pagecontainer field holds, typed as a plain ViewPager.
     */
    public ViewPager getPageContainer() {
        return (ViewPager) template.findViewById(R.id.pagecontainer);
    }

    public LinearLayout getPageContainerOneTime() {
        return (LinearLayout) template.findViewById(R.id.pagecontainer_onetime);
    }

    protected int getScrollContainerId() {
        return R.id.pagecontainer;
    }

    LinearLayout getBottomContentContainer() {
        return (LinearLayout) template.findViewById(R.id.bottomContentContainer);
    }

    public LinearLayout getNavigationContainer() {
        return (LinearLayout) template.findViewById(R.id.navigationContainer);
    }

    public LinearLayout getTopContentContainer() {
        return (LinearLayout) template.findViewById(R.id.topContentContainer);
    }

    protected void ActionBarHide() {
        LinearLayout topControl = (LinearLayout) template.findViewById(R.id.topContainer);
        topControl.setVisibility(View.GONE);
    }

    protected void ActionBarShow() {
        LinearLayout topControl = (LinearLayout) template.findViewById(R.id.topContainer);
        topControl.setVisibility(View.VISIBLE);
    }

    void navigationContainerPinHide() {
        RelativeLayout navigationControlPin = (RelativeLayout) template.findViewById(R.id.navigationContainerPin);
        navigationControlPin.setVisibility(View.GONE);
    }

    public void navigationContainerHide() {
        LinearLayout navigationControl = (LinearLayout) template.findViewById(R.id.navigationContainer);
        navigationControl.setVisibility(View.GONE);
    }

    /**
     * Collapsing keeps the strip VISIBLE but 10 raw pixels high, not scaled for density, so the
     * pin can still open it; it differs from navigationContainerHide, which sets it GONE.
     */
    void navigationContainerClose() {
        LinearLayout navigationControl = (LinearLayout) template.findViewById(R.id.navigationContainer);
        navigationControl.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(navigationControl.getLayoutParams());
        lp.height = 10;
        navigationControl.setLayoutParams(lp);
        navigationVisibility = false;
    }

    void navigationContainerPinShow() {
        RelativeLayout navigationControlPin = (RelativeLayout) template.findViewById(R.id.navigationContainerPin);
        navigationControlPin.setVisibility(View.VISIBLE);
    }

    /**
     * The full height is 63 dp in pixels; at a density of 2.0 that is 126 px.
     */
    public void navigationContainerShow() {
        LinearLayout navigationControl = (LinearLayout) template.findViewById(R.id.navigationContainer);
        navigationControl.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(navigationControl.getLayoutParams());
        lp.height = (int) SizeUtils.dpToPx(63, context.getResources().getDisplayMetrics());
        navigationControl.setLayoutParams(lp);
        navigationVisibility = true;
    }

    /**
     * Also clears navigationVisibility, so the next pin click takes the expand branch.
     */
    void bottomContainerHide() {
        LinearLayout bottomControl = (LinearLayout) template.findViewById(R.id.bottomContentContainer);
        bottomControl.setVisibility(View.GONE);
        navigationVisibility = false;
    }

    void bottomContainerShow() {
        LinearLayout bottomControl = (LinearLayout) template.findViewById(R.id.bottomContentContainer);
        bottomControl.setVisibility(View.VISIBLE);
    }

    void topContainerHide() {
        LinearLayout topControl = (LinearLayout) template.findViewById(R.id.topContentContainer);
        topControl.setVisibility(View.GONE);
    }

    void topContainerShow() {
        LinearLayout topControl = (LinearLayout) template.findViewById(R.id.topContentContainer);
        topControl.setVisibility(View.VISIBLE);
    }

    /**
     * analyzeFragmentHolder must run before getFragmentHolder is read. Re-adding a tag replaces
     * its options but never adds it to screenIndex twice. Only a new "FlipView" tag is appended,
     * refreshes the bottom navigation and adds a swipe header.
     */
    public void addScreen(String tag, WinManagerScreenOptions screen) {
        screen.analyzeFragmentHolder(tag);
        screenContainers.put(tag, screen);
        if ((screen.getFragmentHolder() == "FlipView") && !screenIndex.contains(tag)) {
            screenIndex.add(tag);
            bottomAppNavigation.refreshData();
            actionBar.appendSwipeScreenHeader(screen.getActionBarSettings().headerText);
        }

    }

    /**
     * Every step is wrapped so exceptions are printed and swallowed. For a tag that was never
     * added, currentScreen still becomes that tag, screenOptions becomes null, the Show call fails
     * inside its own catch, and the navigation strip is hidden.
     */
    public void showScreen(String tag) {
        Log.d("WinManager", "showScreen tag=" + tag);
        try {
            if (currentScreen != "") {
                try {
                    screenContainers.get(currentScreen).hide();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (screenIndex.contains(tag)) {
                int oldPage = screenIndex.indexOf(currentScreen);
                int nextPage = screenIndex.indexOf(tag);
                Log.d(getClass().getName(), "nextPage: " + nextPage);

                // Headers are prepared for the old page unless the old screen is not in the swipe
                // list. Going from a non-swipe screen (oldPage -1) to page 2 prepares page 2;
                // going from page 1 to page 2 prepares page 1.
                if (oldPage == -1 && nextPage >= 0) {
                    MainActivity.winManager.getActionBar().prepareSwipeHeaders(nextPage);
                } else {
                    MainActivity.winManager.getActionBar().prepareSwipeHeaders(oldPage);
                }

                // Smooth scroll to the target page; when the page actually changes, the listener
                // set in createAdapter can also run applyScreen.
                pagecontainer.setCurrentItem(nextPage, true);
            } else {
                // Screens outside the swipe list leave the pager where it is and switch the action
                // bar to single-header mode.
                MainActivity.winManager.getActionBar().prepareOneHeaders();
            }

            currentScreen = tag;
            screenOptions = screenContainers.get(tag);
            try {
                screenOptions.Show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only swipe screens with no bottom fragment of their own get the navigation strip. It
            // is collapsed if it was not visible, its pin is shown and the tag is selected; every
            // other screen hides both.
            if ((screenIndex.contains(tag)) && (screenOptions.getBottomFragment() == null)) {
                if (getNavigationContainer().getVisibility() != VISIBLE)
                    navigationContainerClose();
                navigationContainerPinShow();
                bottomAppNavigation.selectePage(tag);
            } else {
                navigationContainerHide();
                navigationContainerPinHide();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Does the second half of showScreen without moving the pager, preparing headers or catching
     * exceptions, so an unknown tag throws here. The pager's onPageSelected calls it.
     */
    void applyScreen(String tag) {
        if (currentScreen != "") {
            screenContainers.get(currentScreen).hide();
        }

        currentScreen = tag;
        screenOptions = screenContainers.get(tag);

        screenOptions.Show();
        if (screenIndex.contains(tag) && (screenOptions.getBottomFragment() == null)) {
            if (getNavigationContainer().getVisibility() != VISIBLE)
                navigationContainerClose();
            navigationContainerPinShow();
            bottomAppNavigation.selectePage(tag);
        } else {
            navigationContainerHide();
            navigationContainerPinHide();
        }
    }

    /**
     * Returns null for an index past the end; a negative index still throws.
     */
    public String getKeyBySwipeIndex(int index) {
        return (index < screenIndex.size()) ? screenIndex.get(index) : null;
    }

    /**
     * These index variants throw for an index outside screenIndex.
     */
    public void showScreen(int index) {
        showScreen(screenIndex.get(index));
    }

    void applyScreen(int index) {
        applyScreen(screenIndex.get(index));
    }

    public int getCountScreenOptionsInSwipe() {
        return screenIndex.size();
    }

    public WinManagerScreenOptions getScreen(String tag) {
        return screenContainers.get(tag);
    }

    public WinManagerScreenOptions getScreen(int index) {
        return screenContainers.get(screenIndex.get(index));
    }

    public WinManagerScreenOptions getCurrentScreenOptions() {
        return screenOptions;
    }

    public Context getActivityContext() {
        return context;
    }

    public void showFragment(WinManagerFragment frag, FragmentTransaction fragTrans) {
        fragTrans.add(R.id.pagecontainer, frag);
    }

    public int getCurrentOrientation() {
        return currentOrientation;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Needs a current screen with a non-null main fragment. The new orientation goes to SizeUtils
     * only when it differs from the display's, then to the main, top and bottom fragments and the
     * action bar.
     */
    void setCurrentOrientation(int currentOrientation) {
        this.currentOrientation = currentOrientation;
        if (this.currentOrientation != SizeUtils.getDisplayOrientation()) {
            SizeUtils.changeOrientation(currentOrientation);
        }
        getCurrentScreenOptions().getFragment().onChangeOrientation(currentOrientation);
        if (getCurrentScreenOptions().getTopFragment() != null)
            getCurrentScreenOptions().getTopFragment().onChangeOrientation(currentOrientation);
        if (getCurrentScreenOptions().getBottomFragment() != null)
            getCurrentScreenOptions().getBottomFragment().onChangeOrientation(currentOrientation);
        getActionBar().onChangeOrientation(currentOrientation);
    }

    /**
     * Fragments are asked in order (main, then top, then bottom), and the first false stops the
     * chain. If main returns false, top and bottom are never asked. With no current screen the
     * result is false; with options but no fragments it is true.
     */
    public boolean notifyAction(WinManagerActions action) {
        boolean res = true;
        if (getCurrentScreenOptions() == null) {
            res = false;
        } else {
            if (getCurrentScreenOptions().getFragment() != null)
                res = getCurrentScreenOptions().getFragment().onActionWinManager(action);
            if (getCurrentScreenOptions().getTopFragment() != null && res)
                res = getCurrentScreenOptions().getTopFragment().onActionWinManager(action);
            if (getCurrentScreenOptions().getBottomFragment() != null && res)
                res = getCurrentScreenOptions().getBottomFragment().onActionWinManager(action);
        }
        return res;
    }

    private void getScreenSize() {

        SizeUtils.getScreenSize(getActivityContext(), getMainActivity().getWindowManager());
    }

    /**
     * Also measures the screen through the activity's window manager, so the activity must be set
     * before sizes are read or createAdapter runs.
     */
    public void setActivity(FragmentActivity mainActivity)

    {
        this.mainActivity = mainActivity;
        getScreenSize();
    }

    public Activity getMainActivity() {
        return mainActivity;
    }

    public ActionBar getActionBar() {
        return actionBar;
    }

    @Override
    public boolean onTouch(View v, android.view.MotionEvent event) {
        return false;
    }

    /**
     * Uses mainActivity's support fragment manager, so setActivity must have run first; page count
     * and order come from screenIndex.
     */
    public void createAdapter() {
        MyFragmentPagerAdapter pagerAdapter = new MyFragmentPagerAdapter(mainActivity.getSupportFragmentManager());
        pagecontainer.setAdapter(pagerAdapter);

        pagecontainer.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.d("MyFragmentPagerAdapter", "onPageSelected: " + position);
                applyScreen(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Runs on every scroll step with the left-hand page's position, so the header text
                // follows the finger.
                MainActivity.winManager.getActionBar().setHeaderText(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                Log.d("MyFragmentPagerAdapter", "onPageScrollStateChanged: " + state + ", TRMOVE: " + OFFSCREEN_PAGE_LIMIT);
            }
        });

        pagecontainer.setOffscreenPageLimit(OFFSCREEN_PAGE_LIMIT);
    }

    /**
     * The lookup already decodes a drawable named by the key on a miss, so the bitmap passed in is
     * stored only when no such drawable decodes.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Looks up a drawable by name in the context's own package and decodes it at full size, since
     * inSampleSize 1 means no downscaling.
     */
    public Bitmap getImageFromString(Context context, String resName) {
        int resId = context.getResources().getIdentifier(resName, "drawable", context.getPackageName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Cache keys are drawable names. On a miss the drawable is decoded and stored; null comes back
     * when it cannot be decoded, otherwise the cached entry.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        if (mMemoryCache.get(key) == null) {
            final Bitmap bmp = getImageFromString(getActivityContext(), key);
            if (bmp == null) return null;
            mMemoryCache.put(key, bmp);
        }
        return mMemoryCache.get(key);
    }

    /**
     * Page positions map one to one onto screenIndex; each screen's options build its page
     * fragment, and the state adapter saves the state of pages it destroys.
     */
    private class MyFragmentPagerAdapter extends FragmentStatePagerAdapter {

        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            String key = screenIndex.get(position);
            return screenContainers.get(key).createFragmentForPager(position);
        }

        @Override
        public int getCount() {
            return screenIndex.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String key = screenIndex.get(position);
            return screenContainers.get(key).getActionBarSettings().headerText;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            String key = screenIndex.get(position);
            super.destroyItem(container, position, object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            String key = screenIndex.get(position);
            return super.instantiateItem(container, position);
        }
    }

    /**
     * Clears only the static outside-touch list, which affects every instance; swipe listeners are
     * left in place.
     */
    public void releaseWinManager() {
        _listenersOutSideTouch.clear();
    }

    /**
     * Takes the input service from MainActivity.winManager's context but the window token from
     * this view.
     */
    public void hideSoftwareKeyboard() {
        InputMethodManager imm = (InputMethodManager) MainActivity.winManager.getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
    }

    /**
     * A null view is ignored. The view is made focusable and given focus before showSoftInput,
     * which acts on a focused view.
     */
    public void showSoftwareKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) MainActivity.winManager.getActivityContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null) {
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            imm.showSoftInput(view, 0);
        }
    }

    /**
     * Synchronized on the class, so add, remove and fire share one lock. A listener added twice is
     * called twice, and remove drops one occurrence.
     */
    public synchronized static void addOutSideTouchEventListener(OutSideTouchListener listener) {
        _listenersOutSideTouch.add(listener);
    }

    public synchronized static void removeOutSideTouchEventListener(OutSideTouchListener listener) {
        _listenersOutSideTouch.remove(listener);
    }

    /**
     * Listeners run in registration order, on the caller's thread, while the lock is held. The
     * list is iterated directly, so a callback must not add or remove listeners.
     */
    static synchronized void fireEventOutSideTouch(Class<?> sender) {
        Iterator<OutSideTouchListener> i = _listenersOutSideTouch.iterator();
        while (i.hasNext()) {
            OutSideTouchListener listener = i.next();
            listener.handleOutSideTouchListenerEvent(sender);
        }
    }

    public static void fireOutSideTouch(Class<?> sender) {
        fireEventOutSideTouch(sender);
    }

    /**
     * Swipe listeners are told the direction through fireEventSwipe, which works the same way as
     * the outside-touch dispatch.
     */
    private interface SwipeListener {
        public abstract void handleSwipeListenerEvent(EventSwipeType type);
    }

    private enum EventSwipeType {
        Up,
        Down,
        Left,
        Right
    }


    private static final List<SwipeListener> _listenersSwipe = new ArrayList<SwipeListener>();

    public synchronized static void addSwipeEventListener(SwipeListener listener) {
        _listenersSwipe.add(listener);
    }

    public synchronized static void removeSwipeEventListener(SwipeListener listener) {
        _listenersSwipe.remove(listener);
    }

    public synchronized static void fireEventSwipe(EventSwipeType type) {
        Log.d("SwipeListener", "Event received");
        Iterator<SwipeListener> i = _listenersSwipe.iterator();
        while (i.hasNext()) {
            SwipeListener listener = i.next();
            listener.handleSwipeListenerEvent(type);
        }
    }
}
