/*
 * Builds the full-screen layer drawn over a reward video: a cover view that fills the screen, an
 * optional end card above it, and back, mute and skip controls along the top. The constructor
 * decides once whether those controls line up with the cover's top or sit 15dp below the parent's
 * top, and it positions the mute button relative to the skip button's id. Callers add the layer to
 * a parent with attachTo and wire up or fill each part through the getters.
 */
package com.qq.e.comm.plugin.rewardvideo.view;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;

import com.qb.ad.sdk.R;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.plugin.media.video.CoverView;
import com.qq.e.comm.plugin.web.endcard.EndCardView;
import com.qq.e.comm.plugin.web.endcard.EndCardViewBuilder;
import com.qq.e.comm.plugin.widget.RoundedTextView;
import com.qq.e.comm.plugin.rewardvideo.RewardVideoAdInfo;
import com.qq.e.comm.plugin.util.BitmapUtil;
import com.qq.e.comm.plugin.util.DimensionUtil;

public class RewardVideoOverlayView extends RelativeLayout {

    private final ImageView     muteButton;
    private final ImageView     backIcon;
    private final CoverView     coverView;
    private final RoundedTextView skipButton;
    /**
     * Stays null unless the constructor was given hasEndCard, so getEndCardView can return null.
     */
    private EndCardView endCardView;

    public RewardVideoOverlayView(Context context, boolean landscape, boolean hasEndCard, RewardVideoAdInfo adInfo) {
        super(context);

        coverView = new CoverView(context);
        coverView.setId(R.style.Animation);
        LayoutParams coverVP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        coverVP.addRule(CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(coverView, coverVP);
        // The end card is added after the cover, so it draws over the cover; its background is
        // made transparent so the cover still shows through. Controls added later draw over both.
        if (hasEndCard) {
            EndCardViewBuilder builder = new EndCardViewBuilder(context, null);
            endCardView = builder.build();
            endCardView.getView().setBackgroundColor(Color.TRANSPARENT);
            addView(endCardView.getView(), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        // True only in portrait, for a video taller than wide, when the setting is 1 (the default
        // when it is absent). Example: a portrait 720x1280 video with no setting gives true; any
        // landscape call gives false.
        boolean alignCoverTop =
                !landscape && adInfo.getVideoWidth() < adInfo.getVideoHeight() && GDTADManager.getInstance().getSM()
                        .getInteger("rewardVideoPortraitAlignTop", 1) == 1;
        skipButton = new RoundedTextView(context);
        skipButton.setId(R.style.AlertDialog_AppCompat_Light);
        skipButton.setStrokeWidth((float) DimensionUtil.dpToPx(context, 2));
        skipButton.setStrokeColor(0x4DFFFFFF);
        skipButton.setLabelColor(0xFFFFFFFF);
        skipButton.setFillColor(0x80000000);
        skipButton.setLabelSize((float) DimensionUtil.dpToPx(context, 14));
        muteButton = new ImageView(context);
        muteButton.setScaleType(ScaleType.FIT_CENTER);
        LayoutParams skipParams = new LayoutParams(DimensionUtil.dpToPx(context, 30), DimensionUtil.dpToPx(context, 30));
        skipParams.addRule(ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        skipParams.rightMargin = DimensionUtil.dpToPx(context, 20);
        // With alignCoverTop the skip button takes the cover's top edge; otherwise it sits 15dp
        // below the parent's top, and the mute and back controls follow the same choice.
        if (alignCoverTop) {
            skipParams.addRule(RelativeLayout.ALIGN_TOP, R.style.Animation);
        } else {
            skipParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            skipParams.topMargin = DimensionUtil.dpToPx(context, 15);
        }
        // skipButton: 30x30dp, 20dp from the right edge. Its id anchors the view
        // added next.
        addView(skipButton, skipParams);

        LayoutParams muteParams =
                new LayoutParams(DimensionUtil.dpToPx(context, 30), DimensionUtil.dpToPx(context, 30));
        // The mute button sits to the left of the skip button with a 20dp gap, so it moves
        // whenever the skip button does.
        muteParams.addRule(LEFT_OF, R.style.AlertDialog_AppCompat_Light);
        muteParams.rightMargin = DimensionUtil.dpToPx(context, 20);
        if (alignCoverTop) {
            muteParams.addRule(RelativeLayout.ALIGN_TOP, R.style.Animation);
        } else {
            muteParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            muteParams.topMargin = DimensionUtil.dpToPx(context, 15);
        }
        addView(muteButton, muteParams);

        backIcon = new ImageView(context);
        backIcon.setScaleType(ScaleType.FIT_CENTER);
        // The back icon's image is decoded from the embedded encoded string and placed 20dp from
        // the left edge at the same height as the other two controls.
        backIcon.setImageBitmap(BitmapUtil.decodeBitmap(
                "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAMAAACdt4HsAAAAbFBMVEUAAAAAAAD////p6eknJyf/\n//8MDAz///////8REREbGxs9PT11dXWlpaX39/f///////////////9qamoZGRksLCxQUFBkZGSL\ni4u/v7/Z2dny8vL///////////////////////////////8d9apUAAAAI3RSTlOAAE3qikd6JQV3\nc2hbVE5AKx4RoYZtY15YUVBORD48MhoKNpZmpn4AAAHhSURBVFjDpZfbloIwDEXPVFsoFwW830H/\n/x+HRMYRIQIr54EHl2eTNiVN8CMoLIPb5WyNsefLLShD6X/9gCJbmg8ts2IsIAwad4cRhIMAslsj\nyhLiOyB/2Q/JduMd4PxmmxxeiPwroLoa1iKNHVpycbowrGslAwr7tCcOPXLJE2ELCZAb1t5DkN8b\nVt4PyAwpjfBFUWpIWR/gbkg7DGhnSPcugN9/ijGo+NSKAe/rP0YYoejI+9AGFOz3GCXPhOIdUFmK\nP8JIRbQKW70B+PzEGK2YT9Q/IBf2fyAX+R8gtJR/TFJKiwgbQEC4CJMUkScgQBPAHhO1b0LAM4CF\nx0T5BYXAAKo/CVpardHReoWWEqpRBCgoANf2P2ZzfGg+e7QJjkIoakDWTcF6RoRP/2zdTURWA5Y9\nZ2hOBPGHRjGvASHlw0EiyH44coYoqX4CEkH2A1RpSwScA5kg+zkPAW71cwuZIPuxra03XOrnBjJB\n9mNTWy84108PmSD74WvrGZaTIBNkP6fBgnIByATZD/aqAeolqDdRnUb1QVIfZfXHpP6ctQVFXdLU\nRVVb1tUXi/pq016u6utd22BoWxx1k6Vt87SNprbVVTfb+nZfP3DoRx790KUf+/SDp3701Q/f6vH/\nFzOPJ4ULw0zxAAAAAElFTkSuQmCC\n"));
        LayoutParams backParams = new LayoutParams(DimensionUtil.dpToPx(context, 30), DimensionUtil.dpToPx(context, 30));
        backParams.addRule(ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        backParams.leftMargin = DimensionUtil.dpToPx(context, 20);
        if (alignCoverTop) {
            backParams.addRule(RelativeLayout.ALIGN_TOP, R.style.Animation);
        } else {
            backParams.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            backParams.topMargin = DimensionUtil.dpToPx(context, 15);
        }
        addView(backIcon, backParams);
    }

    /**
     * Returns 45 no matter which context is passed.
     */
    public int getPreferredHeight(Context context) {
        return 45;
    }

    public void attachTo(ViewGroup parent) {
        // Only attaches while this view has no parent yet
        if (getParent() == null) {
            ViewGroup.LayoutParams params =
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            parent.addView(this, params);
        }
    }

    public ImageView getMuteButton() {
        return muteButton;
    }

    public ImageView getBackIcon() {
        return backIcon;
    }

    public CoverView getCoverView() {
        return coverView;
    }

    public RoundedTextView getSkipButton() {
        return skipButton;
    }
    /**
     * Returns null when the view was built without an end card, so callers must check before using
     * it.
     */
    public EndCardView getEndCardView() {
        return endCardView;
    }
}
