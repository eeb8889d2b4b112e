/*
 * Runs the README's usage examples under Robolectric as checks. One test reads a private field
 * reflectively: first a plain read must be refused, then it must succeed once the field has been
 * passed through the README's call. The other test attaches the reward video overlay and bottom
 * bar to an activity's root layout and forces a 1080 by 1920 layout. It then compares each child's
 * pixel box with positions written in dp and scaled by the display density.
 */
package com.mg.smplan;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.c.b.b.b;
import com.qq.e.comm.plugin.ad.AdItem;
import com.qq.e.comm.plugin.rewardvideo.RewardVideoAdInfo;
import com.qq.e.comm.plugin.rewardvideo.view.RewardVideoBottomBar;
import com.qq.e.comm.plugin.rewardvideo.view.RewardVideoOverlayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

/** The parts made for other programs, run as the README's examples show them. */
@RunWith(RobolectricTestRunner.class)
public class PartsTest {

    @Test
    public void theAccessorOpensAPrivateField() throws Exception {
        // This negative check comes first: if the plain read already succeeded, the later
        // assertion would prove nothing, so reaching fail stops the test.
        try {
            PartsHolder.class.getDeclaredField("secret").get(new PartsHolder());
            fail("a private field is closed to other classes");
        } catch (IllegalAccessException expected) {
        }
        // README example
        Field field = PartsHolder.class.getDeclaredField("secret");
        // The read on the next line reuses this same Field object rather than looking the field up
        // again.
        b.a().a(field);
        Object value = field.get(new PartsHolder());   // "kept"

        assertEquals("kept", value);
    }

    @Test
    public void theRewardVideoViewsAreLaidOutWithTheirChildrenInPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // README example
        RelativeLayout screen = new RelativeLayout(activity);
        activity.setContentView(screen);
        RewardVideoOverlayView overlay =
                new RewardVideoOverlayView(activity, false, true, new RewardVideoAdInfo(720, 1280));
        overlay.attachTo(screen);
        RewardVideoBottomBar bar = new RewardVideoBottomBar(activity);
        bar.setAdItem(new AdItem());
        bar.attachTo(screen, false);
        bar.getTitleView().setText("Word game");
        bar.getDescView().setText("Play for free");
        bar.getActionLabel().setText("Install");

        // Exact measure specs fix the root at 1080 by 1920 pixels, so every expected coordinate
        // below is written against that size whatever device is emulated.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        // Expected positions are in dp times this factor; at density 1 the skip button spans 1030
        // to 1060, and at density 2 it spans 980 to 1040.
        float dp = activity.getResources().getDisplayMetrics().density;
        // the overlay covers the screen: cover and end card full size, close at the top left,
        // skip at the top right and mute left of it
        assertBox(overlay, 0, 0, 1080, 1920);
        assertBox(overlay.getCoverView(), 0, 0, 1080, 1920);
        assertBox(overlay.getEndCardView().getView(), 0, 0, 1080, 1920);
        assertBox(overlay.getBackIcon(), 20 * dp, 0, 50 * dp, 30 * dp);
        assertBox(overlay.getSkipButton(), 1080 - 50 * dp, 0, 1080 - 20 * dp, 30 * dp);
        assertBox(overlay.getMuteButton(), 1080 - 100 * dp, 0, 1080 - 70 * dp, 30 * dp);
        assertNotNull(overlay.getBackIcon().getDrawable());
        // the bar sits at the bottom: icon left, button with its label right, title and text
        // between them, tag in the bottom right corner
        int w = 1080 - Math.round(16 * dp);
        assertBox(bar, 8 * dp, 1920 - 88 * dp, 1080 - 8 * dp, 1920 - 8 * dp);
        assertBox(bar.getIconView(), 11 * dp, 12 * dp, 67 * dp, 68 * dp);
        assertBox(bar.getActionButton(), w - 92 * dp, 24 * dp, w - 10 * dp, 56 * dp);
        assertBox(bar.getActionLabel(), w - 92 * dp, 24 * dp, w - 10 * dp, 56 * dp);
        // Title and description heights depend on their text, so they are checked only by edges
        // relative to the icon, the button and each other.
        assertEquals(Math.round(74 * dp), bar.getTitleView().getLeft());
        assertEquals(Math.round(17 * dp), bar.getTitleView().getTop());
        assertEquals(bar.getActionButton().getLeft() - Math.round(7 * dp), bar.getTitleView().getRight());
        assertEquals(bar.getTitleView().getLeft(), bar.getDescView().getLeft());
        assertEquals(bar.getTitleView().getBottom() + Math.round(5 * dp), bar.getDescView().getTop());
        assertBox(bar.getTagView(), w - 39 * dp, 62 * dp, w, 80 * dp);
    }

    /**
     * Rounds each expected float before comparing it with the view's integer bounds, and puts the
     * view's toString in the message so a failure names the view and the edge.
     */
    private static void assertBox(View v, float left, float top, float right, float bottom) {
        assertEquals(v + " left", Math.round(left), v.getLeft());
        assertEquals(v + " top", Math.round(top), v.getTop());
        assertEquals(v + " right", Math.round(right), v.getRight());
        assertEquals(v + " bottom", Math.round(bottom), v.getBottom());
    }
}

/** The README's example class: a private field that the accessor opens. */
class PartsHolder {
    private String secret = "kept";
}
