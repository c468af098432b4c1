/*
 * Hosts a WebView inside a fragment and fills it through a pluggable, parcelable loader: a fixed
 * URL, an inline HTML string, or HTML fetched from the API on a background thread. The fragment
 * sets up the WebView in onCreateView and then runs any loader already set; a loader set later
 * runs at once if the view exists. Loaders and the WebView client both report the start and end of
 * loading back to the fragment, which shows and hides one progress indicator. The client
 * intercepts navigation: app-scheme links go to the deep-link manager, web links open in a
 * separate browser activity, and tel: links open the dialer.
 */
package net.obriro.android.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.activity.CBWebBrowserActivity;
import net.obriro.android.api.CBApiManager;
import net.obriro.android.api.params.CBGetAdvertisementArticleParams;
import net.obriro.android.api.params.CBGetStaticContentParams;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.fragment.dialog.AlertDialogFragment;
import net.obriro.android.util.CompatUtils;
import net.obriro.sdk.model.AdvertisementArticle;
import net.obriro.sdk.model.StaticContent;

public final class CBWebViewFragment extends CBBaseFragment {
    //-------------------------------
    //  Constants
    //-------------------------------

    private static final boolean OPEN_EXTERNAL_LINKS_WITH_INTERNAL_BROWSER = true;

    /**
     * Read only when the internal-browser switch above is false; in that case a confirmation
     * dialog is shown before the link is handed to another app.
     */
    private static final boolean CONFIRM_OPEN_EXTERNAL_LINKS_WITH_EXTERNAL_BROWSER = true;

    //-------------------------------
    //  Members
    //-------------------------------

    private WebViewLoader mWebViewLoader;

    /**
     * Created in onCreateView and null until then, which is why setWebViewLoader checks it before
     * loading.
     */
    private WebView mWebView;

    /**
     * Kept as a field so the client instance lives as long as the fragment that owns it.
     */
    private WebViewClient mWebViewClient;

    //-------------------------------
    //  Lifecycle
    //-------------------------------

    @Override
    public final View onCreateView(final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        mWebView = (WebView) view.findViewById(R.id.web_view);

        // The client needs the fragment so it can route intercepted links and progress callbacks
        // back to the fragment's private handlers.
        mWebViewClient = new CBWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);

        final WebSettings settings = mWebView.getSettings();

        // Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Scripts are allowed to run, but links clicked from those pages still pass through the
        // client's interception.
        settings.setJavaScriptEnabled(true);

        // A loader set before the view existed runs here. The fragment is attached first so that
        // the loader's start and finish notices reach the progress indicator.
        if (mWebViewLoader != null) {
            mWebViewLoader.setWebViewFragment(CBWebViewFragment.this);
            mWebViewLoader.load(mWebView);
        }

        return view;
    }

    //-------------------------------
    //  Public
    //-------------------------------

    public final void setWebViewLoader(final WebViewLoader webViewLoader) {
        // Before onCreateView, the loader is only stored and runs later from there. This method
        // does not attach the fragment, so progress notices go to whichever fragment the loader
        // was last attached to, or nowhere.
        mWebViewLoader = webViewLoader;

        if (mWebViewLoader != null && mWebView != null) {
            mWebViewLoader.load(mWebView);
        }
    }

    public final WebViewLoader getWebViewLoader() {
        return mWebViewLoader;
    }

    //-------------------------------
    //  Internal
    //-------------------------------

    private void onPageLoadStarted() {
        // The class hash code is the key for the indicator, so start and finish calls from the
        // client and from loaders all refer to the same one.
        showIndeterminateProgress(CBWebViewFragment.class.hashCode());
    }

    private void onPageLoadFinished() {
        hideIndeterminateProgress(CBWebViewFragment.class.hashCode());
    }

    /**
     * The full link string, scheme included, is parsed and passed on together with the hosting
     * activity.
     */
    private final void onHandleApplicationSchemaLink(final String uri) {
        CBDeepLinkManager.getInstance().handle(getActivity(), Uri.parse(uri));
    }

    /**
     * The constant fixes the branch at compile time; while it is true, every web link opens in the
     * app's own browser activity.
     */
    private final void onLoadExternalLink(final String uri) {
        if (OPEN_EXTERNAL_LINKS_WITH_INTERNAL_BROWSER) {
            onLoadExternalLinkWithInternalBrowser(uri);
        } else {
            onLoadExternalLinkWithExternalBrowser(uri, CONFIRM_OPEN_EXTERNAL_LINKS_WITH_EXTERNAL_BROWSER);
        }
    }

    private final void onLoadExternalLinkWithInternalBrowser(final String uri) {
        final Intent intent = new Intent(getActivity(), CBWebBrowserActivity.class);
        
        // The target activity reads the address under this "URI" extra key.
        intent.putExtra("URI", uri);
        
        startActivity(intent);
    }

    private final void onLoadExternalLinkWithExternalBrowser(final String uri, final boolean confirm) {
        // With confirm true, only the dialog is shown. Its positive button calls back into this
        // method with confirm false, and that second call does the actual launch.
        if (confirm) {
            final AlertDialogFragment alertDialogFragment = new AlertDialogFragment();

            final View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // The dialog is dismissed before the switch, so it closes for either button.
                    alertDialogFragment.dismiss();

                    switch (view.getId()) {
                    case R.id.button_positive:
                        onLoadExternalLinkWithExternalBrowser(uri, false);
                        break;

                    case R.id.button_negative:
                        break;
                    }
                }
            };

            // Because the dialog is cancelable, back or an outside tap closes it without opening
            // anything, just like the negative button.
            alertDialogFragment.setTitle(null);
            alertDialogFragment.setMessage(CompatUtils.Html.fromHtml(getString(R.string.KConfirmLeaveApp)));
            alertDialogFragment.setPositiveButton(getString(R.string.KYes), onClickListener);
            alertDialogFragment.setNegativeButton(getString(R.string.KNo), onClickListener);
            alertDialogFragment.setCancelable(true);

            // With a null tag, the dialog cannot be looked up later by tag.
            alertDialogFragment.show(getFragmentManager(), null);
        } else {
            // ActivityNotFoundException is thrown when no installed app handles the intent; it is
            // logged and the click has no other effect.
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                startActivity(intent);
            } catch (final ActivityNotFoundException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * ACTION_DIAL only fills the number into a dialer, and the user still places the call. If no
     * dialer app exists, the failure is logged and ignored.
     */
    private final void onOpenDialer(final String url) {
        try {
            final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
    }

    //--------------------------------
    //  WebViewLoader
    //--------------------------------

    public static abstract class WebViewLoader implements Parcelable {
        /**
         * Set by the fragment in onCreateView and null until then, so the notify methods do
         * nothing before a fragment is attached.
         */
        private CBWebViewFragment mWebViewFragment;

        protected void setWebViewFragment(final CBWebViewFragment webViewFragment) {
            mWebViewFragment = webViewFragment;
        }

        protected final CBWebViewFragment getWebViewFragment() {
            return mWebViewFragment;
        }

        protected void notifyLoadStarted() {
            if (mWebViewFragment != null) {
                mWebViewFragment.onPageLoadStarted();
            }
        }

        protected void notifyLoadFinished() {
            if (mWebViewFragment != null) {
                mWebViewFragment.onPageLoadFinished();
            }
        }

        /**
         * Receives the fragment's WebView; each implementation starts loading content into it.
         */
        protected abstract void load(final WebView webView);
    }

    /**
     * Splits a load into three steps: onBeforeLoad on the main thread, onLoad on a background
     * thread, then onAfterLoad back on the main thread with onLoad's result. Start and finish
     * notices wrap this sequence so the progress indicator covers the background work.
     */
    public static abstract class AsyncWebViewLoader<T> extends WebViewLoader {
        @Override
        public final void load(final WebView webView) {
            // An AsyncTask can be executed only once, so a new task is created on each call; every
            // call to load starts an independent fetch.
            new AsyncTask<Void, Void, T>(){
                @Override
                protected void onPreExecute() {
                    notifyLoadStarted();
                    onBeforeLoad(webView);
                }

                @Override
                protected T doInBackground(Void... params) {
                    // Any failure, checked or not, is logged and turned into a null result.
                    // onAfterLoad must therefore handle null both for errors and for empty
                    // responses.
                    try {
                        return onLoad(webView); // may be null
                    } catch (final Throwable e) {
                        Log.e(CBApplication.LOG_TAG, e.getMessage(), e);
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(T result) {
                    // Finish is signalled before onAfterLoad, so the indicator hides before
                    // content reaches the WebView; the WebView client shows it again for the page
                    // load that follows.
                    notifyLoadFinished();
                    onAfterLoad(webView, result);
                }
            }.execute();
        }

        protected void onBeforeLoad(final WebView webView) {
            // no-op
        }

        /**
         * Runs off the main thread. The WebView is passed in, but the subclasses shown here use
         * only their parameters in this step.
         */
        protected abstract T onLoad(final WebView webView) throws Throwable;

        protected void onAfterLoad(final WebView webView, final T result) {
            // no-op
        }
    }
    
    /**
     * Fixes the result type to an HTTP response wrapping the model object, which onAfterLoad then
     * unwraps.
     */
    public static abstract class ApiWebViewLoader<T> extends AsyncWebViewLoader<HttpResponse<T>> {
        // no-op
    }

    /**
     * Fetches an advertisement article through the API manager and shows the article's HTML
     * content in the WebView.
     */
    public static class AdvertisementArticleWevViewLoader
            extends
                ApiWebViewLoader<AdvertisementArticle> {
        public static final Parcelable.Creator<AdvertisementArticleWevViewLoader> CREATOR = new Parcelable.Creator<AdvertisementArticleWevViewLoader>() {
            @Override
            public final AdvertisementArticleWevViewLoader createFromParcel(final Parcel source) {
                return new AdvertisementArticleWevViewLoader(source);
            }

            @Override
            public final AdvertisementArticleWevViewLoader[] newArray(final int size) {
                return new AdvertisementArticleWevViewLoader[size];
            }
        };

        /**
         * The request parameters are the loader's only state and the only value written to a
         * parcel.
         */
        private final CBGetAdvertisementArticleParams mParams;

        public AdvertisementArticleWevViewLoader(final CBGetAdvertisementArticleParams params) {
            mParams = params;
        }

        @Override
        protected final HttpResponse<AdvertisementArticle> onLoad(final WebView webView)
                throws Throwable {
            return CBApiManager.getInstance().getAdvertisementArticle(mParams);
        }

        @Override
        protected final void onAfterLoad(final WebView webView,
                final HttpResponse<AdvertisementArticle> result) {
            super.onAfterLoad(webView, result);

            // A null response and a null article both leave content null; nothing is then loaded,
            // and the WebView keeps its previous page.
            final AdvertisementArticle article = result != null ? result.getObject() : null;
            final String content = article != null ? article.getContent() : null;

            if (content != null) {
                // The HTML is sent base64-encoded, using the platform default charset for the
                // bytes, so characters such as '#' or '%' in the markup are not read as URL
                // syntax.
                webView.loadData(Base64.encodeToString(content.getBytes(), Base64.NO_PADDING),
                        "text/html", "base64");
            }
        }

        //-------------------------------
        //  Parcelable
        //-------------------------------

        private AdvertisementArticleWevViewLoader(Parcel source) {
            // Must read exactly what writeToParcel wrote, which is a single parcelable holding the
            // params.
            mParams = source.readParcelable(CBGetAdvertisementArticleParams.class
                    .getClassLoader());
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mParams, flags);
        }

        @Override
        public final int describeContents() {
            return 0;
        }
    }

    /**
     * Works like the article loader, but fetches static content through the API manager.
     */
    public static class StaticContentWevViewLoader
            extends
                ApiWebViewLoader<StaticContent> {
        public static final Parcelable.Creator<StaticContentWevViewLoader> CREATOR = new Parcelable.Creator<StaticContentWevViewLoader>() {
            @Override
            public final StaticContentWevViewLoader createFromParcel(final Parcel source) {
                return new StaticContentWevViewLoader(source);
            }

            @Override
            public final StaticContentWevViewLoader[] newArray(final int size) {
                return new StaticContentWevViewLoader[size];
            }
        };

        private final CBGetStaticContentParams mParams;

        public StaticContentWevViewLoader(final CBGetStaticContentParams params) {
            mParams = params;
        }

        @Override
        protected final HttpResponse<StaticContent> onLoad(final WebView webView)
                throws Throwable {
            return CBApiManager.getInstance().getStaticContent(mParams);
        }

        @Override
        protected final void onAfterLoad(final WebView webView,
                final HttpResponse<StaticContent> result) {
            super.onAfterLoad(webView, result);

            // As in the article loader, a missing response, object or content means nothing is
            // loaded.
            final StaticContent staticContent = result != null ? result.getObject() : null;
            final String content = staticContent != null ? staticContent.getContent() : null;

            if (content != null) {
                webView.loadData(Base64.encodeToString(content.getBytes(), Base64.NO_PADDING),
                        "text/html", "base64");
            }
        }

        //-------------------------------
        //  Parcelable
        //-------------------------------

        private StaticContentWevViewLoader(Parcel source) {
            mParams = source.readParcelable(CBGetAdvertisementArticleParams.class
                    .getClassLoader());
        }

        @Override
        public final void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(mParams, flags);
        }

        @Override
        public final int describeContents() {
            return 0;
        }
    }
    
    //--------------------------------
    //  DataWebViewLoader
    //--------------------------------

    public static class DataWebViewLoader extends WebViewLoader {
        /**
         * The Parcelable contract requires this public static CREATOR field; the framework uses it
         * to rebuild instances from a parcel.
         */
        public static final Parcelable.Creator<DataWebViewLoader> CREATOR = new Parcelable.Creator<DataWebViewLoader>() {
            @Override
            public final DataWebViewLoader createFromParcel(final Parcel source) {
                return new DataWebViewLoader(source);
            }

            @Override
            public final DataWebViewLoader[] newArray(final int size) {
                return new DataWebViewLoader[size];
            }
        };

        /**
         * The four fields are passed straight to loadDataWithBaseURL as data, MIME type, encoding
         * and base URL.
         */
        public final String mData;
        public final String mMimeType;
        public final String mEncoding;
        public final String mBaseUrl;

        public DataWebViewLoader(final String data, final String mimeType, final String encoding, final String baseUrl) {
            mData = data;
            mMimeType = mimeType;
            mEncoding = encoding;
            mBaseUrl = baseUrl;
        }

        @Override
        public final void load(final WebView webView) {
            // The base URL resolves relative links inside the data; null is passed as the history
            // URL.
            webView.loadDataWithBaseURL(mBaseUrl, mData, mMimeType, mEncoding, null);
        }

        //-------------------------------
        //  Parcelable
        //-------------------------------

        private DataWebViewLoader(final Parcel source) {
            // Fields are read in the same order writeToParcel writes them. Changing one order
            // without the other would swap values between fields.
            mData = source.readString();
            mMimeType = source.readString();
            mEncoding = source.readString();
            mBaseUrl = source.readString();
        }

        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mData);
            dest.writeString(mMimeType);
            dest.writeString(mEncoding);
            dest.writeString(mBaseUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    //--------------------------------
    //  UrlWebViewLoader
    //--------------------------------

    public static class UrlWebViewLoader extends WebViewLoader {
        public static final Parcelable.Creator<UrlWebViewLoader> CREATOR = new Parcelable.Creator<UrlWebViewLoader>() {
            @Override
            public final UrlWebViewLoader createFromParcel(final Parcel source) {
                return new UrlWebViewLoader(source);
            }

            @Override
            public final UrlWebViewLoader[] newArray(final int size) {
                return new UrlWebViewLoader[size];
            }
        };

        /**
         * Handed unchanged to loadUrl; links the user taps on the loaded page then go through the
         * fragment's client.
         */
        public final String mUrl;

        public UrlWebViewLoader(final String url) {
            mUrl = url;
        }

        @Override
        public final void load(final WebView webView) {
            webView.loadUrl(mUrl);
        }

        //-------------------------------
        //  Parcelable
        //-------------------------------

        private UrlWebViewLoader(final Parcel source) {
            mUrl = source.readString();
        }

        @Override
        public final void writeToParcel(final Parcel dest, final int flags) {
            dest.writeString(mUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    //--------------------------------
    //  CBWebViewClient
    //--------------------------------

    private static final class CBWebViewClient extends WebViewClient {
        /**
         * A strong reference to the fragment; the client itself is held only by that fragment's
         * WebView.
         */
        private final CBWebViewFragment mWebViewFragment;
        
        public CBWebViewClient(CBWebViewFragment webViewFragment) {
            mWebViewFragment = webViewFragment;
        }

        //-------------------------------
        //  Callbacks
        //-------------------------------

        @Override
        public void onPageStarted(final WebView webView, final String url, final Bitmap favicon) {
            super.onPageStarted(webView, url, favicon);
            
            // Page loads started by the WebView itself show the same indicator that loaders use.
            mWebViewFragment.onPageLoadStarted();
        }

        @Override
        public void onPageFinished(final WebView webView, final String url) {
            super.onPageFinished(webView, url);

            mWebViewFragment.onPageLoadFinished();
        }

        @Override
        public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Null or empty URLs skip every check and go straight to the default handling.
            if (url != null && url.length() > 0) {
                if (url.startsWith(String.format("%1$s://", CBDeepLink.APPLICATION_SCHEME))) {
                    mWebViewFragment.onHandleApplicationSchemaLink(url);
                    return true;
                } else if (url.startsWith("http://") || url.startsWith("https://")) {
                    mWebViewFragment.onLoadExternalLink(url);
                    return true;
                } else if (url.startsWith("tel:")) {
                    mWebViewFragment.onOpenDialer(url);
                    return true;
                }
            }

            // Any other scheme, such as "mailto:", falls through to the base class, which returns
            // false and lets the WebView load it.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
