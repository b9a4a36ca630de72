package com.mivorio.dev665280.app722722;

final class TrackInfoResolveListener implements TrackInfoLoaderTask.ResolveListener {
    private final AudioItem item;
    private final Radio202479 owner;

    TrackInfoResolveListener(Radio202479 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public void onResolved(StreamInfo mediaInfo) {
        owner.showTrackInfo(item, mediaInfo);
    }
    
    @Override
    public void onError(String badUrl, int errorCode) {
        // Only error codes -3 and -1 record the URL on the owner. Every other code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
                owner.lastBadUrl = badUrl;
                break;
        }
    }

}
