package com.velvevia.maher_zain.full_offline;

// SKELETON: to be written
interface TrackDetailsListener {
    void onTrackDetails(TrackDetails trackDetails);
}
