package net.obriro.sdk.model;

/**
 * Enumeration that specifies which tab results to show.
 */
public enum PunchcardsTab {
	/**
	 * Show results in the active tab.
	 */
	ACTIVE("active"),
	/**
	 * Show results in the filled tab.
	 */
	FILLED("filled"),
	/**
	 * Show results from both the active and filled tabs.
	 */
	ALL("all");
	
	/**
	 * String value of the tab.
	 */
	public final String value;
	
	/**
	 * Create a {@code PunchcardsTab} value.
	 * @param value String value to use.
	 */
	PunchcardsTab(String value) {
		this.value = value;
	}
	
	/**
	 * Find a {@code PunchcardsTab} value by its string value, ignoring case.
	 * @param value String value to find.
	 * @return {@code PunchcardsTab} with the queried value, or null if not found.
	 */
	public final static PunchcardsTab findByValue(String value) {
		// A null value returns null instead of throwing, unlike valueOf.
		if (value != null) {
			for (PunchcardsTab tab : values()) {
				// Matching is on the wire value, not the constant name. For example, "Filled"
				// finds FILLED.
				if (tab.value.equalsIgnoreCase(value)) return tab;
			}
		}
		return null;
	}
}
