// Stand-in for Google Play billing (not served by the registries): it answers unpaid.
package com.android.billingclient.api;

public final class AccountIdentifiers {
    private final String accountId;
    private final String profileId;

    public AccountIdentifiers(String accountId, String profileId) {
        this.accountId = accountId;
        this.profileId = profileId;
    }

    public String getObfuscatedAccountId() { return accountId; }

    public String getObfuscatedProfileId() { return profileId; }
}
