/*
 * Receives a link intent, dispatches it by scheme in onResume, and finishes on every path. Web
 * links on obriro.com or its subdomains turn their uri query parameter into an application-scheme
 * link for the deep link manager, and fall back to opening the web link in the in-app browser.
 * Application-scheme links go straight to the deep link manager. Other domains and schemes are
 * only logged as not handled.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import net.obriro.android.deeplink.CBDeepLink;
import net.obriro.android.deeplink.CBDeepLinkManager;
import net.obriro.android.log.CBLogger;
import net.obriro.android.log.event.CBEvent;
import net.obriro.android.log.event.CBUnstructuredEventData;
import net.obriro.sdk.model.EventType;

public final class CBAppLinksActivity extends CBBaseActivity {
	
	// Constants
	
	private static final String	DOMAIN_OBRIRO_COM				= "obriro.com";

	private static final String	PARAM_URI							= "uri";
	
	private static final String	SCHEME_HTTP							= "http";
	private static final String	SCHEME_HTTPS						= "https";
	private static final String SCHEME_APPLICATION					= CBDeepLink.APPLICATION_SCHEME;
	
	// Constants - event properties
	
	private static final String	EVENT_PROPERTY_HANDLED_LINK			= "handled_link";
	private static final String EVENT_PROPERTY_ORIGINAL_LINK		= "original_link";
	
	// Fields - state
	
	private Uri					mUri;
	
	// Lifecycle
	
	@Override
	protected final void onResume() {
		super.onResume();
		
		Intent intent = getIntent();
		
		// mUri keeps the link as received so logged events can report it next to the link actually
		// handled.
		mUri = intent.getData();
		String scheme	= (mUri != null) ? mUri.getScheme() : null;

		// A missing or empty scheme skips dispatching and simply finishes.
		if ((scheme != null) && (scheme.length() > 0)) {
			boolean	handled	= false;
			
			if (scheme.equalsIgnoreCase(SCHEME_HTTP) || scheme.equalsIgnoreCase(SCHEME_HTTPS)) {
				final String host = mUri.getHost();
				if ((host != null) && (host.length() > 0)) {
					// Lowercased so matching ignores case; the required dot means shop.obriro.com
					// matches while notobriro.com does not.
					final String domain = host.toLowerCase();
					// Only the domain itself or its subdomains count as ours
					if (domain.equals(DOMAIN_OBRIRO_COM) || domain.endsWith("." + DOMAIN_OBRIRO_COM)) {
						handled = handleObriRoDomainUri(mUri);
					} else {
						handled = handleUnknownDomainUri(mUri);
					}
				}
			} else if (scheme.equalsIgnoreCase(SCHEME_APPLICATION)) {
				handled = handleApplicationUri(mUri);
			}
			
			// Only a warning is logged; the activity finishes either way.
			if (!handled) {
				Log.w(LOG_TAG, String.format("Did not handle Uri '%1$s'", mUri.toString()));
			}
		}
		
		// Finishing here means this activity never stays on screen.
		finish();
	}
	
	// Private helpers
	
	private final boolean handleApplicationUri(Uri uri) {
		boolean handled = false;
		
		CBDeepLinkManager deepLinkManager = CBDeepLinkManager.getInstance();
		
		// When the manager cannot handle the link, false is returned and no event is logged.
		if (deepLinkManager.canHandle(uri)) {
			deepLinkManager.handle(this, uri);
			handled = true;
		} else {
			return handled;
		}
		
		CBLogger logger = CBLogger.getInstance();
		// For obriro.com links the original and handled links differ: the web link and the
		// application-scheme link built from it.
		logger.log(new CBEvent(EventType.HANDLE_APPLICATION_LINK).setUnstructuredData(new CBUnstructuredEventData()
				.put(EVENT_PROPERTY_ORIGINAL_LINK, mUri.toString())
				.put(EVENT_PROPERTY_HANDLED_LINK, uri.toString())));
		
		return handled;
	}
	
	private final boolean handleObriRoDomainUri(Uri uri) {
		boolean handled = false;

		String path = uri.getQueryParameter(PARAM_URI);
		// without the parameter the web page itself is opened
		if ((path != null) && (path.length() > 0)) {
			// Example: a web link with uri=location/42 becomes the application scheme followed by
			// ://location/42.
			String applicationUriString = String.format("%1$s://%2$s", SCHEME_APPLICATION, path);
			Uri applicationUri = Uri.parse(applicationUriString);
			
			handled = handleApplicationUri(applicationUri);
		}
		
		// Fallback when the parameter is absent or its link cannot be handled, so this method
		// returns true on every path.
		if (!handled) {
			CBLogger logger = CBLogger.getInstance();
			logger.log(new CBEvent(EventType.HANDLE_APPLICATION_LINK).setUnstructuredData(new CBUnstructuredEventData()
					.put(EVENT_PROPERTY_ORIGINAL_LINK, mUri.toString())
					.put(EVENT_PROPERTY_HANDLED_LINK, uri.toString())));
			
			Intent intent = new Intent(this, CBWebBrowserActivity.class);
			intent.putExtra("URI", uri.toString());	
			startActivity(intent);
			
			handled = true;
		}

		return handled;
	}
	
	/**
	 * Always returns false, so links to other domains are only logged as not handled.
	 */
	private final boolean handleUnknownDomainUri(Uri uri) {
		// links to other domains are not handled

		boolean handled = false;
		
		return handled;
	}
	
}
