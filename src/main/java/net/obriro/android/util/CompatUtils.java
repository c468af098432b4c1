/*
 * Wraps HtmlCompat and ResourcesCompat in static nested classes that fix the arguments callers
 * would otherwise repeat. HTML is always parsed in legacy mode, and colors and drawables are
 * always looked up with a null theme.
 */
package net.obriro.android.util;

import android.graphics.drawable.Drawable;
import android.text.Spanned;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

/**
 * Calls whose platform form changed between API levels, in one form for all of them.
 */
public final class CompatUtils {

    /**
     * No instances; only the nested classes' static methods are used.
     */
    private CompatUtils() {}

    public static final class Html {

        private Html() {}

        public static final Spanned fromHtml(String source) {
            // FROM_HTML_MODE_LEGACY separates block-level elements with blank lines.
            return HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY);
        }

        public static final Spanned fromHtml(String source, android.text.Html.ImageGetter imageGetter, android.text.Html.TagHandler tagHandler) {
            return HtmlCompat.fromHtml(source, HtmlCompat.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler);
        }
    }

    public static final class Resources {

        /**
         * No resource: 0, which aapt never assigns.
         */
        public static final int ID_NULL = ResourcesCompat.ID_NULL;

        private Resources() {}

        public static final int getColor(android.content.res.Resources resources, int id) {
            // A null theme means any theme-dependent values are resolved without a theme.
            return ResourcesCompat.getColor(resources, id, null);
        }

        public static final Drawable getDrawable(android.content.res.Resources resources, int id) {
            return ResourcesCompat.getDrawable(resources, id, null);
        }
    }
}
