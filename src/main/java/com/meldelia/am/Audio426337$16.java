package com.meldelia.am;

/**
 * Passes the fetched track info for this item on to the owner.
 */
final class Audio426337$16 implements TrackInfoFetcher.Listener {
    final Audio426337 owner;
    final AudioItem item;

    Audio426337$16(Audio426337 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.showTrackInfo(this.item, trackInfo);
    }

    @Override
    public final void onError(String str, int i) {
        // Only these error codes keep the response text.
        switch (i) {
            case -3:
            case -1: {
                // Any other code leaves the previous lastBadHtml untouched.
                this.owner.lastBadHtml = str;
            }
        }
    }
}
