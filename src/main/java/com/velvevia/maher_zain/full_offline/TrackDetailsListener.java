package com.velvevia.maher_zain.full_offline;

/**
 * Told the details read from a track's media.
 */
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails trackDetails);
}
