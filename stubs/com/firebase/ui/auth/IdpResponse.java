/*
 * Stand-in for FirebaseUI's IdpResponse (see AuthUI): present in the result of the stand-in
 * sign-in screen, null where there is none.
 */
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {

    private IdpResponse() {
    }

    public static IdpResponse fromResultIntent(Intent resultIntent) {
        return resultIntent == null ? null : new IdpResponse();
    }
}
