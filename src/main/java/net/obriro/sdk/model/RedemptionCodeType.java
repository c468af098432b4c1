/*
 * Maps each code format to the string used for it on the wire, and looks a format up from such a
 * string.
 */
package net.obriro.sdk.model;

public enum RedemptionCodeType {
    UPC_A("UPCA"),
    CODE_39("CODE39"),
    CODE_128("CODE128"),
    QR("QRCODE"),
    URL("URL"),
    TEXT("TEXT"),
    ;

    public final String value;

    RedemptionCodeType(final String value) {
        this.value = value;
    }

    /**
     * Matches regardless of case by upper-casing the input, so "qrcode" gives QR but "QR" gives
     * null; null, empty or unknown strings give null.
     */
    public static final RedemptionCodeType findByValue(final String value) {

        if (value == null || value.length() == 0)
            return null;

        final String modifiedValue = value.toUpperCase();

        final RedemptionCodeType[] values = RedemptionCodeType.values();
        for (final RedemptionCodeType candidate : values) {
            if (candidate.value.equals(modifiedValue)) {
                return candidate;
            }
        }

        return null;
    }
}
