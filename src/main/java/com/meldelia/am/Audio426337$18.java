package com.meldelia.am;

/**
 * Closes dialog 3, then opens dialog 2 with only the item's title and description, and every other
 * field blank.
 */
final class Audio426337$18 implements Runnable {
    final Audio426337 owner;
    final AudioItem item;

    Audio426337$18(Audio426337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopBlinkingTimer();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.applyTrackInfoToViews();
        this.owner.showingTrackInfo = true;
        this.owner.updateTrackInfoState();
        this.owner.showDialog(2);
    }
}
