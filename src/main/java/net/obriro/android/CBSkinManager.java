/*
 * Keeps the client's skin, meaning its theme data and the image and animation files it uses, in
 * step with the skin the server assigns to the logged-in user. The singleton constructor restores
 * the last active SkinData from preferences and makes sure a "skin" directory exists under the app
 * files directory. initialize() compares the server's skin name with the stored one and, for a
 * non-default skin, the server's last-modified value with the stored one, downloading skin data
 * only when either differs. setSkinData is the one place that replaces the state: it wipes the
 * directory, schedules resource downloads, points resource URLs at local files and saves name,
 * data and last-modified to preferences.
 */
package net.obriro.android;

import android.net.Uri;
import android.util.Log;

import com.calrebex.android.util.SafeComparator;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.download.CBDownload;
import net.obriro.android.download.CBDownloadManager;
import net.obriro.android.util.FileUtil;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.SkinData;
import net.obriro.sdk.model.UserDetails;
import net.obriro.sdk.model.UserSession;
import net.obriro.sdk.requests.params.GetSkinParams;

public final class CBSkinManager
{
    /**
     * Subdirectory of the app files directory that holds the downloaded skin resources.
     */
    private final static String SKIN_DIRECTORY = "skin";

    /**
     * Used whenever the server or preferences report no skin. This skin has no data and downloads
     * nothing.
     */
    private final static String SKIN_NAME_DEFAULT = "default";

    private final CBPreferencesManager mPreferencesManager;

    /**
     * Null if creating the directory threw. setSkinData then skips all file work but still saves
     * to preferences.
     */
    private final File mResourcesDirectory;
    /**
     * Null while the default skin is active or when nothing was saved.
     */
    private SkinData   mSkinData;

    private final static class SingletonHolder
    {
        private final static CBSkinManager INSTANCE = new CBSkinManager();
    }

    private CBSkinManager()
    {
        mPreferencesManager = CBPreferencesManager.getInstance();

        mResourcesDirectory = initializeResourcesDirectory();
        // Restored from preferences so that getSkinData has a value before initialize() runs.
        mSkinData = mPreferencesManager.getActiveSkinData();
    }

    public final static CBSkinManager getInstance()
    {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns false only when the skin download answers with a status other than 200 or when
     * anything throws. With no user session it does nothing and returns true.
     */
    public final boolean initialize()
    {
        CBApiManager apiManager = CBApiManager.getInstance();

        HttpResponse httpResponse;

        UserSession userSession = apiManager.getUserSession();
        // A missing session or missing user details skips every check, and the cached skin stays
        // as it is.
        UserDetails userDetails = userSession != null ? userSession.getUserDetails() : null;

        if (userDetails != null)
        {
            /*
             * check if server-side skin selection was changed for
             * this user since last time.
             */

            try
            {
                // do-we need to update/download skin data?

                boolean downloadSkinData = false;

                // is current server-side skin selected for user?

                String currentUserSkin = userDetails.getSkin();
                // Both names are mapped from null to "default" so that the comparisons below see
                // two concrete names.
                if (currentUserSkin == null)
                    currentUserSkin = SKIN_NAME_DEFAULT;

                // is active skin already selected?

                String lastSelectedUserSkin = mPreferencesManager.getActiveSkinName();
                if (lastSelectedUserSkin == null)
                    lastSelectedUserSkin = SKIN_NAME_DEFAULT;

                // Example: stored "default" and server "winter" means download. Stored "winter"
                // and server "default" means reset without any network call. Both "winter" means
                // ask the server for last-modified and download only if it differs from the stored
                // value.
                if (SafeComparator.STRING.compare(lastSelectedUserSkin, currentUserSkin) != 0)
                {
                    /*
                     * skin selection changed, but make sure not just
                     * switching to default skin
                     */

                    if (SafeComparator.STRING.compare(currentUserSkin, SKIN_NAME_DEFAULT) != 0)
                    {
                        downloadSkinData = true;
                    }
                    else
                    {
                        /*
                         * no skin selected, reset client caches to reflect
                         * server state without downloading any data.
                         */

                        setSkinData(SKIN_NAME_DEFAULT, null, null);
                    }
                }
                else
                {
                    /* we have selected skin, but is it the default? */
                    if (SafeComparator.STRING.compare(currentUserSkin, SKIN_NAME_DEFAULT) != 0)
                    {
                        /*
                         * we may already have the skin downloaded, but make sure that is current by
                         * checking what was last time saved on server-side for this skin.
                         */

                        httpResponse = apiManager.getSkinLastModified(new GetSkinParams().setId(currentUserSkin));

                        // If getObject returns something other than a String, the resulting
                        // ClassCastException is caught below and turned into false.
                        String lastModified = (String)httpResponse.getObject();
                        String dataLastModified = mPreferencesManager.getActiveSkinDataLastModified();
                        if (SafeComparator.STRING.compare(lastModified, dataLastModified) != 0)
                        {
                            downloadSkinData = true;
                        }
                    }
                }

                if (downloadSkinData)
                {
                    /* download selected skin data from server */

                    httpResponse = apiManager.getSkin(new GetSkinParams().setId(currentUserSkin));

                    // Returning here leaves the earlier skin, its files and its preferences
                    // untouched.
                    if (httpResponse.getCode() != HttpURLConnection.HTTP_OK)
                    {
                        return false;
                    }
                    else
                    {
                        SkinData skinData = (SkinData)httpResponse.getObject();
                        // A 200 response with no SkinData object keeps the previous state and
                        // still returns true.
                        if (skinData != null)
                        {
                            /*
                             * save/cache the skin data, schedule the downloads of its
                             * resources and point it to the local copies.
                             */

                            setSkinData(currentUserSkin, skinData, (String)httpResponse.getHeaders().get("Last-Modified"));
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // Network, parsing and cast failures all end up here; they are logged and reported
                // as false.
                Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
                return false;
            }
        }

        return true;
    }

    /**
     * Static because the constructor calls it before the instance fields are set. It returns null
     * if getFilesDir or File creation throws.
     */
    private final static File initializeResourcesDirectory()
    {
        File resourcesDirectory = null;

        try
        {
            resourcesDirectory = new File(CBApplication.getInstance().getFilesDir(), SKIN_DIRECTORY);
            if (!resourcesDirectory.exists())
            {
                resourcesDirectory.mkdirs();
            }
        }
        catch (Throwable t)
        {
            Log.e(CBApplication.LOG_TAG, t.getMessage(), t);
        }

        return resourcesDirectory;
    }

    private final void setSkinData(String skinName, SkinData skinData, String skinDataLastModified)
    {
        // A null skinData, which is the reset to default, still wipes the directory, schedules
        // nothing and saves the default name with null data.
        mSkinData = skinData;

        /* remove all previous downloaded resources */

        if (mResourcesDirectory != null)
        {
            // The whole directory is deleted so that files from an earlier skin do not pile up. It
            // is then recreated so the downloads have a parent directory.
            FileUtil.delete(mResourcesDirectory);
            mResourcesDirectory.mkdirs();

            if (mSkinData != null)
            {
                /* initiate skin resources downloads */

                CBDownloadManager downloadManager = CBDownloadManager.getInstance();

                // Resources are collected first so that all of them are handed to the download
                // manager in a single call.
                ArrayList<CBDownload> downloadResources = new ArrayList<CBDownload>();

                /* check if skin defines "splash screen" resources */

                SkinData.Splash splash = mSkinData.getSplash();
                String imageUrl = splash != null ? splash.getImageUrl() : null;
                if (StringUtil.length(imageUrl) > 0)
                {
                    Uri uri = Uri.parse(imageUrl);

                    String resourceName = uri.getLastPathSegment();
                    File resourceFile = new File(mResourcesDirectory, resourceName);

                    CBDownload download = new CBDownload();
                    download.setResourceUrl(imageUrl);
                    download.setFileName(resourceFile.toString());

                    // The URL below is rewritten when the download is scheduled, not when it
                    // finishes. Readers of the saved data may therefore see a file URI before its
                    // file exists.
                    downloadResources.add(download);

                    // reset resource url to entry in cache
                    splash.setImageUrl(resourceFile.toURI().toString());
                }

                /* check if skin defines resources for "discover" screen */

                SkinData.Discover discover = mSkinData.getDiscover();
                String animationUrl = discover != null ? discover.getAnimationUrl() : null;
                if (StringUtil.length(animationUrl) > 0)
                {
                    Uri uri = Uri.parse(animationUrl);

                    String resourceName = uri.getLastPathSegment();
                    File resourceFile = new File(mResourcesDirectory, resourceName);

                    CBDownload download = new CBDownload();
                    download.setResourceUrl(animationUrl);
                    download.setFileName(resourceFile.toString());

                    // As with the splash image, the animation URL in the saved SkinData is
                    // switched to the local file URI.
                    downloadResources.add(download);

                    // reset resource url to entry in cache
                    discover.setAnimationUrl(resourceFile.toURI().toString());
                }

                int numDownloads = downloadResources.size();
                if (numDownloads > 0)
                {
                    // Called only when at least one resource URL was present, so an empty array is
                    // never scheduled.
                    downloadManager.scheduleDownloads(downloadResources.toArray(new CBDownload[numDownloads]));
                }
            }
        }

        // Saved even when the directory is null, so the preferences always reflect the latest skin
        // choice.
        mPreferencesManager.setActiveSkinName(skinName);
        mPreferencesManager.setActiveSkinData(mSkinData);
        mPreferencesManager.setActiveSkinDataLastModified(skinDataLastModified);
    }

    /**
     * Returns the in-memory object, which may be null and whose resource URLs point at local
     * files.
     */
    public final SkinData getSkinData()
    {
        return mSkinData;
    }
}
