package com.dalroto.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import com.dalroto.model.EncryptInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts photo diary images with the working key, an AES key held in memory while unlocked.
 * The working key is derived from the lock password (PBKDF2 with a salt kept in a file), or
 * unwrapped with a fingerprint-authenticated Android keystore cipher, so both give the same key.
 * An encrypted file is a random 16-byte IV followed by the AES/CBC/PKCS5 ciphertext. The file
 * paths are kept in the EncryptInfo record with identifier 1: salt_path, and for fingerprint
 * unlock enc_key_fingerprint_path (the wrapped working key) and enc_IV_path (its cipher's IV).
 */
public class EncryptionUtils {

    public static final String PREF_KEY_SETUP_ENCRYPT = "PREF_KEY_SETUP_ENCRYPT";

    private static final int ENCRYPT_INFO_IDENTIFIER = 1;
    private static final String FILE_CIPHER = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;
    private static final int SALT_LENGTH = 16;
    private static final int KEY_ITERATIONS = 10000;
    private static final int KEY_LENGTH = 256;
    private static final String SALT_FILE = "photo_diary.salt";
    private static final String KEY_FOLDER = "photo-diary-keys";
    private static final String FINGERPRINT_KEY_FILE = "fingerprint.key";
    private static final String FINGERPRINT_IV_FILE = "fingerprint.iv";
    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String FINGERPRINT_KEY_ALIAS = "photo_diary_fingerprint_key";
    private static final String FINGERPRINT_CIPHER = "AES/CBC/PKCS7Padding";

    private static SecretKey workingKey;

    /**
     * A salt made by setWorkingKey before any salt file exists. It is written (and recorded in
     * EncryptInfo) by the first call that knows a folder: encryptFile or saveFingerPrintKeyFile.
     * Until then nothing has been encrypted with it, so losing it loses nothing.
     */
    private static byte[] unsavedSalt;

    public static boolean isKeyPresent() {
        return workingKey != null;
    }

    public static synchronized void setWorkingKey(String password) throws GeneralSecurityException, IOException {
        EncryptInfo info = EncryptInfo.findByindentifier(ENCRYPT_INFO_IDENTIFIER);
        byte[] salt;
        if (info != null && info.salt_path != null) {
            salt = readFile(new File(info.salt_path));
        } else {
            salt = new byte[SALT_LENGTH];
            new SecureRandom().nextBytes(salt);
            unsavedSalt = salt;
        }
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, KEY_ITERATIONS, KEY_LENGTH);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        workingKey = new SecretKeySpec(key, "AES");
    }

    /**
     * The cipher comes from a fingerprint authentication started with getCryptoObjectForUnEncrypt.
     */
    public static void setWorkingKey(Cipher cipher) throws GeneralSecurityException, IOException {
        EncryptInfo info = EncryptInfo.findByindentifier(ENCRYPT_INFO_IDENTIFIER);
        byte[] key = cipher.doFinal(readFile(new File(info.enc_key_fingerprint_path)));
        workingKey = new SecretKeySpec(key, "AES");
    }

    public void encryptFile(File in, File out) throws IOException {
        saveSalt(out.getAbsoluteFile().getParentFile());

        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(FILE_CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, workingKey, new IvParameterSpec(iv));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }

        InputStream input = new FileInputStream(in);
        OutputStream output = new FileOutputStream(out);
        try {
            output.write(iv);
            OutputStream encrypted = new CipherOutputStream(output, cipher);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                encrypted.write(buffer, 0, read);
            }
            encrypted.close();
        } finally {
            input.close();
            output.close();
        }
    }

    public Bitmap unEncrypttoBitmap(File file) throws GeneralSecurityException, IOException {
        byte[] data = readFile(file);
        Cipher cipher = Cipher.getInstance(FILE_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, workingKey, new IvParameterSpec(data, 0, IV_LENGTH));
        byte[] image = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        return BitmapFactory.decodeByteArray(image, 0, image.length);
    }

    /**
     * Makes a new keystore key usable only after fingerprint authentication, and a cipher to wrap
     * the working key with once the user has touched the sensor (saveFingerPrintKeyFile).
     */
    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintManagerCompat.CryptoObject setupRegisterFingerPrint() throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
        keyGenerator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                .setUserAuthenticationRequired(true)
                .build());
        SecretKey key = keyGenerator.generateKey();

        Cipher cipher = Cipher.getInstance(FINGERPRINT_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return new FingerprintManagerCompat.CryptoObject(cipher);
    }

    /**
     * A cipher that, once a fingerprint authenticates it, unwraps the saved working key
     * (setWorkingKey(Cipher)). Throws when the keystore key is gone or was invalidated by a
     * change of enrolled fingerprints.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public FingerprintManagerCompat.CryptoObject getCryptoObjectForUnEncrypt() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);
        SecretKey key = (SecretKey) keyStore.getKey(FINGERPRINT_KEY_ALIAS, null);

        EncryptInfo info = EncryptInfo.findByindentifier(ENCRYPT_INFO_IDENTIFIER);
        byte[] iv = readFile(new File(info.enc_IV_path));

        Cipher cipher = Cipher.getInstance(FINGERPRINT_CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new FingerprintManagerCompat.CryptoObject(cipher);
    }

    /**
     * Wraps the working key with the authenticated cipher from setupRegisterFingerPrint and saves
     * it, with the cipher's IV, under the app's files directory.
     */
    public void saveFingerPrintKeyFile(Cipher cipher, Activity activity) throws BadPaddingException, IllegalBlockSizeException, IOException {
        File folder = new File(activity.getFilesDir(), KEY_FOLDER);
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        saveSalt(folder);

        byte[] wrappedKey = cipher.doFinal(workingKey.getEncoded());
        File keyFile = new File(folder, FINGERPRINT_KEY_FILE);
        File ivFile = new File(folder, FINGERPRINT_IV_FILE);
        writeFile(keyFile, wrappedKey);
        writeFile(ivFile, cipher.getIV());

        EncryptInfo info = findOrCreateEncryptInfo();
        info.enc_key_fingerprint_path = keyFile.getAbsolutePath();
        info.enc_IV_path = ivFile.getAbsolutePath();
        info.save();
    }

    private static synchronized void saveSalt(File folder) throws IOException {
        if (unsavedSalt == null) {
            return;
        }
        File saltFile = new File(folder, SALT_FILE);
        writeFile(saltFile, unsavedSalt);

        EncryptInfo info = findOrCreateEncryptInfo();
        info.salt_path = saltFile.getAbsolutePath();
        info.save();
        unsavedSalt = null;
    }

    private static EncryptInfo findOrCreateEncryptInfo() {
        EncryptInfo info = EncryptInfo.findByindentifier(ENCRYPT_INFO_IDENTIFIER);
        if (info == null) {
            info = new EncryptInfo();
            info.indentifier = ENCRYPT_INFO_IDENTIFIER;
        }
        return info;
    }

    private static byte[] readFile(File file) throws IOException {
        RandomAccessFile input = new RandomAccessFile(file, "r");
        try {
            byte[] data = new byte[(int) input.length()];
            input.readFully(data);
            return data;
        } finally {
            input.close();
        }
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        OutputStream output = new FileOutputStream(file);
        try {
            output.write(data);
        } finally {
            output.close();
        }
    }
}
