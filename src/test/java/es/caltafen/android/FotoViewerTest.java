/*
 * Tests the photo viewer's paging. abre starts FotoViewerActivity with three photo URLs and the
 * index of the photo to show first. The test checks that the pager opens on that page with an
 * unscaled PhotoView. It then drags with fake touches, checking that both pages shrink mid-swipe
 * and that the new page is back at full size once the swipe ends.
 */
package es.caltafen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import es.caltafen.android.activities.FotoViewerActivity;
import es.caltafen.android.widgets.HackyViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import uk.co.senab.photoview.PhotoView;

public class FotoViewerTest extends AppTest {

    private static FotoViewerActivity abre(int actual) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FotoViewerActivity.class)
                .putStringArrayListExtra("fotos", new ArrayList<>(List.of("http://x/paella1.png",
                        "http://x/paella2.png", "http://x/flan1.png")))
                .putExtra("current", actual);
        return Robolectric.buildActivity(FotoViewerActivity.class, i).setup().get();
    }

    @Test
    public void abreEnLaFotoTocadaYAmpliaLasPaginasAlPasar() {
        FotoViewerActivity a = abre(1);
        HackyViewPager pager = (HackyViewPager) a.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View actual = pager.findViewFromObject(1);
        assertTrue(actual instanceof PhotoView);
        assertEquals(1f, actual.getScaleX(), 0.001);

        // Halfway to the next photo both pages are zoomed out.
        pager.beginFakeDrag();
        // A negative offset drags toward the next page; half the width puts the pager midway
        // between pages 1 and 2.
        pager.fakeDragBy(-pager.getWidth() / 2f);
        assertTrue(actual.getScaleX() < 0.9f);
        assertTrue(pager.findViewFromObject(2).getScaleX() < 0.9f);
        // One pixel less than another half width leaves the drag just short of page 2, so
        // endFakeDrag settles on page 2.
        pager.fakeDragBy(-pager.getWidth() / 2f + 1);
        pager.endFakeDrag();
        assertTrue(pager.findViewFromObject(2).getScaleX() > 0.99f);
    }
}
