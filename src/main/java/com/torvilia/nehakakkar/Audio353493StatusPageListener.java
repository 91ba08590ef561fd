/*
 * Carries an HtmlMetadataTask's reports for one AudioItem back to Audio353493. onResult hands the
 * DownloadResult to showTrackInfo together with the item it was fetched for. onStatus only ever
 * records a failing uri.
 */
package com.torvilia.nehakakkar;

/**
 * Listener for an HtmlMetadataTask that fetches metadata for one item.
 */
final class Audio353493StatusPageListener implements HtmlMetadataTask.PlaylistListener 
{
      final Audio353493 audio;
     final  AudioItem item;

    Audio353493StatusPageListener(final Audio353493 audio, final AudioItem item)
    {
		super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String uri, final int status)
    {
        // Code 0 is ignored. Only MALFORMED and UNREACHABLE record the failed uri on the activity,
        // and every other code is ignored.
        switch (status)
        {
            case 0:
            {
                return;
            }

            default:
            {
                if (status == HtmlMetadataTask.MALFORMED || status == HtmlMetadataTask.UNREACHABLE)
                {
                    // Each failure overwrites the last one, so lastFailedHtml holds only the most
                    // recent failing uri.
                    audio.lastFailedHtml = uri;
                }
                return;
            }
        }
    }

    @Override
    public final void onResult(final DownloadResult downloadResult)
    {
        // Passes the result to the activity together with the item it was requested for.
        audio.showTrackInfo(item, downloadResult);
    }
}
