/*
 * Builds the bottom navigation bar from the swipe screens held by MainActivity.winManager and
 * keeps the highlighted tab in step with the shown screen. createNavigation registers for outside
 * touches, creates the adapter and NavigationTab once, resizes the navigation container and hands
 * the tab to winManager, then selects a page by key. The inner adapter makes one AppNavigationItem
 * per swipe screen and stores its page key under "key". Selecting a tab resets every tab to its
 * normal icon and color, shows that screen and gives the chosen tab its selected icon and color,
 * while a touch from elsewhere closes the open container.
 */
package com.soldarel.pill.winmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.controls.navigationtab.NavigationTab;
import com.soldarel.pill.controls.navigationtab.NavigationTabItemAdapter;
import com.soldarel.pill.controls.navigationtab.NavigationTabItemInfo;
import com.soldarel.pill.controls.navigationtab.SelectorTheme;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;

import java.util.HashMap;

public class AppNavigation implements OutSideTouchListener {


    private boolean createNavigation = false;

    private Context context;
    private NavigationTab navigationTab;

    /**
     * Height in dp, converted with SizeUtils.dpToPx for both the container and each tab, so a tab
     * is exactly as tall as the bar.
     */
    private final int heightElement = 64;

    private AdapterAppNavigation appNavigationAdapter;

    /**
     * Takes the context from winManager.
     */
    public AppNavigation(int selectedPage) {

        // MainActivity.winManager must already exist here, since its activity context is read
        // before anything is built.
        this.context = MainActivity.winManager.getActivityContext();
        createNavigation(selectedPage);
    }

    public AppNavigation(Context context) {

        this.context = context;
        // This constructor always starts on swipe index 0.
        createNavigation(0);
    }

    /**
     * Can be called again: the adapter and tab are created only on the first call and reused,
     * while the container is emptied and resized on every call.
     */
    public void createNavigation(int selectedPage) {


        //add Outside Touch event listener
        MainActivity.winManager.addOutSideTouchEventListener(this);


        // Navigation adapter
        if (appNavigationAdapter == null) {
            appNavigationAdapter = new AdapterAppNavigation(this.context);
        }

        if (this.navigationTab == null) {
            navigationTab = new NavigationTab().setParams(context, appNavigationAdapter, SelectorTheme.None);
        }

        //Bind navigation to container
        MainActivity.winManager.getNavigationContainer().removeAllViews();
        //Set height for navigation bar
        MainActivity.winManager.getNavigationContainer().setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        (int) SizeUtils.dpToPx(heightElement, context.getResources().getDisplayMetrics()))
        );

        MainActivity.winManager.setNavigation(navigationTab);
        // No page is selected while winManager holds no swipe screen yet.
        selectePage(MainActivity.winManager.getKeyBySwipeIndex(selectedPage));


    }

    void hideNavigation() {
    }


    /**
     * Rebuilds every tab from winManager's current swipe screens; selectedPageKey survives, so the
     * rebuilt tab with that key is created as selected.
     */
    public void refreshData() {
        appNavigationAdapter.refreshAdapter();
    }

    /**
     * The adapter is updated first, which resets all tabs and styles the match, then NavigationTab
     * is told to select the same key.
     */
    public void selectePage(String pageKey) {
        appNavigationAdapter.setSelected(pageKey);
        navigationTab.selectByKey(pageKey);
    }


    @Override
    public void handleOutSideTouchListenerEvent(Class<?> sender) {


        // Touches are ignored until a tab exists; sender must not be null, since equals is called
        // on it.
        if (this.navigationTab != null) {
            // A touch from the bar or this class leaves the container open; any other sender
            // closes it, but only while it is VISIBLE.
            if (sender.equals(NavigationTab.class) ||
                    sender.equals(AppNavigation.class)) {

            } else {
                if (MainActivity.winManager.getNavigationContainer().getVisibility() == View.VISIBLE) {
                    MainActivity.winManager.navigationContainerClose();

                }
            }

        }
    }




    /// Adapter for the navigation bar tabs
    private class AdapterAppNavigation extends NavigationTabItemAdapter {

        private static final long serialVersionUID = 1L;
        /**
         * Kept for creating tab views and for reading color resources.
         */
        protected final Context context;

        /**
         * Holds a page key, not an index.
         */
        private String selectedPageKey;

        public AdapterAppNavigation(
                Context context) {
            super(context);

            this.context = context;

            // Runs before selectedPageKey is set, so the first build marks no tab as selected.
            refreshAdapter();

        }


        /**
         * Example: with tabs keyed a, b and c and keyPage b, clearSelection resets all three, then
         * only b gets its selected icon and color. A key matching no tab leaves all tabs
         * unselected, and items without a "key" entry are skipped.
         */
        public void setSelected(String keyPage) {
            this.selectedPageKey = keyPage;

            this.clearSelection();

            for (int indexPage = 0; indexPage < this.size(); indexPage++) {

                NavigationTabItemInfo item = this.get(indexPage);

                if (item.getStore().containsKey("key")) {
                    String key = (String) item.getStore().get("key");
                    if (key.equals(keyPage)) {

                        // Icons are names looked up in winManager's bitmap memory cache; the
                        // screen for the key must exist, since its result is used directly.
                        String icon = MainActivity.winManager.getScreen(key).getFragment().getIconSelected();
                        Bitmap iconBitmap = MainActivity.winManager.getBitmapFromMemCache(icon);
                        ((AppNavigationItem) item.getButtonView()).setTextColor(context.getResources().getColor(R.color.color_text_navtab_selected));
                        ((AppNavigationItem) item.getButtonView()).setImage(iconBitmap);
                        item.getButtonView().setSelected(true);
                    }
                }
            }
        }

        /**
         * Tabs are added in swipe order, so adapter position i matches swipe index i, which
         * clearSelection relies on.
         */
        private void refreshAdapter() {

            this.clear();

            /// Add tabs
            for (int indexPage = 0; indexPage < MainActivity.winManager.getCountScreenOptionsInSwipe(); indexPage++) {
                String pageKey = MainActivity.winManager.getKeyBySwipeIndex(indexPage);
                String titlePage = MainActivity.winManager.getScreen(pageKey).getActionBarSettings().headerText;
                //Create View
                AppNavigationItem navView = new AppNavigationItem(context);


                boolean isSelected = false;
                // selectedPageKey may still be null; equals then yields false and the tab starts
                // unselected.
                if (pageKey.equals(selectedPageKey)) isSelected = true;


                WinManagerFragment fragment = MainActivity.winManager.getScreen(pageKey).getFragment();

                navView.setTextColor(context.getResources().getColor(R.color.color_text_navtab_normal));

                String icon = fragment.getIcon();
                Bitmap iconBitmap = MainActivity.winManager.getBitmapFromMemCache(icon);
                navView.setImage(iconBitmap);


                navView.setText(titlePage);
                // The key stored here is what setSelected and onSelect read back to find the
                // screen for a tab.
                HashMap<String, Object> store = new HashMap<>();
                store.put("key", pageKey);
                store.put("title", titlePage);
                this.add(new NavigationTabItemInfo(context, titlePage, null, navView, null, isSelected, store));
            }
        }

        /**
         * If winManager now holds a different number of swipe screens than there are tabs, the
         * list is rebuilt first so index i again matches swipe index i. Example: four screens and
         * three tabs trigger a rebuild to four, then all four get their normal icon and color and
         * are unselected.
         */
        public void clearSelection() {

            if (MainActivity.winManager.getCountScreenOptionsInSwipe() != this.size())
                AppNavigation.this.refreshData();


            for (int i = 0; i < MainActivity.winManager.getCountScreenOptionsInSwipe(); i++) {
                String pageKey = MainActivity.winManager.getKeyBySwipeIndex(i);
                String icon = MainActivity.winManager.getScreen(pageKey).getFragment().getIcon();
                Bitmap iconBitmap = MainActivity.winManager.getBitmapFromMemCache(icon);
                // Tabs without a button view are left as they are.
                if (this.get(i).getButtonView() != null) {
                    ((AppNavigationItem) this.get(i).getButtonView()).setImage(iconBitmap);
                    ((AppNavigationItem) this.get(i).getButtonView()).setTextColor(context.getResources().getColor(R.color.color_text_navtab_normal));
                    this.get(i).getButtonView().setSelected(false);
                }
            }
        }

        /**
         * Runs on a tab tap: after the base handling, every tab is reset, winManager shows the
         * screen for the stored key, and the tapped tab gets its selected icon and color.
         */
        @Override
        public void onSelect(NavigationTabItemInfo item) {

            super.onSelect(item);

            clearSelection();

            if (item.getStore().containsKey("key")) {
                String key = (String) item.getStore().get("key");
                MainActivity.winManager.showScreen(key);

                String icon = MainActivity.winManager.getScreen(key).getFragment().getIconSelected();
                Bitmap iconBitmap = MainActivity.winManager.getBitmapFromMemCache(icon);
                ((AppNavigationItem) item.getButtonView()).setImage(iconBitmap);
                ((AppNavigationItem) item.getButtonView()).setTextColor(context.getResources().getColor(R.color.color_text_navtab_selected));
                item.getButtonView().setSelected(true);
            }
        }


        /// Tab Button
        private class AppNavigationItem extends LinearLayout {

            private LinearLayout appNavigationItemContainer;
            private ImageView appNavigationViewButton;
            private TextView appNavigationViewButtonText;

            public AppNavigationItem(Context context) {

                super(context);
                init(context);
            }

            void init(Context context) {

                //InflateView
                LayoutInflater inflater = (LayoutInflater) context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                // With attachToRoot true, inflate returns this item itself, so the lookups below
                // and the layout params set on v apply to the item.
                View v = inflater.inflate(R.layout.control_app_navigation_light_item, this, true);


                //bind UI
                this.appNavigationItemContainer = (LinearLayout) v.findViewById(R.id.appNavigationItemContainer);
                this.appNavigationViewButton = (ImageView) v.findViewById(R.id.appNavigationViewButton);
                appNavigationViewButtonText = (TextView) v.findViewById(R.id.appNavigationViewButtonText);


                // Width 0 with weight 1.0 makes tabs share the bar width equally inside a
                // horizontal LinearLayout.
                v.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                0,
                                (int) SizeUtils.dpToPx(heightElement, context.getResources().getDisplayMetrics()),
                                1.0f
                        )
                );
            }


            public void setImage(Bitmap image) {
                appNavigationViewButton.setImageBitmap(image);
            }

            public void setText(String text) {
                appNavigationViewButtonText.setText(text);
            }

            public void setTextColor(int color) {
                appNavigationViewButtonText.setTextColor(color);
            }


        }
    }
}
