/*
 * Binds a two-track list to the adapter inside a RecyclerView. It checks that an empty adapter
 * shows no rows and that each row shows its track's title and description. It also checks that
 * only the current track's row gets the current_row color, and that a tap and a long press reach
 * their listeners with the row position.
 */
package com.mivorio.dev804224.app927803;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {
    /**
     * Listener calls in order, as "click n" or "menu n".
     */
    private final List<String> calls = new ArrayList<>();

    @Test
    public void rowsShowTracksMarkTheCurrentOneAndReportTapAndLongPress() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Two asset tracks expanded directly from arrays; index 1 is made current.
        Playlist playlist = new Playlist.PlaylistExpander("id", "folder").expand(
                new String[] {"a.mp3", "b.mp3"}, new String[] {"A", "B"}, new String[] {"a", "b"},
                new String[] {"asset", "asset"}).build();
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        PlaylistAdapter adapter = new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position) {
                calls.add("click " + position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, int position) {
                calls.add("menu " + position);
            }
        }, null, R.layout.audio_list_row_audio493057);
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // The RecyclerView lays out on the main looper, so each change needs an idle before rows
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, recycler.getChildCount());
        // Before a list is set, getItem returns null rather than throwing.
        assertNull(adapter.getItem(0));

        adapter.setPlaylist(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recycler.getChildCount());
        assertEquals("B", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals("b", ((TextView) recycler.getChildAt(1).findViewById(R.id.row_description)).getText().toString());
        assertTrue(recycler.getChildAt(1).getBackground() instanceof ColorDrawable);
        assertEquals(activity.getResources().getColor(R.color.current_row),
                ((ColorDrawable) recycler.getChildAt(1).getBackground()).getColor());
        // Row 0 is not current, so it has no background at all.
        assertNull(recycler.getChildAt(0).getBackground());

        recycler.getChildAt(1).performClick();
        recycler.getChildAt(0).performLongClick();
        // The tap went to row 1, and the long press on row 0 reached the context-menu listener.
        assertEquals("[click 1, menu 0]", calls.toString());
    }
}
