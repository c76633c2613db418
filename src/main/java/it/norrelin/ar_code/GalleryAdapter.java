/*
 * A pager adapter that shows one full-size ImageView for each entry in an ordered list of image
 * file paths. instantiateItem decodes the file at that position each time the pager asks for the
 * page and adds the view to the container. destroyItem removes that view, and the view itself
 * serves as the page key. Every add or remove method changes the list and then calls
 * notifyDataSetChanged, so the pager sees the new count.
 */
package it.norrelin.ar_code;

import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Collection;
import java.util.Vector;

public class GalleryAdapter extends PagerAdapter {

    /**
     * File paths in display order; duplicates are allowed.
     */
    private Vector<String> _sources = new Vector<String>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = new ImageView(container.getContext());
        // createFromPath gives null when the file cannot be decoded, leaving that page blank.
        imageView.setImageDrawable(Drawable.createFromPath(_sources.get(position)));
        container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return _sources.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void addSource(String source) {
        _sources.add(source);
        notifyDataSetChanged();
    }

    /**
     * location must be between 0 and the current size, or Vector throws.
     */
    public void addSource(int location, String source) {
        _sources.add(location, source);
        notifyDataSetChanged();
    }

    public void addSources(Collection<? extends String> sources) {
        _sources.addAll(sources);
        notifyDataSetChanged();
    }

    public void addSources(int location, Collection<? extends String> sources) {
        _sources.addAll(location, sources);
        notifyDataSetChanged();
    }

    public void removeSource(int location) {
        _sources.remove(location);
        notifyDataSetChanged();
    }

    public void removeSource(String source) {
        // Removes only the first entry equal to source.
        _sources.remove(source);
        notifyDataSetChanged();
    }

    public void removeSources(Collection<? extends String> sources) {
        _sources.removeAll(sources);
        notifyDataSetChanged();
    }

    public void clear() {
        _sources.clear();
        notifyDataSetChanged();
    }

}
