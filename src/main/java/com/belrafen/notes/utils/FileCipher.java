package com.belrafen.notes.utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts the local backup files with AES (CBC, PKCS5 padding) and checks them with
 * an HMAC-SHA256 over everything before it. The keys are derived with PBKDF2 from the app's
 * package name and a random salt stored in the file, so any install of the app reads back a
 * backup made by another one.
 * File layout: HEADER, salt, iv, cipher text, mac.
 * Both methods return DONE (-1) on success and an error code of 0 or more otherwise, the way
 * ActivityBackupAndRestore2 reads them.
 */
public class FileCipher {

    public static final int DONE = -1;
    /**
     * The file to decrypt does not exist. The import check shows it as "backup missing".
     */
    public static final int MISSING = 0;
    public static final int READ_WRITE_FAILED = 1;
    /**
     * The file is not a backup of this app, or it is damaged.
     */
    public static final int NOT_A_BACKUP = 2;
    public static final int CIPHER_UNAVAILABLE = 3;

    private static final String APP_PACKAGE = "com.belrafen.notes";
    private static final byte[] HEADER = {'B', 'N', 'K', 1};
    private static final int SALT_BYTES = 16;
    private static final int IV_BYTES = 16;
    private static final int MAC_BYTES = 32;
    private static final int KEY_ROUNDS = 10000;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Writes outFile anew. A missing input file gives READ_WRITE_FAILED, since the export treats
     * 0 as success. On failure a partly written outFile is deleted.
     */
    public static int encrypt(File inFile, File outFile) {
        if (inFile == null || !inFile.exists()) return READ_WRITE_FAILED;
        int code;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            random.nextBytes(salt);
            random.nextBytes(iv);
            byte[] keys = deriveKeys(salt);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));

            inputStream = new FileInputStream(inFile);
            outputStream = new FileOutputStream(outFile);
            mac.update(HEADER);
            mac.update(salt);
            mac.update(iv);
            outputStream.write(HEADER);
            outputStream.write(salt);
            outputStream.write(iv);
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                byte[] block = cipher.update(buffer, 0, read);
                if (block != null) {
                    mac.update(block);
                    outputStream.write(block);
                }
            }
            byte[] block = cipher.doFinal();
            mac.update(block);
            outputStream.write(block);
            outputStream.write(mac.doFinal());
            outputStream.close();
            code = DONE;
        } catch (IOException e) {
            e.printStackTrace();
            code = READ_WRITE_FAILED;
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            code = CIPHER_UNAVAILABLE;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        if (code != DONE && outputStream != null) outFile.delete();
        return code;
    }

    /**
     * The mac is checked over the whole file before anything is written, so a damaged or foreign
     * file leaves outFile untouched. Errors are logged to the "exceptions" log.
     */
    public static int decrypt(Context context, File inFile, File outFile) {
        if (inFile == null || !inFile.exists()) return MISSING;
        long cipherLength = inFile.length() - HEADER.length - SALT_BYTES - IV_BYTES - MAC_BYTES;
        // The cipher text is made of whole AES blocks, at least one for the padding.
        if (cipherLength < 16 || cipherLength % 16 != 0) return NOT_A_BACKUP;
        int code;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            byte[] header = new byte[HEADER.length];
            byte[] salt = new byte[SALT_BYTES];
            byte[] iv = new byte[IV_BYTES];
            byte[] storedMac = new byte[MAC_BYTES];
            byte[] buffer = new byte[BUFFER_SIZE];

            // First pass: header and mac.
            inputStream = new FileInputStream(inFile);
            readFully(inputStream, header);
            if (!Arrays.equals(header, HEADER)) {
                code = NOT_A_BACKUP;
            } else {
                readFully(inputStream, salt);
                readFully(inputStream, iv);
                byte[] keys = deriveKeys(salt);
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(keys, 32, 32, "HmacSHA256"));
                mac.update(header);
                mac.update(salt);
                mac.update(iv);
                long left = cipherLength;
                while (left > 0) {
                    int read = inputStream.read(buffer, 0, (int) Math.min(BUFFER_SIZE, left));
                    if (read == -1) throw new IOException("Unexpected end of " + inFile.getName());
                    mac.update(buffer, 0, read);
                    left -= read;
                }
                readFully(inputStream, storedMac);
                inputStream.close();

                if (!MessageDigest.isEqual(mac.doFinal(), storedMac)) {
                    code = NOT_A_BACKUP;
                } else {
                    // Second pass: decrypt the cipher text.
                    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys, 0, 32, "AES"), new IvParameterSpec(iv));
                    inputStream = new FileInputStream(inFile);
                    skipFully(inputStream, HEADER.length + SALT_BYTES + IV_BYTES);
                    outputStream = new FileOutputStream(outFile);
                    left = cipherLength;
                    while (left > 0) {
                        int read = inputStream.read(buffer, 0, (int) Math.min(BUFFER_SIZE, left));
                        if (read == -1) throw new IOException("Unexpected end of " + inFile.getName());
                        byte[] block = cipher.update(buffer, 0, read);
                        if (block != null) outputStream.write(block);
                        left -= read;
                    }
                    outputStream.write(cipher.doFinal());
                    outputStream.close();
                    code = DONE;
                }
            }
        } catch (IOException e) {
            StorageHelper.logMessage(context, "exceptions", "FileCipher.decrypt " + inFile.getName() + ": " + e);
            code = READ_WRITE_FAILED;
        } catch (BadPaddingException | IllegalBlockSizeException e) {
            StorageHelper.logMessage(context, "exceptions", "FileCipher.decrypt " + inFile.getName() + ": " + e);
            code = NOT_A_BACKUP;
        } catch (GeneralSecurityException e) {
            StorageHelper.logMessage(context, "exceptions", "FileCipher.decrypt " + inFile.getName() + ": " + e);
            code = CIPHER_UNAVAILABLE;
        } finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
        if (code != DONE && outputStream != null) outFile.delete();
        return code;
    }

    /**
     * 64 bytes: the AES-256 key, then the HMAC key. The password is the app's package name, which
     * stays the same across installs and builds.
     */
    private static byte[] deriveKeys(byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(APP_PACKAGE.toCharArray(), salt, KEY_ROUNDS, 512);
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        return factory.generateSecret(spec).getEncoded();
    }

    private static void readFully(InputStream inputStream, byte[] bytes) throws IOException {
        int offset = 0;
        while (offset < bytes.length) {
            int read = inputStream.read(bytes, offset, bytes.length - offset);
            if (read == -1) throw new IOException("Unexpected end of file");
            offset += read;
        }
    }

    private static void skipFully(InputStream inputStream, long count) throws IOException {
        while (count > 0) {
            long skipped = inputStream.skip(count);
            if (skipped <= 0) throw new IOException("Unexpected end of file");
            count -= skipped;
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
