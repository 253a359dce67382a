/*
 * Gates access behind a biometric prompt tied to an AES/CBC key kept in the Android keystore under
 * the alias "eid". authenticate creates that key on first use and prepares a cipher: for
 * encryption when no IV list is given, or for decryption with the second IV of the list. It hands
 * the cipher to BiometricPrompt, so the callback receives it unlocked once the user authenticates.
 * If one of the caught keystore or cipher exceptions occurs, the key is deleted, Realm data is
 * cleared and the screen is left, so the next call generates a fresh key. isBiometricAvailable is
 * an independent check on device support.
 */
package mo.gov.dsi.idcardreader.helper;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import mo.gov.dsi.idcardreader.util.Base64Utils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import mo.gov.dsi.idcardreader.R;
import mo.gov.dsi.idcardreader.realm.RealmManager;

public class BiometricAuthenticator {

    private static final String LOG_TAG = "mo.gov.dsi.idcardreader.m.b";
    /**
     * Taken from the fragment at construction, so the fragment must already be attached when this
     * object is built.
     */
    private androidx.fragment.app.FragmentActivity activity;
    private Fragment fragment;

    public BiometricAuthenticator(Fragment fragment) {
        this.fragment = fragment;
        activity = fragment.getActivity();
    }

    private Executor createMainExecutor() {
        return new MainThreadExecutor();
    }

    /**
     * Runs each callback on the main thread by posting it to a Handler on the main looper, so the
     * AuthenticationCallback may touch views.
     */
    private static class MainThreadExecutor implements Executor {

        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    }

    /**
     * A null ivs selects encrypt mode, where the keystore chooses a random IV that can be read
     * from the cipher after authentication. Otherwise only element 1 is used as the decryption IV,
     * so the list must hold at least two entries.
     */
    public void authenticate(final List<byte[]> ivs, BiometricPrompt.AuthenticationCallback callback) {
        final BiometricPrompt biometricPrompt = new BiometricPrompt(fragment, createMainExecutor(), callback);

        BiometricPrompt.PromptInfo.Builder promptBuilder = new BiometricPrompt.PromptInfo.Builder();
        promptBuilder.setTitle("指紋驗證");
        promptBuilder.setDescription(activity.getString(R.string.use_finger_to_auth_description));
        promptBuilder.setNegativeButtonText(activity.getString(android.R.string.cancel));
        final BiometricPrompt.PromptInfo promptInfo = promptBuilder.build();

        // Declared outside the try so the cleanup after the catch blocks can delete the alias.
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded before use and takes no input stream.
            keyStore.load(null);
            if (!keyStore.containsAlias("eid")) {
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                // KeyGenParameterSpec exists only from API 23; below that the generator is used
                // without this spec.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    keyGenerator.init(
                            new KeyGenParameterSpec.Builder("eid",
                                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                                    .setUserAuthenticationRequired(true)
                                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                                    .build());
                }
                keyGenerator.generateKey();
            }

            // AndroidKeyStore entries have no password, hence null.
            SecretKey key = (SecretKey) keyStore.getKey("eid", null);
            // The transformation must match the CBC mode and PKCS7 padding the key was generated
            // with, or the keystore rejects the init.
            Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);

            if (ivs == null) {
                cipher.init(Cipher.ENCRYPT_MODE, key);
            } else {
                Log.e(LOG_TAG, "IV" + Base64Utils.encodeBase64(ivs.get(1)));
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivs.get(1)));
            }
            // The cipher cannot be used until the user authenticates, because the key requires
            // user authentication; the unlocked cipher arrives through the callback's result.
            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));

            // Returning here skips the cleanup below, which runs only after a caught exception.
            return;
        } catch (KeyStoreException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            // ivs is null when setting up encryption, which has no IV to log.
            if (ivs != null) {
                Log.e(LOG_TAG, "IV" + Base64Utils.encodeBase64(ivs.get(1)));
            }
            e.printStackTrace();
        } catch (NoSuchProviderException e) {
            e.printStackTrace();
        }
        // Deleting the alias makes the next call generate a new key, so anything encrypted with
        // the old key can no longer be decrypted; the stored Realm data is cleared alongside.
        try {
            keyStore.deleteEntry("eid");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }
        Toast.makeText(activity, R.string.biometric_error, Toast.LENGTH_LONG).show();
        RealmManager.clearRealm(fragment.getActivity());
        // Leaves the current screen after the error toast.
        fragment.getActivity().onBackPressed();
    }

    /**
     * Below Android Q it requires fingerprint hardware, a granted USE_FINGERPRINT permission and
     * at least one enrolled fingerprint. From Q on it asks BiometricManager.canAuthenticate for
     * BIOMETRIC_SUCCESS and returns false when that service is missing.
     */
    public boolean isBiometricAvailable() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            final androidx.core.hardware.fingerprint.FingerprintManagerCompat fingerManager =
                    androidx.core.hardware.fingerprint.FingerprintManagerCompat.from(activity);
            if (!fingerManager.isHardwareDetected()) {
                return false;
            }

            // Needs permission USE_FINGERPRINT
            if (androidx.core.content.ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }

            if (!fingerManager.hasEnrolledFingerprints()) {
                return false;
            }

            if (!fingerManager.hasEnrolledFingerprints() || !fingerManager.isHardwareDetected()) {
                return false;
            }

            // Manager is available
            return true;
        } else {
            final android.hardware.biometrics.BiometricManager systemFingerManager = activity.getSystemService(android.hardware.biometrics.BiometricManager.class);

            if (systemFingerManager != null) {

                // Android >= Q
                return systemFingerManager.canAuthenticate() == android.hardware.biometrics.BiometricManager.BIOMETRIC_SUCCESS;
            }

            return false;
        }

    }
}
