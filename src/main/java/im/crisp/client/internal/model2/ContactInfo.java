/*
 * Gson model of a website's contact handles, turned into Channel objects that each know their
 * icon, URL, label and open action. getChannels lists the email channel first, then each other
 * handle that is set. The helpdesk and status handles are exposed by their own getters. The email
 * channel takes no address from the model: its address is built from the cached session ID and the
 * email domain in the cached settings, so it works only once both are cached.
 */
package im.crisp.client.internal.model2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.scheduling.LinkOpener;
import im.crisp.client.internal.utils.Labels;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Model related to contact information.
 *
 * <p>
 * Describes the different messenger channels and helpdesk information
 * associated with the current website.
 *
 */
final public class ContactInfo {
    /**
     * getChannels wraps this value, but getUrl and open build the email address from the cached
     * session instead of reading it.
     */
    @SerializedName("email")
    private String email;

    @SerializedName("phone")
    private String phone;

    @SerializedName("messenger")
    private String messenger;

    @SerializedName("telegram")
    private String telegram;

    @SerializedName("twitter")
    private String twitter;

    @SerializedName("helpdesk")
    private String helpdesk;

    @SerializedName("status")
    private String status;

    @SerializedName("instagram")
    private String instagram;

    @SerializedName("whatsapp")
    private String whatsapp;

    /**
     * Channel type
     */
    public enum ChannelType {
        HELPDESK("helpdesk"),
        EMAIL("email"),
        PHONE("phone"),
        TWITTER("twitter"),
        MESSENGER("messenger"),
        TELEGRAM("telegram"),
        STATUS("status"),
        INSTAGRAM("instagram"),
        WHATSAPP("whatsapp");

        /**
         * Lowercase name used both to build the icon resource name and, capitalized, as the
         * default label.
         */
        @NonNull private final String value;

        ChannelType(@NonNull String value) {
            this.value = value;
        }
    }

    /**
     * Channel information
     */
    public static final class Channel {
        @NonNull private final ChannelType type;

        @Nullable private final String value;

        /**
         * Only read by open for HELPDESK; the two-argument constructor sets it to true.
         */
        private final boolean opensInApp;

        private Channel(@NonNull ChannelType type, @Nullable String value) {
            this(type, value, true);
        }

        private Channel(@NonNull ChannelType type, @Nullable String value, boolean opensInApp) {
            this.type = type;
            this.value = value;
            this.opensInApp = opensInApp;
        }

        /**
         * Gets channel type
         */
        @NonNull
        public ChannelType getType() {
            return type;
        }

        /**
         * Gets channel resource identifier
         *
         * @param context Context to get resources
         * @return Icon's resource identifier
         */
        @DrawableRes
        public int getIconResId(@NonNull Context context) {
            // Status and helpdesk have no header icon; 0 is the invalid resource ID, the same
            // value getIdentifier returns when no drawable matches.
            if (type == ChannelType.STATUS || type == ChannelType.HELPDESK) {
                return 0;
            }

            // Example: TWITTER looks up "crisp_sdk_header_channel_twitter" in the host app's
            // drawables.
            final String name = "crisp_sdk_header_channel_" + type.value;

            return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        }

        /**
         * Gets channel URL
         *
         * @return URL or <code>null</code> if not available
         */
        @Nullable
        public String getUrl() {
            // Every type but EMAIL needs a handle; EMAIL goes on with a null value because its
            // address comes from the cache.
            if (type != ChannelType.EMAIL && value == null) {
                return null;
            }

            switch (type) {
                case HELPDESK:
                case STATUS:
                    // The handle is a bare host and path, so only the scheme is added.
                    return "https://" + value;

                case EMAIL:
                    final CrispCache cache = CrispCache.getInstance();

                    final SessionJoinedEvent session = cache.getSession();
                    final SettingsEvent settings = cache.getSettings();

                    // Without both a joined session and settings the address cannot be formed, so
                    // there is no URL.
                    if (session == null || settings == null) {
                        return null;
                    }

                    // Puts the session ID between the fixed "s." and ".i" parts, before the
                    // settings email domain, so each session gets its own address.
                    final String encodedEmail = "s." + session.getSessionId() + ".i@" + settings.emailDomain;

                    return "mailto:" + encodedEmail;

                case PHONE:
                    return "tel:" + value;

                case TWITTER:
                    return "https://twitter.com/" + value;

                case MESSENGER:
                    return "https://m.me/" + value;

                case TELEGRAM:
                    return "https://telegram.me/" + value;

                case INSTAGRAM:
                    return "https://www.instagram.com/" + value;

                case WHATSAPP:
                    return "https://wa.me/" + value;

                // Each of the nine current types returns above, so this branch and the null below
                // serve only types added later.
                default:
                    break;
            }

            return null;
        }

        /**
         * Gets channel label
         *
         * @param context Context to get labels
         * @return Label
         */
        @NonNull
        public String getLabel(@NonNull Context context) {
            // Email and phone use localized theme strings; every other type uses its capitalized
            // name from toString, for example "Whatsapp".
            switch (type) {
                case EMAIL:
                    return Labels.ThemeStrings.getEmailChannelLabel(context);

                case PHONE:
                    return Labels.ThemeStrings.getPhoneChannelLabel(context);

                default:
                    break;
            }

            return toString();
        }

        /**
         * Opens the channel
         *
         * @param context Context to open URL
         */
        public void open(@NonNull Context context) {
            // Same guard as getUrl: without a handle nothing opens, except for email.
            if (type != ChannelType.EMAIL && value == null) {
                return;
            }

            switch (type) {
                case HELPDESK:
                    // With opensInApp false the helpdesk opens in the chatbox instead; otherwise it
                    // falls through to open the link.
                    if (!opensInApp) {
                        EventBus.getInstance().requestHelpdesk();
                        break;
                    }

                case STATUS:
                case TWITTER:
                case MESSENGER:
                case TELEGRAM:
                case INSTAGRAM:
                case WHATSAPP:
                    // The value is non-null here, so getUrl gives the link built for this type.
                    LinkOpener.openLink(context, getUrl());
                    break;

                case EMAIL:
                    final CrispCache cache = CrispCache.getInstance();

                    final SessionJoinedEvent session = cache.getSession();
                    final SettingsEvent settings = cache.getSettings();

                    if (session == null || settings == null) {
                        return;
                    }

                    final String encodedEmail = "s." + session.getSessionId() + ".i@" + settings.emailDomain;

                    // EXTRA_EMAIL takes a String array of recipients.
                    final String[] recipients = new String[]{encodedEmail};

                    final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with bare "mailto:" data limits the choice to email apps,
                    // while the recipient goes through the extra.
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);

                    // Starting is skipped when no app can handle the intent, which avoids
                    // ActivityNotFoundException; the tap then does nothing.
                    if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(emailIntent);
                    }
                    break;

                case PHONE:
                    final String number = "tel:" + value;
                    // ACTION_DIAL opens the dialer with the number filled in, without placing the
                    // call, so no call permission is needed.
                    final Intent phoneIntent = new Intent(Intent.ACTION_DIAL);
                    phoneIntent.setData(Uri.parse(number));

                    if (phoneIntent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(phoneIntent);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        @NonNull
        public String toString() {
            // Upper-cases with Locale.ROOT so device locale rules cannot change the letter;
            // "helpdesk" becomes "Helpdesk".
            final String firstChar = type.value.substring(0, 1).toUpperCase(Locale.ROOT);
            final String lastChars = type.value.substring(1);

            return firstChar + lastChars;
        }
    }

    /**
     * Gets primary channel
     *
     * @return Primary channel, or <code>null</code> if not specified
     */
    @Nullable
    public Channel getPrimaryChannel() {
        // Primary channel is the helpdesk
        return getHelpdeskChannel(false);
    }

    /**
     * Gets status channel
     *
     * @return Status channel
     */
    @NonNull
    public Channel getStatusChannel() {
        // Returned even when status is null; getUrl then gives null and open does nothing.
        return new Channel(ChannelType.STATUS, status);
    }

    /**
     * Tests if an associated helpdesk URL is defined
     *
     * @return Helpdesk URL is available
     */
    public boolean hasHelpdesk() {
        return helpdesk != null;
    }

    /**
     * Gets channels associated with the current website
     *
     * <p>
     * List all available channels and their associated value.
     *
     * @return Channels associated with the current website
     */
    @NonNull
    public ArrayList<Channel> getChannels() {
        // Capacity 7 matches the most channels added: email plus six optional handles.
        final ArrayList<Channel> channels = new ArrayList<>(7);

        // Email is always listed whatever the field holds, since its address comes from the
        // session; the others follow in a fixed order and only when set.
        channels.add(new Channel(ChannelType.EMAIL, email));

        if (phone != null) {
            channels.add(new Channel(ChannelType.PHONE, phone));
        }

        if (messenger != null) {
            channels.add(new Channel(ChannelType.MESSENGER, messenger));
        }

        if (telegram != null) {
            channels.add(new Channel(ChannelType.TELEGRAM, telegram));
        }

        if (twitter != null) {
            channels.add(new Channel(ChannelType.TWITTER, twitter));
        }

        if (whatsapp != null) {
            channels.add(new Channel(ChannelType.WHATSAPP, whatsapp));
        }

        if (instagram != null) {
            channels.add(new Channel(ChannelType.INSTAGRAM, instagram));
        }

        return channels;
    }

    /**
     * Gets the associated helpdesk channel
     *
     * @param opensInApp If set to <code>false</code>, opening the channel dispatches
     *                   an event instead of opening its link
     * @return Helpdesk {@link Channel} or <code>null</code> if not specified
     */
    @Nullable
    public Channel getHelpdeskChannel(boolean opensInApp) {
        if (hasHelpdesk()) {
            // The caller's opensInApp decides whether open launches the link or requests the
            // helpdesk through the event bus.
            return new Channel(ChannelType.HELPDESK, helpdesk, opensInApp);
        }
        return null;
    }
}
