package im.crisp.client.internal.incoming;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.AnimationContent2;
import im.crisp.client.internal.model.ErrorModel;

import java.util.List;

/**
 * The animations (GIFs) found for a query.
 */
public final class MediaAnimationListedEvent extends ErrorModel {
    @SerializedName("results")
    private List<AnimationContent2> results;

    public MediaAnimationListedEvent() {
        eventName = "media:animation:listed";
    }

    public List<AnimationContent2> getResults() {
        return results;
    }
}
