package com.velvevia.maher_zain.full_offline;

/**
 * The result of a {@link TrackInfoLoader}: the track's details, or null when there is no media
 * to read them from yet, such as a remote track not downloaded.
 */
class TrackInfo {
    final TrackDetails details;

    TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
