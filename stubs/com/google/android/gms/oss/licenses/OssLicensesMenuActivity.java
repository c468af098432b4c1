// Stand-in for play-services-oss-licenses (no version is served by the registry): shows the
// open-source libraries this app is built with, on a plain screen built in code.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class OssLicensesMenuActivity extends Activity {

    /**
     * A fixed list shown as plain text, unlike the library's activity, which lists the licenses
     * its Gradle plugin collects from the build's dependencies and opens each one's full text on
     * tap.
     */
    private static final String[][] LIBRARIES = {
        {"AndroidX (appcompat, fragment, recyclerview, work and others)", "Apache License 2.0"},
        {"Material Components for Android", "Apache License 2.0"},
        {"Picasso", "Apache License 2.0"},
        {"ZXing core", "Apache License 2.0"},
        {"Lottie", "Apache License 2.0"},
        {"SmoothProgressBar", "Apache License 2.0"},
        {"card.io", "MIT License"},
        {"AWS SDK for Android (Cognito)", "Apache License 2.0"},
        {"Branch SDK", "MIT License"},
        {"Apache Commons Codec", "Apache License 2.0"},
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        final TextView title = new TextView(this);
        title.setText("Open source licenses");
        title.setTextSize(22);
        content.addView(title);
        final StringBuilder text = new StringBuilder();
        for (String[] library : LIBRARIES) {
            text.append(library[0]).append('\n').append(library[1]).append("\n\n");
        }
        final TextView body = new TextView(this);
        body.setText(text.toString().trim());
        body.setPadding(0, padding, 0, 0);
        content.addView(body);
        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(content);
        setTitle(title.getText());
        setContentView(scrollView);
    }
}
