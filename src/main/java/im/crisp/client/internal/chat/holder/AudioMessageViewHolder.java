/*
 * Shows an audio message as a card with a play toggle, a display-only progress bar, a speed button
 * and a duration label, all driven by callbacks from the shared AudioPlayer. bind stores the URI
 * and duration and resets the controls. attach then registers this holder with the player for that
 * URI and installs the button listeners, and detach undoes both in reverse order. Playback
 * callbacks switch between showing the duration (stopped) and the speed button (playing), and turn
 * positions into a 0 to 100 progress value. Colors depend on whether the message is owned and are
 * applied from setAlignment.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import im.crisp.client.R;
import im.crisp.client.internal.content.AudioMessageContent;
import im.crisp.client.internal.scheduling.AudioPlayer;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.ResourceUtils;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.Labels;

final class AudioMessageViewHolder
        extends MessageViewHolder
        implements AudioPlayer.PlaybackCallback {

    /**
     * Alpha for the disabled state of the button backgrounds and seek bar tints, while
     * DISABLED_ALPHA dims the disabled foreground colors.
     */
    private static final float TINT_ALPHA = 0.12F;
    private static final float DISABLED_ALPHA = 0.38F;

    @NonNull
    private final MaterialCardView card;
    @NonNull
    private final MaterialButton playButton;
    @NonNull
    private final AppCompatSeekBar seekBar;
    @NonNull
    private final MaterialButton speedButton;
    @NonNull
    private final TextView durationText;

    /**
     * Null until bind runs, so attach, detach and the listeners rely on bind having been called
     * first.
     */
    @Nullable
    private Uri audioUri;
    private int durationSeconds;
    @NonNull
    private AudioSpeed speed = AudioSpeed.ONE;

    AudioMessageViewHolder(View itemView) {
        super(itemView);

        this.card = itemView.findViewById(R.id.crisp_sdk_message_content);
        this.playButton = itemView.findViewById(R.id.crisp_sdk_audio_control_state);
        this.seekBar = itemView.findViewById(R.id.crisp_sdk_audio_seek);
        // Returning true consumes every touch, so the bar only moves through showProgress.
        this.seekBar.setOnTouchListener((v, event) -> true); // Disable interaction but keep style
        this.speedButton = itemView.findViewById(R.id.crisp_sdk_audio_control_speed);
        // Sets the bottom padding to the top padding so the speed label has equal vertical
        // padding.
        this.speedButton.setPadding(
                this.speedButton.getPaddingLeft(),
                this.speedButton.getPaddingTop(),
                this.speedButton.getPaddingRight(),
                this.speedButton.getPaddingTop());
        this.durationText = itemView.findViewById(R.id.crisp_sdk_audio_duration);
    }

    private void applyColors(@NonNull Context context, boolean owned) {
        updateStatusTexts(context);

        Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        int textColor = themeColor.getRegular(context);
        int secondaryTextColor = themeColor.getShade900(context);
        int ctaColor = themeColor.getReverse(context);
        Resources resources = context.getResources();
        int currentTextColor = resources.getColor(R.color.crisp_sdk_chat_messages_audio_mine_foreground);
        int background = resources.getColor(R.color.crisp_sdk_surfaceVariant);
        // Owned messages get the surface-variant background; others get the theme's regular color.
        this.card.setCardBackgroundColor(owned ? background : textColor);

        // A ColorStateList uses its first matching entry: the enabled state comes first, and the
        // empty set matches everything else, which is the disabled state here.
        ColorStateList ctaColorStateList = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_enabled },
                        new int[0]
                },
                new int[] {
                        ctaColor, ColorHelper.withAlpha(ctaColor, DISABLED_ALPHA),
                });
        this.playButton.setIconTint(ctaColorStateList);
        this.speedButton.setTextColor(ctaColorStateList);

        ColorStateList textColorStateList = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_enabled },
                        new int[0]
                },
                new int[] {
                        owned ? textColor : secondaryTextColor,
                        ColorHelper.withAlpha(owned ? textColor : secondaryTextColor, TINT_ALPHA),
                });
        this.playButton.setBackgroundTintList(textColorStateList);
        this.speedButton.setBackgroundTintList(textColorStateList);
        this.seekBar.setProgressTintList(textColorStateList);
        this.seekBar.setThumbTintList(textColorStateList);

        ColorStateList currentTextColorStateList = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_enabled },
                        new int[0]
                },
                new int[] {
                        owned ? currentTextColor : ctaColor,
                        ColorHelper.withAlpha(owned ? currentTextColor : ctaColor, DISABLED_ALPHA),
                });
        this.seekBar.setProgressBackgroundTintList(currentTextColorStateList);
        this.durationText.setTextColor(currentTextColorStateList);
    }

    void bind(@NonNull AudioMessageContent attachment) {
        // The URL is turned into an android Uri through its string form, and that Uri is the key
        // passed to the player.
        this.audioUri = Uri.parse(attachment.getUrl().toString());
        this.durationSeconds = attachment.getDurationSeconds();

        // A recycled holder starts again at 1x speed with enabled controls and the full duration
        // shown.
        setSpeed(AudioSpeed.ONE);
        setControlsEnabled(true);
        showTime(this.durationSeconds);
    }

    void attach() {
        // Uses audioUri, so attach must come after bind.
        AudioPlayer.getInstance(this.itemView.getContext())
                .attach(this.audioUri, AudioMessageViewHolder.this);
        bindListeners();
    }

    void detach() {
        // Listeners are removed before the player drops this holder, the reverse of the order in
        // attach.
        unbindListeners();
        AudioPlayer.getInstance(this.itemView.getContext())
                .detach(this.audioUri, AudioMessageViewHolder.this);
    }

    @Override
    public void onReady() {
        setControlsEnabled(true);
    }

    @Override
    public void onBuffering() {
        setControlsEnabled(false);
    }

    @Override
    public void onIsPlayingChanged(boolean isPlaying) {
        this.playButton.setChecked(isPlaying);
        // While playing, the speed button takes the place of the duration label, and the reverse
        // happens when playback pauses.
        this.durationText.setVisibility(isPlaying ? View.INVISIBLE : View.VISIBLE);
        this.speedButton.setVisibility(isPlaying ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onStop() {
        this.playButton.setChecked(false);
        this.speedButton.setVisibility(View.INVISIBLE);
        this.durationText.setVisibility(View.VISIBLE);
        // -1 is the reset value, so the bar goes back to 0.
        showProgress(-1L);
    }

    @Override
    public void onEnded() {
        onStop();
    }

    @Override
    public void onPositionChanged(long position) {
        showProgress(position);
    }

    @Override
    void setAlignment(boolean owned) {
        super.setAlignment(owned);

        applyColors(this.itemView.getContext(), owned);
    }

    // A position of -1 resets the progress bar
    private void showProgress(long position) {
        int progress = 0;
        if (position != -1L) {
            if (this.durationSeconds > 0) {
                // The position is in milliseconds and the duration in seconds; for example, 15000
                // ms into a 30 s clip gives 15000 * 100 / 30000 = 50.
                progress = (int) (position * 100L / (this.durationSeconds * 1000));
            } else {
                // With no positive duration, any reported position shows a full bar.
                progress = 100;
            }
        }

        this.seekBar.setProgress(progress, true);
    }

    private void showTime(long seconds) {
        this.durationText.setText(InputValidator.formatDuration(seconds));
    }

    private void setSpeed(@NonNull AudioSpeed speed) {
        this.speed = speed;
        // getText returns a string resource id, which setText(int) resolves to the label.
        this.speedButton.setText(this.speed.getText(this.itemView.getContext()));
    }

    private void bindListeners() {
        // Checking the button starts playback for this URI at the current speed, and unchecking it
        // pauses playback.
        this.playButton.addOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                AudioPlayer.getInstance(this.itemView.getContext())
                        .play(this.audioUri, AudioMessageViewHolder.this, this.speed.value);
            } else {
                AudioPlayer.getInstance(this.itemView.getContext())
                        .pause(this.audioUri);
            }
        });

        this.speedButton.setOnClickListener(v -> {
            // Speed cycles 1x, 1.5x, 2x, then back to 1x, and the new rate is sent to the player
            // at once.
            setSpeed(AudioSpeed.next(this.speed));
            AudioPlayer.getInstance(this.itemView.getContext())
                    .setSpeed(this.audioUri, this.speed.value);
        });
    }

    private void unbindListeners() {
        this.playButton.clearOnCheckedChangeListeners();
        this.speedButton.setOnClickListener(null);
    }

    /**
     * Disabled by onBuffering and enabled again by onReady or bind.
     */
    private void setControlsEnabled(boolean isEnabled) {
        this.playButton.setEnabled(isEnabled);
        this.seekBar.setEnabled(isEnabled);
        this.speedButton.setEnabled(isEnabled);
    }

    /**
     * Playback rates in the order the speed button cycles through them, each holding the float
     * passed to the player.
     */
    private enum AudioSpeed {

        ONE(1F), ONE_HALF(1.5F), TWO(2F);

        private final float value;

        AudioSpeed(float value) {
            this.value = value;
        }

        /**
         * Looks up the label resource by name; ONE and any unmatched value fall back to the 1x
         * string.
         */
        private int getText(Context context) {
            switch (this) {
                case ONE_HALF:
                    return ResourceUtils.getStringResourceId(context, "crisp_sdk_audio_speed_1_5");
                case TWO:
                    return ResourceUtils.getStringResourceId(context, "crisp_sdk_audio_speed_2");
                case ONE:
                default:
                    return ResourceUtils.getStringResourceId(context, "crisp_sdk_audio_speed_1");
            }
        }

        private static AudioSpeed next(AudioSpeed current) {
            switch (current) {
                case ONE:
                    return ONE_HALF;
                case ONE_HALF:
                    return TWO;
                case TWO:
                default:
                    // Wrap around to the first speed
                    return AudioSpeed.ONE;
            }
        }

    }

}
