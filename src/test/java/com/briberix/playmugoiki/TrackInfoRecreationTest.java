/*
 * Checks that the track-info dialog outlives activity recreation. The test opens it for the first
 * track, with an artist set on the shadow metadata retriever, and recreates the activity through
 * its controller. It then expects the latest dialog to belong to the new activity, to be showing
 * and to carry the same title and artist. The nested shadow sends Activity's managed-dialog calls
 * through @Direct reflector methods, so Activity's own code runs.
 */
package com.briberix.playmugoiki;

import static com.briberix.playmugoiki.JobsTest.choose;
import static com.briberix.playmugoiki.JobsTest.firstAssetTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Recreation with the track-info dialog, through the framework's own managed dialogs as on a
 * device: the activity's saved state carries the dialog to the new activity. The shadow needs a
 * sandbox of its own, as one that other tests used keeps making activities with their shadow;
 * an instrumented package of no classes gives it one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TrackInfoRecreationTest.FrameworkManagedDialogs.class,
        instrumentedPackages = "com.briberix.playmugoiki.own_sandbox")
public class TrackInfoRecreationTest {

    @Test
    public void theNewActivityShowsTheTrackInfoDialogWithTheSameTexts() throws Exception {
        ActivityController<Audio607989> controller = AppHost.start();
        Audio607989 activity = controller.get();
        // The artist is added before the track-info entry is chosen; the last assertion expects it
        // again in the restored dialog.
        ShadowMediaMetadataRetriever.addMetadata(firstAssetTrack(activity),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        choose(activity, 0, R.string.audio_context_menu_track_info);
        AppHost.settle();
        // The expected title is entry 0 of the titles array, the same index 0 given to choose.
        String title = activity.getResources().getStringArray(R.array.Audio607989_track_titles)[0];
        assertEquals(title, text(ShadowDialog.getLatestDialog(), R.id.title_text));

        // recreate() saves the old activity's state and builds a new activity from it; the real
        // showDialog recorded the dialog there.
        controller.recreate();
        AppHost.settle();
        Dialog restored = ShadowDialog.getLatestDialog();
        // assertSame proves the dialog was rebuilt for the new activity, not left over from the
        // old one.
        assertSame(controller.get(), restored.getOwnerActivity());
        assertTrue(restored.isShowing());
        assertEquals(title, text(restored, R.id.title_text));
        assertEquals("Tone Maker", text(restored, R.id.artist_text));
    }

    private static String text(Dialog dialog, int id) {
        // A missing view or one that is not a TextView throws here and fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Hands showDialog, dismissDialog and removeDialog to Activity's own code instead of Robolectric's map. */
    @Implements(Activity.class)
    public static class FrameworkManagedDialogs extends ShadowActivity {

        @Implementation
        @Override
        protected void showDialog(int id) {
            // realActivity is the activity this shadow belongs to; @Direct skips the shadow and
            // runs Activity's own code, which would otherwise land back in this method.
            reflector(ManagedDialogs.class, realActivity).showDialog(id);
        }

        @Implementation
        @Override
        protected boolean showDialog(int id, Bundle args) {
            return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
        }

        @Implementation
        @Override
        protected void dismissDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
        }

        @Implementation
        @Override
        protected void removeDialog(int id) {
            reflector(ManagedDialogs.class, realActivity).removeDialog(id);
        }
    }

    @ForType(Activity.class)
    interface ManagedDialogs {

        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
