package im.crisp.client.internal.incoming;

import im.crisp.client.internal.model.ErrorModel;

/**
 * The server stored what a StorageSyncUpdate sent.
 */
public final class StorageSynced extends ErrorModel {
    /**
     * Carries no fields; only its arrival and possible error matter.
     */
    public StorageSynced() {
        eventName = "storage:sync:updated";
    }
}
