/*
 * Describes one screen of a window manager and shows or hides it through support-library fragment
 * transactions. Each instance names a holder, either the one-time container or the root pager
 * container, plus a main fragment class and optional top and bottom fragment classes, each created
 * lazily on first request and then cached. Show puts the main fragment into the one-time container
 * when needed and toggles which container is visible. It then hands the action bar settings and
 * the top and bottom fragments to MainActivity.winManager. hide detaches the one-time fragment or
 * stops the root one and hides the top and bottom ones, so a later Show can re-attach the same
 * detached instance.
 */
package com.soldarel.pill.winmanager;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.soldarel.pill.MainActivity;
import com.soldarel.pill.log.Log;
import com.soldarel.pill.trial.R;

import java.util.ArrayList;

public class WinManagerScreenOptions {
	public final static String oneTimeScreen = "Replace";
	public final static String rootContainer = "FlipView";
	/**
	 * Static, so shared by every screen; a tag is appended on each analyzeFragmentHolder call and
	 * on each one-time show, so one tag can appear many times.
	 */
	private static final ArrayList<String> fragmentHolderMapSwipe = new ArrayList<String>();
	private final Class<WinManagerFragment> topFragmentClass;
	private final Class<WinManagerFragment> bottomFragmentClass;
	private final Class<WinManagerFragment> fragmentClass;

	private WinManagerFragment fragment = null;
	private WinManagerFragment topFragment;
	private WinManagerFragment bottomFragment;
	private String fragmentHolder = oneTimeScreen; // rootContainer or oneTimeScreen
	private ActionBarSettings actionBarSettings;
	/**
	 * Set by analyzeFragmentHolder and used as the tag when the fragment replaces the one-time
	 * container; it is null until that call.
	 */
	private String screenTag;

	@SuppressWarnings("unchecked")
	public WinManagerScreenOptions(String placeHolder, Class<?> fragment, ActionBarSettings actionBarSettings, Class<?> topFragment,
			Class<?> bottomFragment) {
		fragmentHolder = placeHolder;
		this.fragmentClass = (Class<WinManagerFragment>) fragment;
		this.actionBarSettings = actionBarSettings;
		this.topFragmentClass = (Class<WinManagerFragment>) topFragment;
		this.bottomFragmentClass = (Class<WinManagerFragment>) bottomFragment;
	}

	public void analyzeFragmentHolder(String tag) {
		screenTag = tag;
		fragmentHolderMapSwipe.add(tag);
	}

	public ActionBarSettings getActionBarSettings() {
		return this.actionBarSettings;
	}

	public void setActionBarSettings(ActionBarSettings actionBarSettings) {
		this.actionBarSettings = actionBarSettings;
	}

	/**
	 * Returns null when no class was given. On the first call the fragment is built with its
	 * public no-argument constructor and cached; if that fails the field stays null, so the next
	 * call tries again. getBottomFragment and getFragment follow the same pattern.
	 */
	public WinManagerFragment getTopFragment() {
		if (topFragmentClass == null)
			return null;

		if (topFragment == null) {
			try {
				topFragment = topFragmentClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		}
		return this.topFragment;
	}

	public WinManagerFragment getBottomFragment() {
		if (bottomFragmentClass == null)
			return null;

		if (bottomFragment == null) {
			try {
				bottomFragment = bottomFragmentClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		}
		return this.bottomFragment;
	}

	public WinManagerFragment getFragment() {
		if (fragmentClass == null)
			return null;

		if (fragment == null) {
			try {
				fragment = fragmentClass.newInstance();
			} catch (InstantiationException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		}
		return this.fragment;
	}

	public Class<WinManagerFragment> getFragmentClass() {
		return this.fragmentClass;
	}

	public WinManagerFragment createFragmentForPager(int pageNumber) {
		// Arguments are set only on an instance created here; if getFragment already cached one,
		// it is returned without the page number.
		if (fragment == null) {
			try {
				fragment = fragmentClass.newInstance();
				Bundle args = new Bundle();
				args.putInt("arg_page_number", pageNumber);
				fragment.setArguments(args);
			} catch (InstantiationException e) {
				e.printStackTrace();
				return null;
			} catch (IllegalAccessException e) {
				e.printStackTrace();
				return null;
			}
		}

		return fragment;
	}

	public WinManagerFragment getFragmentByClass(String fragmentClassName) {
		// Forces creation of all three fragments so the comparisons below see instances rather
		// than unset fields.
		getFragment();
		getTopFragment();
		getBottomFragment();
		// Both the simple name and the fully qualified name are accepted for the main fragment; the
		// top and bottom fragments are matched by the fully qualified name.
		if (fragment != null && fragment.getClass().getSimpleName().compareTo(fragmentClassName) == 0)
			return fragment;

		if (fragment != null && fragment.getClass().getName().compareTo(fragmentClassName) == 0)
			return fragment;

		if (topFragment != null && topFragment.getClass().getName().equals(fragmentClassName))
			return topFragment;

		if (bottomFragment != null && bottomFragment.getClass().getName().equals(fragmentClassName))
			return bottomFragment;

		return null;
	}

	public WinManagerFragment getFragmentByClass(Class<?> fragmentClassName) {
		getFragment();
		getTopFragment();
		getBottomFragment();
		// Uses exact class equality, so a subclass of the requested class does not match.
		if (fragment != null && fragment.getClass().equals(fragmentClassName))
			return fragment;
		if (topFragment != null && topFragment.getClass().equals(fragmentClassName))
			return topFragment;
		if (bottomFragment != null && bottomFragment.getClass().equals(fragmentClassName))
			return bottomFragment;

		return null;
	}

	/**
	 * A detached fragment, or the one shown now (its hide has queued a detach), is re-attached,
	 * which keeps its instance and state. Otherwise it replaces whatever is in the one-time
	 * container, under screenTag.
	 */
	private void showOneTimeFragment(FragmentTransaction fTrans) {
		// After removeSwiftFragments the cached instance is neither added nor detached, so it
		// takes the replace branch and the same object is reused.
		if (getFragment().isDetached() || getFragment().isAdded()) {
			Log.d("WinManager", "showOneTimeFragment:attach");
			fTrans.attach(getFragment());
		} else {
			Log.d("WinManager", "showOneTimeFragment:add");
			fTrans.replace(R.id.pagecontainer_onetime, getFragment(), screenTag);
		}
		fragmentHolderMapSwipe.add(screenTag);
	}

	/**
	 * Animates a horizontal scroll at 2 px per ms over |distance|/2 ms. Example: scrollX 100 to
	 * posX 500 gives distance 400 and a 200 ms timer. When millisUntilFinished is 150, x = 400 -
	 * 300 = 100, so the scroll lands at 200.
	 */
	public void moveToSelectedItem(final int posX, int duration) {
		final int startPosX = MainActivity.winManager.getPageContainer().getScrollX();
		// Absolute distance in pixels, computed in long; a distance of zero or one pixel gives a
		// zero-length timer, which goes straight to onFinish.
		final long distance = (long) (posX - startPosX > 0 ? 1 : -1) * (long) (posX - startPosX);
		// True when the target lies right of the current scroll position, so scrollX grows during
		// the animation.
		final boolean moveLeft = posX - startPosX > 0;
		new CountDownTimer(distance / 2, 1) {
			@Override
			public void onTick(long millisUntilFinished) {
				int x = (int) ((distance - 2 * millisUntilFinished));
				if (!moveLeft)
					x *= -1;
				MainActivity.winManager.getPageContainer().scrollTo(startPosX + x, MainActivity.winManager.getPageContainer().getScrollY());
			}

			@Override
			public void onFinish() {
				// Snaps to posX exactly, since the last tick can stop short of the target.
				MainActivity.winManager.getPageContainer().scrollTo(posX, MainActivity.winManager.getPageContainer().getScrollY());
			}
		}.start();
	}

	/**
	 * Makes exactly one of the pager container and the one-time container visible; true shows the
	 * one-time container.
	 */
	private void setVisibleOneTime(boolean value) {
		if (value) {
			MainActivity.winManager.getPageContainer().setVisibility(View.GONE);
			MainActivity.winManager.getPageContainerOneTime().setVisibility(View.VISIBLE);
		} else {
			MainActivity.winManager.getPageContainer().setVisibility(View.VISIBLE);
			MainActivity.winManager.getPageContainerOneTime().setVisibility(View.GONE);
		}
	}

	protected void Show() {
		FragmentActivity fa = (FragmentActivity) MainActivity.winManager.getActivityContext();

		FragmentTransaction fTrans = fa.getSupportFragmentManager().beginTransaction();
		// The animations apply to the attach or replace added by showOneTimeFragment; for the root
		// container the transaction carries no operations.
		fTrans.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);

		if (fragmentHolder.compareTo(rootContainer) == 0){
			setVisibleOneTime(false);
		}else {
			showOneTimeFragment(fTrans);
			setVisibleOneTime(true);
		}

		// Allowing state loss avoids an exception when committing after the activity has saved its
		// state; the commit is queued, not run at once.
		fTrans.commitAllowingStateLoss();
		MainActivity.winManager.setActionBarSettingsFragment(actionBarSettings);
		MainActivity.winManager.setTopFragment(getTopFragment());
		MainActivity.winManager.setBottomFragment(getBottomFragment());
		MainActivity.winManager.shadow.bringToFront();
		if (getFragment() != null)
			getFragment().onFragmentAfterShow();
	}

	private void hideOneTimeFragment(FragmentTransaction fTrans) {
		// Detach keeps the instance known to the fragment manager, which lets showOneTimeFragment
		// re-attach it with its state.
		if (getFragment() != null)
			fTrans.detach(getFragment());
	}

	private void hideSwiftFragment(FragmentTransaction fTrans) {
		// For the root container only the fragment's onStop is called directly; the transaction
		// gets no operation for it.
		if (getFragment() != null)
			getFragment().onStop();
	}

	public void removeSwiftFragments() {
		FragmentActivity fa = (FragmentActivity) MainActivity.winManager.getActivityContext();
		FragmentTransaction fTrans = fa.getSupportFragmentManager().beginTransaction();
		fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);
		// After removal the field still holds the instance, so getFragment later returns this same
		// object.
		if (getFragment() != null)
			fTrans.remove(getFragment());
		fTrans.commitAllowingStateLoss();
	}

	protected void hide() {
		FragmentActivity fa = (FragmentActivity) MainActivity.winManager.getActivityContext();
		FragmentTransaction fTrans = fa.getSupportFragmentManager().beginTransaction();

		try {
			fTrans.setTransition(FragmentTransaction.TRANSIT_NONE);

			if (fragmentHolder.compareTo(rootContainer) != 0)
				hideOneTimeFragment(fTrans);
			else {
				hideSwiftFragment(fTrans);
			}
			if (getBottomFragment() != null)
				fTrans.hide(getBottomFragment());
			if (getTopFragment() != null)
				fTrans.hide(getTopFragment());
		} finally {
			// The finally block makes sure the transaction is committed even if hiding the top or
			// bottom fragment throws.
			fTrans.commitAllowingStateLoss();
		}
	}

	public String getFragmentHolder() {
		return fragmentHolder;
	}

	public void setFragmentHolder(String fragmentHolder) {
		this.fragmentHolder = fragmentHolder;
	}
}
