/*
 * Hosts the research home screen: a ViewPager whose four pages are BaseView objects built once in
 * the constructor, plus a CenteringTabLayout showing their titles. Menu buttons jump to a page by
 * index. onCreateView inflates the layout, stores the inflater and calls init, which attaches the
 * adapter and tabs and opens on the search page. The fragment also turns Bookmark results from the
 * advanced and browse search screens into navigation to a SearchFragment.
 */
package com.miverio.apps.research.home;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miverio.apps.nlai.marc.Bookmark;
import com.miverio.apps.nlai.pages.AdvancedSearchFragment;
import com.miverio.apps.nlai.pages.BrowseSearchPage;
import com.miverio.apps.nlai.pages.CategoryPage;
import com.miverio.apps.nlai.pages.DocumentListPage;
import com.miverio.apps.nlai.pages.HomeNewsPage;
import com.miverio.apps.nlai.pages.PMain;
import com.miverio.apps.nlai.pages.SearchFragment;
import com.miverio.apps.nlai.research.R;
import com.miverio.apps.share.base.BaseActivity;
import com.miverio.apps.share.base.BaseFragment;
import com.miverio.apps.share.base.BaseView;
import com.miverio.apps.share.base.FragmentNavigator;
import com.miverio.apps.share.component.CenteringTabLayout;

import java.util.Vector;

public class ResearchHomeFragment extends BaseFragment {

    public ViewPager pager;
    private CenteringTabLayout tabs;
    private LayoutInflater inflater;
    private Vector<BaseView> tabPages = new Vector<>();

    public ResearchHomeFragment() {
        super();
        this.title = "مرکز پژوهشی نمونه";
        this.showTitle = true;
        // The order here fixes the page indices 0 to 3. defaultButtonClick and the
        // setCurrentItem(1) call in init both depend on it, so reordering the list means updating
        // both.
        tabPages.add(new AccountFragment("حساب من"));
        tabPages.add(new CategoryPage("جستجو"));
        tabPages.add(new DocumentListPage("تازه ها"));
        tabPages.add(new HomeNewsPage("اخبار"));
    }

    public void init() {

        ((TextView) rootView.findViewById(R.id.title)).setText(title);

        pager = ((ViewPager) rootView.findViewById(R.id.viewpager));
        HomePagerAdapter adapter = new HomePagerAdapter();
        pager.setAdapter(adapter);
        // A limit of 5 exceeds the four pages, so once created every page stays attached and
        // switching tabs does not call destroyItem.
        pager.setOffscreenPageLimit(5);

        this.tabs = (CenteringTabLayout) rootView.findViewById(R.id.tabs);
        tabs.setupWithViewPager(pager);
        // setTabs receives the stored inflater, which is why onCreateView must assign it before
        // calling init.
        tabs.setTabs(this.inflater, null, tabPages);
        // Index 1 is the CategoryPage, so the screen opens on search rather than the account tab.
        pager.setCurrentItem(1);
    }

    @Override
    public void onResult(BaseFragment child, Object result) {
        if (child instanceof AdvancedSearchFragment) {
            // Only a Bookmark result leads anywhere; a null or other result from either search
            // screen is ignored.
            if (result != null && result instanceof Bookmark) {
                Bookmark b = (Bookmark) result;
                ((BaseActivity) rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, SearchFragment.newInstance(b)));
            }
        }

        if (child instanceof BrowseSearchPage) {
            if (result != null && result instanceof Bookmark) {
                Bookmark b = (Bookmark) result;
                ((BaseActivity) rootView.getContext()).navigator.navigate(new FragmentNavigator.FragmentTarget(null, SearchFragment.newInstance(b)));
            }
        }
    }

    @Override
    public void defaultButtonClick(View view) {
        // The superclass handler runs first. Ids not listed here leave the current page unchanged.
        super.defaultButtonClick(view);
        if (view.getId() == R.id.menuItemAccount)
            pager.setCurrentItem(0);
        else if (view.getId() == R.id.menuItemCategory)
            pager.setCurrentItem(1);
        else if (view.getId() == R.id.menuItemFipaFapa)
            pager.setCurrentItem(2);
        else if (view.getId() == R.id.menuItemNews)
            pager.setCurrentItem(3);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.layout_research_home, container, false);
        this.inflater = inflater;
        this.init();
        ((PMain) rootView.getContext()).sendDeviceTokenIfDue();
        return rootView;
    }

    class HomePagerAdapter extends PagerAdapter {

        public HomePagerAdapter() {
        }

        @Override
        public int getCount() {
            return tabPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabPages.get(position).title;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each call asks the BaseView to build a new view, so a page the pager recreates
            // re-inflates and rebinds its listeners instead of reusing an old view.
            View view = tabPages.get(position).createView(inflater, container);
            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as the key object, so an identity
            // comparison is enough.
            return view == object;
        }
    }
}
