/*
 * Renders a redemption code value as a bitmap: the barcode and QR types are drawn by a
 * ZXingBarcodeGenerator, and every other type is drawn as centered text. Callers reach the single
 * shared instance through getInstance, and generate fills any missing dimension from the per-type
 * default sizes held by CodeType. Those defaults are read from app dimension resources when the
 * class is first loaded, so CBApplication.getInstance() must already return the application at
 * that point.
 */
package net.obriro.android.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import androidx.core.content.res.ResourcesCompat;

import net.obriro.android.CBApplication;
import net.obriro.android.CBColors;
import net.obriro.android.R;
import net.obriro.android.barcode.BarcodeGenerator;
import net.obriro.android.barcode.ZXingBarcodeGenerator;
import net.obriro.android.util.BitmapUtil;
import net.obriro.sdk.model.RedemptionCodeType;

/**
 * Class to generate bitmaps of redemption codes
 */
public final class RedemptionCodeGenerator {

    private static final int RECTANGLE_CODE_WIDTH;               // Width of rectangle codes
    private static final int RECTANGLE_CODE_HEIGHT;              // Height of rectangle codes

    private static final int SQUARE_CODE_SIZE;                    // Size of square-shaped codes
    private static final int TEXT_CODE_FONT_SIZE;                // Size of Text (code) used for code display, etc.

    static {
        // getDimensionPixelSize converts each dimension to whole pixels for the current display;
        // CodeType copies these values into its constants.
        Resources resources = CBApplication.getInstance().getResources();
        RECTANGLE_CODE_WIDTH = resources.getDimensionPixelSize(R.dimen.KBarcodeRectangleWidth);
        RECTANGLE_CODE_HEIGHT = resources.getDimensionPixelSize(R.dimen.KBarcodeRectangleHeight);
        SQUARE_CODE_SIZE = resources.getDimensionPixelSize(R.dimen.KBarcodeSquareSize);
        TEXT_CODE_FONT_SIZE = resources.getDimensionPixelSize(R.dimen.KRedemptionCodeFontSize);
    }

    /**
     * Default bitmap size per code type: QR gets the square size, and every other listed type gets
     * the rectangle size.
     */
    private static enum CodeType {
        UPC_A(RedemptionCodeType.UPC_A, RECTANGLE_CODE_WIDTH, RECTANGLE_CODE_HEIGHT),
        CODE_39(RedemptionCodeType.CODE_39, RECTANGLE_CODE_WIDTH, RECTANGLE_CODE_HEIGHT),
        CODE_128(RedemptionCodeType.CODE_128, RECTANGLE_CODE_WIDTH, RECTANGLE_CODE_HEIGHT),
        QR(RedemptionCodeType.QR, SQUARE_CODE_SIZE, SQUARE_CODE_SIZE),
        TEXT(RedemptionCodeType.TEXT, RECTANGLE_CODE_WIDTH, RECTANGLE_CODE_HEIGHT),
        URL(RedemptionCodeType.URL, RECTANGLE_CODE_WIDTH, RECTANGLE_CODE_HEIGHT);

        public final RedemptionCodeType redemptionCodeType;
        private final int width;
        private final int height;

        CodeType(RedemptionCodeType redemptionCodeType, int width, int height) {
            this.redemptionCodeType = redemptionCodeType;
            this.width = width;
            this.height = height;
        }

        /**
         * Linear search over the constants; returns null for a null type or for a type with no
         * matching constant.
         */
        public static CodeType findByRedemptionCodeType(RedemptionCodeType type) {
            CodeType result = null;
            if (type != null) {
                for (CodeType codeType : CodeType.values()) {
                    if (codeType.redemptionCodeType == type) {
                        result = codeType;
                        break;
                    }
                }
            }
            return result;
        }

    }

    private final BarcodeGenerator mBarcodeGenerator = new ZXingBarcodeGenerator();

    private RedemptionCodeGenerator() {}

    /**
     * The instance is created on the first getInstance call, and JVM class initialization ensures
     * it is created only once.
     */
    private static final class SingletonHolder
    {
        private static final RedemptionCodeGenerator INSTANCE = new RedemptionCodeGenerator();
    }

    public static final RedemptionCodeGenerator getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Passing 0 for both sizes means both come from the type's defaults.
     */
    public final Bitmap generate(RedemptionCodeType codeType, String codeValue) throws Throwable {
        return generate(codeType, codeValue, 0, 0);
    }

    /**
     * When both dimensions are positive they are used as given: the four barcode types go to
     * mBarcodeGenerator, and any other type, including TEXT and URL, is drawn as text.
     */
    public final Bitmap generate(RedemptionCodeType codeType, String codeValue, int width, int height)
        throws Throwable
    {
        if ((width > 0) && (height > 0)) {
            switch (codeType) {
                case UPC_A:
                case CODE_39:
                case CODE_128:
                case QR:
                    return mBarcodeGenerator.generate(codeType, codeValue, width, height);
                default:
                    return generateText(codeType, codeValue, width, height);
            }
        }
        // Use the default size of the code type for missing dimensions
        CodeType codeGeneratorType = CodeType.findByRedemptionCodeType(codeType);
        // The recursive call runs once, with both values positive when the defaults are positive;
        // for example, QR with width 300 and height 0 becomes 300 by SQUARE_CODE_SIZE. The type
        // must have a CodeType constant, because the lookup result is dereferenced here.
        return generate(codeType, codeValue, (width > 0) ? width : codeGeneratorType.width,
                (height > 0) ? height : codeGeneratorType.height);
    }

    /**
     * RGB_565 has no alpha, so the whole bitmap is first painted white; the value is then drawn
     * anti-aliased in charcoal, and underlined for URL codes.
     */
    private final Bitmap generateText(RedemptionCodeType codeType, String codeValue, int width, int height)
    {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0f, 0f, bitmap.getWidth(), bitmap.getHeight(), paint);

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(CBColors.CHARCOAL);
        paint.setTextSize(TEXT_CODE_FONT_SIZE);
        paint.setUnderlineText(codeType == RedemptionCodeType.URL);
        paint.setTypeface(ResourcesCompat.getFont(CBApplication.getInstance(), R.font.font_family_public_sans_regular));

        // The returned rectangle is used as the text's bounds relative to the drawing origin on
        // the baseline.
        Rect textPaintBounds = BitmapUtil.updatePaintToFit(codeValue, paint, width, height);

        // Because height equals bottom minus top, yPos reduces to (H - h) / 2 - top, which puts
        // the top of the bounds (H - h) / 2 below the top of the bitmap. For example, a 400 by 100
        // bitmap with bounds left 2, top -30, right 202 and bottom 6 gives xPos 98 and yPos 62, so
        // the text spans 100 to 300 across and 32 to 68 down.
        float xPos = 0.5f * (bitmap.getWidth() - textPaintBounds.width()) - textPaintBounds.left;
        float yPos = 0.5f * (bitmap.getHeight() - textPaintBounds.height()) - textPaintBounds.bottom + textPaintBounds.height();

        canvas.drawText(codeValue, xPos, yPos, paint);

        return bitmap;
    }

}
