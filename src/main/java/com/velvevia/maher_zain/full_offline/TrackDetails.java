package com.velvevia.maher_zain.full_offline;

/**
 * What a track's media metadata tells about it. A value the media does not hold is null.
 */
class TrackDetails {
    final String artist;
    final String album;
    final String genre;

    TrackDetails(String artist, String album, String genre) {
        this.artist = artist;
        this.album = album;
        this.genre = genre;
    }
}
