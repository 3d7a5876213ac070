// Stand-in for Firebase Authentication's user. See FirebaseAuth.java.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final FirebaseAuth auth;
    private final String email;
    private final String uid;

    FirebaseUser(FirebaseAuth auth, String email) {
        this.auth = auth;
        this.email = email;
        this.uid = UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Succeeds for a credential of this user's own account. */
    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        if (!email.equals(credential.email())) return Tasks.forException(new IllegalArgumentException("This credential is already associated with a different user account."));
        return Tasks.forResult(() -> this);
    }

    /** Succeeds for a credential of this user's own account. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!email.equals(credential.email())) return Tasks.forException(new IllegalArgumentException("The supplied credentials do not correspond to the signed in user."));
        return Tasks.forResult(null);
    }

    /** Deletes the account, which signs it out. */
    public Task<Void> delete() {
        if (auth.getCurrentUser() == this) auth.setCurrentUser(null);
        return Tasks.forResult(null);
    }
}
