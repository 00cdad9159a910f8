/*
 * Shows three dots that pulse one after another in a message-list row while the other side is
 * typing. The constructor finds the dots and gives them one oval background tinted with the
 * theme's tertiary text color. In the labelled theme it also fills in a label with a capitalized
 * first letter. Each bind builds a fresh looping animator set, and its listener restarts the set
 * when it ends unless the set was cancelled. resetAnimation stops the set and returns every dot to
 * normal size.
 */
package app.chat.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.R;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ThemeUtils;

public class TypingIndicatorHolder extends BaseMessageViewHolder {

    private View firstDot, secondDot, thirdDot;
    private TextView labelView;
    private AnimatorSet pulseAnimator;

    public TypingIndicatorHolder(View itemView, boolean isIncoming) {
        super(itemView, isIncoming);
        firstDot = itemView.findViewById(R.id.salesiq_typing_indicator_dot_1);
        secondDot = itemView.findViewById(R.id.salesiq_typing_indicator_dot_2);
        thirdDot = itemView.findViewById(R.id.salesiq_typing_indicator_dot_3);

        // The same drawable instance is set on all three dots, so the dots share one background
        // object.
        GradientDrawable background = ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.getColor(firstDot.getContext(), android.R.attr.textColorTertiary));
        firstDot.setBackground(background);
        secondDot.setBackground(background);
        thirdDot.setBackground(background);

        if (ThemeUtils.getThemeType(firstDot.getContext()) == ThemeUtils.THEME_TYPE_LABELLED) {
            this.labelView = itemView.findViewById(R.id.salesiq_typing_indicator_label);
            String text = labelView.getContext().getResources().getString(R.string.salesiq_text_visitor_typing_label);
            // Only the first character is upper-cased, e.g. "is typing" becomes "Is typing"; an
            // empty string resource would make substring(0, 1) throw.
            labelView.setText(text.substring(0, 1).toUpperCase() + text.substring(1));
        }
    }

    @Override
    public void bindMessage(SalesIQChat chat, Message message) {
        super.bindMessage(chat, message);
        // Cancelling the set from an earlier bind marks its listener as cancelled, so that set's
        // end callback returns without restarting anything, and the dots go back to scale 1 before
        // the new set replaces the field.
        if(pulseAnimator != null && pulseAnimator.isRunning()){
            resetAnimation();
        }

        // Keyframes 1 → 1.6 → 1 make each pulse finish at normal size, so the next loop starts
        // without a jump.
        ObjectAnimator firstDotScaleX = ObjectAnimator.ofFloat(firstDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator firstDotScaleY = ObjectAnimator.ofFloat(firstDot, "scaleY", 1f, 1.6f, 1f);

        AnimatorSet firstDotPulseAnim = new AnimatorSet();
        firstDotPulseAnim.playTogether(firstDotScaleX, firstDotScaleY);

        ObjectAnimator secondDotScaleX = ObjectAnimator.ofFloat(secondDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator secondDotScaleY = ObjectAnimator.ofFloat(secondDot, "scaleY", 1f, 1.6f, 1f);

        AnimatorSet secondDotPulseAnim = new AnimatorSet();
        secondDotPulseAnim.playTogether(secondDotScaleX, secondDotScaleY);
        // The 250 ms and 500 ms delays stagger the dots, so the pulse appears to move from the
        // first dot to the third.
        secondDotPulseAnim.setStartDelay(250);

        ObjectAnimator thirdDotScaleX = ObjectAnimator.ofFloat(thirdDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator thirdDotScaleY = ObjectAnimator.ofFloat(thirdDot, "scaleY", 1f, 1.6f, 1f);

        AnimatorSet thirdDotPulseAnim = new AnimatorSet();
        thirdDotPulseAnim.playTogether(thirdDotScaleX, thirdDotScaleY);
        thirdDotPulseAnim.setStartDelay(500);

        pulseAnimator = new AnimatorSet();
        pulseAnimator.playTogether(firstDotPulseAnim, secondDotPulseAnim, thirdDotPulseAnim);
        pulseAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        // The duration is applied to every child animation, so each dot pulses for 500 ms; with
        // the 500 ms delay on the third dot, one pass of the set lasts about 1000 ms.
        pulseAnimator.setDuration(500);

        pulseAnimator.addListener(new Animator.AnimatorListener() {
            // The flag belongs to this listener instance, so each set built by a bind has its own
            // cancelled state.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animator) {

            }

            // Restart on end so the dots keep pulsing
            @Override
            public void onAnimationEnd(Animator animator) {
                // A cancel ends the set too; a cancelled set stays stopped.
                if (cancelled) return;
                // Restarting from the beginning repeats the staggered pulse roughly every 1000 ms
                // for as long as the set is not cancelled.
                pulseAnimator.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {
                // On cancel, Android calls onAnimationCancel before onAnimationEnd, so the flag is
                // already set when the end callback checks it.
                cancelled = true;
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        pulseAnimator.start();
    }

    /**
     * Call this only after bindMessage has created the set; until then pulseAnimator is null.
     */
    public void resetAnimation(){
        pulseAnimator.cancel();
        // Cancelling leaves each dot at whatever scale it had reached, so the scales are set back
        // to 1 explicitly.
        firstDot.setScaleX(1);
        firstDot.setScaleY(1);
        secondDot.setScaleX(1);
        secondDot.setScaleY(1);
        thirdDot.setScaleX(1);
        thirdDot.setScaleY(1);
    }
}
