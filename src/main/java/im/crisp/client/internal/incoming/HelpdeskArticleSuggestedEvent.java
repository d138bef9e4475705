package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.model.ErrorModel;
import im.crisp.client.internal.model.HelpdeskLink;

import java.util.List;

/**
 * The helpdesk articles suggested while a search is typed.
 */
public final class HelpdeskArticleSuggestedEvent extends ErrorModel {
    @SerializedName("results")
    private List<HelpdeskLink.HelpdeskArticleLink> results;

    public HelpdeskArticleSuggestedEvent() {
        eventName = "helpdesk:article:suggested";
    }

    public List<HelpdeskLink.HelpdeskArticleLink> getResults() {
        return results;
    }
}
