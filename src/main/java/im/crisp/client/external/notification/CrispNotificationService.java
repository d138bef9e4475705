package im.crisp.client.external.notification;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;

/**
 * Basic notification service that receives the SDK's notifications.
 * Can be extended if necessary and connected instead of the default service.
 */
public class CrispNotificationService extends FirebaseMessagingService {
    /**
     * Non-Crisp messages are ignored; subclasses can override this to handle them.
     */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        if (CrispNotificationClient.isCrispNotification(remoteMessage)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Notification received from Crisp");
            CrispNotificationClient.handleNotification(this, remoteMessage);
        }
    }

    /**
     * Each new FCM token is passed to Crisp, which sends it on only when it was newly stored.
     */
    @Override
    public void onNewToken(@NonNull String token) {
        CrispNotificationClient.sendTokenToCrisp(this, token);
    }
}
