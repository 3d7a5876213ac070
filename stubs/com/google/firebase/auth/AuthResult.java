// Stand-in for Firebase Authentication's AuthResult. See FirebaseAuth.java.
package com.google.firebase.auth;

public interface AuthResult {
    FirebaseUser getUser();
}
