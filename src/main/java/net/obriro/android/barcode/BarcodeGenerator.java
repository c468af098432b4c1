/*
 * Contract for turning a redemption code into a bitmap of given size.
 */
package net.obriro.android.barcode;

import android.graphics.Bitmap;

import net.obriro.sdk.model.RedemptionCodeType;

public interface BarcodeGenerator
{
	public Bitmap generate(RedemptionCodeType type, String code, int width, int height) throws Throwable;
}
