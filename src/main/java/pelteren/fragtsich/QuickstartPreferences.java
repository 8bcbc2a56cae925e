/*
 * Broadcast action and preference key used by token registration.
 */
package pelteren.fragtsich;

public class QuickstartPreferences {

    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
