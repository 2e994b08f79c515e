package com.meldelia.am;

final class Audio426337$17 implements TrackTagsListener {
    final Audio426337 owner;
    final AudioItem item;

    Audio426337$17(Audio426337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTagsRead(TrackTags tags) {
        this.owner.removeDialog(3);
        this.owner.stopBlinkingTimer();
        this.owner.trackInfoTitle = this.item.title;
        // Null tags blank the fields, so values from an earlier track are not shown.
        if (tags != null) {
            this.owner.trackInfoArtist = tags.artist;
            this.owner.trackInfoAlbum = tags.album;
            this.owner.trackInfoYear = tags.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views are filled before the flag, the state update and dialog 2, so the dialog opens
        // with this track's values.
        this.owner.applyTrackInfoToViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoState();
        this.owner.showDialog(2);
    }
}
