/*
 * Picks a share fragment from the ShareType extra, passes it optional bundle data, and takes the
 * activity title from the share status the fragment loads. A missing type finishes the activity at
 * once. On first creation the fragment is added under the tag "CBShareFragment". On recreation it
 * is found again by that tag, and in both cases the listener is set again.
 */
package net.obriro.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import net.obriro.android.R;
import net.obriro.android.fragment.CBShareFragment;
import net.obriro.android.fragment.CBShareFullAccessTrialFragment;
import net.obriro.sdk.model.ShareStatus;

public final class CBShareActivity extends CBBaseMenuActivity
{
	/**
	 * FULL_ACCESS_TRIAL is the only type; it maps to CBShareFullAccessTrialFragment in onCreate.
	 */
	public static enum ShareType
	{
		FULL_ACCESS_TRIAL
	}

	public static final String EXTRA_SHARE_TYPE = "SHARE_TYPE";
	public static final String EXTRA_SHARE_DATA = "SHARE_DATA";

	private CBShareFragment mShareFragment;

	@Override
	protected final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);

		Intent intent = getIntent();
		// The type is checked before the saved-state branch, so a recreated activity also finishes
		// if its intent lacks it.
		ShareType shareType = (ShareType)intent.getSerializableExtra(EXTRA_SHARE_TYPE);
		Bundle shareData = intent.getBundleExtra(EXTRA_SHARE_DATA);

		if (shareType == null)
		{
			Log.e(LOG_TAG, String.format("Missing EXTRA %1$s", EXTRA_SHARE_TYPE));
			finish();
			return;
		}

		if (savedInstanceState == null)
		{
			if (shareType == ShareType.FULL_ACCESS_TRIAL)
			{
				mShareFragment = new CBShareFullAccessTrialFragment();
			}

			// Null when the type matched no fragment, in which case nothing is added.
			if (mShareFragment != null)
			{
				if (shareData != null)
				{
					mShareFragment.setData(shareData);
				}

				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction ft = fragmentManager.beginTransaction();
				ft.add(R.id.activity_share, mShareFragment, "CBShareFragment");
				ft.commit();
			}
		}
		else
		{
			mShareFragment = (CBShareFragment)getSupportFragmentManager().findFragmentByTag("CBShareFragment");
		}

		// instanceof is false for null, so no listener is set when no fragment exists.
		if (mShareFragment instanceof CBShareFullAccessTrialFragment)
		{
			((CBShareFullAccessTrialFragment)mShareFragment).setListener(new CBShareFullAccessTrialFragment.Listener() {

				@Override
				public final void onShareStatusLoaded(ShareStatus shareStatus)
				{
					onFullAccessShareStatusLoaded(shareStatus);
				}
			});
		}
	}

	private final void onFullAccessShareStatusLoaded(ShareStatus shareStatus)
	{
		// The title becomes null when the status has no labels.
		ShareStatus.ShareLabels shareLabels = shareStatus.getShareLabels();
		setTitle(shareLabels != null ? shareLabels.getTitle() : null);
	}
}
