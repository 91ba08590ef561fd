/*
 * Binds one AudioItem to the HTML metadata task's two callbacks for Audio353108. The item given at
 * construction is the one shown, whatever item the owner is handling when the result arrives.
 */
package com.torvilia.nehakakkar;

/**
 * Passes results to the owner through showTrackInfo and keeps the stream uri reported as UNREACHABLE or
 * MALFORMED in lastHtml.
 */
final class Audio353108StatusPageListener implements HtmlMetadataTask.PlaylistListener {
    final Audio353108 owner;
    final AudioItem item;

    Audio353108StatusPageListener(final Audio353108 audio, final AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(final DownloadResult result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(final String uri, final int status) {
        // Any other status is ignored.
        switch (status) {
        case HtmlMetadataTask.MALFORMED:
        case HtmlMetadataTask.UNREACHABLE:
            // A later error overwrites the uri an earlier one stored.
            owner.lastHtml = uri;
            break;
        }
    }
}
