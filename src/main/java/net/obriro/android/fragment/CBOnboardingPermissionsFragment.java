/*
 * Shows a single-button onboarding step that asks for coarse and fine location permissions and
 * then tells its listener the step is finished. The listener is called once the permission dialog
 * returns, whatever the user granted. On Android versions before M there are no runtime
 * permissions to request, so the step finishes at once.
 */
package net.obriro.android.fragment;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.Map;

import net.obriro.android.R;

public final class CBOnboardingPermissionsFragment extends CBBaseFragment {

	public interface Listener {
		void onFinished();
	}

	private Listener mListener;

	/**
	 * Registered as a field initializer because the activity-result API requires registration
	 * before the fragment is created. The callback ignores the grant map and simply finishes.
	 */
	private final ActivityResultLauncher<String[]> mPermissionsRequestLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestMultiplePermissions(),
			new ActivityResultCallback<Map<String, Boolean>>() {
				@Override
				public void onActivityResult(final Map<String, Boolean> result) {
					onFinished();
				}
			});

	public CBOnboardingPermissionsFragment() {
		super();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.fragment_onboarding_permissions, container, false);

		rootView.findViewById(R.id.button_action).setOnClickListener(mClickListener);

		return rootView;
	}

	private void onActionButtonClicked() {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			final ArrayList<String> permissions = new ArrayList<String>(3);
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

			mPermissionsRequestLauncher.launch(permissions.toArray(new String[permissions.size()]));

		} else {

			onFinished();
		}
	}

	private void onFinished() {

		if (mListener != null) {

			mListener.onFinished();
		}
	}

	/**
	 * With no listener set, finishing the step does nothing.
	 */
	public void setListener(final Listener listener) {

		mListener = listener;
	}

	private final OnClickListener mClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			final int viewId = v.getId();
			switch (viewId) {
				case R.id.button_action:
					onActionButtonClicked();
					break;
			}
		}
	};
}
