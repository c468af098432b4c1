package net.calrebex.android.http.parameter;

/**
 * One name/value pair of a query string or form body. The value is sent as given; a null value
 * leaves the pair out.
 */
public class HttpParameter {

    public final String name;

    public final String value;

    public HttpParameter(final String name, final String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Joins the parameters as "name=value" pairs separated by "&", skipping null values. Gives an
     * empty string when nothing is left.
     */
    public static String buildUriQuery(final HttpParameter[] parameters) {
        final StringBuilder builder = new StringBuilder();
        if (parameters != null) {
            for (final HttpParameter parameter : parameters) {
                if (parameter != null && parameter.value != null) {
                    if (builder.length() > 0) {
                        builder.append('&');
                    }
                    builder.append(parameter.name).append('=').append(parameter.value);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Joins the values with the separator, e.g. {"1", "2"} and "," give "1,2". A null array gives
     * null, so the parameter holding it is left out.
     */
    public static String buildSeparatedValues(final String[] values, final String separator) {
        return values != null ? String.join(separator, values) : null;
    }
}
