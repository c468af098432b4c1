/*
 * Renders a redemption code as a barcode bitmap with ZXing. The code type picks the writer and
 * format, and the encoded bit matrix is painted into an RGB_565 bitmap. For every type except QR,
 * the code text is then drawn centred along the bottom edge over a white strip.
 */
package net.obriro.android.barcode;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Writer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.oned.Code39Writer;
import com.google.zxing.oned.UPCAWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

import net.obriro.android.CBApplication;
import net.obriro.android.R;
import net.obriro.android.util.BitmapUtil;
import net.obriro.sdk.model.RedemptionCodeType;

public class ZXingBarcodeGenerator implements BarcodeGenerator
{
	private static final int LABEL_FONT_SIZE;
	private static final int LABEL_PADDING;
	
	/**
	 * Runs once at class load, so CBApplication.getInstance() must already return the app before
	 * this class is first used.
	 */
	static
	{
		final Resources resources = CBApplication.getInstance().getResources();
		LABEL_FONT_SIZE = resources.getDimensionPixelSize(R.dimen.KBarcodeLabelFontSize);
		LABEL_PADDING = resources.getDimensionPixelSize(R.dimen.KBarcodeLabelPadding);
	}
	
	@Override
	public final Bitmap generate(RedemptionCodeType type, String code, int width, int height) throws Throwable
	{
		Writer writer;
		BarcodeFormat format;
		Map<EncodeHintType, Object> hints = null;
		boolean addLabel = true;
		
		switch (type)
		{
		case CODE_39:
			writer = new Code39Writer();
			format = BarcodeFormat.CODE_39;
			break;
		case CODE_128:
			writer = new Code128Writer();
			format = BarcodeFormat.CODE_128;
			break;
		case QR:
			writer = new QRCodeWriter();
			format = BarcodeFormat.QR_CODE;
			// QR gets a zero quiet-zone margin and no label, while the other formats keep the
			// writer defaults through null hints.
			hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.MARGIN, 0);
			addLabel = false;
			break;
		case UPC_A:
			writer = new UPCAWriter();
			format = BarcodeFormat.UPC_A;
			break;
		// Any other code type returns null instead of throwing, so callers must check the result.
		default:
			return null;
		}
		
		final BitMatrix bitmatrix = writer.encode(code, format, width, height, hints);
		final Bitmap bitmap = bitMatrixToBitmap(bitmatrix);
		
		if (addLabel)
		{
			// create the paint for the label
			final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(Color.BLACK);
			paint.setTypeface(Typeface.MONOSPACE);
			paint.setTextSize(LABEL_FONT_SIZE);
			
			// The rect's left and bottom are subtracted from the draw point below, so its edges
			// are offsets from the text origin.
			final Rect labelRect = BitmapUtil.updatePaintToFit(code, paint, width, height);
			final Canvas canvas = new Canvas(bitmap);
			
			// clear the label space
			Paint clearPaint = new Paint();
			clearPaint.setColor(Color.WHITE);
			clearPaint.setStyle(Paint.Style.FILL);
			
			// Centres the label: width 300 with label width 120 gives left 90, and height 100 with
			// label height 20 gives top 80.
			final float left = (width - labelRect.width()) * 0.5f;
			final float top = height - labelRect.height();
			
			// The white strip is padded on the left, right and top but stops at the bottom edge,
			// so no bars run into the text.
			canvas.drawRect(left - LABEL_PADDING, top - LABEL_PADDING, width - left + LABEL_PADDING, height, clearPaint);
			
			// draw the label
			canvas.drawText(code, left - labelRect.left, height - labelRect.bottom, paint);
		}
		
		return bitmap;
	}
	
	/**
	 * Set bits become black and clear bits white; one reused row buffer is written with a single
	 * setPixels call per row.
	 */
	private static final Bitmap bitMatrixToBitmap(BitMatrix bitmatrix)
	{
		final int width = bitmatrix.getWidth();
		final int height = bitmatrix.getHeight();

		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		final int[] rowPixels = new int[width];
		
		boolean value;
		
		for (int y = 0; y < height; ++y)
		{
			for (int x = 0; x < width; ++x)
			{
				value = bitmatrix.get(x, y);
				rowPixels[x] = value ? Color.BLACK : Color.WHITE;
			}
			
			bitmap.setPixels(rowPixels, 0, width, 0, y, width, 1);
		}

		return bitmap;
	}
}
