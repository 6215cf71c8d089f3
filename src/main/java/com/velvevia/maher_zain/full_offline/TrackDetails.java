package com.velvevia.maher_zain.full_offline;

// SKELETON: to be written
class TrackDetails {
    String artist;
    String album;
    String genre;
}
