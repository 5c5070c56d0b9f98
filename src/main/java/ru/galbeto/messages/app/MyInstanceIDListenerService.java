package ru.galbeto.messages.app;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Token refresh is received but left unhandled, so a new token is not sent anywhere.
 */
public class MyInstanceIDListenerService extends FirebaseInstanceIdService {

    /**
     * Called if InstanceID token is updated. This may occur if the security of
     * the previous token had been compromised. Note that this is called when the InstanceID token
     * is initially generated so this is where you would retrieve the token.
     */
    @Override
    public void onTokenRefresh() {

    }
}
