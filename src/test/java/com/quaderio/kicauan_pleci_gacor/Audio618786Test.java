/*
 * Fills in the screen, title and tracks that AudioScreenTest asks for, here for Audio618786.
 * checkTrackInfo expects the second track's tags in separate dialog fields rather than joined into
 * one title.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class Audio618786Test extends AudioScreenTest {
    @Override
    Class<? extends Activity> screenType() {
        return Audio618786.class;
    }

    @Override
    String title() {
        return "Calls";
    }

    @Override
    String[] tracks() {
        return new String[]{"Falling Call", "Two-Tone Duet", "Evening Song"};
    }

    /** This screen shows the file's artist, album and year each in its own field. */
    @Override
    void checkTrackInfo(Dialog info) {
        assertEquals("Two-Tone Duet", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        // Artist, album and year each land in their own view. The album tag matches this screen's
        // title, "Calls".
        assertEquals("Tone Generator", ((TextView) info.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Calls", ((TextView) info.findViewById(R.id.album_text)).getText().toString());
        assertEquals("2026", ((TextView) info.findViewById(R.id.year_text)).getText().toString());
        assertEquals("Two tones at once", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
