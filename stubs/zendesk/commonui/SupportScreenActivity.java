// Stand-in for Zendesk's support screens (Zendesk support is not served by the registry, and its
// help center and tickets live on Zendesk's servers): a plain screen built in code with a title
// and a text, which the help center, contact and request list stand-ins fill in.
package zendesk.commonui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class SupportScreenActivity extends Activity {

    protected abstract String getScreenTitle();

    protected abstract String getScreenText();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        final TextView title = new TextView(this);
        title.setText(getScreenTitle());
        title.setTextSize(22);
        content.addView(title);
        final TextView text = new TextView(this);
        text.setText(getScreenText());
        text.setPadding(0, padding, 0, 0);
        content.addView(text);
        setTitle(getScreenTitle());
        setContentView(content);
    }

    /** Starts the intent, in a new task when the context is not an activity. */
    public static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
