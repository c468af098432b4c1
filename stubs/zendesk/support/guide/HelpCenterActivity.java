// Stand-in for Zendesk support's help center screen (Zendesk support is not served by the
// registry, and the articles live on Zendesk's servers): a plain screen built in code.
package zendesk.support.guide;

import android.content.Context;
import android.content.Intent;

import zendesk.commonui.SupportScreenActivity;

public final class HelpCenterActivity extends SupportScreenActivity {

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {

        /** The plain screen lists no categories, so there is nothing to collapse. */
        public Builder withCategoriesCollapsed(boolean collapsed) {
            return this;
        }

        public void show(Context context) {
            start(context, new Intent(context, HelpCenterActivity.class));
        }
    }

    @Override
    protected String getScreenTitle() {
        return "Help Center";
    }

    @Override
    protected String getScreenText() {
        return "Help articles are kept by the support service, which this build does not reach.";
    }
}
