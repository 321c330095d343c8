/*
 * Stand-in for the Play licensing library's LicenseChecker (com.google.android.vending.licensing,
 * not served), as the app calls it: the constructor asks the licence server and hands the answer
 * to the policy; f() tells whether the app is licensed. Play's licence server cannot be reached
 * here: its stand-in always refuses (NOT_LICENSED).
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class d_2 {
    private final l policy;

    public d_2(Context context, l policy, String publicKey, int minRetries, int maxRetries) {
        this.policy = policy;
        policy.processServerResponse(askLicenceServer(context.getPackageName()));
    }

    /** The licence server stand-in: no purchase of any package is on record. */
    private static int askLicenceServer(String packageName) {
        return l.NOT_LICENSED;
    }

    /** True when the policy allows the app to run. */
    public boolean f() {
        return policy.allowAccess();
    }
}
