/*
 * Lets the user pick a marker image and a marker color for the scheme being edited in
 * Session.currentEditableScheme. onCreateView inflates the layout and builds the color adapter,
 * which must exist before onResume reads a color index from it. onResume rebuilds the image list
 * from SchemeItemImages, loads the current color and image from the session, and binds a grid
 * whose cells show each image in the chosen color through a bitmap cache key. The color row is a
 * NavigationTab installed as the window manager's top fragment. Choosing a color redraws the grid,
 * while clicking an image writes both choices to the session and returns to the wizard screen.
 */
package com.soldarel.pill.wizard;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.Session;
import com.soldarel.pill.controls.navigationtab.NavigationTab;
import com.soldarel.pill.controls.navigationtab.NavigationTabItemAdapter;
import com.soldarel.pill.controls.navigationtab.NavigationTabItemInfo;
import com.soldarel.pill.controls.navigationtab.SelectorTheme;
import com.soldarel.pill.model.SchemeItemColors;
import com.soldarel.pill.model.SchemeItemImages;
import com.soldarel.pill.trial.R;
import com.soldarel.pill.utils.SizeUtils;
import com.soldarel.pill.winmanager.WinManagerActions;
import com.soldarel.pill.winmanager.WinManagerFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class FragmentColorImage extends WinManagerFragment {
    private ArrayList<ImageIconDescription> icons;
    private View fragment_color_image;
    private NavigationTab navigationTab;
    private AdapterNavigationTabChooseColor adapterColorChoice;
    private ImageAdapter imageAdapter;
    /**
     * Both hold enum names; they start empty, are loaded from the session in onResume, and are
     * written back on an image click or the right action bar button.
     */
    private String selectedImageRes = "";
    private String selectedColor = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, but onCreateView still runs again and
        // rebuilds both adapters and the view field.
        setRetainInstance(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        icons = new ArrayList<ImageIconDescription>();
        // Fallback used only if the package lookup below throws NameNotFoundException.
        String packageName = "com.soldarel.pill";
        try {
            PackageManager m = getActivity().getApplicationContext().getPackageManager();
            PackageInfo p = m.getPackageInfo(getActivity().getApplicationContext().getPackageName(), 0);
            packageName = p.packageName;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
        }

        for (SchemeItemImages item : SchemeItemImages.values()) {
            // Looks up a string resource named ic_pills_ followed by the enum name, so every
            // SchemeItemImages value needs one; for an item named X the title comes from
            // ic_pills_X.
            int resId = getActivity().getApplicationContext().getResources().getIdentifier("ic_pills_" + item.name(), "string", packageName);
            icons.add(new ImageIconDescription(item, false, getActivity().getApplicationContext().getResources().getString(resId)));
        }

        selectedColor = Session.currentEditableScheme.markerColor;
        selectedImageRes = Session.currentEditableScheme.markerImage;

        final GridView gallery = (GridView) fragment_color_image.findViewById(R.id.gridViewEventTimes);
        imageAdapter = new ImageAdapter(getActivity(), icons);
        // Relies on onCreateView having already created adapterColorChoice; an unknown or empty
        // color maps to index 0.
        imageAdapter.colorIndex = adapterColorChoice.getIndex(selectedColor);
        gallery.setAdapter(imageAdapter);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The clicked image becomes the selection, then both values go to the session at
                // once and the wizard is refreshed and shown, so a color chosen earlier is saved
                // with it.
                ImageIconDescription tag = icons.get(position);
                if (tag != null) {
                    selectedImageRes = tag.key;
                    imageAdapter.setSelect(selectedImageRes);
                    gallery.setSelection(position);
                }
                imageAdapter.notifyDataSetChanged();
                Session.currentEditableScheme.markerColor = selectedColor;
                Session.currentEditableScheme.markerImage = selectedImageRes;
                // Looked up by exact class; the cast assumes that screen's fragment is a
                // FragmentWizard.
                FragmentWizard fw = (FragmentWizard) MainActivity.winManager.getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
                fw.updateImagePill(true);
                Session.toolTipName = "schemeName";
                MainActivity.winManager.showScreen("FragmentWizard");
            }
        });
        imageAdapter.setSelect(selectedImageRes);
        imageAdapter.notifyDataSetChanged();
        // Installs the color tab as the top fragment on every resume, not only when the fragment
        // is unhidden.
        onHiddenChanged(false);
    }

    /**
     * Serves both as the data item for each image and as the view holder attached to each grid
     * cell; the view fields are set only on holders.
     */
    class ImageIconDescription {
        public ImageIconDescription(SchemeItemImages img, boolean selected, String title) {
            this.imageResource = img.getValue();
            this.key = img.name();
            this.isSelected = selected;
            this.title = title;
        }

        public ImageIconDescription() {
        }

        public String key;
        public String title;
        public String imageResource;
        public boolean isSelected;
        public LinearLayout border;
        public ImageView image;
        public TextView name;
        public int position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment_color_image = inflater.inflate(R.layout.fragment_color_image, container, false);
        // icons is still null here, so this adapter has no data; onResume replaces it with one
        // built on the filled list before the grid gets an adapter.
        imageAdapter = new ImageAdapter(getActivity(), icons);
        adapterColorChoice = new AdapterNavigationTabChooseColor(getActivity().getApplicationContext());
        return fragment_color_image;
    }

    class ImageAdapter extends BaseAdapter {
        private final ArrayList<ImageIconDescription> images;
        public int res;
        private final LayoutInflater lInflater;
        int mGalleryItemBackground;
        public int colorIndex = 0;

        public ImageAdapter(Context context, ArrayList<ImageIconDescription> list) {
            images = list;
            lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // getCount and setSelect read the fragment's icons field, not the images list passed
            // in; onResume passes that same list.
            return icons.size();
        }

        @Override
        public ImageIconDescription getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Marks the entry whose key equals res and clears all others; with an unmatched or empty
         * key nothing is selected.
         */
        public void setSelect(String res) {
            for (int i = 0; i < icons.size(); i++) {
                icons.get(i).isSelected = icons.get(i).key.compareTo(res) == 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ImageIconDescription holder;
            if (view == null) {
                view = lInflater.inflate(R.layout.item_pill_image, null, false);
                holder = new ImageIconDescription();
                // Key, imageResource and position are captured only when the cell is first
                // inflated; rendering below reads icons by position, so recycled cells still show
                // the right item.
                holder.key = icons.get(position).key;
                holder.imageResource = icons.get(position).imageResource;
                holder.position = position;
                holder.border = (LinearLayout) view.findViewById(R.id.borderPillImage);
                holder.image = (ImageView) view.findViewById(R.id.ImagePillImage);
                holder.name = (TextView) view.findViewById(R.id.ImagePillDescription);
                view.setTag(holder);
            } else holder = (ImageIconDescription) view.getTag();

            // Square cell of half the width left after three 16 dp gaps; on a 1080 px display at
            // density 3, 16 dp is 48 px and the side is (1080 - 144) / 2 = 468 px.
            int borderSize = (SizeUtils.getDisplayWidth() - (int) SizeUtils.dpToPx(16, getResources().getDisplayMetrics()) * 3) / 2;
            view.setLayoutParams(new AbsListView.LayoutParams(borderSize, borderSize));

            // The cache key joins the image's resource name and the color's enum name with an
            // underscore, so each image has one bitmap per color.
            String resImageWithColor =  icons.get(position).imageResource + "_" + adapterColorChoice.getItem(colorIndex).postfixcolor;
            Bitmap imgRes = MainActivity.winManager.getBitmapFromMemCache(resImageWithColor);

            holder.image.setImageBitmap(imgRes);
            holder.name.setText(icons.get(position).title);
            if (icons.get(position).isSelected) {
                view.setBackgroundResource(R.drawable.round_rect_shape_pressed);
            } else view.setBackgroundResource(R.drawable.round_rect_shape);

            return view;
        }

    }

    class ColorViewItem extends LinearLayout {

        private View view;
        private ImageView selectedView;
        public boolean selected;

        public ColorViewItem(Context context) {
            super(context);
            init(context);
        }

        void init(Context context) {
            LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = factory.inflate(R.layout.item_color_choise_item, this, true);
            // Zero width with weight 1 gives each swatch an equal share of its row, at 48 dp high.
            view.setLayoutParams(new LinearLayout.LayoutParams(0, (int)SizeUtils.dpToPx(48, getResources().getDisplayMetrics()), 1));
            selectedView = (ImageView) view.findViewById(R.id.color_selected);
        }

        public void setBgColor(int color) {
            view.setBackgroundColor(color);
        }

        public void setPoint(boolean visible) {
            // INVISIBLE keeps the marker's space, so the swatch layout does not shift when
            // selection moves.
            if (visible)
                selectedView.setVisibility(VISIBLE);
            else
                selectedView.setVisibility(INVISIBLE);
        }

        public View getView() {
            return view;
        }
    }

    class AdapterNavigationTabChooseColor extends NavigationTabItemAdapter {

        private static final long serialVersionUID = 1L;
        /**
         * One entry per SchemeItemColors value in enum order, so positions here match the index
         * stored with each tab item.
         */
        final ArrayList<ColorInformation> colors = new ArrayList<ColorInformation>();
        final Context context;

        public class ColorInformation {
            public final String description;
            public final int color;
            public final String postfixcolor;

            public ColorInformation(SchemeItemColors schemeColor) {
                this.color = schemeColor.getValue();
                this.postfixcolor = schemeColor.name();
                this.description = "";
            }
        }

        public AdapterNavigationTabChooseColor(Context context) {
            super(context);
            this.context = context;
            for (SchemeItemColors item : SchemeItemColors.values()) {
                colors.add(new ColorInformation(item));
            }
        }

        public AdapterNavigationTabChooseColor getData() {
            // Filled on the first request only; later calls return the same items with their
            // original selection flags.
            if (size() == 0)
                fillAdapter();
            return this;
        }

        public ColorInformation getItem(int index) {
            return colors.get(index);
        }

        public int getIndex(String key) {
            for (int i = 0; i < colors.size(); i++)
                if (colors.get(i).postfixcolor.compareTo(key) == 0)
                    return i;

            return 0;
        }

        private void fillAdapter() {
            for (int i = 0; i < colors.size(); i++) {
                final ColorViewItem colorViewItem = new ColorViewItem(context);
                // The swatch matching the current selectedColor gets the marker; this runs once,
                // when getData first fills the adapter.
                colorViewItem.setPoint(colors.get(i).postfixcolor.compareTo(selectedColor) == 0);
                colorViewItem.setBgColor(colors.get(i).color);
                HashMap<String, Object> store = new HashMap<String, Object>();
                // The store carries the list position and enum name back to onSelect.
                store.put("index", i);
                store.put("key", colors.get(i).postfixcolor);
                store.put("title", colors.get(i).description);
                store.put("color", colors.get(i).color);
                add(new NavigationTabItemInfo(context, colors.get(i).description, colors.get(i).description, colorViewItem, colorViewItem, colors.get(i).postfixcolor.compareTo(selectedColor) == 0, store));

            }
        }

        private void clearSelection() {
            for (int i = 0; i < colors.size(); i++) {
                if (get(i).getButtonView() != null) {
                    ((ColorViewItem) get(i).getButtonView()).setPoint(false);
                }
            }
        }

        @Override
        public void onSelect(NavigationTabItemInfo info) {
            super.onSelect(info);
            if (info == null)
                return;
            clearSelection();

            // Example: choosing the third swatch stores index 2, so every cell redraws with the
            // third color's name in its cache key.
            imageAdapter.colorIndex = (Integer) info.getStore().get("index");
            imageAdapter.notifyDataSetChanged();

            // The color is held only in this field until an image click or the right button writes
            // it to the session.
            selectedColor = (String) info.getStore().get("key");

            if (info.getButtonView() != null) {
                ((ColorViewItem) info.getButtonView()).setPoint(true);
            }
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // The top container is resized to full width and 48 dp high before the tab is
            // installed in it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) SizeUtils.dpToPx(48, getResources().getDisplayMetrics()));
            // A new NavigationTab is built each time, but it shares the one color adapter, which
            // is filled only once.
            navigationTab = new NavigationTab().setParams(MainActivity.winManager.getContext(), adapterColorChoice.getData(), SelectorTheme.None);
            MainActivity.winManager.getTopContentContainer().setLayoutParams(params);
            MainActivity.winManager.setTopFragment(navigationTab);
        }
    }

    @Override
    public boolean onActionWinManager(WinManagerActions action) {
        super.onActionWinManager(action);
        // Saves both choices and refreshes the wizard without leaving this screen.
        if (action == WinManagerActions.ActionBarRightButtonClick) {
            Session.currentEditableScheme.markerColor = selectedColor;
            Session.currentEditableScheme.markerImage = selectedImageRes;
            FragmentWizard fw = (FragmentWizard) MainActivity.winManager.getScreen("FragmentWizard").getFragmentByClass(FragmentWizard.class);
            fw.updateImagePill(true);
        }
        // Back returns to the wizard without writing the current choices to the session; any other
        // action returns true.
        if (action == WinManagerActions.DeviceBackButtonPressed) {
            MainActivity.winManager.showScreen("FragmentWizard");
            return false;
        }
        return true;
    }

    @Override
    public void onChangeOrientation(int currentOrientation) {
        super.onChangeOrientation(currentOrientation);
        // Rebuilds the color tab and its container height after rotation.
        onHiddenChanged(false);
    }

}
