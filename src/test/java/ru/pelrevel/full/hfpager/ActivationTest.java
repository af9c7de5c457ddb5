/*
 * Robolectric tests of the activation path. They check that a launch without activation sends the
 * user to RegActivity, how the activation screen reacts to its buttons, and which negative code
 * checkRegData returns for each broken stored serial or key. store writes the preferences exactly
 * where checkRegData reads them. serial builds valid or deliberately broken serials digit by
 * digit.
 */
package ru.pelrevel.full.hfpager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.pelrevel.full.hfpager.AppTestSupport.*;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.security.MessageDigest;

import ru.pelrevel.full.hfpager.licensing.LicenseChecker;
import ru.pelrevel.full.hfpager.licensing.LicenseValidator;

/**
 * The custom runner keeps NativeLib loadable across Robolectric sandboxes.
 */
@RunWith(AppTestSupport.Runner.class)
public class ActivationTest {

    /** Test-only shadow: the stored store signature is taken as verified, to reach the code checks. */
    @Implements(LicenseValidator.class)
    public static class SignatureAccepted {
        @Implementation
        public static int verifySignature(String key, String data, String signature) {
            return 0;
        }
    }

    private static final String ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

    /** Serial digits: callsign and flag bits, validity month (0: none), then the checksum. */
    private static String serial(int bits20, int month, boolean goodCrc) {
        int[] d = new int[16];
        for (int i = 0; i < 4; i++)
            d[i] = (bits20 >> (15 - 5 * i)) & 0x1F;
        for (int i = 0; i < 4; i++)
            d[4 + i] = (month >> (15 - 5 * i)) & 0x1F;
        // Same seed and digit range as the serial check in checkRegData; digits 8..13 stay zero.
        int crc = 24423 + 13037;
        for (int i = 0; i < 14; i++)
            crc = HfpUtils.crc16ccit((byte) d[i], crc);
        d[14] = (crc >> 8) & 0x1F;
        // Flipping the lowest bit of the last check digit makes the sum mismatch, which gives -13.
        d[15] = (crc & 0x1F) ^ (goodCrc ? 0 : 1);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            s.append(ALPHABET.charAt(d[i]));
            // A dash follows each of the first three groups of four; DecodeToRaw skips dashes.
            if (i == 3 || i == 7 || i == 11)
                s.append('-');
        }
        return s.toString();
    }

    /**
     * Repeats checkRegData's file-name derivation, so the two must change together; uid is long
     * enough to pass its length check, and the resp values do not verify under the real validator.
     */
    private static void store(String name, String ser, String act) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        HfpUtils.getDeviceId("test", ctx);
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(Base64.decode(RegActivity.SALT_ENCODED, 10));
        md.update(HfpUtils.HardwareId, 0, 14);
        String id = "[" + Base64.encodeToString(md.digest(), 10).substring(0, 26) + "]";
        ctx.getSharedPreferences(id, Context.MODE_PRIVATE).edit()
                .putString("nam", name).putString("ser", ser).putString("act", act)
                .putString("uid", "user-0001").commit();
        ctx.getSharedPreferences(id + "resp", Context.MODE_PRIVATE).edit()
                .putString("data", "0|1|x").putString("sign", "AAAA").commit();
    }

    /**
     * Twenty-seven 2s, that is 27 zero digits: right length, wrong checksum for these serials.
     */
    private static final String KEY = "22-22222-22222-22222-22222-22222";

    @Test
    public void launchWithoutActivationOpensTheActivationScreen() throws Exception {
        grantPermissions();
        // Without stored data checkRegData fails, so MainActivity starts RegActivity and finishes
        // itself.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(RegActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void activationScreen() throws Exception {
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        TextView hwId = reg.findViewById(R.id.tvHardwareId);
        TextView process = reg.findViewById(R.id.tvRegProcess);
        EditText email = reg.findViewById(R.id.etRegName);
        // The shown device id is strHardwareId: 14 letters from the code alphabet.
        assertTrue(hwId.getText().toString().matches("[" + ALPHABET + "]{14}"));

        email.setText("no-at-sign.example");
        reg.findViewById(R.id.regGetButton).performClick();
        idle();
        assertEquals("Invalid e-mail! (1) \r\n", process.getText().toString());

        // the store's licence check answers unpaid
        email.setText("user@mail.example");
        reg.findViewById(R.id.regGetButton).performClick();
        idle();
        assertEquals("License is Invalid: 561  \r\n", process.getText().toString());
        assertTrue(reg.findViewById(R.id.regGetButton).isEnabled());

        // After LicenseChecker.setAnswer is given this answer, the same button reports a
        // connection error.
        LicenseChecker.setAnswer(291, 0, "", "", "");
        reg.findViewById(R.id.regGetButton).performClick();
        idle();
        assertEquals("Connection error, please retry \r\n", process.getText().toString());

        reg.findViewById(R.id.btSelectAccount).performClick();
        // The account chooser's result is fed back, and its account name fills the e-mail field.
        ShadowActivity.IntentForResult chooser = Shadows.shadowOf(reg).getNextStartedActivityForResult();
        Shadows.shadowOf(reg).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "chosen@mail.example"));
        assertEquals("chosen@mail.example", email.getText().toString());

        reg.findViewById(R.id.regCloseButton).performClick();
        assertTrue(reg.isFinishing());
    }

    @Test
    public void storedActivationThatDoesNotVerifyKeepsTheCheck() throws Exception {
        store("user@mail.example", serial(777, 0, true), KEY);
        // The real validator rejects the placeholder signature, so checks stop at -10.
        assertEquals(-10, HfpUtils.checkRegData("test", RuntimeEnvironment.getApplication()));

        grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        // RegActivity, opened with MainActivity's intent, shows the stored e-mail and no progress
        // text.
        RegActivity reg = Robolectric.buildActivity(RegActivity.class, next).setup().get();
        assertEquals("user@mail.example", ((EditText) reg.findViewById(R.id.etRegName)).getText().toString());
        assertEquals("", ((TextView) reg.findViewById(R.id.tvRegProcess)).getText().toString());
    }

    @Test
    @Config(shadows = SignatureAccepted.class, instrumentedPackages = "ru.pelrevel.full.hfpager.licensing.LicenseValidator")
    public void storedSerialAndKeyAreChecked() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        store("user@mail.example", serial(777, 0, false), KEY);
        // With signatures accepted, each store below breaks one step, and its code is asserted.
        assertEquals(-13, HfpUtils.checkRegData("test", ctx));
        // Bit 18 is reserved, so -14 comes before any key check.
        store("user@mail.example", serial(777 | (1 << 18), 0, true), KEY);
        assertEquals(-14, HfpUtils.checkRegData("test", ctx));
        store("user@mail.example", serial(777, 0, true), KEY);
        // 777 sets neither bound bit, so the sum covers only serial and key digits, and all-zero
        // key digits do not match it.
        assertEquals(-17, HfpUtils.checkRegData("test", ctx));
        store("user@mail.example", serial(777, 0, true), "not a key at all, not at all");
        // Lowercase letters and spaces are not in the alphabet, so DecodeToRaw returns -1 and the
        // length test gives -16.
        assertEquals(-16, HfpUtils.checkRegData("test", ctx));

        // valid to 01/2020: expired
        store("user@mail.example", serial(777, 240, true), KEY);
        // Month 240 gives 2020 and month 1, so any later current month gives -15.
        assertEquals(-15, HfpUtils.checkRegData("test", ctx));
        RegActivity reg = Robolectric.buildActivity(RegActivity.class).setup().get();
        idle();
        String shown = ((TextView) reg.findViewById(R.id.tvRegProcess)).getText().toString();
        assertTrue(shown, shown.contains("Valid to: 01/2020") && shown.endsWith("License is expired! \r\n"));
        // An expired code leaves the callsign field empty.
        assertEquals("", ((TextView) reg.findViewById(R.id.tvCallsign)).getText().toString());
    }
}
