package com.torvilia.nehakakkar;

/**
 * Forwards the metadata task's result and messages to the activity for the given item.
 */
final class Audio353280$16 implements HtmlMetadataTask.PlaylistListener {
    final Audio353280 activity;
    final AudioItem item;

    Audio353280$16(Audio353280 audio353280, AudioItem audioItem) {
        this.activity = audio353280;
        this.item = audioItem;
    }

    @Override
    public final void onResult(DownloadResult downloadResult) {
        this.activity.showTrackInfo(this.item, downloadResult);
    }

    @Override
    public final void onStatus(String str, int i) {
        // Only message codes -3 and -1 keep their text as lastHtml. All other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastHtml = str;
        }
    }
}
