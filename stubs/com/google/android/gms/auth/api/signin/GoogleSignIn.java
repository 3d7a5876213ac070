// Stand-in for Google sign-in's GoogleSignIn. See com/google/android/gms/auth/api/Auth.java.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashSet;

public class GoogleSignIn {
    private static final String TOKEN_PREFIX = "stand-in-google-id-token:";
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = accountOf(data);
        if (account == null) return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        return Tasks.forResult(account);
    }

    /**
     * The account that the sign-in screen's result names, with an id token for it (Google sign-in's
     * own GoogleSignInAccount, made by its factory), or null when the result names none.
     */
    public static GoogleSignInAccount accountOf(Intent data) {
        String email = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (email == null) return null;
        long expiry = System.currentTimeMillis() / 1000 + TOKEN_LIFETIME_SECONDS;
        return GoogleSignInAccount.zaa(email, TOKEN_PREFIX + email, email, email, null, null, null, expiry, email, new HashSet<>());
    }

    /** The e-mail that an id token of accountOf names, or null for any other token. */
    public static String emailOfIdToken(String idToken) {
        return idToken != null && idToken.startsWith(TOKEN_PREFIX) ? idToken.substring(TOKEN_PREFIX.length()) : null;
    }
}
