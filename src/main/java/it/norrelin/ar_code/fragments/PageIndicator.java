package it.norrelin.ar_code.fragments;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Provides a simple page indicator for any view, as a series of dots.
 * The ViewGroup holding indicators is expected to be populated by children
 * sharing a `selected` property: exactly ONE child is expected to have selected=1,
 * and that will be the outlined page.
 */

public class PageIndicator implements ViewPager.OnPageChangeListener {
    /// The layout resource inflated for each page indicator.
    int singleDrawable = 0;
    /// The view providing events.
    ViewPager pager = null;
    /// The container.
    ViewGroup container = null;
    /// The adapter for page change work-out.
    PagerAdapter adapter = null;

    /**
     * The pager must have its adapter set. The count is read once, so dots are not added if the
     * adapter grows later.
     */
    public PageIndicator(ViewGroup container, ViewPager pager, int singleDrawable) {
        this.container = container;
        this.pager = pager;
        this.singleDrawable = singleDrawable;

        adapter = pager.getAdapter();
        int np = adapter.getCount();
        LayoutInflater inflater = (LayoutInflater)container.getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Generate page boxes for all indexes.
        for (int i = 0; i < np; i++) {
            // Inflating against the container without attaching gives the dot the container's
            // layout params before addView.
            View v = inflater.inflate(singleDrawable, container, false);
            container.addView(v);
            // Assume position 0 once everything's laid out.
            v.setSelected(i == 0);
        }
    }

    public void onPageScrollStateChanged(int state) {

    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Exactly the dot at position is selected; a position past the last dot leaves none selected.
     */
    public void onPageSelected(int position) {
        if (this.container != null) {
            int np = this.container.getChildCount();
            for (int i = 0; i < np; i++) {
                if (i != position)
                    this.container.getChildAt(i).setSelected(false);
                else
                    this.container.getChildAt(i).setSelected(true);
            }
        }
    }
};
