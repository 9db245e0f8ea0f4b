package com.briberix.playmugoiki;

final class Audio607989$17 implements SongInfoListener {

    final Audio607989 owner;
    final AudioItem item;


    Audio607989$17(final Audio607989 audio, AudioItem item) {
        owner = audio;

        this.item = item;
    }

    @Override
    public final void onSongInfo(final SongInfo songInfo) {
        // Dialog 3 is removed before fields are refilled and dialog 2 is shown. A null result
        // blanks artist, album and year instead of keeping old values; shoutcast is always
        // blanked.
        owner.removeDialog(3);
        owner.hideTrackInfoTextViews();
        owner.trackInfoTitle = item.title;
        if (songInfo != null) {
            owner.trackInfoArtist = songInfo.artist;
            owner.trackInfoAlbum = songInfo.album;
            owner.trackInfoYear = songInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.enableTrackInfoTextViews();
        owner.showingTrackInfo = true;
        owner.saveShowingTrackInfo();
        owner.showDialog(2);
    }
}
