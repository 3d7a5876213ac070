// Stand-in for Google sign-in's GoogleSignInResult. See com/google/android/gms/auth/api/Auth.java.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;

    public GoogleSignInResult(GoogleSignInAccount account) {
        this.account = account;
    }

    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    /**
     * Every failure reads CANCELED here, unlike the real result's status.
     */
    public Status getStatus() {
        return new Status(isSuccess() ? CommonStatusCodes.SUCCESS : CommonStatusCodes.CANCELED);
    }
}
