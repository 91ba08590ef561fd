/*
 * Holds one Audio353452 and the AudioItem being looked up, so the metadata task's results reach
 * showTrackInfo with the right item, and the two error statuses record the failing uri in
 * lastBadHtml.
 */
package com.torvilia.nehakakkar;

/** Receives the result of the metadata lookup for an audio item */
final class Audio353452StatusPageListener implements HtmlMetadataTask.PlaylistListener {
    final Audio353452 outer;
    final AudioItem item;

    Audio353452StatusPageListener(Audio353452 audio353452, AudioItem audioitem) {
        outer = audio353452; item = audioitem;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // The result is shown for the item captured when this listener was created.
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onStatus(String uri, int status) {
        // Keep the content only for these two error codes
        switch(status) {
		// Other codes leave lastBadHtml holding whatever an earlier error stored.
		default:
			break;
		case HtmlMetadataTask.MALFORMED:
		case HtmlMetadataTask.UNREACHABLE:
			// Each such error replaces the uri kept from the previous one.
			outer.lastBadHtml = uri;
			break;
		}
    }
}
