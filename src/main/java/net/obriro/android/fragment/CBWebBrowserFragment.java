/*
 * Hosts an in-app WebView browser with a title bar that closes the screen, a popup menu for back,
 * forward, open-in-browser, share and close, and a progress bar fed by the chrome client. Every
 * link the page follows passes through onOverrideUrlLoading. That method first asks an optional
 * Controller, then turns app-scheme links, tel links, links on two special domains and unknown
 * schemes into deep links, dialer intents or external intents. Branded-content deep links fetch a
 * URL through a loader and feed it back into loadUri. A Controller bound with setController
 * receives page and close callbacks and can drive navigation on the fragment's WebView.
 */
package net.obriro.android.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.loader.content.Loader;

import com.calrebex.android.util.SafeComparator;

import java.util.Iterator;
import java.util.List;

import net.calrebex.android.http.HttpResponse;
import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.api.loader.CBApiLoadResult;
import net.obriro.android.api.loader.CBGetBrandedContentLoader;
import net.obriro.android.api.params.CBGetBrandedContentParams;
import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.fragment.dialog.ChooserDialogFragment;
import net.obriro.android.fragment.dialog.ShareDialogFragment;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.android.util.ArrayUtil;
import net.obriro.android.util.CompatUtils;
import net.obriro.android.util.StringUtil;
import net.obriro.sdk.model.ResponseError;

import org.json.JSONObject;

public class CBWebBrowserFragment extends CBBaseFragment {

    /**
     * Bundle key under which loadBrandedContent passes the request params to onCreateLoader.
     */
    private static final String EXTRA_GET_BRANDED_CONTENT_PARAMS = "GET_BRANDED_CONTENT_PARAMS";

    /**
     * Unstructured-data key that onShareTargetSelected fills with the package name of the chosen
     * share target.
     */
    private static final String EVENT_PROPERTY_CHANNEL = "channel";

    private static final String URI_SCHEME_HTTP = "http";
    private static final String URI_SCHEME_HTTPS = "https";
    private static final String URI_SCHEME_TEL = "tel";
    private static final String URI_SCHEME_APPLICATION = CBDeepLink.APPLICATION_SCHEME;

    /**
     * Domains, compared against the last two host labels, that onOverrideUrlLoading treats
     * specially.
     */
    private static final String URI_DOMAIN_BNC_LT = "bnc.lt";
    private static final String URI_DOMAIN_OBRIRO_COM = "webapp.example";
  
    /**
     * Query parameter on URI_DOMAIN_OBRIRO_COM links that carries the path of an app deep link.
     */
    private static final String URI_PARAM_URI = "uri";
    private static final String URI_PATH_SEGMENT_REDIRECT = "redirect";
    
    /**
     * Query parameter on URI_DOMAIN_BNC_LT links whose value becomes the path of an app deep link.
     */
    private static final String URI_PARAM_DEEPLINK_PATH = "$deeplink_path";
    
  private Button mTitleCloseButton;
  private ProgressBar mProgressBar;
  private WebView mWebView;
  
  private WebChromeClient mWebChromeClient;
  private WebViewClient mWebViewClient;

  private ImageButton mMenuButton;
  private PopupWindow mMenuPopupWindow;
  private View mMenuView;
  private ImageButton mBackImageMenuButton;
  private ImageButton mForwardImageMenuButton;
  private Button mOpenBrowserMenuButton;
  private Button mShareMenuButton;
  private Button mCloseMenuButton;
  
  
  /**
   * Optional listener, so every call through it is null-checked; set only through setController,
   * which also keeps the controller's back-reference in step.
   */
  private Controller mController;
  
  /**
   * Read in onCreateView and by setShareEnabled to show or hide the share row of the menu; it may
   * be set before the view exists.
   */
  private boolean mShareEnabled;
  /**
   * Template for the event logged on each share; onShareTargetSelected logs an event built from it
   * rather than the field itself.
   */
  private CBEvent mShareEvent;

  //--------------------------------------------------------------------------
  // ---- fragment lifecycle
  //--------------------------------------------------------------------------

  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    
    // One listener serves both title-bar buttons, dispatching on the view id.
    final View.OnClickListener buttonClickListener = new View.OnClickListener() {
      
      @Override
      public final void onClick(final View view) {
        switch (view.getId()) {
          case R.id.button_close_title:
            onCloseButtonPressed();
            break;

          case R.id.button_menu:
            onMenuButtonPressed();
            break;
            
          default:
            break;
        }
      }
    };

    // inflate fragment layout

    final View fragmentView = inflater.inflate(R.layout.fragment_web_browser, container, false);

    // get references to subviews

    mTitleCloseButton = (Button)fragmentView.findViewById(R.id.button_close_title);
    mMenuButton = (ImageButton)fragmentView.findViewById(R.id.button_menu);
    mProgressBar = (ProgressBar)fragmentView.findViewById(R.id.progress);
    mWebView = (WebView)fragmentView.findViewById(R.id.web_view);

    // setup UI

    mTitleCloseButton.setOnClickListener(buttonClickListener);
    mMenuButton.setOnClickListener(buttonClickListener);
    
    setupWebView(mWebView);
    
    
    // menu popup view
    
    mMenuView = inflater.inflate(R.layout.view_web_browser_menu, null);
    
    // The menu view is inflated once per view creation and reused by every popup that
    // onMenuButtonPressed creates.
    mBackImageMenuButton = (ImageButton)mMenuView.findViewById(R.id.button_back);
    mForwardImageMenuButton = (ImageButton)mMenuView.findViewById(R.id.button_forward);
    mOpenBrowserMenuButton = (Button)mMenuView.findViewById(R.id.button_browser);
    mShareMenuButton = (Button)mMenuView.findViewById(R.id.button_share);
    mCloseMenuButton = (Button)mMenuView.findViewById(R.id.button_close);

    // Dismissing before any action lets the dismiss listener clear mMenuPopupWindow, so the next
    // menu press builds a fresh popup with current back and forward state.
    final View.OnClickListener menuClickListener = new View.OnClickListener() {
      @Override
      public final void onClick(final View view) {
        mMenuPopupWindow.dismiss();
        switch (view.getId()) {
          case R.id.button_back:
            onBackButtonPressed();
            break;
            
          case R.id.button_forward:
            onForwardButtonPressed();
            break;

          case R.id.button_browser:
            onOpenInBrowserButtonPressed();
            break;
            
          case R.id.button_share:
            onShareButtonPressed();
            break;
            
          case R.id.button_close:
            onCloseButtonPressed();
            break;
          
          default:
            break;
        }
      }
    };
    
    mBackImageMenuButton.setOnClickListener(menuClickListener);
    mForwardImageMenuButton.setOnClickListener(menuClickListener);
    mOpenBrowserMenuButton.setOnClickListener(menuClickListener);
    mShareMenuButton.setOnClickListener(menuClickListener);
    mCloseMenuButton.setOnClickListener(menuClickListener);
    
    // Applies a share flag that setShareEnabled may have stored before the view existed.
    final View shareContainer = mMenuView.findViewById(R.id.container_button_share);
    shareContainer.setVisibility(mShareEnabled ? View.VISIBLE : View.GONE);
    
    // return result

    return fragmentView;
  }

  @Override
  public void onPause() {
    super.onPause();
    // Null when no menu is showing; dismissing here keeps the popup from outliving the paused
    // screen and resets the field through its dismiss listener.
    if (mMenuPopupWindow != null) mMenuPopupWindow.dismiss();
  }


  //--------------------------------------------------------------------------
  // ---- loaders
  //--------------------------------------------------------------------------

  @Override
  public final Loader onCreateLoader(final int loaderId, final Bundle args) {
    // Progress is shown per loader id and hidden again in onLoadFinished with the same id.
    showIndeterminateProgress(loaderId);
    
    if (loaderId == CBGetBrandedContentLoader.LOADER_ID) {
      // args is the Bundle built by loadBrandedContent, so for this id it holds the params under
      // EXTRA_GET_BRANDED_CONTENT_PARAMS.
      final CBGetBrandedContentParams params = args.getParcelable(EXTRA_GET_BRANDED_CONTENT_PARAMS);
      return new CBGetBrandedContentLoader(getActivity(), params);
    }
    
    return super.onCreateLoader(loaderId, args);
  }
  
  @SuppressWarnings({"rawtypes", "unchecked"})
  @Override
  public final void onLoadFinished(final Loader loader, final Object data) {
    final int loaderId = loader.getId();
    hideIndeterminateProgress(loaderId);
    if (loaderId == CBGetBrandedContentLoader.LOADER_ID) {
      // The branded-content loader's result carries a String body, which is the target URL on
      // success.
      final CBApiLoadResult<String> result = (CBApiLoadResult<String>)data;
      onLoadBrandedContentFinished(result);
    }
    

    // Destroying the finished loader makes the next initLoader for this id in loadBrandedContent
    // create a new loader with new params, since initLoader reuses a live loader with the same id
    // instead of building one.
    getLoaderManager().destroyLoader(loaderId);
  }
  
  @SuppressWarnings({"rawtypes"})
  @Override
  public final void onLoaderReset(final Loader loader) {
    final int loaderId = loader.getId();
    getLoaderManager().destroyLoader(loaderId);
    super.onLoaderReset(loader);
  }
  
  //--------------------------------------------------------------------------
  // ---- web view
  //--------------------------------------------------------------------------

  protected void setupWebView(WebView view) {
    // Kept in fields as well as set on the view; both forward WebView callbacks to this fragment's
    // private handlers.
    mWebViewClient = new WebClient();
    view.setWebViewClient(mWebViewClient);
    mWebChromeClient = new ChromeClient();
    view.setWebChromeClient(mWebChromeClient);
    
    final WebSettings settings = view.getSettings();
    
    // Pinch zoom stays on while the on-screen zoom buttons are hidden; wide viewport plus overview
    // mode fit wide pages to the screen width at first load.
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setJavaScriptEnabled(true);
  }

  /**
   * Public entry point used by the Controller and by branded-content results.
   */
  public final void loadUri(final String strUri) {
    final Uri uri = Uri.parse(strUri);
    final String scheme = uri.getScheme();

    if (StringUtil.length(scheme) == 0) {
      loadUri(String.format("http://%1$s", strUri));
    } else if (scheme.equalsIgnoreCase(URI_SCHEME_HTTP) ||
               scheme.equalsIgnoreCase(URI_SCHEME_HTTPS)) {
      mWebView.loadUrl(strUri);
    } else if (scheme.equalsIgnoreCase(URI_SCHEME_APPLICATION)) {
      onHandleApplicationUri(uri);
    }
  }
  
  /**
   * Returns true when the link is consumed here, which keeps the WebView from loading it, and
   * false to let the WebView load it; null or empty strings return false, and the controller is
   * always asked before the scheme routing below.
   */
  private final boolean onOverrideUrlLoading(final String strUri) {
    boolean handled = false;
    
    if (strUri != null && strUri.length() > 0) {
      if (mController != null) {
        handled = mController.onOverrideUrlLoading(strUri);
      }
      
      if (handled == false) {
        final Uri uri = Uri.parse(strUri);
        final String scheme = uri.getScheme();
        
        // For http and https only links on the two special domains can be intercepted; other web
        // links keep handled false and load in the WebView.
        if (SafeComparator.STRING.compare(scheme, URI_SCHEME_HTTPS) == 0 ||
            SafeComparator.STRING.compare(scheme, URI_SCHEME_HTTP) == 0) {
            
          final String host = uri.getHost();
          // The domain is the last two host labels, e.g. host "m.shop.example.org" splits into
          // four parts and gives "example.org"; hosts with a single label skip the domain checks.
          final String[] parts = host.split("\\.");
          final int partsCount = ArrayUtil.length(parts);
          if (partsCount >= 2) {
            final String domain = String.format("%1$s.%2$s", parts[partsCount - 2], parts[partsCount - 1]);
            if (SafeComparator.STRING.compare(domain, URI_DOMAIN_OBRIRO_COM) == 0) {
              // A uri value such as "item/42" becomes an app-scheme URI with host "item" and path
              // "/42". If the deep link manager cannot handle it, a link whose first path segment
              // is "redirect" is still consumed without navigating, while any other path loads
              // normally.
              final String uriParam = uri.getQueryParameter(URI_PARAM_URI);
              if (StringUtil.length(uriParam) > 0) {
                final Uri strRedirUri = Uri.parse(String.format("%1$s://%2$s", URI_SCHEME_APPLICATION, uriParam));
                if (CBDeepLinkManager.getInstance().canHandle(strRedirUri)) {
                  onHandleApplicationUri(strRedirUri);
                  handled = true;
                } else {
                  final List<String> segments = uri.getPathSegments();
                  if (segments != null && segments.size() > 0) {
                    final String segment = segments.get(0);
                    if (SafeComparator.STRING.compare(segment, URI_PATH_SEGMENT_REDIRECT) == 0) {
                      handled = true;
                    }
                  }
                }
              }
            } else if (SafeComparator.STRING.compare(domain, URI_DOMAIN_BNC_LT) == 0) {
              // getQuery returns the decoded query; each "&"-separated pair is tested by prefix
              // and the first match wins, e.g. "$deeplink_path=item/42&x=1" yields the path
              // "item/42". Links without a matching pair load in the WebView.
              final String query = uri.getQuery();
              if (query != null) {
                final String[] params = query.split("&");
                final int paramsCount = ArrayUtil.length(params);
                for (int i=0; i<paramsCount; i++) {
                  final String param = params[i];
                  if (param.startsWith(URI_PARAM_DEEPLINK_PATH)) {
                    // skip the parameter name and the following '='
                    final String deepLinkPath = param.substring(URI_PARAM_DEEPLINK_PATH.length() + 1);
                    final Uri strRedirUri = Uri.parse(String.format("%1$s://%2$s", CBDeepLink.APPLICATION_SCHEME, deepLinkPath));
                    onHandleApplicationUri(strRedirUri);
                    handled = true;
                    break;
                  }
                }
              }
            }
          }
        } else if (SafeComparator.STRING.compare(scheme, URI_SCHEME_APPLICATION) == 0) {
          // App-scheme and tel links are always consumed; any other scheme is consumed only when
          // an external activity accepts it.
          onHandleApplicationUri(uri);
          handled = true;
        } else if (SafeComparator.STRING.compare(scheme, URI_SCHEME_TEL) == 0) {
          onHandleTelephoneUri(uri);
          handled = true;
        } else {
          handled = onHandleUnknownUri(strUri);
        }
      }
    }
    
    return handled;
  }
  
  /**
   * Branded-content deep links are resolved inside this fragment by loading content, and every
   * other host goes to the deep link manager together with the hosting activity.
   */
  private final void onHandleApplicationUri(final Uri uri) {
    final CBDeepLink deepLink = new CBDeepLink(uri);
    final CBDeepLink.Host host = deepLink.getHost();
    switch (host) {
    
      case BRANDED_CONTENT:
        onHandleBrandedContentUri(uri);
        break;

      default:
        CBDeepLinkManager.getInstance().handle(getActivity(), uri);
        break;
    }
  }
  
  private final void onHandleBrandedContentUri(final Uri uri) {
    // The branded content id is the first path segment, e.g. a path "/abc/def" gives "abc"; with
    // no segment, or an empty one, nothing is loaded.
    final List<String> segments = uri.getPathSegments();
    
    String brandedContentId = null;
    if (segments != null && segments.size() > 0) {
      brandedContentId = segments.get(0);
    }
    
    if (StringUtil.length(brandedContentId) > 0) {
      loadBrandedContent(brandedContentId);
    }
  }
  
  private final void onHandleTelephoneUri(final Uri uri) {
    try {
      // ACTION_DIAL opens the dialer with the number filled in rather than placing a call; if no
      // activity can take it the failure is only logged.
      final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
      startActivity(intent);
    } catch (final ActivityNotFoundException e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }
  }
  
  /**
   * Returns true only when an activity accepted ACTION_VIEW for the URI; false makes the WebView
   * try to load the link itself.
   */
  private final boolean onHandleUnknownUri(final String strUri) {
    try {
      final Uri uri = Uri.parse(strUri);
      final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      startActivity(intent);
      return true;
    } catch (final ActivityNotFoundException e) {
      Log.e(LOG_TAG, e.getMessage(), e);
    }
    
    return false;
  }
  
  private final void onPageTitleReceived(final String title) {
    mTitleCloseButton.setText(title);
  }
  
  private final void onLoadProgressChanged(final int progress) {
    // The bar is hidden at 100 and shown again when a later load reports less than 100.
    if (progress < 100) {
      if (View.GONE == mProgressBar.getVisibility()) {
        mProgressBar.setVisibility(View.VISIBLE);
      }
      
      mProgressBar.setProgress(progress);
    } else {
      mProgressBar.setVisibility(View.GONE);
    }
  }
  
  private final void onPageLoadStarted(final String url, final Bitmap favicon) {
    // Forwarded to the controller only; the fragment itself does nothing on page start or finish.
    if (mController != null) mController.onPageLoadStarted(url, favicon);
  }
  
  private final void onPageLoadFinished(final String url) {
    if (mController != null) mController.onPageLoadFinished(url);
  }
  
  //--------------------------------------------------------------------------
  // ---- menu actions
  //--------------------------------------------------------------------------
  
  private final void onMenuButtonPressed() {
    // A press while the popup is showing does nothing; the dismiss listener below clears the field
    // so the menu can open again.
    if (mMenuPopupWindow == null) {
      final Resources resources = getResources();
      final DisplayMetrics metrics = resources.getDisplayMetrics();

      // Back and forward states are captured when the popup opens and stay fixed while it is
      // showing.
      final boolean canGoBack = mWebView.canGoBack();
      mBackImageMenuButton.setEnabled(canGoBack);
      mBackImageMenuButton.setImageDrawable(canGoBack ? CompatUtils.Resources.getDrawable(resources, R.drawable.icon_arrow_right_blue) : CompatUtils.Resources.getDrawable(resources, R.drawable.icon_arrow_right_gray));

      final boolean canGoForward = mWebView.canGoForward();
      mForwardImageMenuButton.setEnabled(canGoForward);
      mForwardImageMenuButton.setImageDrawable(canGoForward ? CompatUtils.Resources.getDrawable(resources, R.drawable.icon_arrow_right_blue) : CompatUtils.Resources.getDrawable(resources, R.drawable.icon_arrow_right_gray));
      
      mMenuPopupWindow = new PopupWindow(mMenuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      // The transparent background together with outside touchability lets taps outside the popup
      // dismiss it.
      mMenuPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
      mMenuPopupWindow.setOutsideTouchable(true);
      mMenuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
        @Override
        public final void onDismiss() {
          mMenuPopupWindow = null;
        }
      });
      // Offsets are converted from dp to pixels, e.g. 3dp at density 2.0 drops the popup 6px below
      // the menu button, with no horizontal shift.
      mMenuPopupWindow.showAsDropDown(mMenuButton, (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, metrics), (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, metrics));
    }
  }
  
  private final void onBackButtonPressed() {
    // Rechecked here, so a press is a no-op when the history has no earlier entry.
    if (mWebView.canGoBack()) mWebView.goBack();
  }

  private final void onForwardButtonPressed() {
    if (mWebView.canGoForward()) mWebView.goForward();
  }
  
  /**
   * Browsers are resolved with a fixed https probe URI rather than the current page, so the
   * candidate list depends on which apps handle web links, not on the page URL.
   */
  private final void onOpenInBrowserButtonPressed() {
    final Activity activity = getActivity();
    
    final Intent openWithIntent = new Intent(Intent.ACTION_VIEW);
    openWithIntent.setData(Uri.parse("https://www.example.com"));

    final PackageManager pkgManager = activity.getPackageManager();
    
    List<ResolveInfo> resolveInfos = pkgManager.queryIntentActivities(openWithIntent, PackageManager.MATCH_ALL);
    
    if (resolveInfos != null) {
      final String packageName = activity.getPackageName();
      for (final Iterator<ResolveInfo> i = resolveInfos.iterator(); i.hasNext(); ) {
        final ResolveInfo info = i.next();
        // Entries from this app are removed, so this app cannot be picked as the single external
        // browser.
        if (packageName.equals(info.activityInfo.applicationInfo.packageName)) i.remove();
      }
      
      // When exactly one app remains it receives the current page directly; no apps, several apps
      // or a null list lead to the chooser instead.
      if (resolveInfos.size() == 1) {
        openWithIntent.setData(Uri.parse(mWebView.getUrl()));
        openWithIntent.setPackage(resolveInfos.get(0).activityInfo.applicationInfo.packageName);
        startActivity(openWithIntent);
        return;
      }
    }
    
    final ChooserDialogFragment chooser = new ChooserDialogFragment();
    
    // The chooser is queried with the probe intent, and the chosen app gets a new ACTION_VIEW
    // intent for the URL that is current when the choice is made.
    chooser.setQueryIntent(openWithIntent);
    chooser.setIgnoreSelf(true);
    chooser.setTitle(getString(R.string.KOpenWith));
    chooser.setCancelButton(getString(R.string.KCancel));
    chooser.setOnChoiceListener(new ChooserDialogFragment.OnChoiceListener() {
      @Override
      public final void onChoice(final ApplicationInfo appInfo) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mWebView.getUrl()));
        intent.setPackage(appInfo.packageName);
        startActivity(intent);
      }
    });
    chooser.show(getFragmentManager(), null);
  }
  
  private final void onShareButtonPressed() {
    // Nothing is shown while the WebView has no URL.
    final String shareUrl = mWebView.getUrl();
    if (StringUtil.length(shareUrl) > 0) {
      final Intent startingIntent = new Intent(android.content.Intent.ACTION_SEND);
      // The dialog receives this intent; the intent actually started is built again in
      // onShareTargetSelected with the chosen component.
      startingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl + " ");
      startingIntent.setType("text/plain");
      
      final ShareDialogFragment shareDialog = new ShareDialogFragment();
      shareDialog.setShareIntent(startingIntent);
      shareDialog.setOnShareListener(new ShareDialogFragment.OnShareListener() {
        @Override
        public final void onShareTargetSelected(final ShareDialogFragment.CBShareTarget target) {
          CBWebBrowserFragment.this.onShareTargetSelected(target);
        }
      });
      shareDialog.show(getFragmentManager(), null);
    }
  }
  
  private final void onShareTargetSelected(final ShareDialogFragment.CBShareTarget shareTarget) {
    final String packageName = shareTarget.getPackageName();
    final String activityName = shareTarget.getActivityName();
    
    // A target missing its package or activity name is ignored, with nothing logged or shared.
    if (StringUtil.length(packageName) > 0 && StringUtil.length(activityName) > 0) {
      if (mShareEvent != null) {
        // The logged event is built from the JSON form of mShareEvent and gets the channel set to
        // the chosen package name; without a template event nothing is logged but the share still
        // happens.
        final CBEvent event = new CBEvent(mShareEvent.toJSONObject());
        
        CBUnstructuredEventData unstructuredData = event.getUnstructuredData();
        if (unstructuredData == null) {
          unstructuredData = new CBUnstructuredEventData();
          event.setUnstructuredData(unstructuredData);
        }
        unstructuredData.put(EVENT_PROPERTY_CHANNEL, packageName);

        CBLogger.getInstance().log(event);
      }
      
      final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
      // Naming the component sends the intent straight to the chosen activity; while
      // CBApplication.IS_TESTING is true the intent is built but not started.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      intent.putExtra(android.content.Intent.EXTRA_TEXT, mWebView.getUrl() + " ");
      intent.setType("text/plain");
      intent.setComponent(new ComponentName(packageName, activityName));
      try {
        if (CBApplication.IS_TESTING == false) startActivity(intent);
      } catch (final ActivityNotFoundException e) {
        Log.e(LOG_TAG, e.getMessage(), e);
      }
    }
  }
  
  /**
   * Closing is left to the controller; without one both close buttons do nothing.
   */
  private final void onCloseButtonPressed() {
    if (mController != null) mController.onClose();
  }
  
  //--------------------------------------------------------------------------
  // ---- public
  //--------------------------------------------------------------------------
  
  public final void setController(final Controller controller) {
    // Unbinds the old controller first so only the current one points at this fragment; passing
    // null just detaches.
    if (mController != null) mController.setWebBrowserFragment(null);
    mController = controller;
    if (mController != null) mController.setWebBrowserFragment(this);
  }
  
  public final void setShareEnabled(final boolean enabled) {
    mShareEnabled = enabled;
    
    // If the view already exists the change is applied at once, otherwise onCreateView applies it
    // later.
    if (mMenuView != null) {
      final View shareContainer = mMenuView.findViewById(R.id.container_button_share);
      shareContainer.setVisibility(mShareEnabled ? View.VISIBLE : View.GONE);
    }
  }
  
  public final void setShareEvent(final CBEvent event) {
    mShareEvent = event;
  }
  
  //--------------------------------------------------------------------------
  // ---- branded content
  //--------------------------------------------------------------------------
  
  private final void loadBrandedContent(final String identifier) {
    // Starts the branded-content loader; onCreateLoader shows progress and builds the loader from
    // these params.
    final CBGetBrandedContentParams params = new CBGetBrandedContentParams();
    params.setBrandedContentId(identifier);
    
    final Bundle args = new Bundle();
    args.putParcelable(EXTRA_GET_BRANDED_CONTENT_PARAMS, params);
    
    getLoaderManager().initLoader(CBGetBrandedContentLoader.LOADER_ID, args, this);
  }
  
  private final void onLoadBrandedContentFinished(final CBApiLoadResult<String> result) {
    final HttpResponse<String> httpResponse = result.getResult();
    
    // Success needs HTTP 200 and a non-empty body, which is loaded as a URL; a 200 with an empty
    // body does nothing.
    if (httpResponse != null && httpResponse.getCode() == 200) {
      final String url = httpResponse.getObject();
      if (StringUtil.length(url) > 0) onBrandedContentLoaded(url);
    } else {
      // Any other outcome shows a toast with the first error message parsed from a JSON error
      // body; a null response, an empty body, a parse failure or an empty error list falls back to
      // the generic loading-error string.
      final byte [] responseData = httpResponse != null ? httpResponse.getData() : null;
      final String strResponseBody = responseData != null && responseData.length > 0 ? new String(responseData) : null;
      ResponseError.Error [] errors = null;
      try {
        final JSONObject jsonBody = strResponseBody != null ? new JSONObject(strResponseBody) : null;
        final ResponseError responseError = jsonBody != null ? new ResponseError(jsonBody) : null;
        errors = responseError != null ? responseError.getErrors() : null;
      } catch (final Throwable t) {
        Log.e(LOG_TAG, t.getMessage(), t);
      }
      String errorMsg = errors == null ? null : errors.length > 0 ? errors[0].getMessage() : null;
      if (errorMsg == null) errorMsg = getString(R.string.KErrLoadingWebsite);
      
      Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_LONG).show();
    }
  }
  
  private final void onBrandedContentLoaded(final String url) {
    // Goes back through loadUri, so the returned URL follows the same scheme rules, app-scheme
    // deep links included.
    loadUri(url);
  }
  
  //--------------------------------------------------------------------------
  // ---- inner classes
  //--------------------------------------------------------------------------
  
  public static class Controller {
    /**
     * Base callback class whose protected hooks subclasses override; its public navigation methods
     * reach into the bound fragment's WebView, so setController must have been called and the
     * fragment's view created first.
     */
    private CBWebBrowserFragment mWebBrowserFragment;
    
    /**
     * Private, but reachable from the enclosing fragment, so binding goes through setController.
     */
    final private void setWebBrowserFragment(final CBWebBrowserFragment browser) {
      mWebBrowserFragment = browser;
    }
    
    public final void loadUri(final String uri) {
      mWebBrowserFragment.loadUri(uri);
    }
    
    public final boolean canGoBack() {
      return mWebBrowserFragment.mWebView.canGoBack();
    }

    public final boolean canGoForward() {
      return mWebBrowserFragment.mWebView.canGoForward();
    }
    
    public final void goBack() {
      mWebBrowserFragment.mWebView.goBack();
    }

    public final void goForward() {
      mWebBrowserFragment.mWebView.goForward();
    }
    
    protected void onPageLoadStarted(final String url, final Bitmap favicon) {
    }
    
    protected void onPageLoadFinished(final String url) {
    }
    
    protected void onLoadProgressChanged(int progress) {
    }
    
    /**
     * Returning true consumes the link before the fragment's own routing runs.
     */
    protected boolean onOverrideUrlLoading(final String url) {
      return false;
    }
    
    protected void onClose() {
    }
  }
  
  /**
   * Forwards page start, page finish and link overrides to the fragment's private handlers.
   */
  public class WebClient extends WebViewClient {
    
    @Override
    public final void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
      onPageLoadStarted(url, favicon);
    }
    
    @Override
    public final void onPageFinished(final WebView view, final String url) {
      onPageLoadFinished(url);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      return onOverrideUrlLoading(url);
    }
  }
  
  /**
   * Feeds load progress to the fragment's progress bar and the page title to the title button.
   */
  public class ChromeClient extends WebChromeClient {
    
    @Override
    public final void onProgressChanged(final WebView view, final int newProgress) {
      onLoadProgressChanged(newProgress);
    }
    
    @Override
    public final void onReceivedTitle(WebView view, String title) {
      onPageTitleReceived(title);
    }
    
  }
}
