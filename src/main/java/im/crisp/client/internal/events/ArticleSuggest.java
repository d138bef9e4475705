/*
 * Outbound event asking for helpdesk article suggestions for a query. The locale is a language
 * code such as "en", read at construction, so a language change affects only later events.
 */
package im.crisp.client.internal.events;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.OutboundEvent;

import java.util.Locale;

/**
 * Helpdesk articles are looked up in the device's language.
 */
public final class ArticleSuggest extends OutboundEvent {
    @SerializedName("query")
    private final String query;
    @SerializedName("locale")
    private final String locale = Locale.getDefault().getLanguage();

    public ArticleSuggest(String query) {
        eventName = "helpdesk:article:suggest";
        this.query = query;
    }
}
