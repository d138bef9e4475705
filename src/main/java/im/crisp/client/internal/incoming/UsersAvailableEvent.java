package im.crisp.client.internal.incoming;

import im.crisp.client.internal.model.ErrorModel;

/**
 * Whether an operator is available; the server sends it as a bare boolean.
 */
public final class UsersAvailableEvent extends ErrorModel {
    private final boolean usersAvailable;

    public UsersAvailableEvent(Boolean usersAvailable) {
        eventName = "website:users:available";
        // usersAvailable must not be null: unboxing it into the primitive field throws
        // NullPointerException.
        this.usersAvailable = usersAvailable;
    }

    public boolean getUsersAvailable() {
        return usersAvailable;
    }
}
