/*
 * Fills in the screen, title and tracks that AudioScreenTest asks for. checkTrackInfo expects the
 * Audio618785 dialog to show file tags the way stream metadata is shown.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

public class Audio618785Test extends AudioScreenTest {
    @Override
    Class<? extends Activity> screenType() {
        return Audio618785.class;
    }

    @Override
    String title() {
        return "Songs";
    }

    @Override
    String[] tracks() {
        return new String[]{"Morning Chirp", "Long Trill", "Soft Whistle"};
    }

    /** This screen shows file tags as stream metadata: after the title, with a status block. */
    @Override
    void checkTrackInfo(Dialog info) {
        String title = ((TextView) info.findViewById(R.id.title_text)).getText().toString();
        // After the track title comes the stream title that toStreamMetadata builds from artist,
        // album and year joined by " - ": "Tone Generator - Songs - 2026".
        assertTrue(title, title.startsWith("Long Trill") && title.endsWith("Tone Generator - Songs - 2026"));
        // toStreamMetadata sets status to 1, and the status block is expected to read "Online".
        assertTrue(((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString().startsWith("Online"));
        assertEquals("A fast, even trill", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }
}
