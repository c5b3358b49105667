/*
 * Tests Playlist and AudioItem directly, with no service. The cases cover index bounds, how next
 * and previous move under repeat modes and advance reasons, and how shuffle visits each track once
 * starting from the current one. They also check identity by id versus equivalence by id and
 * tracks, AudioItem track kinds, and a Parcel round trip.
 */
package com.quaderio.kicauan_pleci_gacor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Every track uses its file name as title and description too, and every type is "asset"; for
     * example, playlist("p", "a", "b") holds two asset tracks.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "t").addTracks(files, files, files, types);
        return builder.build();
    }

    @Test
    public void indexesOutsideTheListAreInvalid() {
        Playlist list = playlist("p", "a.ogg", "b.ogg");
        assertFalse(list.isValidIndex(-1));
        assertFalse(list.isValidIndex(2));
        assertNull(list.getItem(2));
        // A new playlist has no current track, shown as -1.
        assertEquals(-1, list.getCurrentIndex());
        list.setCurrentIndex(1);
        assertTrue(list.isCurrentIndex(1));
        list.setCurrentIndex(5);
        // An out-of-range index such as 5 is not kept; the current index becomes -1.
        assertEquals(-1, list.getCurrentIndex());
        assertNull(list.getCurrentItem());
        assertEquals(1, list.indexOfUri("b.ogg"));
        // indexOfUri finds "b.ogg" at 1, but indexOf gives -1 for an item with that uri and
        // another title, so indexOf compares more than the uri.
        assertEquals(-1, list.indexOf(new AudioItem("b.ogg", "other title", "", AudioItem.TrackType.ASSET)));
    }

    @Test
    public void manualMovesGoRoundButATrackEndWithRepeatOffStops() {
        Playlist list = playlist("p", "a.ogg", "b.ogg", "c.ogg");
        list.setCurrentIndex(0);
        // previous from index 0 wraps round to the last index, 2.
        assertTrue(list.previous());
        assertEquals(2, list.getCurrentIndex());
        // From the last track with repeat off, a track end stops (false), while a manual next
        // wraps to 0.
        assertFalse(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertTrue(list.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes a track end replay the same index, 0.
        assertTrue(list.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, list.getCurrentIndex());
        // An empty playlist cannot advance even manually.
        assertFalse(playlist("empty").next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingWithTheCurrentOne() {
        Playlist list = playlist("p", "a", "b", "c", "d", "e", "f", "g", "h");
        list.setCurrentIndex(3);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist before = playlist("p", "a", "b", "c", "d", "e", "f", "g", "h");
        boolean reordered = false;
        // A random shuffle can come out in the original order, so up to five tries are allowed
        // before the test asserts a change.
        for (int attempt = 0; attempt < 5 && !reordered; attempt++) {
            list.shuffle();
            reordered = !list.hasSameOrder(before);
        }
        assertTrue(reordered);
        List<Integer> visited = new ArrayList<>();
        visited.add(list.getCurrentIndex());
        while (list.next(Playlist.AdvanceReason.TRACK_ENDED)) visited.add(list.getCurrentIndex());
        assertEquals(8, visited.size());
        assertEquals(8, new java.util.HashSet<>(visited).size());
        assertEquals(3, (int) visited.get(0));

        // Going back to SEQUENTIAL is expected to restore the original order.
        list.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        assertTrue(list.hasSameOrder(before));
    }

    @Test
    public void identityIsTheIdAndEquivalenceAlsoTheTracks() {
        Playlist list = playlist("p", "a", "b");
        assertTrue(list.isSamePlaylist(playlist("p", "x")));
        assertFalse(list.isSamePlaylist(null));
        // Two playlists with empty ids never count as the same, even when they hold the same
        // track.
        assertFalse(playlist("", "a").isSamePlaylist(playlist("", "a")));
        assertTrue(list.isEquivalent(playlist("p", "a", "b")));
        assertFalse(list.isEquivalent(playlist("p", "b", "a")));
        assertFalse(list.isEquivalent(playlist("q", "a", "b")));
        // isEquivalent takes any object, and a non-playlist gives false.
        assertFalse(list.isEquivalent("p"));
    }

    @Test
    public void audioItemsKnowTheirKindAndSurviveAParcel() {
        AudioItem web = new AudioItem("https://example.invalid/a.mp3", "A", "d", AudioItem.TrackType.WEB);
        AudioItem live = new AudioItem("http://example.invalid/live", "L", "d", AudioItem.TrackType.fromName("stream"));
        AudioItem asset = new AudioItem("a.ogg", "A", "d", AudioItem.TrackType.fromName("asset"));
        assertTrue(web.isCacheable() && web.hasWebUri() && !web.isAsset());
        assertTrue(live.trackType.isLiveStream() && !live.isCacheable());
        assertTrue(asset.isAsset() && !asset.hasWebUri() && !asset.isCacheable());
        // isSameTrack treats two nulls as the same and a null against an item as different.
        assertTrue(AudioItem.isSameTrack(null, null));
        assertFalse(AudioItem.isSameTrack(web, null));

        android.os.Parcel parcel = android.os.Parcel.obtain();
        // year is set before writing, so the Parcel round trip checks that it is carried too.
        web.year = "2020";
        parcel.writeParcelable(web, 0);
        // Reading starts where the Parcel's data position is, so it is rewound to 0 first.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.matches(web));
        assertEquals("2020", copy.year);
        assertEquals(AudioItem.TrackType.WEB, copy.trackType);
    }
}
