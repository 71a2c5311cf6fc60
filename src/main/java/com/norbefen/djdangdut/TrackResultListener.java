package com.norbefen.djdangdut;

final class TrackResultListener implements ShoutcastInfoFetcher.Listener {
    final Audio347124 activity;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Forwards the fetched info together with the item this listener was created for.
        Audio347124.access$3300(this.activity, this.item, info);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes -3 and -1 store the error text in lastBadHtml. Every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = error;
                return;
            default:
                return;
        }
    }

    TrackResultListener(Audio347124 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
}
