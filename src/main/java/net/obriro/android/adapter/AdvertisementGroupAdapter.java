/*
 * ViewPager adapter with one page per advertisement in a group. The constructor takes the group's
 * advertisement array, and a null group gives zero pages. instantiateItem inflates a page, sets
 * its headline, loads its image with Picasso and optionally adds a click listener that reports the
 * group, advertisement, page view and position. destroyItem detaches the listener and removes the
 * view. Because the page view itself is the key object, isViewFromObject compares by identity.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.sdk.model.Advertisement;
import net.obriro.sdk.model.AdvertisementGroup;

/**
 * A <code>PagerAdapter</code> that displays a group of advertisements.
 */
public final class AdvertisementGroupAdapter extends PagerAdapter {
    // -----------
    // Inner Types
    // -----------

    /**
     * An interface definition for a callback to be invoked when an advertisement is clicked.
     */
    public interface OnAdvertisementPageClickListener {
        /**
         * Called when an advertisement is clicked.
         *
         * @param advertismentGroup
         *     The advertisement group of the clicked advertisement.
         * @param advertisement
         *     The <code>Advertisement</code> that was clicked.
         * @param view
         *     The <code>View</code> that represents the page for <code>adveretisement</code>.
         * @param position
         *     The position of the page.
         */
        void onAdvertisementPageClicked(AdvertisementGroup advertismentGroup,
            Advertisement advertisement, View view, int position);
    }

    // ----------
    // Attributes
    // ----------

    private final AdvertisementGroup mAdvertisementGroup;
    /**
     * Stays null when the group is null, and getCount treats that case as zero pages.
     */
    private final Advertisement[] mAdvertisements;
    private final OnAdvertisementPageClickListener mOnAdvertisementPageClickListener;
    private final LayoutInflater mLayoutInflater;
    private final Picasso mPicasso;

    // ------------
    // Constructors
    // ------------

    public AdvertisementGroupAdapter(Context context, AdvertisementGroup advertisementGroup,
        OnAdvertisementPageClickListener onAdvertisementPageClickListener) {

        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPicasso = CBPicassoManager.getInstance().getPicasso();

        mAdvertisementGroup = advertisementGroup;
        // getCount reads this array's length, so the page count is set by the array the group
        // returned at construction.
        mAdvertisements = (advertisementGroup != null) ? advertisementGroup.getAdvertisements() : null;
        mOnAdvertisementPageClickListener = onAdvertisementPageClickListener;
    }

    // ---------------------------
    // Android PagerAdapter Method
    // ---------------------------

    @Override
    public int getCount() {
        // A null array, from a null group, gives zero pages.
        int count = (mAdvertisements != null) ? mAdvertisements.length : 0;
        return count;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        // ViewPager asks only for positions in the range 0 to getCount minus 1, so the index stays
        // within the array.
        final Advertisement advertisement = mAdvertisements[position];

        // View
        final View pageView = mLayoutInflater.inflate(R.layout.view_list_item_advertisement, container, false);

        // OnAdvertisementClickListener
        if (mOnAdvertisementPageClickListener != null) {
            // The closure captures this page's advertisement, view and position, so each click
            // reports the page it came from.
            pageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnAdvertisementPageClickListener.onAdvertisementPageClicked(mAdvertisementGroup, advertisement, pageView, position);
                }
            });
        }

        //View
        TextView headlineTextView = (TextView) pageView.findViewById(R.id.text_headline);
        headlineTextView.setText(advertisement.getHeadline());

      // Without an asset URL, the image view keeps whatever its layout shows.
      if (advertisement.getAssetUrl() != null) {
         ImageView advertisementImage = (ImageView) pageView.findViewById(R.id.image_advertisement);
         mPicasso.load(advertisement.getAssetUrl()).into(advertisementImage);
      }

        // The view must be both added to the container and returned, because ViewPager matches
        // pages to key objects through isViewFromObject.
        container.addView(pageView);

        return pageView;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        // The listener is cleared before removal so the detached view no longer refers to it.
        view.setOnClickListener(null);
        container.removeView(view);
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        // Pages are their own key objects, so an identity check is enough.
        return (view == object);
    }
}
