/*
 * Pages through the photos of one location, taking the image list from the location's photo array
 * or, if that is empty, from its single photo URL. When there are several images, setLocation also
 * prefetches the cropped images one at a time. instantiateItem shows each page by loading a
 * blurred image first and then the cropped one over it. setLocation does not notify the pager
 * itself, and getItemPosition makes every existing page be rebuilt on the next
 * notifyDataSetChanged.
 */
package net.obriro.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import net.obriro.android.CBPicassoManager;
import net.obriro.android.R;
import net.obriro.android.api.model.CBLocation;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.android.widget.CBLocationImageView;
import net.obriro.sdk.model.ImageUrls;

public final class LocationImagesPagerAdapter extends PagerAdapter {

    private final LayoutInflater mLayoutInflater;

    private final Picasso mPicasso;

    private CBLocation mLocation;

    /**
     * Null when there is no location or no image, which getCount reports as zero pages.
     */
    private List<ImageUrls> mLocationImages;

    public LocationImagesPagerAdapter(final Context context) {
        mLayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mPicasso = CBPicassoManager.getInstance().getPicasso();
        mLocation = null;
        mLocationImages = null;
    }

    public final void setLocation(final CBLocation location) {
        mLocation = location;
        mLocationImages = null;

        if (mLocation != null) {
            ImageUrls[] photos = location.getPhotos();
            int length = ArrayUtil.length(photos);
            if (length > 0) {
                mLocationImages = new ArrayList<ImageUrls>(length);
                for (int i = 0; i < length; i++) {
                    mLocationImages.add(photos[i]);
                }
            } else {
                // Reached only when the photo array is empty, giving a one-page pager if a photo
                // URL exists.
                ImageUrls photoUrl = mLocation.getPhotoUrl();
                if (photoUrl != null) {
                    mLocationImages = new ArrayList<ImageUrls>(1);
                    mLocationImages.add(photoUrl);
                }
            }

            // Prefetching runs only for two or more images; the queue copy lets the callback
            // consume entries without changing the list the pages read.
            if ((mLocationImages != null) && (mLocationImages.size() > 1)) {
                final Queue<ImageUrls> prefetchImages = new LinkedList<ImageUrls>(mLocationImages);
                mPicasso.load(prefetchImages.peek().getCroppedImage())
                        .fetch(new Callback()
                        {
                            private static final int MAX_RETRY_COUNT = 3;
                            private int retryCount = 0;
                            @Override
                            public final void onSuccess()
                            {
                                // After a successful fetch, the head entry is removed and its
                                // blurred URL is cleared on the shared ImageUrls object, which
                                // changes what instantiateItem later loads for that page.
                                prefetchImages.remove().setBlurredImage(null);
                                retryCount = 0;
                                onDone();
                            }
                            @Override
                            public void onError() {
                                // Each failure retries the same head entry; on the third failure
                                // in a row it is dropped and the count reset, so one bad URL costs
                                // at most three fetches.
                                if (++retryCount == MAX_RETRY_COUNT) {
                                    prefetchImages.remove();
                                    retryCount = 0;
                                }
                                onDone();
                            }
                            private final void onDone() {
                                // Fetches are chained from this callback, one at a time, until the
                                // queue is empty.
                                if (prefetchImages.size() > 0) {
                                    mPicasso.load(prefetchImages.peek().getCroppedImage())
                                            .fetch(this);
                                }
                            }
                        });
            }
        }
    }

    @Override
    public final int getCount() {
        return (mLocationImages != null ? mLocationImages.size() : 0);
    }

    @Override
    public final boolean isViewFromObject(final View view, final Object object) {
        return (view == object);
    }

    @Override
    public final Object instantiateItem(final ViewGroup container, final int position) {
        ImageUrls imageUrls = mLocationImages.get(position);

        View view = mLayoutInflater.inflate(R.layout.view_page_location_image, container, false);
        final CBLocationImageView imageView = (CBLocationImageView)view.findViewById(R.id.image);

        // Any pending request on this view is cancelled before new loads start.
        mPicasso.cancelRequest(imageView);
        imageView.setTag(Integer.valueOf(position)); /* Tag the image with the position for re-use detection. */

        String blurredImage = imageUrls.getBlurredImage();
        final String croppedImage = imageUrls.getCroppedImage();
        if (StringUtil.length(blurredImage) > 0) {
            // The cropped image is loaded after the blurred one, using the blurred drawable as its
            // placeholder when there is one, so the page never goes blank in between.
            mPicasso.load(blurredImage)
                    .noFade()
                    .into(imageView, new Callback()
                                     {
                                         @Override
                                         public final void onSuccess()
                                         {
                                             /* If this image is already being re-used, ignore the callback. */
                                             if (imageView.getTag() == Integer.valueOf(position)) {
                                                 mPicasso.load(croppedImage)
                                                         .noFade()
                                                         .placeholder(imageView.getDrawable())
                                                         .into(imageView);
                                             }
                                         }
                                         @Override
                                         public void onError() {
                                             // If the blurred image fails, the cropped one is
                                             // still loaded, only without a placeholder.
                                             if (imageView.getTag() == Integer.valueOf(position)) {
                                                 mPicasso.load(croppedImage).noFade().into(imageView);
                                             }
                                         }
                                     });
        } else {
            // Without a blurred URL, the cropped image is loaded directly, using the view's
            // current drawable as placeholder.
            mPicasso.load(croppedImage)
                    .noFade()
                    .placeholder(imageView.getDrawable())
                    .into(imageView);
        }

        // The page view is both added to the container and returned as the key object, which is
        // why isViewFromObject compares them by identity.
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(final ViewGroup container, final int position, final Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(final Object object) {
        // POSITION_NONE marks every existing page as stale, so after notifyDataSetChanged all
        // pages are destroyed and instantiated again from the current list.
        return PagerAdapter.POSITION_NONE;
    }

}
