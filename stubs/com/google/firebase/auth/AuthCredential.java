// Stand-in for Firebase Authentication's AuthCredential: holds the Google id token that the
// Google sign-in stand-in issued. See FirebaseAuth.java.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;

public class AuthCredential {
    private final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }

    /** The e-mail that the id token names, or null for a token that the stand-in did not issue. */
    String email() {
        return GoogleSignIn.emailOfIdToken(idToken);
    }
}
