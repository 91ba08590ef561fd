package com.torvilia.nehakakkar;

/**
 * Passes results to the owner through showTrackInfo and keeps the HTML reported with status -3 or -1
 * in lastBadHtml.
 */
final class Audio353275$16 implements HtmlMetadataTask.PlaylistListener {
    final Audio353275 owner;
    final AudioItem item;

    Audio353275$16(final Audio353275 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(final String html, final int status) {
        // Any other status is ignored.
        switch (status) {
        case -3:
        case -1:
            owner.lastBadHtml = html;
            break;
        }
    }
}
