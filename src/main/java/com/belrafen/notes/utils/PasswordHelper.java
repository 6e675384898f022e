package com.belrafen.notes.utils;

import android.content.Context;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

// Manages password storage and verification in the phone.
class PasswordHelper {

	// Verify that password matches the stored password hash
	static boolean verifyPassword(Context context, String password, boolean isBackup) {
		// Any failure to build the hash counts as a wrong password, so verification fails closed
		// instead of passing.
		try {
			// Fetch the parameters with which the hash was prepared
			byte[] salt = AppPreferences.loadPasswordSalt(context, isBackup);
			// Extract the hash from store
			byte[] hash = AppPreferences.loadPasswordBytes(context, isBackup);
			// Prepare hash from password with parameters
			byte[] enteredHash = hashPassword(password, salt);
			// Compare to check if the password is correct
			boolean passwordCorrect = Arrays.equals(hash, enteredHash);

			// Only a correct password for the main store sets these session flags; checking the
			// backup password leaves them untouched.
			if(passwordCorrect && !isBackup) {
				AppPreferences.showPrivateNotes = true;
				AppPreferences.refreshNeeded = true;
				AppPreferences.syncPending = true;
				AppPreferences.savePending = true;
			}
			return passwordCorrect;
		}
		catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * A fresh random salt is made on every call, so storing the same password twice gives
	 * different stored hashes. On an exception nothing is saved and the flags are left as they
	 * were.
	 */
	static void storePassword(Context context, String password, boolean isBackup) {
		try {
			// Generate salt for a one way hash function
			byte[] salt = generateSalt();
			// Prepare hash of password using the parameters
			byte[] hash = hashPassword(password, salt);
			// Save the hash and the parameters in the phone
			AppPreferences.savePasswordBytes(context, hash, salt, isBackup);

			if(!isBackup) {
				AppPreferences.showPrivateNotes = true;
				AppPreferences.refreshNeeded = true;
				AppPreferences.syncPending = true;
			}
		}
		catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
			e.printStackTrace();
		}
	}

	// Use PBKDF as the one-way hashing function
	private static byte[] hashPassword(String password, byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// verifyPassword recomputes with these values, so changing the rounds, length or algorithm
		// makes every stored hash stop matching. HASH_LENGTH is in bits: 160 bits gives a 20-byte
		// result.
		int HASH_ROUNDS = 20000;
		int HASH_LENGTH = 160;

		PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ROUNDS, HASH_LENGTH);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		return factory.generateSecret(spec).getEncoded();
	}

	// Generate a random salt
	private static byte[] generateSalt() throws NoSuchAlgorithmException {
		// 16 bytes gives 128 bits of salt.
		int SALT_BYTES = 16;
		SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		byte [] salt = new byte[SALT_BYTES];
		random.nextBytes(salt);
		return salt;
	}
}
