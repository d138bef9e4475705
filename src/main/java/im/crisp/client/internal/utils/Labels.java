/*
 * Gives the chatbox its theme, colours and texts. Both nested classes reach the website settings
 * through getWidgetSettings, which follows the CrispCache singleton to its last settings event.
 * ThemeColor reads those settings once, when it is built, and maps each shade to a palette value
 * or else to a colour resource. ThemeStrings looks the settings up again on every call and treats
 * a missing or empty text as absent. Checkable tints and segment colours are ColorStateLists built
 * on the shared CHECKED_STATES table, with the checked colour always first.
 */
package im.crisp.client.internal.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.content.ContextCompat;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.settings.WidgetSettings;

/**
 * Theme and texts of the chatbox: the website's customization when the cached settings carry one,
 * the bundled resources otherwise.
 */
public final class Labels {

    /**
     * State table for two-colour ColorStateLists: the first row matches checked views and the
     * empty second row matches any view. ColorStateList takes the first row that matches, so the
     * empty row must stay last. A checked view gets colors[0] and every other view gets colors[1].
     */
    private static final int[][] CHECKED_STATES = {
            new int[]{android.R.attr.state_checked},
            new int[0]
    };

    /**
     * One theme for every website: the palette is applied by the views themselves.
     */
    public static int resolveTheme(@NonNull Context context) {
        return R.style.CrispSdkTheme;
    }

    /**
     * Goes from cache to settings event to widget settings. A null at any step, as before any
     * settings have arrived, gives null, and every caller then falls back to the bundled
     * resources.
     */
    @Nullable
    private static WidgetSettings getWidgetSettings() {
        final CrispCache cache = CrispCache.getInstance();
        final SettingsEvent settings = cache != null ? cache.getSettings() : null;
        return settings != null ? settings.getWidgetSettings() : null;
    }

    /**
     * Theme colours from the website palette ("color.chatbox"), with default colour resources.
     */
    public static class ThemeColor {

        /**
         * Picks one palette entry from the settings; a null result makes get use the colour
         * resource instead.
         */
        private interface Shade {
            Integer get(WidgetSettings settings);
        }

        /**
         * Snapshot taken when this ThemeColor is built, so settings cached later are not seen by
         * it; the static helpers below build a fresh one on each call.
         */
        @Nullable
        private final WidgetSettings settings;

        /**
         * Accepts null settings, in which case every getter returns its colour resource.
         */
        protected ThemeColor(@Nullable WidgetSettings settings) {
            this.settings = settings;
        }

        @NonNull
        public static ThemeColor getThemeColor() {
            return new ThemeColor(getWidgetSettings());
        }

        /**
         * Resolves one colour: the shade from the settings when it is present, else the resource
         * colour for the given context. For example, with nothing cached, getRegular returns
         * crisp_sdk_theme_regular.
         */
        @ColorInt
        private int get(@NonNull Context context, @NonNull Shade shade, @ColorRes int fallback) {
            final Integer color = settings != null ? shade.get(settings) : null;
            // The conditional unboxes the Integer only on the branch it takes, so a null shade
            // goes to the resource and never throws.
            return color != null ? color : ContextCompat.getColor(context, fallback);
        }

        @ColorInt
        public int getRegular(@NonNull Context context) {
            // The main palette colour, shade 500, which is also the checked colour of the media
            // segments.
            return get(context, WidgetSettings::getColor500, R.color.crisp_sdk_theme_regular);
        }

        @ColorInt
        public int getShade100(@NonNull Context context) {
            return get(context, WidgetSettings::getColor100, R.color.crisp_sdk_theme_shade_100);
        }

        @ColorInt
        public int getShade900(@NonNull Context context) {
            return get(context, WidgetSettings::getColor900, R.color.crisp_sdk_theme_shade_900);
        }

        /**
         * The colour drawn on top of the regular colour, as in the checked text of
         * getSegmentedMediaTextColor.
         */
        @ColorInt
        public int getReverse(@NonNull Context context) {
            return get(context, WidgetSettings::getColorReverse, R.color.crisp_sdk_theme_reverse);
        }

        /**
         * Checked: the given colour; unchecked: the neutral icon colour.
         */
        @NonNull
        public static ColorStateList getCheckableIconTint(@NonNull Context context, @ColorInt int color) {
            // Takes its checked colour from the caller rather than from the palette, so it needs
            // no settings; only the unchecked colour comes from a resource.
            return new ColorStateList(CHECKED_STATES, new int[]{color,
                    ContextCompat.getColor(context, R.color.crisp_sdk_checkable_icon_default)});
        }

        @NonNull
        public static ColorStateList getSegmentedMediaBackgroundColor(@NonNull Context context) {
            // A checked segment is filled with the regular theme colour; an unchecked one has a
            // transparent background.
            return new ColorStateList(CHECKED_STATES, new int[]{getThemeColor().getRegular(context), Color.TRANSPARENT});
        }

        @NonNull
        public static ColorStateList getSegmentedMediaTextColor(@NonNull Context context) {
            // One ThemeColor supplies both colours, so they come from the same settings snapshot.
            // A checked segment pairs reverse text with the regular background that
            // getSegmentedMediaBackgroundColor gives.
            final ThemeColor themeColor = getThemeColor();
            return new ColorStateList(CHECKED_STATES, new int[]{themeColor.getReverse(context), themeColor.getRegular(context)});
        }
    }

    /**
     * Texts from the website's settings ("text.chat"), with the bundled strings as fallback.
     */
    public static final class ThemeStrings {

        /**
         * Picks one text from the settings; a null or empty result makes get use the string
         * resource instead.
         */
        private interface Text {
            String get(WidgetSettings settings);
        }

        /**
         * Reads the settings afresh on every call, unlike ThemeColor, so a text follows the latest
         * cached settings. For example, a website text of "" still yields the bundled string,
         * because an empty text counts as missing.
         */
        @NonNull
        private static String get(@NonNull Context context, @NonNull Text text, @StringRes int fallback) {
            final WidgetSettings settings = getWidgetSettings();
            final String value = settings != null ? text.get(settings) : null;
            return value != null && !value.isEmpty() ? value : context.getString(fallback);
        }

        /**
         * An enabled field gets the message hint and a disabled one gets the disabled-field text,
         * each with its own fallback resource.
         */
        public static String getInputHint(@NonNull Context context, boolean enabled) {
            return enabled
                    ? get(context, WidgetSettings::getChatFormFieldMessage, R.string.crisp_sdk_chat_chat_form_field_message)
                    : get(context, WidgetSettings::getChatFormFieldDisabled, R.string.crisp_sdk_chat_chat_form_field_disabled);
        }

        public static String getSendDescription(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormSendHint, R.string.crisp_sdk_chat_chat_form_send_hint);
        }

        public static String getSmileyDescription(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormSmileyTooltip, R.string.crisp_sdk_chat_chat_form_smiley_tooltip);
        }

        public static String getAttachmentDescription(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormAttachTooltip, R.string.crisp_sdk_chat_chat_form_attach_tooltip);
        }

        public static String getFeedbackDescription(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormFeedbackTooltip, R.string.crisp_sdk_chat_chat_form_feedback_tooltip);
        }

        public static String getUnsupportedErrorText(@NonNull Context context) {
            // Resolved from the attach-quota text and its resource.
            return get(context, WidgetSettings::getChatFormAttachAlertQuota, R.string.crisp_sdk_chat_chat_form_attach_alert_quota);
        }

        public static String getSizeErrorText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormAttachAlertSize, R.string.crisp_sdk_chat_chat_form_attach_alert_size);
        }

        public static String getUploadErrorText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormAttachAlertError, R.string.crisp_sdk_chat_chat_form_attach_alert_error);
        }

        public static String getUnknownErrorText(@NonNull Context context) {
            // Reads the same key and resource as getUploadErrorText, so both give the same text.
            return get(context, WidgetSettings::getChatFormAttachAlertError, R.string.crisp_sdk_chat_chat_form_attach_alert_error);
        }

        public static String getAttachmentUploadText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormAttachWaitUploading, R.string.crisp_sdk_chat_chat_form_attach_wait_uploading);
        }

        public static String getPreparingText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFormAttachWaitPreparing, R.string.crisp_sdk_chat_chat_form_attach_wait_preparing);
        }

        public static String getMediaSmileysLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatPickersSelectorSmileys, R.string.crisp_sdk_chat_chat_pickers_selector_smileys);
        }

        public static String getMediaGifsLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatPickersSelectorGifs, R.string.crisp_sdk_chat_chat_pickers_selector_gifs);
        }

        public static String getGifSearchHint(@NonNull Context context) {
            return get(context, WidgetSettings::getChatPickersGifSearch, R.string.crisp_sdk_chat_chat_pickers_gif_search);
        }

        public static String getGifNoResultsText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatPickersGifNoResults, R.string.crisp_sdk_chat_chat_pickers_gif_no_results);
        }

        public static String statusReadLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageInfoRead, R.string.crisp_sdk_chat_chat_message_info_read);
        }

        public static String statusErrorLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageErrorRetry, R.string.crisp_sdk_chat_chat_message_error_retry);
        }

        public static String getEmailQuestion(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextIdentityAskEmail, R.string.crisp_sdk_chat_chat_message_text_identity_ask_email);
        }

        public static String getEmailHint(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextIdentityAskFieldEmail, R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_email);
        }

        public static String getPhoneQuestion(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextIdentityAskPhone, R.string.crisp_sdk_chat_chat_message_text_identity_ask_phone);
        }

        public static String getPhoneHint(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextIdentityAskFieldPhone, R.string.crisp_sdk_chat_chat_message_text_identity_ask_field_phone);
        }

        public static String getContactMainText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextIdentityMain, R.string.crisp_sdk_chat_chat_message_text_identity_main);
        }

        public static String getContactAskText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextIdentityAsk, R.string.crisp_sdk_chat_chat_message_text_identity_ask);
        }

        public static String getPromptMainText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextGameMain, R.string.crisp_sdk_chat_chat_message_text_game_main);
        }

        public static String getPromptAskText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextGameAsk, R.string.crisp_sdk_chat_chat_message_text_game_ask);
        }

        public static String getRatingMainText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextFeedbackMain, R.string.crisp_sdk_chat_chat_message_text_feedback_main);
        }

        public static String getRatingAskText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextFeedbackAsk, R.string.crisp_sdk_chat_chat_message_text_feedback_ask);
        }

        public static String getRatingPickRate(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextFeedbackPickRate, R.string.crisp_sdk_chat_chat_message_text_feedback_pick_rate);
        }

        public static String getRatingPickIgnore(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextFeedbackPickIgnore, R.string.crisp_sdk_chat_chat_message_text_feedback_pick_ignore);
        }

        public static String getRatingSubmittedText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextFeedbackSubmitted, R.string.crisp_sdk_chat_chat_message_text_feedback_submitted);
        }

        public static String getPromptPickYes(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextGamePickYes, R.string.crisp_sdk_chat_chat_message_text_game_pick_yes);
        }

        public static String getPromptPickNo(@NonNull Context context) {
            return get(context, WidgetSettings::getChatMessageTextGamePickNo, R.string.crisp_sdk_chat_chat_message_text_game_pick_no);
        }

        public static String getGreetingText(@NonNull Context context) {
            // The default welcome text from the theme settings, with its bundled fallback.
            return get(context, WidgetSettings::getThemeWelcomeDefaultChat, R.string.crisp_sdk_chat_theme_welcome_default_chat);
        }

        public static String getConnectionText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatOfflineMain, R.string.crisp_sdk_chat_chat_offline_main);
        }

        public static String getEmailChannelLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderOngoingChannelContinueEmail, R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_email);
        }

        public static String getPhoneChannelLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderOngoingChannelContinuePhone, R.string.crisp_sdk_chat_chat_header_ongoing_channel_continue_phone);
        }

        public static String getChatModeLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderModeChat, R.string.crisp_sdk_chat_chat_header_mode_chat);
        }

        public static String getHelpdeskModeLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderModeHelpdesk, R.string.crisp_sdk_chat_chat_header_mode_helpdesk);
        }

        public static String getChannelsLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderChannels, R.string.crisp_sdk_chat_chat_header_channels);
        }

        public static String getStatusOnline(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderOngoingStatusOnline, R.string.crisp_sdk_chat_chat_header_ongoing_status_online);
        }

        public static String getStatusAway(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHeaderOngoingStatusAway, R.string.crisp_sdk_chat_chat_header_ongoing_status_away);
        }

        public static String getGameStopLabel(@NonNull Context context) {
            return get(context, WidgetSettings::getChatGameControlsStop, R.string.crisp_sdk_chat_chat_game_controls_stop);
        }

        public static String getHelpdeskSearchHint(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHelpdeskSearchFormField, R.string.crisp_sdk_chat_chat_helpdesk_search_form_field);
        }

        public static String getHelpdeskEmptyText(@NonNull Context context) {
            return get(context, WidgetSettings::getChatHelpdeskSearchEmpty, R.string.crisp_sdk_chat_chat_helpdesk_search_empty);
        }

        public static String getFeedbackTitle(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFeedbackRateTitle, R.string.crisp_sdk_chat_chat_feedback_rate_title);
        }

        public static String getFeedbackPlaceholder(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFeedbackRatePlaceholder, R.string.crisp_sdk_chat_chat_feedback_rate_placeholder);
        }

        public static String getFeedbackSubmit(@NonNull Context context) {
            return get(context, WidgetSettings::getChatFeedbackRateSubmit, R.string.crisp_sdk_chat_chat_feedback_rate_submit);
        }

        /**
         * The label of a channel button, or the generic channels label when it has none.
         */
        public static String resolve(@NonNull Context context, @Nullable String label) {
            // Returns the label itself when it is not empty. A null or "" label gives
            // getChannelsLabel, which may in turn come from the settings or from the bundled
            // string.
            return label != null && !label.isEmpty() ? label : getChannelsLabel(context);
        }

        /**
         * The website avatar tooltip, followed by the number of operators not shown.
         */
        public static String resolve(@NonNull Context context, int hidden) {
            // For example, a tooltip of "Team" with 3 hidden operators gives "Team (+3)". The
            // count is appended as it is, so 0 gives "Team (+0)".
            return get(context, WidgetSettings::getChatHeaderInitialAvatarWebsiteTooltip,
                    R.string.crisp_sdk_chat_chat_header_initial_avatar_website_tooltip) + " (+" + hidden + ")";
        }
    }
}
