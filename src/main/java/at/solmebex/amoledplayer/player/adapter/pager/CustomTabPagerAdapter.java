/*
 * Serves a set of fragments to a view pager and turns its tabs into icon-only tabs, with a tint
 * marking the accented one. addFragment fills two parallel lists, so index i of the fragment list
 * and of the icon list belong to the same page. getPageTitle returns null, so no text title
 * appears. setTabTitlesToIcons should run once the TabLayout already holds its tabs, because tabs
 * past its count are skipped. latestAccent remembers the last accented tab, which lets
 * changeUiColor retint it with a new colour without being told which tab it is.
 */
package at.solmebex.amoledplayer.player.adapter.pager;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.widget.ImageView;

import at.solmebex.amoledplayer.R;

import java.util.ArrayList;
import java.util.List;

public class CustomTabPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragmentList = new ArrayList<Fragment>();
    private final List<Drawable> fragmentIconList = new ArrayList<Drawable>();
    private Activity context;
    private TabLayout childLayout;

    /**
     * The accent starts white until changeUiColor sets a colour.
     */
    int accentColor = Color.WHITE;

    /**
     * Last tab passed to setTabColorAccent. Until the first accent it is null, and changeUiColor
     * then only stores the colour.
     */
    TabLayout.Tab latestAccent = null;

    public CustomTabPagerAdapter(Activity context,FragmentManager fragmentManager, TabLayout childLayout) {
        super(fragmentManager);
        this.context = context;
        this.childLayout = childLayout;
    }

    public void addFragment(Fragment fragment, Drawable icon) {
        fragmentList.add(fragment);
        fragmentIconList.add(icon);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return null;
    }


    public void setTabTitlesToIcons() {
        // Sets an icon view on each tab; the first tab gets the accent color
        for (int i = 0; i < this.fragmentIconList.size(); i++) {

            Drawable icon = null;
            if (this.fragmentIconList.size() > i) {
                icon = this.fragmentIconList.get(i);
            }

            // Each tab gets its own freshly inflated view. With a null parent the layout is not
            // attached here; setCustomView below attaches it to the tab.
            View root = context.getLayoutInflater().inflate(R.layout.tab_icon_customview, null);


            if (icon != null) {
                ImageView ic = (ImageView) root.findViewById(R.id.icon);
                if (ic != null) {
                    ic.setImageDrawable(icon);
                }
            }

            // Icons beyond the tab count are skipped. With 3 icons and 2 tabs, only the first two
            // tabs get views.
            if (this.childLayout.getTabCount() > i) {
                this.childLayout.getTabAt(i).setCustomView(root);
                if (i == 0) {
                    setTabColorAccent(this.childLayout.getTabAt(i));
                } else {
                    setTabColorStandard(this.childLayout.getTabAt(i));
                }
            }
        }
    }

    /**
     * A null argument reapplies the current accent to the remembered tab, and with no tab
     * remembered the call does nothing. Only an ImageView with id icon inside the custom view is
     * tinted.
     */
    public void setTabColorAccent(TabLayout.Tab toAccent) {
        if (toAccent != null) {
            this.latestAccent = toAccent;
        } else if (latestAccent != null) {
            toAccent = latestAccent;
        } else {
            return;
        }

        View customView = toAccent.getCustomView();
        if (customView != null) {
            View icon = customView.findViewById(R.id.icon);
            if (icon != null && icon instanceof ImageView) {
                ((ImageView) icon).setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Resets the icon to white. latestAccent is left unchanged, so a later changeUiColor still
     * tints the tab accented last.
     */
    public void setTabColorStandard(TabLayout.Tab tab) {
        View icon = tab.getCustomView().findViewById(R.id.icon);
        if (icon != null && icon instanceof ImageView) {
            ((ImageView) icon).setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Stores the colour first, so the retint below and any later accent calls use it.
     */
    public void changeUiColor(int color) {
        this.accentColor = color;
        setTabColorAccent(null);
    }
}
