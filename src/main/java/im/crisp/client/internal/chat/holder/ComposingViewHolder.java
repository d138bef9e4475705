/*
 * Shows the operator-is-typing bubble: a theme-coloured card holding three dots that bounce one
 * after another. The constructor resolves the shared pixel offsets, looks up the dots, paints them
 * and builds one looping animator per dot. startAnimators and stopAnimators then run or halt all
 * three together. Margins and avatar handling are overridden so the bubble is pulled up toward the
 * item above and never shows an avatar.
 */
package im.crisp.client.internal.chat.holder;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.utils.Labels;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.ResourceUtils;

/**
 * A {@link androidx.recyclerview.widget.RecyclerView.ViewHolder ViewHolder} that displays an
 * animation to show that the Operator is writing a message.<p>
 * Shows a bubble, with the three dots animation on it.<p>
 * Call {@link #startAnimators()} to start the animation, and {@link #stopAnimators()} to stop it.
 */
final class ComposingViewHolder extends MessageViewHolder {
    private final View dot1, dot2, dot3;
    private ObjectAnimator dot1Animator, dot2Animator, dot3Animator;
    /**
     * Static, so every instance shares values resolved once from the first holder's Context. Both
     * are negative: the bounce moves dots upward and the top margin overlaps the previous item.
     */
    private static int bounceHeight, topMargin;

    ComposingViewHolder(@NonNull View itemView) {
        super(itemView);

        // Zero means not yet resolved. A dp value that rounds to 0 px would simply be resolved
        // again on the next construction.
        if (bounceHeight == 0 || topMargin == 0) {
            final Context context = itemView.getContext();
            bounceHeight = ResourceUtils.dpToPx(context, -5);
            topMargin = ResourceUtils.dpToPx(context, -11);
        }

        dot1 = itemView.findViewById(R.id.crisp_sdk_compose_dot_1);
        dot2 = itemView.findViewById(R.id.crisp_sdk_compose_dot_2);
        dot3 = itemView.findViewById(R.id.crisp_sdk_compose_dot_3);
        // Must run after the three dots are assigned, because the override below tints them.
        updateStatusTexts(itemView.getContext());
        createAnimators();
    }

    @SuppressLint("Recycle")
    private void createAnimators() {
        // One shared curve with the dot resting for the first 17% of the cycle. It rises to
        // bounceHeight at 42%, is back at 0 by 67%, and rests until the end. Over 1500 ms that is
        // a rise from 255 to 630 ms and a fall to 1005 ms.
        final PropertyValuesHolder keySlide = PropertyValuesHolder.ofKeyframe("translationY",
                Keyframe.ofFloat(0f, 0f),
                Keyframe.ofFloat(0.17f, 0f),
                Keyframe.ofFloat(0.42f, bounceHeight),
                Keyframe.ofFloat(0.67f, 0f),
                Keyframe.ofFloat(1f, 0f));

        dot1Animator = ObjectAnimator.ofPropertyValuesHolder(dot1, keySlide);
        dot1Animator.setDuration(1_500);
        dot1Animator.setRepeatCount(ValueAnimator.INFINITE);

        dot2Animator = ObjectAnimator.ofPropertyValuesHolder(dot2, keySlide);
        dot2Animator.setDuration(1_500);
        // Start delays of 0, 250 and 500 ms only affect the first start. Since all three use the
        // same duration, the 250 ms stagger carries through every repeat, giving the wave effect.
        dot2Animator.setStartDelay(250);
        dot2Animator.setRepeatCount(ValueAnimator.INFINITE);

        dot3Animator = ObjectAnimator.ofPropertyValuesHolder(dot3, keySlide);
        dot3Animator.setDuration(1_500);
        dot3Animator.setStartDelay(500);
        dot3Animator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void updateStatusTexts(Context context) {
        super.updateStatusTexts(context);

        final Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        final int primary = themeColor.getRegular(context);
        final int onPrimary = themeColor.getReverse(context);
        final ColorStateList dotTint = ColorHelper.createSolidColorStateList(onPrimary);

        ((CardView) content).setCardBackgroundColor(primary);

        dot1.setBackgroundTintList(dotTint);
        dot2.setBackgroundTintList(dotTint);
        dot3.setBackgroundTintList(dotTint);
    }

    @Override
    void updateBottomMargin(boolean isLastOfStreak, boolean isLastOfDay) {
        // Both flags are ignored: the typing bubble always takes the negative top margin and the
        // last-of-day bottom margin.
        final RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.topMargin = topMargin;
        layoutParams.bottomMargin = itemView.getResources().getDimensionPixelSize(R.dimen.crisp_sdk_message_lastOfDay_marginBottom);
        itemView.setLayoutParams(layoutParams);
        itemView.invalidate();
    }

    /**
     * Starts the animators to indicate the Operator is writing a message.
     */
    void startAnimators() {
        dot1Animator.start();
        dot2Animator.start();
        dot3Animator.start();
    }

    /**
     * Stops the animators.
     */
    void stopAnimators() {
        // end() rather than cancel() jumps each dot to the curve's final value of 0, so the dots
        // stop level.
        dot1Animator.end();
        dot2Animator.end();
        dot3Animator.end();
    }

    @Override
    void setAvatarVisibility(boolean visible) {
        // The argument is ignored. INVISIBLE keeps the avatar's space so the bubble stays aligned
        // with operator messages, while GONE removes the operator row entirely.
        avatar.setVisibility(View.INVISIBLE);
        operatorContainer.setVisibility(View.GONE);
    }
}
