/*
 * Supplies one Picasso instance whose downloader wraps UrlConnectionDownloader and reports network
 * traffic to CBApplicationMonitor. It also keeps Picasso Targets strongly referenced. Picasso
 * holds targets only weakly, so a caller registers a Target before loading into it and unregisters
 * it once the callback has run; otherwise the Target may be collected first.
 */
package net.obriro.android;

import android.net.Uri;
import android.util.Log;

import com.calrebex.android.app.Application;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.squareup.picasso.UrlConnectionDownloader;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedList;

import net.obriro.android.monitor.CBApplicationMonitor;

public final class CBPicassoManager {
    private final Picasso mPicasso;
    private final LinkedList<Target> mTargets;

    private CBPicassoManager() {
        final Application application = CBApplication.getInstance();
        mPicasso = new Picasso.Builder(application)
                .downloader(new MonitoredPicassoDownloader(new UrlConnectionDownloader(application)))
                .build();
        mTargets = new LinkedList<>();
    }

    public static final CBPicassoManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public Picasso getPicasso() {
        return mPicasso;
    }

    public void registerTarget(final Target target) {
        if (target != null) {
            synchronized (mTargets) {
                mTargets.add(target);
            }
        }
    }

    /**
     * Access to the list is synchronized, and a null target is ignored. Removal drops one matching
     * entry, so a target registered twice needs two unregister calls.
     */
    public void unregisterTarget(final Target target) {
        if (target != null) {
            synchronized (mTargets) {
                mTargets.remove(target);
            }
        }
    }

    /**
     * Passes every load to the wrapped downloader and counts only responses not served from cache,
     * reading the private cached flag of Downloader.Response by reflection.
     */
    private static final class MonitoredPicassoDownloader implements Downloader {
        private final Downloader mDownloader;
        private final CBApplicationMonitor mApplicationMonitor;
        private final Field mDownloaderResponseCachedField;
        private static final String DOWNLOADER_RESPONSE_CACHED_FIELD = "cached";

        MonitoredPicassoDownloader(Downloader downloader) {
            mDownloader = downloader;
            mApplicationMonitor = CBApplicationMonitor.getInstance();

            // If the field cannot be found, the error is logged and the field stays null. That
            // turns off the counting in load, while loads themselves still work.
            Field field = null;
            try {
                field = Downloader.Response.class.getDeclaredField(DOWNLOADER_RESPONSE_CACHED_FIELD);
                if (field != null) {
                    field.setAccessible(true);
                }
            } catch (NoSuchFieldException e) {
                Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
            }

            mDownloaderResponseCachedField = field;
        }

        @Override
        public Response load(Uri uri, int networkPolicy) throws IOException {
            final Response response = mDownloader.load(uri, networkPolicy);

            if (mDownloaderResponseCachedField != null) {
                try {
                    if (!mDownloaderResponseCachedField.getBoolean(response)) {
                        // A negative content length, such as -1 for unknown, counts as 0 bytes,
                        // and the download counter still goes up by 1.
                        long bytesReceived = (response != null) ? Math.max(0, response.getContentLength()) : 0;
                        mApplicationMonitor.incBytesReceived(bytesReceived);
                        mApplicationMonitor.incPicassoDownloadsCount(1);
                    }
                } catch (IllegalAccessException e) {
                    Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                }
            }

            return response;
        }

        @Override
        public void shutdown() {
            mDownloader.shutdown();
        }
    }

    private static final class SingletonHolder {
        private static final CBPicassoManager INSTANCE = new CBPicassoManager();
    }
}
