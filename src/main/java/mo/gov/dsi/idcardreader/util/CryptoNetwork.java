/*
 * Calls the scan-and-sign service over HTTPS on a configurable host. It uses the certOnline path
 * when code equals PCERT in any letter case, and the assoOnline path otherwise, including when
 * code is null. submitScanAndSign encrypts its payload in two layers: aesEncrypt seals the JSON
 * body under a fresh random key, and rsaEncrypt seals that key with the RSA key that PublicKeyInfo
 * parses from pubKey. The encrypt helpers and the two GET helpers print failures and return an
 * empty value or nothing. submitScanAndSign rethrows its failures unchecked.
 */
package mo.gov.dsi.idcardreader.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoNetwork {
    /**
     * Static and writable, so changing it redirects every URL that the methods here build
     * afterwards.
     */
    public static String host = "scan-sign.example";

    public static String aesEncrypt(String msg, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec iv = new IvParameterSpec(new byte[16]);
            SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, iv);

            // Base64 DEFAULT output contains line breaks; once the result is put into JSON they
            // appear as escaped characters.
            return android.util.Base64.encodeToString(cipher.doFinal(msg.getBytes("UTF-8")), android.util.Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Reached only after an exception, which is printed, not rethrown; submitScanAndSign sends
        // this empty string as it is.
        return "";
    }

    public static String rsaEncrypt(byte[] msg, byte[] pubKey) {
        try {
            // pubKey is decoded with the platform default charset and must hold JSON with keyId,
            // modulusHex and publicExpHex, which is what PublicKeyInfo.parse reads.
            PublicKeyInfo pkinfo = new PublicKeyInfo().parse(new String(pubKey));
            Cipher cipher = Cipher.getInstance("RSA/None/Pkcs1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pkinfo.getPublicKey());
            return android.util.Base64.encodeToString(cipher.doFinal(msg), android.util.Base64.DEFAULT);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return "";
    }

    public static void submitScanAndSign(String certType, byte[] pubKey, String id, byte[] sign, String code) {
        String url = "https://" + host + "/assoOnline/submitScanAndSign.dyna";
        if (code != null && code.equalsIgnoreCase("PCERT"))
            url = "https://" + host + "/certOnline/submitScanAndSign.dyna";
        System.out.println("URL:" + url);

        // One raw map is reused for three JSON layers. Each toJson call must run before the
        // following clear, because the map is emptied and refilled.
        Map m = new HashMap();
        // A null id or sign throws NullPointerException here, before any encryption or network
        // work.
        System.out.println(id.length());
        System.out.println(sign.length);
        m.put("id", id);
        m.put("sign", android.util.Base64.encodeToString(sign, android.util.Base64.DEFAULT));
        // 32 random bytes, so aesEncrypt works as AES-256; the same key is then RSA-encrypted so
        // the server can recover it.
        byte[] skey = RandomBytes.generate(32);
        String msg = aesEncrypt(JsonUtils.toJson(m), skey);
        m.clear();
        m.put("msg", msg);
        m.put("skey", rsaEncrypt(skey, pubKey));
        // This layer becomes a JSON string, so in the final body it sits quoted and escaped as the
        // value of data, e.g. {"code":certType,"data":"{\"msg\":...,\"skey\":...}"}.
        String data = JsonUtils.toJson(m);
        m.clear();
        m.put("code", certType);
        m.put("data", data);
        data = JsonUtils.toJson(m);
        System.out.println(data);
        try {
            URL endpoint = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) endpoint.openConnection();


            conn.setReadTimeout(30 * 1000);
            conn.setConnectTimeout(10 * 1000);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoOutput(true);
            // The body must be written before the response is read; getInputStream sends the
            // request and throws IOException on an HTTP error status.
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("utf-8"));
            out.close();
            conn.connect();
            // The response text is only printed; nothing is returned, so callers learn of failure
            // only through a thrown exception.
            String result = StreamUtils.readUtf8(conn.getInputStream());
            conn.disconnect();
            System.out.println(result);
            System.out.println("done");
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other helpers here, network failures reach the caller as unchecked
            // exceptions.
            throw RuntimeExceptions.wrap(e);
        }
    }

    public static byte[] downloadCert(String certType, String code) {
        String url = "https://" + host + "/assoOnline/downloadCertAn.do?code=" + certType;
        if (code != null && code.equalsIgnoreCase("PCERT"))
            url = "https://" + host + "/certOnline/downloadCertAn.do?code=" + certType;
        try {
            URL endpoint = new URL(url);
            // openStream issues a GET; readBytes reads the whole body and closes the stream.
            return StreamUtils.readBytes(endpoint.openStream());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Failure yields an empty array, not null. Passed on as pubKey, it becomes a blank string,
        // parseJson returns null, parse throws, and rsaEncrypt returns an empty string.
        return new byte[0];
    }

    public static void preSubmitScanAndSign(String certType, String code) {
        String url = "https://" + host + "/assoOnline/preSubmitScanAndSign.dyna?code=" + certType;
        if (code != null && code.equalsIgnoreCase("PCERT"))
            url = "https://" + host + "/certOnline/preSubmitScanAndSign.dyna?code=" + certType;
        try {
            URL endpoint = new URL(url);
            // The request is fired and the response stream is closed unread.
            endpoint.openStream().close();
        } catch (Exception e) {
            // Errors are printed and ignored, so the caller cannot tell whether the request
            // reached the server.
            e.printStackTrace();
        }
    }
}
