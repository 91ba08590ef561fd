/*
 * Holds one Audio353280 and the AudioItem whose lookup it reports. A result always goes to
 * showTrackInfo with that item, and the two error statuses record the uri on the activity.
 */
package com.torvilia.nehakakkar;

/**
 * Forwards the metadata task's result and messages to the activity for the given item.
 */
final class Audio353280StatusPageListener implements HtmlMetadataTask.PlaylistListener {
    final Audio353280 activity;
    final AudioItem item;

    Audio353280StatusPageListener(Audio353280 audio353280, AudioItem audioItem) {
        this.activity = audio353280;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onStatus(String uri, int status) {
        // Only MALFORMED and UNREACHABLE keep the uri as lastHtml. All other codes are ignored.
        if (status == HtmlMetadataTask.MALFORMED || status == HtmlMetadataTask.UNREACHABLE) {
            // Each such error replaces the uri left by the previous one.
            this.activity.lastHtml = uri;
        }
    }
}
