/*
 * Holds the checks and file steps behind the update flow. `identity` decides whether an archive is
 * an acceptable upgrade, and `canClean` reuses it to recognise a staged copy that is already
 * installed. `ownedFile` and `sourceFile` pin paths to `app-update` under a private directory and
 * refuse linked paths. `stage` copies the download while counting and hashing it, deleting the
 * copy on any failure.
 */
package com.velberel.mu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

public final class ApkUpdateRules {
	private ApkUpdateRules() {
	}

	/**
	 * Checks run in order (package, version, signers) and the first failure's code is returned, or
	 * null if all pass.
	 */
	static String identity(String packageName, String installedPackageName, long versionCode, long targetVersionCode,
			long installedVersionCode, String[] signatures, String[] installedSignatures) {
		if (!installedPackageName.equals(packageName))
			return "wrong_package";
		// The archive must be exactly the announced version and strictly newer than the installed
		// one: target 8 with archive 8 and installed 7 passes, while archive 9 or installed 8
		// fails.
		if (versionCode != targetVersionCode || targetVersionCode <= installedVersionCode)
			return "wrong_version";
		// An unsigned archive (an empty array) is always rejected, and sets of different sizes
		// cannot match.
		if (signatures == null || installedSignatures == null || signatures.length == 0
				|| signatures.length != installedSignatures.length) {
			return "wrong_signer";
		}
		// Sorting clones compares signer sets regardless of order while leaving the caller's
		// arrays untouched.
		String[] candidate = signatures.clone();
		String[] installed = installedSignatures.clone();
		Arrays.sort(candidate);
		Arrays.sort(installed);
		return Arrays.equals(candidate, installed) ? null : "wrong_signer";
	}

	static boolean canClean(String packageName, String installedPackageName, long updateVersionCode,
			long installedVersionCode, String[] updateSignatures, String[] installedSignatures) {
		// Passing the update version as the target and 0 as installed reduces the version rule to
		// update > 0, so `identity` effectively checks only package and signers.
		return updateVersionCode > 0 && updateVersionCode <= installedVersionCode
				&& identity(packageName, installedPackageName, updateVersionCode, updateVersionCode, 0,
				updateSignatures, installedSignatures) == null;
	}

	static File ownedFile(File privateDirectory, String name) throws IOException {
		// Only the two known names are allowed, so callers cannot reach any other file.
		if (privateDirectory == null
				|| (!"update.apk".equals(name) && !"update.apk.part".equals(name))) {
			throw new IOException("Private storage unavailable");
		}
		File canonicalDirectory = privateDirectory.getCanonicalFile();
		File file = new File(canonicalDirectory, "app-update/" + name);
		// The directory is already canonical, so a mismatch means `app-update` or the file itself
		// is a link.
		if (!file.getCanonicalFile().equals(file))
			throw new IOException("Linked update path refused");
		return file;
	}

	static File sourceFile(File privateDirectory, String path) throws IOException {
		if (privateDirectory == null || path == null)
			throw new IOException("Private storage unavailable");
		File privateFile = ownedFile(privateDirectory, "update.apk");
		// Canonicalising the caller's path means `"../"` segments or links must still land on the
		// exact owned file.
		File source = new File(path).getCanonicalFile();
		if (!source.equals(privateFile) || !source.isFile() || source.length() == 0)
			throw new IOException("Not the completed private update download");
		return source;
	}

	static File stage(File privateCacheDirectory, File source, String expectedSha256, long expectedSize)
			throws Exception {
		// The expected digest must be exactly 64 hex characters, and the size must be positive.
		if (expectedSha256 == null || !expectedSha256.matches("[0-9a-fA-F]{64}") || expectedSize <= 0)
			throw new IntegrityException();
		File directory = new File(privateCacheDirectory, "app-update");
		if (!directory.isDirectory() && !directory.mkdirs())
			throw new IOException("Cannot stage update");
		File staged = new File(directory, "update.apk");
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			long copied = 0;
			try (FileInputStream input = new FileInputStream(source);
				FileOutputStream output = new FileOutputStream(staged, false)) {
				byte[] buffer = new byte[65536];
				for (int count; (count = input.read(buffer)) != -1; ) {
					copied += count;
					// The count is checked before writing, so copying stops as soon as the source
					// exceeds `expectedSize` and an oversized file is never fully written.
					if (copied > expectedSize)
						throw new IntegrityException();
					digest.update(buffer, 0, count);
					output.write(buffer, 0, count);
				}
				// Flushing to storage before returning means the installer reads the verified
				// bytes.
				output.getFD().sync();
			}
			// A short file fails here, for example 100 bytes copied when 120 were expected.
			if (copied != expectedSize || !expectedSha256.equalsIgnoreCase(hex(digest.digest())))
				throw new IntegrityException();
			return staged;
		} catch (Throwable throwable) {
			// Any failure, including integrity errors, removes the partial or unverified copy
			// before rethrowing.
			staged.delete();
			throw throwable;
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte value : bytes) {
			// Masking makes each byte unsigned, so -1 prints as `"ff"`; output is lowercase with
			// two digits per byte.
			builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
		}
		return builder.toString();
	}

	/**
	 * Subclassing `IOException` lets it pass through `IOException` paths, while callers catch it
	 * first to report integrity failures separately.
	 */
	static final class IntegrityException extends IOException {
	}
}
