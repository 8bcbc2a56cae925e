/*
 * Subclasses the Firebase messaging service without adding or overriding anything.
 */
package pelteren.fragtsich;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MyInstanceIDListenerService extends FirebaseMessagingService {
}
