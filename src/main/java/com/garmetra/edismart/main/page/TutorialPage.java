/*
 * Shows a four-step setup tutorial as swipeable pages inside this frame layout, with a page
 * indicator taken from the inflated layout. The constructor builds every page up front, in display
 * order, and only then attaches the adapter, because the adapter reads the page list for its count
 * and its items. Each page inflates the same info layout and fills in its own title string and
 * picture. The adapter hands out those prebuilt page objects themselves. It adds a page to the
 * pager when needed and detaches it when scrolled away, so a page keeps its views across swipes.
 */
package com.garmetra.edismart.main.page;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.garmetra.edismart.R;
import com.rd.PageIndicatorView;
import com.rd.b.d.a;

import java.util.ArrayList;
import java.util.List;

public class TutorialPage extends FrameLayout {
    ViewPager viewPager;
    PageIndicatorView indicator;
    /**
     * A page's position in this list is its page number, since the adapter indexes the list
     * directly. Adding or reordering entries here changes the tutorial order and the page count.
     */
    private List<PageView> pageViews;

    public TutorialPage(@NonNull Context context) {
        super(context);
        // Inflating with attachToRoot set to true puts the layout's views inside this frame, so
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.m_tutorial_page, this, true);
        pageViews = new ArrayList<>();
        pageViews.add(new PageOneView(context));
        pageViews.add(new PageTwoView(context));
        pageViews.add(new PageThreeView(context));
        pageViews.add(new PageFourView(context));
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        PageAdapter pagerAdapter = new PageAdapter();
        // The adapter is set only after all four pages are in the list, because its count and
        // items come from that list.
        viewPager.setAdapter(pagerAdapter);
        indicator = (PageIndicatorView) findViewById(R.id.indicator);
        indicator.setAnimationType(a.FILL);
        indicator.setSelectedColor(Color.GRAY);
        indicator.setUnselectedColor(Color.GRAY);
    }

    private class PageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return pageViews.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object pageView) {
            // An identity check is enough, because instantiateItem returns the page view itself as
            // the key object.
            return (pageView == view);
        }

        @Override
        public Object instantiateItem(ViewGroup collection, int position) {
            // The same instance from the list is re-added each time its position is instantiated.
            // destroyItem only detaches it, so the page is never rebuilt.
            collection.addView(pageViews.get(position));
            return pageViews.get(position);
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            collection.removeView((View) view);
        }
    }

    /**
     * The four page classes differ only in the title string and the drawable they set on the
     * shared info layout.
     */
    public class PageFourView extends PageView {
        public PageFourView(Context context) {
            super(context);
            View pageView = LayoutInflater.from(context).inflate(R.layout.m_tutorial_info, null);
            TextView title = pageView.findViewById(R.id.text);
            title.setText(R.string.m_back_edilife);
            ImageView image = pageView.findViewById(R.id.pic);
            image.setImageResource(R.drawable.tutorial_4);
            addView(pageView);
        }
    }

    public class PageThreeView extends PageView {
        public PageThreeView(Context context) {
            super(context);
            View pageView = LayoutInflater.from(context).inflate(R.layout.m_tutorial_info, null);
            TextView title = pageView.findViewById(R.id.text);
            title.setText(R.string.m_select_SSID);
            ImageView image = pageView.findViewById(R.id.pic);
            image.setImageResource(R.drawable.tutorial_3);
            addView(pageView);
        }
    }

    public class PageTwoView extends PageView {
        public PageTwoView(Context context) {
            super(context);
            View pageView = LayoutInflater.from(context).inflate(R.layout.m_tutorial_info, null);
            TextView title = pageView.findViewById(R.id.text);
            title.setText(R.string.m_select_wifi);
            ImageView image = pageView.findViewById(R.id.pic);
            image.setImageResource(R.drawable.tutorial_2);
            addView(pageView);
        }
    }

    public class PageOneView extends PageView {
        public PageOneView(Context context) {
            super(context);
            View pageView = LayoutInflater.from(context).inflate(R.layout.m_tutorial_info, null);
            TextView title = pageView.findViewById(R.id.text);
            title.setText(R.string.m_go_setup);
            ImageView image = pageView.findViewById(R.id.pic);
            image.setImageResource(R.drawable.tutorial_1);
            addView(pageView);
        }
    }
}
