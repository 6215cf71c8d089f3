package com.velvevia.maher_zain.full_offline;

// SKELETON: to be written
class TrackInfoLoader {
    interface ResultListener {
        void onResult(TrackInfo trackInfo);

        void onError(String message, int code);
    }
}
