package net.mivorio.dev260045.app790948;

// Listener for the stream track info fetch of an audio item.
final class Radio231553TrackInfoResultListener implements MetadataFetchTask.ResultListener
{
    /**
     * Both fields are final, so a listener stays tied to the radio and the item it was created
     * with. The result always goes to that pair.
     */
    private final Radio231553 radio;
    private final AudioItem item;
    
    Radio231553TrackInfoResultListener(Radio231553 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    
    // Keeps the result text when the fetch reports code -3 or -1.
    @Override
    public final void onError(String result,
        int code)
    {
        // Only codes -3 and -1 keep the result text. Every other status code is ignored.
        if(code == -3 || code == -1)
        {
            radio.lastFailedHtml = result;
        }
    }

    @Override
    public final void onResult(TrackInfo2 info)
    {
        this.radio.showTrackInfo(item, info);
    }
}
