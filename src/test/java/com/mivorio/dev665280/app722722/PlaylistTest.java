/*
 * Checks where Playlist moves its current index for a three-item playlist built from the names a,
 * b and c, each of type file, under its repeat and shuffle modes. The helper after sets an index,
 * advances once with a given reason and returns where the index landed. The repeat test changes
 * modes on the same playlist as it goes, so each assertion depends on the mode set above it. JUnit
 * makes a new test instance for each test method, so every test starts from a freshly built
 * playlist.
 */
package com.mivorio.dev665280.app722722;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Where the current index moves under the shuffle and repeat modes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items, so 0 to 2 are the valid indexes and -1 stands for no current track.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication())
            .expand(new String[]{"a", "b", "c"}, null, null, new String[]{"file", "file", "file"}).build();

    private int after(int index, Playlist.AdvanceReason reason) {
        playlist.setCurrentIndex(index);
        playlist.next(reason);
        return playlist.getCurrentIndex();
    }

    @Test
    public void repeatDecidesWhereTheEndOfATrackLeads() {
        assertEquals(2, after(1, Playlist.AdvanceReason.TRACK_COMPLETED));
        // Before any repeat mode is set, finishing the last track leaves no track current, while a
        // manual next from it wraps to the first.
        assertEquals(-1, after(2, Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, after(2, Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, after(2, Playlist.AdvanceReason.TRACK_COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps a finished track current but still lets a manual next move on, here from
        // 1 to 2.
        assertEquals(1, after(1, Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, after(1, Playlist.AdvanceReason.MANUAL));
        // Still under ONE_TRACK, previous from the first index wraps to the last, 2.
        playlist.setCurrentIndex(0);
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleMovesToAnotherTrackEachTime() {
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(0);
        // Each of the 20 shuffled steps must land on a different index that is still valid.
        for (int i = 0; i < 20; i++) {
            int before = playlist.getCurrentIndex();
            playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
            assertNotEquals(before, playlist.getCurrentIndex());
            assertTrue(playlist.isValidIndex(playlist.getCurrentIndex()));
        }
        // With no track current, any track can come first, the first one too.
        boolean firstPicked = false;
        for (int i = 0; i < 100 && !firstPicked; i++) {
            firstPicked = after(-1, Playlist.AdvanceReason.MANUAL) == 0;
        }
        assertTrue(firstPicked);
    }
}
