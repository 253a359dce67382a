/*
 * Runs an identity-card authentication in which a remote service drives an NFC chip through this
 * client. authenticate first calls initSession. initSession fetches a challenge and a public key
 * over HTTP, uses PaceSession to get an encrypted PIN and a SessionCipher, and posts them to
 * mutual.do to get a reference id and a session code. authenticate then keeps posting nextCmd
 * requests. Each CMD reply carries a hex APDU that transceive sends to the IsoDep tag, and the
 * card's answer is posted back, until a SUCCESS or ERROR reply ends the exchange. The sessionCode
 * and cipher fields carry state between these calls, so concurrent calls on one instance would
 * share them. Every outcome, failures included, comes back as an AuthResult.
 */
package com.dsi.meid.authen;

import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class AuthClient {
    /**
     * Its hooks run just before and just after every connection that sendPost opens.
     */
    private ConnectionHelper connectionHelper = new ConnectionHelper();
    /**
     * initSession sets this from the server's reply, and each CMD reply replaces it. Every nextCmd
     * poll sends back the latest value.
     */
    private String sessionCode;
    /**
     * initSession sets this from the PACE result. A SUCCESS reply is decrypted with it and then it
     * is cleared, and while it is null the data is passed through unchanged.
     */
    private SessionCipher cipher;
    private ProgressListener progressListener;
    /**
     * Prefix for every endpoint. Because it is a mutable static, changing it affects all
     * instances.
     */
    public static String BASE_URL = "https://auth-service.example/authenFrontEnd";
    
    private InputStream postRequest(String url, String data) throws IOException {
    	URL requestUrl = new URL(url);
    	
        URLConnection conn = requestUrl.openConnection();
        
        // A URL whose connection is not HTTP fails the cast below with ClassCastException.
        if(conn instanceof HttpsURLConnection)
        	return sendPost((HttpsURLConnection) conn, data);
        else
        	return sendPost((HttpURLConnection) conn, data);
    }
    
    private InputStream postJson(String url, Map data) throws IOException {
    	// The JSON is encoded as UTF-8 and then as hex in one form field, so {"a":"b"} is sent as
    	// jsonParam=7b2261223a2262227d.
    	return postRequest(url, "jsonParam=" + CodecUtil.toHex(JsonUtil.toJson(data).getBytes("utf-8")));
    }

    /**
     * The method and output flag must be set before getOutputStream is called. For an error
     * status, getInputStream throws IOException, which ends up in authenticate's catch.
     */
    private InputStream sendPost(HttpURLConnection conn, String data) throws IOException {
        connectionHelper.beforeConnect(conn);
        
        conn.setRequestMethod("POST");
        conn.setUseCaches(false);
        conn.setDoOutput(true);

        OutputStream outputStream = conn.getOutputStream();
        outputStream.write(data.getBytes());

        conn.connect();
        
        connectionHelper.afterConnect(conn);
        
        return conn.getInputStream();
    }
    
    /**
     * Reads one byte at a time until end of stream and decodes the bytes as UTF-8. The stream is
     * closed in every case; a read failure becomes a RuntimeException and a close failure is
     * ignored.
     */
    private String readStream(InputStream inputStream) {
    	try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			for(int b=inputStream.read(); b!=-1; b=inputStream.read())
				baos.write(b);
			
			return new String(baos.toByteArray(), "utf-8");
		}
		catch(Exception exception) {
			throw new RuntimeException(exception);
		}
		finally {
			try {
				inputStream.close();
			}
			catch(IOException exception) {
			}
		}
    }

    /**
     * Returns the server's data value, which serves as the refId for the command loop, and stores
     * the reply's code in sessionCode. authenticate uses both.
     */
    private String initSession(String  service,
                               String  challenge,
                               byte[]  appIdHash,
                               char[]  password) throws IOException {
        Map appMap = new HashMap();

        appMap.put("type",        "init_read_01");
        appMap.put("version",     "1.0");
        appMap.put("service",     service);
        appMap.put("challenge",   challenge);

        try {
            PaceSession paceSession = new PaceSession();
            
            // Both requests are empty POSTs, and they are made in argument order: the challenge
            // text first, then the key text.
            PaceSession.PaceResult paceResult = paceSession.establish(readStream(postRequest(BASE_URL+"/getWebChallenge.do", "")),
            												   readStream(postRequest(BASE_URL+"/getPubKey.do",       "")),
            												   null,
                                                               String.valueOf(password));

            appMap.put("pin", "_encrypted_:" + paceResult.getEncryptedPin());
            
            // The cipher must be set before the app hash below is encrypted and before
            // authenticate decrypts the SUCCESS data.
            cipher = paceResult.getCipher();

            // The app hash is hex-encoded first, then encrypted under the session cipher.
            appMap.put("pacePwd", cipher.encrypt(CodecUtil.toHex(appIdHash)));
        }
        catch (Throwable t) {
        	// The stack trace is printed to stdout, and then any throwable, checked or not, is
        	// rethrown as a RuntimeException.
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	PrintStream ps = new PrintStream(baos);
        	t.printStackTrace(ps);
        	ps.close();
        	
            System.out.println(t.getMessage());
            System.out.println(new String(baos.toByteArray()));
            
            throw ExceptionUtil.toRuntimeException(t);
        }
        
        // This post is not inside the try. If the body is blank, parseJson returns null, the get
        // below throws, and authenticate reports UNEXPECTED_ERROR.
        Map jsonMap = JsonUtil.parseJson(readStream(postJson(BASE_URL+"/mutual.do", appMap)));
        
        this.sessionCode = (String) jsonMap.get("code");
        
        
        return (String) jsonMap.get("data");
    }
    
    /**
     * Has an empty body, so calling it changes nothing.
     */
    public static void init() {
    }
    
    /**
     * On SUCCESS the result's getCode is null. Otherwise it is MISSING_PWD, the server's error
     * code, CARD_DISONNECTED when card I/O fails, or UNEXPECTED_ERROR for any other exception or
     * reply type.
     */
    public AuthResult authenticate(String service, String challenge, IsoDep tag, String packageSignaturesMd5, char[] password, Map<String, String> meidAuthInfo) {
    	int cmdCount = 0;
    	
    	try {
    		// A null or empty password is rejected before any network call is made.
    		if(password == null || password.length == 0) {
    	       	return new AuthResult() {
        			public String getCode() {
        				return "MISSING_PWD";
        			}
        			
        			public String getMessage(String lang) {
        				return "missing password";
        			}
        			
        			public String getRetry() {
        				return "RETRY_PIN";
        			}
        			
        			public String getData() {
        				return null;
        			}
        		};
    		}

            // SHA-1 of the string's default-charset bytes gives a 20-byte digest, which
            // initSession sends as 40 hex characters.
            MessageDigest md = MessageDigest.getInstance("sha-1");
            byte[] bDigest = md.digest(packageSignaturesMd5.getBytes());

            String refId;

            refId = initSession(service,
            					challenge,
                                bDigest,
                                password);

            // start cmd loop
            boolean isEnd = false;

            // Only scales progress and does not cap the loop. The 20th command reports 20*100/41 =
            // 48 percent, and from the 41st on, Math.min holds it at 100.
            int MAX_CMD_COUNT = 41;
            while(!isEnd) {
                Map reqMap = new HashMap();
                reqMap.put("type", "nextCmd");
                reqMap.put("refId", refId);
                reqMap.put("code", sessionCode);

                InputStream is = postJson(BASE_URL+"/mutual.do", reqMap);
                Map resMap = JsonUtil.parseJson(readStream(is));

                String type = (String) resMap.get("type");
                // A reply without a type throws NullPointerException here, which is reported as
                // UNEXPECTED_ERROR.
                if(type.equals("CMD")) {
                	cmdCount++;
                	
                	if(progressListener != null)
                		progressListener.onProgress(Math.min(100, cmdCount * 100 / MAX_CMD_COUNT));
                	
                	// The new code has to be stored before the next poll, which sends it back.
                	sessionCode = (String)resMap.get("code");
                    
                    byte[] apduCmd  = CodecUtil.fromHex((String) resMap.get("data"));
                    // Any card failure becomes CONNECT_ERROR here, and the catch below turns it
                    // into the disconnected result.
                    byte[] apduResp = transceive(tag, apduCmd);

                    Map responseMap = new HashMap();
                    responseMap.put("type",  "cmdResponse");
                    responseMap.put("refId", refId);
                    responseMap.put("resp",  CodecUtil.toHex(apduResp));

                    // ignore response, only need to post response to the server
                    postJson(BASE_URL+"/mutual.do", responseMap).close();

                    // When end is true the loop stops after this command without a SUCCESS reply
                    // and falls through to UNEXPECTED_ERROR. A missing end value fails the
                    // unboxing.
                    isEnd = (Boolean) resMap.get("end");
                }
                else if(type.equals("SUCCESS")) {
                	Log.d(AuthClient.class.getName(), "cmd count: " + cmdCount);
                	
                    final String data = (String) resMap.get("data");
                    // Data is decrypted only when a cipher is set. The cipher is then cleared, so
                    // it is not applied to a later reply.
                    final String plainData = (cipher != null)?cipher.decrypt(data):data;

                    cipher = null;

                    final String challengeResult = (String) resMap.get("challenge");
                    
                	return new AuthResult() {
            			public String getCode() {
            				return null;
            			}
            			
            			public String getMessage(String lang) {
            				return null;
            			}
            			
            			public String getRetry() {
            				return null;
            			}
            			
            			// Builds JSON holding the plain data and the challenge and returns it as
            			// hex, recomputed on every call.
            			public String getData() {
            				Map dataMap = new HashMap();
            				
            				dataMap.put("data",      plainData);
            				dataMap.put("challenge", challengeResult);
            				
            				return CodecUtil.toHex(JsonUtil.toJson(dataMap).getBytes());
            			}
            		};
                }
                else if(type.equals("ERROR")) {
                	// In an ERROR reply, data is a nested object that provides the code and the
                	// msg_ texts. retry is passed through as sent.
                	final Map errorData = (Map) resMap.get("data");
                	final String retry = (String) resMap.get("retry");
                	
                	return new AuthResult() {
            			public String getCode() {
            				return (String) errorData.get("code");
            			}
            			
            			public String getMessage(String lang) {
            				// Message keys are "msg_" plus the lowercased language, e.g. "msg_en"; a null
            				// language gets Chinese, as for a disconnected card.
            				return (String) errorData.get("msg_"+(lang == null ? "zh" : lang.toLowerCase()));
            			}
            			
            			public String getRetry() {
            				return retry;
            			}
            			
            			public String getData() {
            				return null;
            			}
            		};
                }
                else
                	break;
            }
        }
    	catch(Exception exception) {
    		String message = exception.getMessage();
    		
    		// Only the exact CONNECT_ERROR message thrown by transceive gives this result. Every
    		// other exception falls through to UNEXPECTED_ERROR.
    		if(message != null && message.equals("CONNECT_ERROR")) {
				return new AuthResult() {
        			public String getCode() {
        				return "CARD_DISONNECTED";
        			}
        			
        			public String getMessage(String lang) {
        				// A null or "zh" language gives Chinese and "en" gives English. Any other
        				// language gets the Portuguese text.
        				if(lang == null || lang.equals("zh")) {				
        					return "讀取資料中, 請不要移開身份證。";
        				}
        				else if(lang != null && lang.equals("en")) {
        					return "Reading data. Please do not remove your identity card.";
        				}
        				
        				return "Em processo de leitura, não remover o BIR";
        			}
        			
        			public String getRetry() {
        				return "RETRY_AGAIN";
        			}
        			
        			public String getData() {
        				return null;
        			}
        		};
    		}
    	}
    	
		// Reached after a non-connect exception, an unknown reply type, or a loop that ended on
		// end=true.
		return new AuthResult() {
			public String getCode() {
				return "UNEXPECTED_ERROR";
			}
			
			public String getMessage(String lang) {
				return "UNEXPECTED_ERROR";
			}
			
			public String getRetry() {
				return "RETRY_AGAIN";
			}
			
			public String getData() {
				return null;
			}
		};
    }
	
	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}
	
	/**
	 * Every exception from the tag becomes a RuntimeException whose message is CONNECT_ERROR, and
	 * authenticate matches on that text.
	 */
	public byte[] transceive(IsoDep tag, byte[] data) {
		try {
			return tag.transceive(data);
		}
		catch(Exception exception) {
			throw new RuntimeException("CONNECT_ERROR");
		}
	}
}
