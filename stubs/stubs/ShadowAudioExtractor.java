package stubs;

import android.media.MediaExtractor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the device's media extractor where Robolectric's differs from it: on a device,
 * unselecting a track that is not selected does nothing (the kit's AudioFileDecoder unselects
 * every track before it picks its audio track); Robolectric's extractor throws. All else is
 * Robolectric's.
 */
@Implements(MediaExtractor.class)
public class ShadowAudioExtractor extends ShadowMediaExtractor {

    @Implementation
    @Override
    protected void unselectTrack(int index) {
        if (ReflectionHelpers.<Integer>getField(this, "selectedTrackIndex") == index) {
            super.unselectTrack(index);
        }
    }
}
