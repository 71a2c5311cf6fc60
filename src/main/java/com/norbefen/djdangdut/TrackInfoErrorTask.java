package com.norbefen.djdangdut;

import android.widget.Toast;

// Task sederhana untuk menghapus dialog track info dan tampilkan error toast
final class TrackInfoErrorTask implements Runnable {
	final Audio347131 audio;

	TrackInfoErrorTask(Audio347131 audio) {
		this.audio = audio;
	}

	/**
	 * Dialog 3 is removed before the toast, so the error toast never appears while it is still
	 * open.
	 */
	@Override
	public final void run() {
		// Hapus dialog info track loading sekarang agar bisa gunakan lagi
		// nantinya
		audio.removeDialog(3);

		// Tampilkan toast
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
