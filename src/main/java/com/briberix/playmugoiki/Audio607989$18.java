package com.briberix.playmugoiki;

final class Audio607989$18 implements Runnable {

    final Audio607989 owner;
    final AudioItem item;


    Audio607989$18(final Audio607989 audio, AudioItem item) {
        owner = audio;

        this.item = item;
    }

    @Override
    public final void run() {
        // Fills track info from the item alone, blanking artist, album, year and shoutcast, then
        // swaps dialog 3 for dialog 2.
        owner.removeDialog(3);
        owner.hideTrackInfoTextViews();
        owner.saveShowingTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enableTrackInfoTextViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
