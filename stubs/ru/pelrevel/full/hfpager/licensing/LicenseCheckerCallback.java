/*
 * Stand-in for the store-licensing library's callback (not served by Maven Central), in the
 * package that RegActivity imports, with the calls RegActivity implements.
 */
package ru.pelrevel.full.hfpager.licensing;

public interface LicenseCheckerCallback {
    void allow(int reason, int responseCode, String signedData, String signature, String userId);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
