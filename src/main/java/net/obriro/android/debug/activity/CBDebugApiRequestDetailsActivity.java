/*
 * Shows one logged API call as a single styled block of text and lets the user copy or share it.
 * onCreate takes the CBDebugApiRequestData from the launching Intent on first creation, or from
 * the saved Bundle after recreation, then builds the two title bar buttons and finds the text
 * view. onPostCreate then calls setup, which renders the timestamp, method badge, request, status
 * badge, headers and bodies into one SpannableStringBuilder. The copy and share handlers read back
 * whatever setup put into the text view, so they depend on setup having already run.
 */
package net.obriro.android.debug.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Map;

import net.obriro.android.R;
import net.obriro.android.activity.CBBaseActivity;
import net.obriro.android.debug.data.CBDebugApiRequestData;
import net.obriro.android.util.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public final class CBDebugApiRequestDetailsActivity extends CBBaseActivity {

    /**
     * The same key names the Intent extra the caller supplies and the Bundle entry written in
     * onSaveInstanceState, so onCreate reads either source with one name.
     */
    public static final String EXTRA_REQUEST_DATA = "REQUEST_DATA";

    // ---------------------------------------------------------------------------------------------
    // MARK: - Private variables
    // ---------------------------------------------------------------------------------------------

    private CBDebugApiRequestData mRequestData;
    private TextView mRequestDataTextView;

    /**
     * Both title bar buttons are inflated from the same layout, so this listener tells them apart
     * only by the ids onCreate assigns with setId.
     */
    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(final View v) {
            final int vid = v.getId();
            if ( vid == R.id.button_copy ) {
                onCopyButtonClicked();
            } else if ( vid == R.id.button_share ) {
                onShareButtonClicked();
            }
        }
    };

    // ---------------------------------------------------------------------------------------------
    // MARK: - Activity lifecycle
    // ---------------------------------------------------------------------------------------------

    @Override
    protected final void onCreate( final Bundle savedInstanceState ) {


        // Must call through to super method
        super.onCreate( savedInstanceState );

        final Intent intent = getIntent();

        // A null Bundle means first creation, so the record must come from the Intent; after
        // recreation the copy stored by onSaveInstanceState is used instead.
        if ( savedInstanceState == null ) {
            mRequestData = intent.getParcelableExtra( EXTRA_REQUEST_DATA );
            if ( mRequestData == null ) {
                Log.w( LOG_TAG, String.format( "Missing extra %1$s", EXTRA_REQUEST_DATA ) );
                // Without a record there is nothing to render, so the activity closes, and the
                // return skips the layout and button setup.
                finish();
                return;
            }
        } else {
            mRequestData = savedInstanceState.getParcelable( EXTRA_REQUEST_DATA );
        }

        setContentView( R.layout.activity_debug_api_request_details );

        final Button copyButton = (Button) getLayoutInflater().inflate( R.layout.view_title_bar_text_button, null );
        // The id must be set here because mClickListener dispatches on it, and the inflated layout
        // is shared with the share button.
        copyButton.setId( R.id.button_copy );
        copyButton.setText( R.string.KCopy );
        copyButton.setOnClickListener( mClickListener );
        addTitleViewRight( copyButton );

        final Button shareButton = (Button) getLayoutInflater().inflate( R.layout.view_title_bar_text_button, null );
        shareButton.setId( R.id.button_share );
        shareButton.setText( R.string.KShare );
        shareButton.setOnClickListener( mClickListener );
        addTitleViewLeft( shareButton );

        mRequestDataTextView = (TextView) findViewById( R.id.text );

    }

    @Override
    protected final void onPostCreate( final Bundle savedInstanceState ) {
        super.onPostCreate( savedInstanceState );
        // setup runs here rather than in onCreate, after onCreate has assigned both mRequestData
        // and mRequestDataTextView, which setup reads.
        setup();
    }

    @Override
    protected final void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );
        // Stores the record under the same key so a recreated activity can rebuild without the
        // Intent.
        outState.putParcelable( EXTRA_REQUEST_DATA, mRequestData );
    }

    // ---------------------------------------------------------------------------------------------
    // MARK: - Private methods
    // ---------------------------------------------------------------------------------------------

    private final void setup() {

        // Date/time
        final DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
        // Each section appends to this one builder in a fixed order, and every span is set against
        // offsets taken from the builder's length, so each earlier append shifts where later
        // sections start.
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append( sdf.format( mRequestData.getTimestamp() ) );
        sb.append( "\n\n" );

        // Request type
        String s = String.format( "\u00a0%1$s\u00a0", mRequestData.getMethod() );
        // Each span covers exactly the appended text: start is the length before the append and
        // end adds the string's length. For example, if the date plus "\n\n" is 22 chars and the
        // method is GET, the padded badge spans 22 to 27, its non-breaking spaces widening the
        // background by one character on each side.
        int start, end;
        start = sb.length();
        end = start + s.length();
        sb.append( s );
        sb.setSpan( new StyleSpan( Typeface.BOLD ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        sb.setSpan( new BackgroundColorSpan( 0xff656565 ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        sb.setSpan( new ForegroundColorSpan( 0xffffffff ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        sb.append( "\n" );

        // Request
        s = String.format( "%1$s", mRequestData.getRequest() );
        // "%1$s" turns a null request into the text "null", so this section always appears, even
        // when there is no request string.
        start = sb.length();
        end = start + s.length();
        sb.append( s );
        sb.setSpan( new TypefaceSpan( "monospace" ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        sb.setSpan( new BackgroundColorSpan( 0xffffffff ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        sb.setSpan( new ForegroundColorSpan( 0xff000000 ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        sb.append( "\n\n" );

        // Response code
        final int responseCode = mRequestData.getResponseCode();
        s = String.format( "\u00a0%1$d\u00a0", responseCode );
        start = sb.length();
        end = start + s.length();
        int bg;
        // Integer division keeps only the hundreds digit: 201 gives 2, 404 and 503 share one
        // colour, and 0, any 1xx or any negative code fall to the default.
        switch ( responseCode / 100 ) {
            case 2:
                bg = 0xff7ac15d;
                break;
            case 3:
                bg = 0xffa62063;
                break;
            case 4:
            case 5:
                bg = 0xfffc0d1b;
                break;
            default:
                bg = 0xff656565;
                break;
        }

        sb.append( s );
        sb.setSpan( new StyleSpan( Typeface.BOLD ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        sb.setSpan( new BackgroundColorSpan( bg ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        sb.setSpan( new ForegroundColorSpan( 0xffffffff ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );

        sb.append( "\n\n" );

        // Request headers
        Map<String, String> map = mRequestData.getRequestHeaders();
        // A null or empty map omits the whole section, title included.
        if ( map != null && map.size() > 0 ) {
            sb.append( "Request Headers:\n" );
            for ( Map.Entry<String, String> entry : map.entrySet() ) {
                // sstart is taken before the leading newline, so the bold span covers "\nKey: "
                // while the monospace and black spans cover the whole "\nKey: value".
                final int sstart = sb.length();
                sb.append( String.format( "\n%1$s: ", entry.getKey() ) );
                final int eend = sb.length();
                sb.setSpan( new StyleSpan( Typeface.BOLD ), sstart, eend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                sb.append( entry.getValue() );
                final int ssstart = sb.length();
                sb.setSpan( new TypefaceSpan( "monospace" ), sstart, ssstart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                sb.setSpan( new ForegroundColorSpan( 0xff000000), sstart, ssstart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
            sb.append( "\n\n" );
        }

        // Request body
        final String requestBody = mRequestData.getRequestBody();
        // The body section, with its title, appears only when StringUtil.length reports a positive
        // length.
        if ( StringUtil.length( requestBody ) > 0 ) {
            sb.append( "Request body:\n\n" );
            String mt = null;
            // Content-Type is looked up with the exact key and compared to the exact value
            // "application/json". A value with parameters, such as "application/json;
            // charset=utf-8", does not match, and the body is shown as sent.
            if ( map != null ) {
                mt = map.get( "Content-Type" );
            }
            final int sstart = sb.length();
            if ( "application/json".equals( mt ) ) {
                try {
                    // JSONObject accepts only a top-level object, so an array or invalid JSON
                    // throws and falls back to the raw text; valid objects are re-indented two
                    // spaces per level.
                    final JSONObject jo = new JSONObject( requestBody );
                    sb.append( jo.toString( 2 ) );
                } catch ( final JSONException e ) {
                    sb.append( requestBody );
                }
            } else {
                sb.append( requestBody );
            }
            final int eend = sb.length();
            sb.setSpan( new TypefaceSpan( "monospace" ), sstart, eend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            sb.setSpan( new ForegroundColorSpan( 0xff000000), sstart, eend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            sb.append( "\n\n" );
        }

        // Response header
        map = mRequestData.getResponseHeaders();
        if ( map != null && map.size() > 0 ) {
            sb.append( "Response Headers:\n" );
            for ( Map.Entry<String, String> entry : map.entrySet() ) {
                final int sstart = sb.length();
                sb.append( String.format( "\n%1$s: ", entry.getKey() ) );
                final int eend = sb.length();
                sb.setSpan( new StyleSpan( Typeface.BOLD ), sstart, eend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                sb.append( entry.getValue() );
                final int ssstart = sb.length();
                sb.setSpan( new TypefaceSpan( "monospace" ), sstart, ssstart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                sb.setSpan( new ForegroundColorSpan( 0xff000000), sstart, ssstart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
            sb.append( "\n\n" );
        }

        // Response body
        final String responseData = mRequestData.getResponseData();
        if ( StringUtil.length( responseData ) > 0 ) {
            sb.append( "Response body:\n\n" );
            String mt = null;
            // With null response headers, mt stays null and the body is appended unchanged.
            if ( map != null ) {
                mt = map.get( "Content-Type" );
            }
            final int sstart = sb.length();
            if ( "application/json".equals( mt ) ) {
                try {
                    final JSONObject jo = new JSONObject( responseData );
                    sb.append( jo.toString( 2 ) );
                } catch ( final JSONException e ) {
                    sb.append( responseData );
                }
            } else {
                sb.append( responseData );
            }
            final int eend = sb.length();
            sb.setSpan( new TypefaceSpan( "monospace" ), sstart, eend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            sb.setSpan( new ForegroundColorSpan( 0xff000000), sstart, eend, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            sb.append( "\n\n" );
        }

        // Setting the spanned builder keeps all styling; copy and share later read this same text
        // back from the view.
        mRequestDataTextView.setText( sb );

    }

    private final void onShareButtonClicked() {

        final Intent shareIntent = new Intent();
        shareIntent.setAction( Intent.ACTION_SEND );
        // Sends the rendered text of the view as EXTRA_TEXT with type text/plain through a chooser
        // titled with the share string, so the user picks the target each time.
        shareIntent.putExtra( Intent.EXTRA_TEXT, mRequestDataTextView.getText() );
        shareIntent.setType( "text/plain" );
        startActivity( Intent.createChooser( shareIntent, getResources().getText( R.string.KShare ) ) );

    }

    private final void onCopyButtonClicked() {

        final ClipboardManager clipboard = (ClipboardManager) getSystemService( Context.CLIPBOARD_SERVICE );
        // A plain-text clip with a null label holds the rendered text; the toast is the only
        // confirmation shown.
        final ClipData clip = ClipData.newPlainText( null, mRequestDataTextView.getText() );
        clipboard.setPrimaryClip( clip );
        Toast.makeText( this, getString( R.string.KCopiedToClipboard ), Toast.LENGTH_SHORT ).show();

    }

}
