package im.crisp.client.internal.events;

import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.error.ErrorLog;
import im.crisp.client.internal.lifecycle.LifecycleNotifier;
import im.crisp.client.internal.model.OutboundEvent;

/**
 * Asks for a new session on the configured website, tied to the user's token when there is one.
 */
public final class SessionCreate extends OutboundEvent {
    @SerializedName("website_id")
    private String websiteId;
    @SerializedName("token")
    private final String token;

    public SessionCreate(@Nullable String token) {
        eventName = "session:create";
        this.token = token;
        // If the website ID cannot be read, the error is logged and the event is still built with
        // website_id left null, which the default Gson omits.
        try {
            websiteId = LifecycleNotifier.getWebsiteId();
        } catch (ErrorLog e) {
            Crisp.logException("Crisp", e);
        }
    }
}
