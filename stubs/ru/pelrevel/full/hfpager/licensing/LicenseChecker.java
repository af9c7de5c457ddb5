/*
 * Stand-in for the store's licensing service (the store-licensing library is not served by
 * Maven Central, and no store runs here). It answers unpaid: dontAllow(561), the store's
 * NOT_LICENSED. Only a test's own call to setAnswer gives another answer.
 */
package ru.pelrevel.full.hfpager.licensing;

import android.content.Context;

public class LicenseChecker {
    public static final int NOT_LICENSED = 561;

    private static boolean answerSet = false;
    private static int answerReason;
    private static int answerResponseCode;
    private static String answerSignedData;
    private static String answerSignature;
    private static String answerUserId;

    public LicenseChecker(Context context, StrictPolicy policy, String base64PublicKey) {
    }

    /**
     * For tests only: the next check answers allow() with these values, once.
     */
    public static void setAnswer(int reason, int responseCode, String signedData, String signature, String userId) {
        answerSet = true;
        answerReason = reason;
        answerResponseCode = responseCode;
        answerSignedData = signedData;
        answerSignature = signature;
        answerUserId = userId;
    }

    /**
     * Answers at once on the calling thread, unlike the library, which answers later from another
     * thread.
     */
    public void checkAccess(LicenseCheckerCallback callback) {
        if (answerSet) {
            answerSet = false;
            callback.allow(answerReason, answerResponseCode, answerSignedData, answerSignature, answerUserId);
        } else {
            callback.dontAllow(NOT_LICENSED);
        }
    }

    public void onDestroy() {
    }
}
