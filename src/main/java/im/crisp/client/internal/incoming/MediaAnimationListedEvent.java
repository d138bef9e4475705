/*
 * Inbound media:animation:listed event. Gson fills results with AnimationMessageContent entries,
 * and getResults hands back that list itself, or null when the payload has no results key.
 */
package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.model.ErrorModel;

import java.util.List;

/**
 * The animations (GIFs) found for a query.
 */
public final class MediaAnimationListedEvent extends ErrorModel {
    @SerializedName("results")
    private List<AnimationMessageContent> results;

    public MediaAnimationListedEvent() {
        eventName = "media:animation:listed";
    }

    public List<AnimationMessageContent> getResults() {
        return results;
    }
}
