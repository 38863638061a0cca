/*
 * Hands the result of a metadata fetch for one AudioItem to the owning Radio231461 via
 * showTrackInfo; on error codes -1 or -3 it stores the returned HTML in owner.lastBadHtml, and
 * ignores any other code.
 */
package net.mivorio.dev260045.app790948;

final class MetadataResultListener implements MetadataFetchTask.ResultListener
{
    final Radio231461 owner;
    final AudioItem item;

    MetadataResultListener(Radio231461 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        owner.showTrackInfo(item, trackInfo);
    }
}
