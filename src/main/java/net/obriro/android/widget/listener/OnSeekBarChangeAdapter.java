/*
 * Gives empty bodies to all three SeekBar change callbacks, so subclasses override only those they
 * use.
 */
package net.obriro.android.widget.listener;

import android.widget.SeekBar;

public abstract class OnSeekBarChangeAdapter implements SeekBar.OnSeekBarChangeListener {
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
