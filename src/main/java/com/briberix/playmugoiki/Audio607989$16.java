package com.briberix.playmugoiki;

final class Audio607989$16 implements TrackMetadataLoader.Listener {

    final Audio607989 owner;
    final AudioItem item;


    Audio607989$16(final Audio607989 audio, AudioItem item) {
        owner = audio;

        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata songInfo) {
        owner.showTrackInfo(item, songInfo);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        // Only error codes -3 and -1 store the HTML on the owner; other codes are ignored and
        // nothing is shown.
        switch (errorCode) {
        case -3:
        case -1:
            owner.lastBadHtml = badHtml;
            break;
        }
        return;
    }
}
