/*
 * Checks that when the configured HSM port has nothing listening, a key derivation call fails with
 * TSMSecretException rather than with some other exception.
 */
package cn.gov.gallador.tsm;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

import cn.gov.gallador.tsm.exception.TSMSecretException;
import cn.gov.gallador.tsm.utils.security.key.SecretKeyUtil;

/** An HSM that does not answer (cacipher.ini names a port where nothing listens). */
public class HsmDownTest {
    @BeforeClass
    public static void settings() throws Exception {
        // false writes the configuration but starts no server.
        HsmForTests.start(false);
    }

    @Test
    public void hsmCallsFailWithTheirError() {
        try {
            SecretKeyUtil.disperKey("31323334", 70);
            fail("no HSM answers");
        } catch (Exception e) {
            // e.toString() as the message shows the real exception if its type differs.
            assertTrue(e.toString(), e instanceof TSMSecretException);
        }
    }
}
