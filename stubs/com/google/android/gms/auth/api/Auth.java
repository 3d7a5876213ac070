// Stand-in for Google sign-in (a sign-in service, not rebuilt here; its client library reaches
// every account through Google Play services, which the host doesn't have). The sign-in screen is
// the host's: it answers GoogleSignInClient's sign-in intent with a result intent that names the
// account in the extra AccountManager.KEY_ACCOUNT_NAME ("authAccount"), or with none. A flow that
// ends with no result intent at all gives no result.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    public static class SignInApi {
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            return data == null ? null : new GoogleSignInResult(GoogleSignIn.accountOf(data));
        }
    }
}
