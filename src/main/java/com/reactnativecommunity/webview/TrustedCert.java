/*
 * Decides whether a WebView SSL error may be accepted, either by checking the server certificate
 * against CA certificate files or by matching the failing URL's registrable domain against a JSON
 * list. On the certificate path, each public check lists candidate files and hands each stream to
 * isTrusted, which builds a one-entry trust manager through generate and verifies the error's
 * certificate; the loop stops at the first success. On the domain path, isDomainValid reduces the
 * URL and every listed entry to their registrable domains and requires an exact match. Failures
 * are logged and become false, and nothing is cached, so every call rereads the files.
 */
package com.reactnativecommunity.webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.internal.publicsuffix.PublicSuffixDatabase;

import org.json.JSONArray;

public class TrustedCert {
    /**
     * Log tag shared by every message in the class.
     */
    final private static String TAG="TRUSTED_CERT";


    /**
     * Parses one X.509 certificate from keyIn, stores it under alias "ca" in a fresh in-memory
     * KeyStore, and returns the first trust manager from a default-algorithm factory initialised
     * with that store; any exception is logged and null is returned.
     */
    @Deprecated
    private static X509TrustManager generate(InputStream keyIn) {
        X509TrustManager systemTrustManager = null;
        try {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate ca= certificateFactory.generateCertificate(keyIn);
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with a null stream creates an empty store instead of reading one, which must
            // happen before an entry can be set.
            keyStore.load(null, null);
            // load the certificate into the KeyStore
            keyStore.setCertificateEntry("ca", ca);
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf_system = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf_system.init(keyStore);
            TrustManager [] trustManagers = tmf_system.getTrustManagers();
            systemTrustManager = (X509TrustManager)trustManagers[0];
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return systemTrustManager;
    }

    /**
     * Returns true only when checkServerTrusted accepts the error's certificate as a one-element
     * chain against the single CA read from cert; the stream is closed once the manager is built,
     * and any exception, including a rejected chain, yields false.
     */
    @Deprecated
    private static boolean isTrusted(@NonNull SslError sslError, @NonNull InputStream cert){
        boolean isTrusted = false;
        try {
            X509TrustManager systemTrustManager = TrustedCert.generate(cert);
            cert.close();
            if (systemTrustManager != null) {
                SslCertificate sslCertificate = sslError.getCertificate();

                // The certificate's saved state holds its encoded bytes under "x509-certificate",
                // which are parsed again to get an X509Certificate.
                Bundle bundle = SslCertificate.saveState(sslCertificate);
                byte [] bytes = bundle.getByteArray("x509-certificate");
                X509Certificate x509Certificate;
                if (bytes == null) {
                    x509Certificate = null;
                } else {
                    x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(bytes));
                }

                // Throws when the chain does not verify, so reaching the next line is what marks
                // success.
                systemTrustManager.checkServerTrusted(new X509Certificate[] {x509Certificate}, "ECDH_RSA");
                isTrusted = true;
            } else {
                Log.d(TAG, "X509TrustManager is null");
            }
        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        }
        return isTrusted;
    }

    /**
     * Tries each file under the assets folder certs in listing order, stopping at the first that
     * accepts the certificate; an IOException from listing or opening ends the search with the
     * result reached so far.
     */
    @Deprecated
    public static boolean isCertificateTrustedByAssets(@NonNull Context context, @NonNull SslError sslError) {
        boolean isTrusted = false;
        try {
            Log.d(TAG, "checking " + sslError.getUrl());
            AssetManager assetManager = context.getAssets();
            String[] certToCheck = assetManager.list("certs");
            for (int i = 0 ; i < certToCheck.length && !isTrusted; i++) {
                Log.d(TAG, "try to use: " + certToCheck[i]);
                InputStream cert = assetManager.open("certs/" + certToCheck[i]);
                isTrusted = isTrusted(sslError, cert);
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
        Log.d(TAG, sslError.getUrl() + " is: " + isTrusted);
        return isTrusted;
    }

    /**
     * Same search over the certs folder in the app's files directory; any exception ends the
     * search. Every file there is tried, so a non-certificate such as domains.json fails parsing
     * in generate and the loop moves on.
     */
    @Deprecated
    public static boolean isCertificateTrusted(@NonNull Context context, @NonNull SslError sslError) {
        boolean isTrusted = false;
        try {
            Log.d(TAG, "checking " + sslError.getUrl());
            File folder = new File(context.getFilesDir().getPath() + "/certs/");
            File[] certToCheck = folder.listFiles();

            for (int i = 0 ; i < certToCheck.length && !isTrusted; i++) {
                Log.d(TAG, "try to use: " + certToCheck[i]);
                FileInputStream certStream = new FileInputStream(certToCheck[i]);
                isTrusted = isTrusted(sslError, certStream);
            }
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        Log.d(TAG, sslError.getUrl() + " is: " + isTrusted);
        return isTrusted;
    }

    /**
     * Rejoins the lines with "\n", so every line, the last included, ends with a newline; closing
     * the reader also closes the stream.
     */
    private static String convertStreamToString(@NonNull InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    /**
     * An element that getString fails on is logged and skipped, so the result can be shorter than
     * the input.
     */
    private static WritableArray jsonToArray(JSONArray json) {
        WritableArray array = Arguments.createArray();
        for(int i = 0; i < json.length(); i++) {
            try {
                array.pushString(json.getString(i));
            }catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
        return array;
    }

    private static String getDomainFromUrl(@NonNull String urlString) {
        try {
            URI url  = new URI(urlString);
            String host = url.getHost();
            if (host == null) {
                host = urlString;
            }
            return PublicSuffixDatabase.Companion.get().getEffectiveTldPlusOne(host);
        } catch (URISyntaxException e) {
            Log.d(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Reads certs/domains.json from the files directory; the close in finally covers the paths
     * where reading or parsing throws before the first close.
     */
    private static WritableArray getDomainsFromFile(@NonNull Context context) {
        JSONArray json = null;
        FileInputStream fin = null;
        try {
            File domainsFile = new File(context.getFilesDir().getPath() + "/certs/domains.json");
            fin = new FileInputStream(domainsFile);
            json = new JSONArray(convertStreamToString(fin));
            fin.close();
        } catch(Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            if(fin!= null) {
                try {
                    fin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonToArray(json);
    }

    private static boolean checkInDomainsList(@Nullable String requestDomain, @Nullable ReadableArray domains) {
        boolean isValid = false;
        if(domains != null) {
            Log.d(TAG, "found valid domains " + domains);
            for (int i = 0; i < domains.size() && !isValid; i++) {
                try {
                    String currentDomain = getDomainFromUrl(domains.getString(i));
                    // both sides are registrable domains, so they must match exactly
                    if(requestDomain != null && currentDomain != null) isValid = requestDomain.equals(currentDomain);
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
        return isValid;
    }

    /**
     * Public entry point for the domain check; any exception from the lookup or the file read is
     * logged and leaves the result false.
     */
    public static boolean isDomainValid(@NonNull Context context, @NonNull SslError sslError) {
        boolean isValid = false;
        try {
            String urlDomain = getDomainFromUrl(sslError.getUrl());
            Log.d(TAG, "checking " + urlDomain);
            isValid = checkInDomainsList(urlDomain, getDomainsFromFile(context));
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
        Log.d(TAG, sslError.getUrl() + " is: " + isValid);
        return isValid;
    }
}
