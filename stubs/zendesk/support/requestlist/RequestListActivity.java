// Stand-in for Zendesk support's request list screen (Zendesk support is not served by the
// registry, and tickets are kept on Zendesk's servers): a plain screen built in code.
package zendesk.support.requestlist;

import android.content.Context;
import android.content.Intent;

import zendesk.commonui.SupportScreenActivity;

public final class RequestListActivity extends SupportScreenActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        public void show(Context context) {
            start(context, new Intent(context, RequestListActivity.class));
        }
    }

    @Override
    protected String getScreenTitle() {
        return "My requests";
    }

    @Override
    protected String getScreenText() {
        return "Support requests are kept by the support service, which this build does not reach.";
    }
}
