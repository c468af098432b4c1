/*
 * Joins the Redeemable model with Parcelable so that redeemables can be passed through parcels.
 */
package net.obriro.android.api.model;

import android.os.Parcelable;

import net.obriro.sdk.model.Redeemable;

public interface
CBRedeemable
   extends Redeemable, Parcelable
	{
	}
