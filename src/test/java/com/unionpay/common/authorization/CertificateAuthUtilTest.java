package com.unionpay.common.authorization;

import static com.unionpay.common.authorization.CertificateAuthUtil.authUserCertification;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CertificateAuthUtilTest {
    /**
     * The second argument is the DN the server holds and the third the user's; the order matters
     * for levels 2 and 3.
     */
    static final String DN = "CN=alice,O=UnionPay";

    @Test
    public void certificateRulesOfEachLevel() {
        // 1 and unknown levels: no check
        assertTrue(authUserCertification("1", DN, "CN=other"));
        assertTrue(authUserCertification(null, DN, "CN=other"));
        // 2: checked only when the server holds a certificate
        assertTrue(authUserCertification("2", "", "CN=other"));
        // Spaces around either DN are ignored, so a padded DN still matches.
        assertTrue(authUserCertification("2", " " + DN + " ", DN));
        assertFalse(authUserCertification("2", DN, "CN=other"));
        assertFalse(authUserCertification("2", DN, ""));
        // 3: a certificate is required on both sides and must match
        assertTrue(authUserCertification("3", DN, " " + DN));
        assertFalse(authUserCertification("3", DN, "CN=other"));
        assertFalse(authUserCertification("3", DN, ""));
        assertFalse(authUserCertification("3", "", DN));
    }
}
