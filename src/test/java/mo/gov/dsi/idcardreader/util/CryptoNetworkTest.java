package mo.gov.dsi.idcardreader.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Base64;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CoreEndpoints;
import standin.StandInServer;

/**
 * Robolectric supplies the Android classes on the JVM, so these calls run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class CryptoNetworkTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class. Each test then reads back what the service recorded.
        StandInServer.start();
    }

    /** Scan and sign: the certificate, the pre-submit and the encrypted submission reach the service. */
    @Test
    public void submissionIsDecryptedByTheService() {
        byte[] cert = CryptoNetwork.downloadCert("QR-ASSO", "ASSO");
        CryptoNetwork.preSubmitScanAndSign("QR-ASSO", "ASSO");
        CryptoNetwork.submitScanAndSign("QR-ASSO", cert, "photo-data", new byte[] {7, 8, 9}, "ASSO");

        // The service records each submission under its QR code, so each test uses its own code to
        // keep results apart.
        Map<String, String> got = CoreEndpoints.scanAndSign.get("QR-ASSO");
        assertEquals("/assoOnline/submitScanAndSign.dyna", got.get("path"));
        assertEquals("photo-data", got.get("id"));
        // The signature arrives Base64-encoded, and the MIME decoder also accepts line breaks
        // inside it.
        assertArrayEquals(new byte[] {7, 8, 9}, Base64.getMimeDecoder().decode(got.get("sign")));
    }

    /** A PCERT code, in any letter case, takes every call to the certOnline service. */
    @Test
    public void pcertGoesToCertOnline() {
        // The three calls spell the code in three letter cases; all must reach the same service.
        byte[] cert = CryptoNetwork.downloadCert("QR-P", "pcert");
        CryptoNetwork.preSubmitScanAndSign("QR-P", "PCert");
        CryptoNetwork.submitScanAndSign("QR-P", cert, "id", new byte[] {1}, "PCERT");

        Map<String, String> got = CoreEndpoints.scanAndSign.get("QR-P");
        assertEquals("/certOnline/preSubmitScanAndSign.dyna", got.get("presubmitted"));
        assertEquals("/certOnline/submitScanAndSign.dyna", got.get("path"));
    }

    /** An empty JSON object reads as an empty map. */
    @Test
    public void emptyJsonIsAnEmptyMap() {
        assertTrue(JsonUtils.parseJson("{}").isEmpty());
    }

    /** A failed download gives an empty array, not null; a failed submission throws to the caller. */
    @Test
    public void failedDownloadIsEmptyAndFailedSubmitThrows() {
        // host is a shared static, so it is restored in finally even when an assertion fails.
        String host = CryptoNetwork.host;
        // The .invalid top-level domain never resolves, so every call fails at the network.
        CryptoNetwork.host = "unknown-host.invalid";
        try {
            assertEquals(0, CryptoNetwork.downloadCert("QR", "ASSO").length);
            // A usable public key, so the submission fails on the unreachable host and not on the
            // certificate.
            byte[] cert = CoreEndpoints.publicKeyJson().getBytes();
            assertThrows(RuntimeException.class, () -> CryptoNetwork.submitScanAndSign("QR", cert, "id", new byte[] {1}, "ASSO"));
        } finally {
            CryptoNetwork.host = host;
        }
    }
}
