/*
 * Lists the sort orders, each paired with its string form, and maps such a string back to its
 * constant.
 */
package net.obriro.sdk.model;

public enum SortOption {
    NEARBY          ("nearby"),
    ALPHABETICAL    ("alpha"),
    MOST_POPULAR    ("popular"),
    EXPIRING        ("expiring"),
    NEWEST          ("newest"),
    RELEVANCE       ("relevance");

    public final String value;

    SortOption(String value) {
        this.value = value;
    }

    /**
     * Case-insensitive linear search: "POPULAR" gives MOST_POPULAR, while null or an unknown
     * string gives null.
     */
    public static final SortOption findByValue(String value) {
        // <editor-fold desc="Method Implementation">
        if (value == null) {
            return null;
        }
        for (SortOption entry : values()) {
            if (entry.value.equalsIgnoreCase(value)) {
                return entry;
            }
        }
        return null;
        // </editor-fold>
    }
}
