/*
 * Tests TrustedCert's certificate and domain checks under Robolectric. Each test builds an
 * SslError from a PEM resource and a URL, then asks TrustedCert for a verdict. Tests that use the
 * app's files directory first write into certs under it: a domains.json list, a copy of the asset
 * CA, or nothing. The assertions pin down that only a CA's own signatures are trusted and that
 * domain rules match whole registrable domains.
 */
package com.reactnativecommunity.webview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

// Test data: src/test/assets/certs/ca.pem signed leaf.pem; rogue.pem signs itself.
@RunWith(RobolectricTestRunner.class)
public class TrustedCertTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The folder where the isCertificateTrusted and isDomainValid tests expect TrustedCert to look
     * for CAs and domains.json.
     */
    private final File certsDir = new File(context.getFilesDir(), "certs");

    /**
     * Loads the PEM from the classpath root, parses it as X.509 and wraps it as an SSL_UNTRUSTED
     * error for the given URL; try-with-resources closes the stream.
     */
    private static SslError sslError(String pem, String url) throws Exception {
        try (InputStream in = TrustedCertTest.class.getResourceAsStream("/" + pem)) {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
            return new SslError(SslError.SSL_UNTRUSTED, new SslCertificate(x509), url);
        }
    }

    private void writeDomains(String json) throws Exception {
        // Files.write fails if the parent folder is missing, so it is created first; an existing
        // domains.json is truncated and replaced.
        certsDir.mkdirs();
        Files.write(new File(certsDir, "domains.json").toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void assetsCaTrustsOnlyWhatItSigned() throws Exception {
        assertTrue(TrustedCert.isCertificateTrustedByAssets(context, sslError("leaf.pem", "https://www.example.com/")));
        assertFalse(TrustedCert.isCertificateTrustedByAssets(context, sslError("rogue.pem", "https://www.example.com/")));
    }

    @Test
    public void filesDirCaTrustsOnlyWhatItSigned() throws Exception {
        writeDomains("[\"example.com\"]"); // an app keeps it beside its CAs: not a certificate, passed over
        try (InputStream ca = context.getAssets().open("certs/ca.pem")) {
            // Files.copy without REPLACE_EXISTING throws if certs/ca.pem is already there.
            Files.copy(ca, new File(certsDir, "ca.pem").toPath());
        }
        assertTrue(TrustedCert.isCertificateTrusted(context, sslError("leaf.pem", "https://www.example.com/")));
        assertFalse(TrustedCert.isCertificateTrusted(context, sslError("rogue.pem", "https://www.example.com/")));
    }

    @Test
    public void missingFilesDirCertsTrustNothing() throws Exception {
        SslError error = sslError("leaf.pem", "https://www.example.com/");
        // With no certs folder written, both the CA check and the domain check are expected to
        // refuse.
        assertFalse(TrustedCert.isCertificateTrusted(context, error));
        assertFalse(TrustedCert.isDomainValid(context, error));
    }

    @Test
    public void domainValidForListedRegistrableDomain() throws Exception {
        writeDomains("[\"https://other.org/\", \"https://example.com/login\"]");
        assertTrue(TrustedCert.isDomainValid(context, sslError("rogue.pem", "https://www.example.com/page")));
    }

    @Test
    public void domainRulesMatchRegistrableDomainsOnly() throws Exception {
        writeDomains("[\"example.co.uk\", \"co.uk\"]");
        assertTrue(TrustedCert.isDomainValid(context, sslError("leaf.pem", "https://a.b.example.co.uk/")));
        assertFalse(TrustedCert.isDomainValid(context, sslError("leaf.pem", "https://example.com/")));
        // co.uk is listed but is a public suffix, so evil.co.uk must not match through it, and
        // co.uk itself (next line) fails too.
        assertFalse(TrustedCert.isDomainValid(context, sslError("leaf.pem", "https://evil.co.uk/")));
        assertFalse(TrustedCert.isDomainValid(context, sslError("leaf.pem", "https://co.uk/")));
    }
}
