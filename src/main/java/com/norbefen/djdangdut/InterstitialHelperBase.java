/*
 * Keeps static playback state that AudioServiceReceiver updates from state-change broadcasts. When
 * a broadcast reports Paused while awaitingItem is true, the receiver stores the broadcast's
 * current item and clears the flag. The item is therefore captured once for each time the flag is
 * raised.
 */
package com.norbefen.djdangdut;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {
	static AudioServiceReceiver serviceReceiver;
	static android.support.v4.content.LocalBroadcastManager broadcastManager;
	static AudioItem currentItem;
    static boolean awaitingItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.norbefen.djdangdut.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.norbefen.djdangdut.extra.STATE");
                // Enum.valueOf throws when the state extra is missing or does not name a
                // PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Paused falls through to Stopped's break; no other state changes any field.
                    case Paused:
                        if (awaitingItem) {
                            currentItem = intent.getParcelableExtra("com.norbefen.djdangdut.extra.CURRENT_ITEM");
                            awaitingItem = false;
                        }
                    case Stopped:
                        break;
                    case Playing:
                    case Preparing:
                        break;
                }
            }
        }
    }
}
