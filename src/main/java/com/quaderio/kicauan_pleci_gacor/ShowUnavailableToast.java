/*
 * Runs on the UI thread after a failed track info load; it removes dialog 3, then shows a long
 * toast.
 */
package com.quaderio.kicauan_pleci_gacor;

import android.widget.Toast;

final class ShowUnavailableToast implements Runnable {
	final Audio618786 owner;

	ShowUnavailableToast (Audio618786 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
