package im.crisp.client.internal.incoming;

import im.crisp.client.internal.model.ErrorModel;

/**
 * Helpdesk articles suggested while a search is typed; listeners only hear that it came.
 */
public final class HelpdeskArticleSuggestedEvent extends ErrorModel {
    /**
     * Answers ArticleSuggest; the articles themselves are not read into fields here.
     */
    public HelpdeskArticleSuggestedEvent() {
        eventName = "helpdesk:article:suggested";
    }
}
