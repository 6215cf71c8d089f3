package com.velvevia.maher_zain.full_offline;

import android.app.Activity;

// SKELETON: to be written
public class Audioplayer_1595291673_d6444df1f4 extends Activity {
    String trackInfoError;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoNote;
    String trackInfoDescription;
    boolean trackInfoAvailable;

    static void applyTrackInfo(Audioplayer_1595291673_d6444df1f4 activity, AudioItem item, TrackInfo trackInfo) { }
    static void resetTrackDialog(Audioplayer_1595291673_d6444df1f4 activity) { }
    static void fillTrackFields(Audioplayer_1595291673_d6444df1f4 activity) { }
    static void prepareTrackDialog(Audioplayer_1595291673_d6444df1f4 activity) { }
}
