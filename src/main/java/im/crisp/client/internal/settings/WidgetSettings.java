/*
 * Models the widget color, text and position settings that Gson fills from a JSON "settings"
 * object, and turns them into values the UI can use. Deserialization must run first, because every
 * getter reads the inherited settings field without checking it. The color getters take a hex
 * string from color.chatbox and convert it with Color.parseColor into an ARGB int. When that
 * string is malformed they log through Crisp and return null. The text getters walk text to its
 * chat, theme_text or theme_welcome group and return the raw string, or null if the text object or
 * that group is absent.
 */
package im.crisp.client.internal.settings;

import android.graphics.Color;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;

/**
 * Widget color, text and position settings
 */
public final class WidgetSettings extends SettingsHolder<WidgetSettings.WidgetConfig> {

    /**
     * Maps the JSON "color" object. Only its "chatbox" member is bound, and Gson skips any other
     * keys in that object by default.
     */
    private static final class ColorConfig {

        /**
         * Holds one palette as strings keyed "100" to "900" plus "reverse". Values stay unparsed
         * until a getter converts one, so a bad value fails only the getter that reads it, not
         * deserialization.
         */
        private static final class ColorShades {

            /**
             * The shade keys are numeric strings in JSON and cannot be Java identifiers, so
             * SerializedName binds each to a named field. A shade missing from the JSON leaves its
             * field null.
             */
            @SerializedName("100")
            private String color100;
            @SerializedName("200")
            private String color200;
            @SerializedName("300")
            private String color300;
            @SerializedName("400")
            private String color400;
            /**
             * Read by getColor500 and converted on demand like the other shades.
             */
            @SerializedName("500")
            private String color500;
            @SerializedName("600")
            private String color600;
            @SerializedName("700")
            private String color700;
            @SerializedName("800")
            private String color800;
            @SerializedName("900")
            private String color900;
            /**
             * Not a number shade but parsed the same way, through getColorReverse.
             */
            @SerializedName("reverse")
            private String reverse;

        }

        /**
         * Bound from "chatbox". The color getters reach every shade through this field.
         */
        @SerializedName("chatbox")
        private ColorShades chatbox;

    }



    /**
     * Returns the 100 shade as a packed ARGB int. Color.parseColor accepts "#RRGGBB" and
     * "#AARRGGBB" as well as a small set of color names. For the six-digit form it sets alpha to
     * 0xFF, so "#336699" yields 0xFF336699. A string it cannot read, such as "336699" without the
     * hash, throws IllegalArgumentException. That exception is logged and turned into null, so
     * callers treat a malformed value the same as an absent one.
     */
    @Nullable
    public Integer getColor100() {

        // A JSON payload without a "color" object leaves this null, and the check below turns that
        // into a null result before any parse is tried.
        final ColorConfig colorConfig = settings.color;
        if (colorConfig == null
                || colorConfig.chatbox.color100 == null) {
            return null;
        }
        // Nothing is cached, so each call parses again and, for a bad value, logs again.
        try {
            return Color.parseColor(settings.color.chatbox.color100);
        } catch (final IllegalArgumentException exception) {
            // The exception goes to Crisp.logException under the "Crisp" tag and is not rethrown;
            // the caller only sees null.
            Crisp.logException("Crisp", exception);
            return null;
        }
    }

    /**
     * Same null-then-parse flow as getColor100, but for the 500 shade. For example, "#1972F5"
     * gives 0xFF1972F5, while an eight-digit "#801972F5" keeps its own alpha of 0x80.
     */
    @Nullable
    public Integer getColor500() {
        final ColorConfig colorConfig = settings.color;
        if (colorConfig == null
                || colorConfig.chatbox.color500 == null) {
            return null;
        }
        try {
            return Color.parseColor(settings.color.chatbox.color500);
        } catch (final IllegalArgumentException exception) {
            Crisp.logException("Crisp", exception);
            return null;
        }
    }

    /**
     * Resolves the 700 shade. A JSON null for "700" is handled like a missing key and returns null
     * without calling parseColor.
     */
    @Nullable
    public Integer getColor700() {
        final ColorConfig colorConfig = settings.color;
        if (colorConfig == null
                || colorConfig.chatbox.color700 == null) {
            return null;
        }
        try {
            return Color.parseColor(settings.color.chatbox.color700);
        } catch (final IllegalArgumentException exception) {
            Crisp.logException("Crisp", exception);
            return null;
        }
    }

    /**
     * Resolves the 900 shade. A color name is accepted too, since parseColor knows a few: "red"
     * gives 0xFFFF0000.
     */
    @Nullable
    public Integer getColor900() {
        final ColorConfig colorConfig = settings.color;
        if (colorConfig == null
                || colorConfig.chatbox.color900 == null) {
            return null;
        }
        try {
            return Color.parseColor(settings.color.chatbox.color900);
        } catch (final IllegalArgumentException exception) {
            Crisp.logException("Crisp", exception);
            return null;
        }
    }

    /**
     * Resolves the "reverse" entry through the same parse-and-fallback path. It too must be a hex
     * string or a name parseColor knows for a value to come back.
     */
    @Nullable
    public Integer getColorReverse() {

        final ColorConfig colorConfig = settings.color;
        if (colorConfig == null
                || colorConfig.chatbox.reverse == null) {
            return null;
        }
        try {
            return Color.parseColor(settings.color.chatbox.reverse);
        } catch (final IllegalArgumentException exception) {
            Crisp.logException("Crisp", exception);
            return null;
        }
    }

    /**
     * Maps the JSON "position" object. Only its "chatbox" member is bound, and the offsets inside
     * are ints rather than strings.
     */
    private static final class PositionConfig {

        /**
         * Button offsets split into a default pair and a mobile pair, each with a horizontal and a
         * vertical value.
         */
        private static final class ButtonOffsets {

            /**
             * These are primitive ints, so Gson leaves a missing key at 0. An absent offset
             * therefore cannot be told apart from an explicit 0, and a non-integer JSON value such
             * as 1.5 makes deserialization fail.
             */
            @SerializedName("default_button_horizontal")
            private int defaultButtonHorizontal;
            @SerializedName("default_button_vertical")
            private int defaultButtonVertical;
            @SerializedName("mobile_button_horizontal")
            private int mobileButtonHorizontal;
            @SerializedName("mobile_button_vertical")
            private int mobileButtonVertical;

        }

        /**
         * Bound from "chatbox", mirroring the layout of the color object.
         */
        @SerializedName("chatbox")
        private ButtonOffsets chatbox;

    }



    /**
     * Maps the JSON "text" object into four groups. Each group is a separate nested object, so any
     * one can be absent while the others are present. That is why the text getters check the group
     * as well as text.
     */
    private static final class TextConfig {

        /**
         * A single-field type used for both "theme_text" and "theme_welcome", since each of those
         * objects carries its own "default_chat" string.
         */
        private static final class ThemeTextConfig {

            /**
             * Returned by getThemeTextDefaultChat or getThemeWelcomeDefaultChat, depending on
             * which group instance holds it.
             */
            @SerializedName("default_chat")
            private String defaultChat;

        }

        /**
         * Maps the "minimized" object, whose keys all carry a tooltip_ prefix.
         */
        private static final class TooltipConfig {

            @SerializedName("tooltip_entice_status_online")
            private String tooltipEnticeStatusOnline;
            @SerializedName("tooltip_entice_status_away")
            private String tooltipEnticeStatusAway;
            @SerializedName("tooltip_entice_action_chat")
            private String tooltipEnticeActionChat;
            @SerializedName("tooltip_entice_action_helpdesk")
            private String tooltipEnticeActionHelpdesk;
            @SerializedName("tooltip_button_open_hint")
            private String tooltipButtonOpenHint;
            @SerializedName("tooltip_button_close_hint")
            private String tooltipButtonCloseHint;

        }

        /**
         * Maps the "chat" object, one String per JSON key. The SerializedName value, not the field
         * order, decides which key fills which field. Fields can therefore be reordered or added
         * freely, as long as each key is spelled exactly as in the JSON.
         */
        private static final class ChatStrings {

            /**
             * Each value is kept as Gson reads it. A JSON null or a missing key gives null, and an
             * empty string stays empty.
             */
            @SerializedName("chat_feedback_rate_title")
            private String chatFeedbackRateTitle;
            @SerializedName("chat_helpdesk_search_form_field")
            private String chatHelpdeskSearchFormField;
            @SerializedName("chat_feedback_rate_placeholder")
            private String chatFeedbackRatePlaceholder;
            @SerializedName("chat_helpdesk_viewer_open_tooltip")
            private String chatHelpdeskViewerOpenTooltip;
            @SerializedName("chat_feedback_rate_submit")
            private String chatFeedbackRateSubmit;
            /**
             * The minimized_ keys sit inside "chat" as well, not in the "minimized" group, so they
             * are read through this object.
             */
            @SerializedName("minimized_tooltip_message_compose")
            private String minimizedTooltipMessageCompose;
            @SerializedName("chat_message_file_name")
            private String chatMessageFileName;
            @SerializedName("minimized_tooltip_message_from")
            private String minimizedTooltipMessageFrom;
            @SerializedName("chat_message_tag_participant")
            private String chatMessageTagParticipant;
            @SerializedName("minimized_connect_alert_failure")
            private String minimizedConnectAlertFailure;
            @SerializedName("chat_message_tag_edited")
            private String chatMessageTagEdited;
            @SerializedName("chat_message_tag_translated")
            private String chatMessageTagTranslated;
            @SerializedName("chat_message_info_read")
            private String chatMessageInfoRead;
            @SerializedName("chat_message_error_retry")
            private String chatMessageErrorRetry;
            @SerializedName("chat_message_send_abort_warn")
            private String chatMessageSendAbortWarn;
            @SerializedName("chat_form_field_message")
            private String chatFormFieldMessage;
            @SerializedName("chat_form_field_disabled")
            private String chatFormFieldDisabled;
            @SerializedName("chat_form_send_hint")
            private String chatFormSendHint;
            @SerializedName("chat_form_attach_tooltip")
            private String chatFormAttachTooltip;
            @SerializedName("chat_form_attach_wait_preparing")
            private String chatFormAttachWaitPreparing;
            @SerializedName("chat_form_attach_wait_uploading")
            private String chatFormAttachWaitUploading;
            @SerializedName("chat_form_attach_alert_quota")
            private String chatFormAttachAlertQuota;
            @SerializedName("chat_form_attach_alert_size")
            private String chatFormAttachAlertSize;
            @SerializedName("chat_form_attach_alert_error")
            private String chatFormAttachAlertError;
            @SerializedName("chat_form_attach_abort_warn")
            private String chatFormAttachAbortWarn;
            @SerializedName("chat_form_attach_confirm_upload")
            private String chatFormAttachConfirmUpload;
            @SerializedName("chat_form_smiley_tooltip")
            private String chatFormSmileyTooltip;
            @SerializedName("chat_form_feedback_tooltip")
            private String chatFormFeedbackTooltip;
            @SerializedName("chat_game_controls_stop")
            private String chatGameControlsStop;
            /**
             * The identity keys form one set: a main text, an ask text, email and phone ask
             * variants, field labels and pick options. Each lives under its own key with no
             * fallback between them.
             */
            @SerializedName("chat_message_text_identity_main")
            private String chatMessageTextIdentityMain;
            @SerializedName("chat_message_text_identity_ask")
            private String chatMessageTextIdentityAsk;
            @SerializedName("chat_header_mode_chat")
            private String chatHeaderModeChat;
            @SerializedName("chat_message_text_identity_ask_email")
            private String chatMessageTextIdentityAskEmail;
            @SerializedName("chat_header_mode_helpdesk")
            private String chatHeaderModeHelpdesk;
            @SerializedName("chat_message_text_identity_ask_field_email")
            private String chatMessageTextIdentityAskFieldEmail;
            @SerializedName("chat_header_initial_avatar_website_tooltip")
            private String chatHeaderInitialAvatarWebsiteTooltip;
            @SerializedName("chat_message_text_identity_ask_phone")
            private String chatMessageTextIdentityAskPhone;
            @SerializedName("chat_header_ongoing_from")
            private String chatHeaderOngoingFrom;
            @SerializedName("chat_message_text_identity_ask_field_phone")
            private String chatMessageTextIdentityAskFieldPhone;
            @SerializedName("chat_header_ongoing_status_metrics")
            private String chatHeaderOngoingStatusMetrics;
            @SerializedName("chat_message_text_identity_pick_email")
            private String chatMessageTextIdentityPickEmail;
            @SerializedName("chat_header_ongoing_status_last")
            private String chatHeaderOngoingStatusLast;
            @SerializedName("chat_message_text_identity_pick_phone")
            private String chatMessageTextIdentityPickPhone;
            @SerializedName("chat_header_ongoing_status_online")
            private String chatHeaderOngoingStatusOnline;
            /**
             * The game keys follow the same main, ask and pick pattern as the identity keys.
             */
            @SerializedName("chat_message_text_game_main")
            private String chatMessageTextGameMain;
            @SerializedName("chat_header_ongoing_status_away")
            private String chatHeaderOngoingStatusAway;
            @SerializedName("chat_message_text_game_ask")
            private String chatMessageTextGameAsk;
            @SerializedName("chat_header_ongoing_channel_continue")
            private String chatHeaderOngoingChannelContinue;
            @SerializedName("chat_message_text_game_pick_yes")
            private String chatMessageTextGamePickYes;
            @SerializedName("chat_header_ongoing_channel_continue_email")
            private String chatHeaderOngoingChannelContinueEmail;
            @SerializedName("chat_message_text_game_pick_no")
            private String chatMessageTextGamePickNo;
            @SerializedName("chat_header_ongoing_channel_continue_phone")
            private String chatHeaderOngoingChannelContinuePhone;
            /**
             * The feedback keys follow the same pattern, with an extra submitted string.
             */
            @SerializedName("chat_message_text_feedback_main")
            private String chatMessageTextFeedbackMain;
            @SerializedName("chat_header_channels")
            private String chatHeaderChannels;
            @SerializedName("chat_message_text_feedback_ask")
            private String chatMessageTextFeedbackAsk;
            @SerializedName("chat_header_helpdesk_curated")
            private String chatHeaderHelpdeskCurated;
            @SerializedName("chat_message_text_feedback_pick_rate")
            private String chatMessageTextFeedbackPickRate;
            @SerializedName("chat_header_helpdesk_results")
            private String chatHeaderHelpdeskResults;
            @SerializedName("chat_message_text_feedback_pick_ignore")
            private String chatMessageTextFeedbackPickIgnore;
            @SerializedName("chat_alerts_new_messages")
            private String chatAlertsNewMessages;
            @SerializedName("chat_message_text_feedback_submitted")
            private String chatMessageTextFeedbackSubmitted;
            @SerializedName("chat_alerts_email_invalid")
            private String chatAlertsEmailInvalid;
            @SerializedName("chat_message_audio_play_error")
            private String chatMessageAudioPlayError;
            @SerializedName("chat_alerts_wait_reply_online")
            private String chatAlertsWaitReplyOnline;
            @SerializedName("chat_offline_main")
            private String chatOfflineMain;
            @SerializedName("chat_alerts_wait_reply_away")
            private String chatAlertsWaitReplyAway;
            @SerializedName("chat_offline_inactive")
            private String chatOfflineInactive;
            @SerializedName("chat_alerts_warn_reply_email_default")
            private String chatAlertsWarnReplyEmailDefault;
            @SerializedName("chat_offline_fail")
            private String chatOfflineFail;
            @SerializedName("chat_alerts_warn_reply_email_force")
            private String chatAlertsWarnReplyEmailForce;
            @SerializedName("chat_offline_label_frozen")
            private String chatOfflineLabelFrozen;
            @SerializedName("chat_alerts_warn_reply_phone_default")
            private String chatAlertsWarnReplyPhoneDefault;
            @SerializedName("chat_offline_label_resume")
            private String chatOfflineLabelResume;
            @SerializedName("chat_alerts_warn_reply_phone_force")
            private String chatAlertsWarnReplyPhoneForce;
            @SerializedName("chat_health_main")
            private String chatHealthMain;
            @SerializedName("chat_pickers_selector_smileys")
            private String chatPickersSelectorSmileys;
            @SerializedName("chat_health_label_link")
            private String chatHealthLabelLink;
            @SerializedName("chat_pickers_selector_gifs")
            private String chatPickersSelectorGifs;
            @SerializedName("chat_health_label_updates")
            private String chatHealthLabelUpdates;
            @SerializedName("chat_pickers_gif_search")
            private String chatPickersGifSearch;
            @SerializedName("chat_helpdesk_search_empty")
            private String chatHelpdeskSearchEmpty;
            @SerializedName("chat_pickers_gif_no_results")
            private String chatPickersGifNoResults;
            @SerializedName("chat_helpdesk_search_unpopulated")
            private String chatHelpdeskSearchUnpopulated;

        }

        /**
         * theme_text and theme_welcome share one type, so each resolves "default_chat" from its
         * own object.
         */
        @SerializedName("theme_text")
        private ThemeTextConfig themeText;
        @SerializedName("theme_welcome")
        private ThemeTextConfig themeWelcome;
        /**
         * Bound from "minimized".
         */
        @SerializedName("minimized")
        private TooltipConfig minimized;
        /**
         * Source for most of the text getters. When this object is missing, they return null.
         */
        @SerializedName("chat")
        private ChatStrings chat;

    }

    /**
     * Returns the "chat_header_channels" string as stored, with no formatting or fallback. It
     * returns null when "text" or its "chat" object is missing, or when the key itself is absent.
     */
    @Nullable
    public String getChatHeaderChannels() {
        // The local is tested before it is dereferenced, so the two checks below guard both levels
        // of nesting before the field read.
        final TextConfig textConfig = settings.text;
        // && short-circuits, so chat is read only once text is known to be non-null.
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderChannels;
        }
        return null;
    }

    /**
     * Resolves "chat_header_helpdesk_curated" from the chat group.
     */
    @Nullable
    public String getChatHeaderHelpdeskCurated() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderHelpdeskCurated;
        }
        return null;
    }



    /**
     * Resolves "chat_header_helpdesk_results". The caller cannot tell apart the three null
     * outcomes: no text object, no chat object, or no such key.
     */
    @Nullable
    public String getChatHeaderHelpdeskResults() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderHelpdeskResults;
        }
        return null;
    }

    /**
     * Resolves "chat_header_initial_avatar_website_tooltip" unchanged.
     */
    @Nullable
    public String getChatHeaderInitialAvatarWebsiteTooltip() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderInitialAvatarWebsiteTooltip;
        }
        return null;
    }

    /**
     * One of a pair with getChatHeaderModeHelpdesk. Both read the same chat object, yet either can
     * be null on its own if its key is missing.
     */
    @Nullable
    public String getChatHeaderModeChat() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderModeChat;
        }
        return null;
    }

    /**
     * Resolves "chat_header_mode_helpdesk", the second string of that pair.
     */
    @Nullable
    public String getChatHeaderModeHelpdesk() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderModeHelpdesk;
        }
        return null;
    }

    /**
     * Base string of the continue set. The email and phone variants are separate keys and do not
     * fall back to this one when they are missing.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinue() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingChannelContinue;
        }
        return null;
    }

    /**
     * Resolves "chat_header_ongoing_channel_continue_email" on its own, with no fallback to the
     * base continue string.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinueEmail() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingChannelContinueEmail;
        }
        return null;
    }

    /**
     * Resolves "chat_header_ongoing_channel_continue_phone", likewise with no fallback.
     */
    @Nullable
    public String getChatHeaderOngoingChannelContinuePhone() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingChannelContinuePhone;
        }
        return null;
    }

    /**
     * Resolves "chat_header_ongoing_from" from the chat group.
     */
    @Nullable
    public String getChatHeaderOngoingFrom() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingFrom;
        }
        return null;
    }

    /**
     * One of four ongoing status strings: away, last, metrics and online. Each is a separate key,
     * so a payload may supply some and not others.
     */
    @Nullable
    public String getChatHeaderOngoingStatusAway() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingStatusAway;
        }
        return null;
    }

    /**
     * Resolves "chat_header_ongoing_status_last".
     */
    @Nullable
    public String getChatHeaderOngoingStatusLast() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingStatusLast;
        }
        return null;
    }

    /**
     * Resolves "chat_header_ongoing_status_metrics" as raw text.
     */
    @Nullable
    public String getChatHeaderOngoingStatusMetrics() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingStatusMetrics;
        }
        return null;
    }

    /**
     * Resolves "chat_header_ongoing_status_online", the counterpart of the away string.
     */
    @Nullable
    public String getChatHeaderOngoingStatusOnline() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHeaderOngoingStatusOnline;
        }
        return null;
    }

    /**
     * Health strings come from three keys: main, label_link and label_updates. This one reads
     * label_link.
     */
    @Nullable
    public String getChatHealthLabelLink() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHealthLabelLink;
        }
        return null;
    }

    /**
     * Resolves "chat_health_label_updates".
     */
    @Nullable
    public String getChatHealthLabelUpdates() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHealthLabelUpdates;
        }
        return null;
    }

    /**
     * Resolves "chat_health_main".
     */
    @Nullable
    public String getChatHealthMain() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHealthMain;
        }
        return null;
    }

    /**
     * Resolves "chat_helpdesk_search_empty", kept apart from the unpopulated string below.
     */
    @Nullable
    public String getChatHelpdeskSearchEmpty() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHelpdeskSearchEmpty;
        }
        return null;
    }

    /**
     * Resolves "chat_helpdesk_search_form_field" as stored.
     */
    @Nullable
    public String getChatHelpdeskSearchFormField() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHelpdeskSearchFormField;
        }
        return null;
    }

    /**
     * Resolves "chat_helpdesk_search_unpopulated".
     */
    @Nullable
    public String getChatHelpdeskSearchUnpopulated() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHelpdeskSearchUnpopulated;
        }
        return null;
    }

    /**
     * Resolves "chat_helpdesk_viewer_open_tooltip".
     */
    @Nullable
    public String getChatHelpdeskViewerOpenTooltip() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatHelpdeskViewerOpenTooltip;
        }
        return null;
    }

    /**
     * Resolves "chat_message_error_retry"; an empty JSON string comes back as "", not null.
     */
    @Nullable
    public String getChatMessageErrorRetry() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageErrorRetry;
        }
        return null;
    }

    /**
     * Resolves "chat_message_info_read".
     */
    @Nullable
    public String getChatMessageInfoRead() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageInfoRead;
        }
        return null;
    }

    /**
     * Getters in this class follow no alphabetical or grouped order, so search by key name rather
     * than position. This one resolves "chat_message_text_feedback_ask".
     */
    @Nullable
    public String getChatMessageTextFeedbackAsk() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextFeedbackAsk;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_feedback_main".
     */
    @Nullable
    public String getChatMessageTextFeedbackMain() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextFeedbackMain;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_feedback_pick_ignore".
     */
    @Nullable
    public String getChatMessageTextFeedbackPickIgnore() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextFeedbackPickIgnore;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_feedback_pick_rate".
     */
    @Nullable
    public String getChatMessageTextFeedbackPickRate() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextFeedbackPickRate;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_feedback_submitted".
     */
    @Nullable
    public String getChatMessageTextFeedbackSubmitted() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextFeedbackSubmitted;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_game_ask".
     */
    @Nullable
    public String getChatMessageTextGameAsk() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextGameAsk;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_game_main".
     */
    @Nullable
    public String getChatMessageTextGameMain() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextGameMain;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_new_messages" from the same chat object, despite the alerts prefix.
     */
    @Nullable
    public String getChatAlertsNewMessages() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsNewMessages;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_game_pick_no", the partner of the pick_yes string.
     */
    @Nullable
    public String getChatMessageTextGamePickNo() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextGamePickNo;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_wait_reply_away". The online variant is a separate key, and neither
     * substitutes for the other.
     */
    @Nullable
    public String getChatAlertsWaitReplyAway() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsWaitReplyAway;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_game_pick_yes".
     */
    @Nullable
    public String getChatMessageTextGamePickYes() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextGamePickYes;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_wait_reply_online".
     */
    @Nullable
    public String getChatAlertsWaitReplyOnline() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsWaitReplyOnline;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_ask".
     */
    @Nullable
    public String getChatMessageTextIdentityAsk() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityAsk;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_warn_reply_email_default". The force variant is read by its own
     * getter.
     */
    @Nullable
    public String getChatAlertsWarnReplyEmailDefault() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsWarnReplyEmailDefault;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_ask_email".
     */
    @Nullable
    public String getChatMessageTextIdentityAskEmail() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityAskEmail;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_warn_reply_email_force".
     */
    @Nullable
    public String getChatAlertsWarnReplyEmailForce() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsWarnReplyEmailForce;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_ask_field_email".
     */
    @Nullable
    public String getChatMessageTextIdentityAskFieldEmail() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityAskFieldEmail;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_warn_reply_phone_default".
     */
    @Nullable
    public String getChatAlertsWarnReplyPhoneDefault() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsWarnReplyPhoneDefault;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_ask_field_phone".
     */
    @Nullable
    public String getChatMessageTextIdentityAskFieldPhone() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityAskFieldPhone;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_warn_reply_phone_force".
     */
    @Nullable
    public String getChatAlertsWarnReplyPhoneForce() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsWarnReplyPhoneForce;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_ask_phone".
     */
    @Nullable
    public String getChatMessageTextIdentityAskPhone() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityAskPhone;
        }
        return null;
    }

    /**
     * Resolves "chat_feedback_rate_placeholder".
     */
    @Nullable
    public String getChatFeedbackRatePlaceholder() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFeedbackRatePlaceholder;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_main".
     */
    @Nullable
    public String getChatMessageTextIdentityMain() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityMain;
        }
        return null;
    }

    /**
     * Resolves "chat_feedback_rate_submit".
     */
    @Nullable
    public String getChatFeedbackRateSubmit() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFeedbackRateSubmit;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_pick_email".
     */
    @Nullable
    public String getChatMessageTextIdentityPickEmail() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityPickEmail;
        }
        return null;
    }

    /**
     * Resolves "chat_feedback_rate_title".
     */
    @Nullable
    public String getChatFeedbackRateTitle() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFeedbackRateTitle;
        }
        return null;
    }

    /**
     * Resolves "chat_message_text_identity_pick_phone".
     */
    @Nullable
    public String getChatMessageTextIdentityPickPhone() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatMessageTextIdentityPickPhone;
        }
        return null;
    }

    /**
     * The attach alerts come from three keys: error, quota and size. This one reads error.
     */
    @Nullable
    public String getChatFormAttachAlertError() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormAttachAlertError;
        }
        return null;
    }

    /**
     * Resolves "chat_offline_label_frozen".
     */
    @Nullable
    public String getChatOfflineLabelFrozen() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatOfflineLabelFrozen;
        }
        return null;
    }

    /**
     * Resolves "chat_form_attach_alert_quota".
     */
    @Nullable
    public String getChatFormAttachAlertQuota() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormAttachAlertQuota;
        }
        return null;
    }

    /**
     * Resolves "chat_offline_main".
     */
    @Nullable
    public String getChatOfflineMain() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatOfflineMain;
        }
        return null;
    }

    /**
     * Resolves "chat_form_attach_alert_size".
     */
    @Nullable
    public String getChatFormAttachAlertSize() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormAttachAlertSize;
        }
        return null;
    }

    /**
     * Resolves "chat_pickers_gif_no_results".
     */
    @Nullable
    public String getChatPickersGifNoResults() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatPickersGifNoResults;
        }
        return null;
    }

    /**
     * Resolves "chat_form_attach_tooltip".
     */
    @Nullable
    public String getChatFormAttachTooltip() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormAttachTooltip;
        }
        return null;
    }

    /**
     * Resolves "chat_pickers_gif_search".
     */
    @Nullable
    public String getChatPickersGifSearch() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatPickersGifSearch;
        }
        return null;
    }

    /**
     * Resolves "chat_form_attach_wait_preparing". The uploading wait text is a separate key.
     */
    @Nullable
    public String getChatFormAttachWaitPreparing() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormAttachWaitPreparing;
        }
        return null;
    }

    /**
     * Resolves "chat_pickers_selector_gifs".
     */
    @Nullable
    public String getChatPickersSelectorGifs() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatPickersSelectorGifs;
        }
        return null;
    }

    /**
     * Resolves "chat_form_attach_wait_uploading".
     */
    @Nullable
    public String getChatFormAttachWaitUploading() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormAttachWaitUploading;
        }
        return null;
    }

    /**
     * Resolves "chat_pickers_selector_smileys".
     */
    @Nullable
    public String getChatPickersSelectorSmileys() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatPickersSelectorSmileys;
        }
        return null;
    }

    /**
     * Resolves "chat_form_feedback_tooltip".
     */
    @Nullable
    public String getChatFormFeedbackTooltip() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormFeedbackTooltip;
        }
        return null;
    }

    /**
     * Checks themeText instead of chat. A payload with "theme_text" but no "chat" object therefore
     * still yields this string.
     */
    @Nullable
    public String getThemeTextDefaultChat() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.themeText != null
               ) {
            return textConfig.themeText.defaultChat;
        }
        return null;
    }

    /**
     * Resolves "chat_form_field_disabled". The enabled-state text is read by
     * getChatFormFieldMessage.
     */
    @Nullable
    public String getChatFormFieldDisabled() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormFieldDisabled;
        }
        return null;
    }

    /**
     * Reads the same "default_chat" key as getThemeTextDefaultChat, but from theme_welcome. The
     * two values are independent, and neither stands in for the other when missing.
     */
    @Nullable
    public String getThemeWelcomeDefaultChat() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.themeWelcome != null
        ) {
            return textConfig.themeWelcome.defaultChat;
        }
        return null;
    }

    /**
     * Resolves "chat_form_field_message".
     */
    @Nullable
    public String getChatFormFieldMessage() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormFieldMessage;
        }
        return null;
    }

    /**
     * Resolves "chat_form_send_hint".
     */
    @Nullable
    public String getChatFormSendHint() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormSendHint;
        }
        return null;
    }

    /**
     * Resolves "chat_game_controls_stop".
     */
    @Nullable
    public String getChatGameControlsStop() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatGameControlsStop;
        }
        return null;
    }

    /**
     * Resolves "chat_form_smiley_tooltip".
     */
    @Nullable
    public String getChatFormSmileyTooltip() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatFormSmileyTooltip;
        }
        return null;
    }

    /**
     * Resolves "chat_alerts_email_invalid" through the same text-then-chat null checks as the
     * other chat getters.
     */
    @Nullable
    public String getChatAlertsEmailInvalid() {
        final TextConfig textConfig = settings.text;
        if (textConfig != null && textConfig.chat != null) {
            return textConfig.chat.chatAlertsEmailInvalid;
        }
        return null;
    }

    /**
     * Concrete payload bound to the holder's settings field. It is public so it can serve as the
     * type argument, while its three members stay private and are reachable only from within
     * WidgetSettings.
     */
    public static final class WidgetConfig extends SettingsBase {
        /**
         * May be null when the JSON omits "color". The color getters test for that before reading
         * chatbox.
         */
        @SerializedName("color")
        private ColorConfig color;
        /**
         * May be null when the JSON omits "text". Each text getter checks for that and returns
         * null.
         */
        @SerializedName("text")
        private TextConfig text;
        /**
         * Bound from "position".
         */
        @SerializedName("position")
        private PositionConfig position;


    }

}
