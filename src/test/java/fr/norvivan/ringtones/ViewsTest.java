/*
 * Checks three pieces of view plumbing separately. The Glide test reads the decode format from the
 * Glide singleton, the measure helper checks AspectRatioImageView inside a throwaway FrameLayout
 * built on each call, and the last test checks the recycler of a real Audio29953, whose adapter
 * must be gone after destroy. Only the last test binds the audio service and runs an activity
 * lifecycle.
 */
package fr.norvivan.ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.android.controller.ActivityController;

/** GlideConfiguration, AspectRatioImageView and DetachingRecyclerView at work. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void glideUsesConfiguredDecodeFormat() throws Exception {
        // decodeFormat is private in Glide, so it is read with reflection; renaming that field
        // makes this throw NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(Glide.get(app)));
    }

    /** A view with a 100x50 drawable in a 400x300 ancestor; ratio bounds it by that ancestor. */
    private int[] measure(String drivenBy, String ratio, int width, int height) {
        // drivenBy is passed as its attribute string, for example "width|height".
        AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.drivenBy, drivenBy);
        if (ratio != null) {
            // ratioParent names android:id/content, the id given to the ancestor below, and the
            // same fraction applies to both sides.
            attrs.addAttribute(R.attr.ratioParent, "@android:id/content")
                    .addAttribute(R.attr.widthRatio, ratio).addAttribute(R.attr.heightRatio, ratio);
        }
        View view = new AspectRatioImageView(app, attrs.build());
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(100);
        drawable.setIntrinsicHeight(50);
        ((AspectRatioImageView) view).setImageDrawable(drawable);
        FrameLayout ancestor = new FrameLayout(app);
        ancestor.setId(android.R.id.content);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 300));
        ancestor.addView(view);
        // Both specs are EXACTLY, yet the view can report another size, as the expected 400x200
        // shows.
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void aspectRatioImageViewMeasuresToDrawable() {
        // With width driving, 300 wide gives 300 / 2 = 150 high for the 2:1 drawable.
        assertArrayEquals(new int[] {300, 150}, measure("width", null, 300, 300));
        // With height driving, 200 high gives 200 * 2 = 400 wide, beyond the 300 offered.
        assertArrayEquals(new int[] {400, 200}, measure("height", null, 300, 200));
        // With both driving, the 300x300 space is fitted to 2:1 as 300x150.
        assertArrayEquals(new int[] {300, 150}, measure("width|height", null, 300, 300));
        // Half the ancestor: 200x150, fitted to 2:1
        assertArrayEquals(new int[] {200, 100}, measure("width|height", "0.5", 300, 300));
    }

    @Test
    public void recyclerDropsAdapterWhenActivityIsDestroyed() {
        Host.bindAudioService();
        ActivityController<Audio29953> controller = Robolectric.buildActivity(Audio29953.class).setup();
        Host.idle();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        // The list must be the custom subclass and attached to the window after setup.
        assertTrue(list instanceof DetachingRecyclerView && list.isAttachedToWindow());
        assertNotNull(list.getAdapter());
        // After destroy the list must be detached and must have dropped its adapter.
        controller.pause().stop().destroy();
        assertFalse(list.isAttachedToWindow());
        assertNull(list.getAdapter());
    }
}
