package com.norbefen.djdangdut;

final class TrackResultListener implements MetadataFetchTask.Listener {
    final Audio347124 activity;
    final AudioItem item;

    @Override
    public final void onResult(ShoutcastInfo info) {
        // Forwards the fetched info together with the item this listener was created for.
        this.activity.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only error codes -3 and -1 store the stream's url in lastBadHtml. Every other code is
        // ignored.
        switch (errorCode) {
            case -3:
            case -1:
                this.activity.lastBadHtml = url;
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
