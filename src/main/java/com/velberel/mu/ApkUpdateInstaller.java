/*
 * Installs a self-update APK that was downloaded into app-private external storage. `install`
 * first checks the unknown-sources permission. `validate` then copies the download into the cache
 * through `ApkUpdateRules.stage` with size and SHA-256 checks, and compares the staged archive's
 * package name, version code and signer digests with the running app. Only after that does
 * `install` hand the system installer a content URI served by `ApkUpdateProvider`. Public methods
 * return null on success or a short error code string, and `cleanupInstalledUpdate` removes staged
 * copies once the installed version has caught up.
 */
package com.velberel.mu;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;

public final class ApkUpdateInstaller {
	private ApkUpdateInstaller() {
	}

	/**
	 * Before Android O there is no per-app unknown-sources permission, so installing is allowed
	 * without asking.
	 */
	public static boolean canInstall(Activity activity) {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.getPackageManager().canRequestPackageInstalls();
	}

	public static String cleanupInstalledUpdate(Activity activity) {
		try {
			PackageManager packages = activity.getPackageManager();
			// From Android P, signer data comes with `GET_SIGNING_CERTIFICATES`; the flag must
			// match the API level so that `signers` finds populated fields.
			int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
					: PackageManager.GET_SIGNATURES;
			PackageInfo current = packages.getPackageInfo(activity.getPackageName(), flags);
			File externalDirectory = activity.getExternalFilesDir(null);
			// Both the download directory and the staging cache can hold an `update.apk`, so both
			// are scanned.
			File[] directories = { externalDirectory, activity.getCacheDir() };
			for (File directory : directories) {
				if (directory == null) {
					continue;
				}
				File staged = ApkUpdateRules.ownedFile(directory, "update.apk");
				if (!staged.isFile()) {
					continue;
				}
				PackageInfo pending = packages.getPackageArchiveInfo(staged.getPath(), flags);
				// A copy is deleted only if it has the same package and signers and a version no
				// newer than the one installed. For example, staged 8 with installed 8 is deleted,
				// while staged 9 with installed 8 is kept.
				if (pending == null || !ApkUpdateRules.canClean(pending.packageName, current.packageName,
						version(pending), version(current), signers(pending), signers(current))) {
					continue;
				}
				staged.delete();
			}
			// The partial download is removed without any identity check.
			if (externalDirectory != null) {
				File part = ApkUpdateRules.ownedFile(externalDirectory, "update.apk.part");
				if (part.isFile())
					part.delete();
			}
			return null;
		} catch (Exception exception) {
			return "cleanup_failed";
		}
	}

	public static String openPermissionSettings(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return null;
		}
		try {
			// Returning null only means the settings screen was launched, not that permission was
			// granted.
			Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
					Uri.parse("package:" + activity.getPackageName()));
			activity.startActivity(intent);
			return null;
		} catch (Exception exception) {
			return "settings_unavailable";
		}
	}

	public static String validate(Activity activity, String sourcePath, int expectedVersion, String expectedSha256,
			long expectedSize) {
		try {
			// `sourcePath` must resolve to exactly the private `app-update/update.apk`; anything
			// else raises an `IOException`, reported as `invalid_path`.
			File source = ApkUpdateRules.sourceFile(activity.getExternalFilesDir(null), sourcePath);
			// A size or digest mismatch raises `IntegrityException`, which is caught before
			// `IOException` because it subclasses it.
			File staged = ApkUpdateRules.stage(activity.getCacheDir(), source, expectedSha256, expectedSize);
			// The staged copy survives only when the identity checks pass, so the provider never
			// serves a rejected archive.
			boolean valid = false;
			try {
				String error = validateStaged(activity, staged, expectedVersion);
				valid = error == null;
				return error;
			} finally {
				if (!valid)
					staged.delete();
			}
		} catch (ApkUpdateRules.IntegrityException exception) {
			return "integrity_failed";
		} catch (IOException exception) {
			return "invalid_path";
		} catch (Exception exception) {
			return "invalid_apk";
		}
	}

	public static String install(Activity activity, String sourcePath, int expectedVersion, String expectedSha256,
			long expectedSize) {
		if (!canInstall(activity)) {
			return "permission_required";
		}
		String error = validate(activity, sourcePath, expectedVersion, expectedSha256, expectedSize);
		if (error != null) {
			return error;
		}
		try {
			// This is the one URI `ApkUpdateProvider` accepts; it maps to the cache file that
			// `validate` just staged.
			Uri uri = Uri.parse("content://" + activity.getPackageName() + ".muclassic.apkupdate/update.apk");
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.setClipData(ClipData.newRawUri("Game update", uri));
			// The read grant lets the installer open the provider URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(intent);
			return null;
		} catch (Exception exception) {
			return "installer_unavailable";
		}
	}

	private static String validateStaged(Activity activity, File staged, int expectedVersion) throws Exception {
		PackageManager packages = activity.getPackageManager();
		int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES;
		PackageInfo pending = packages.getPackageArchiveInfo(staged.getPath(), flags);
		if (pending == null)
			return "invalid_apk";
		PackageInfo current = packages.getPackageInfo(activity.getPackageName(), flags);
		// The result is null when package, version and signers all match the rules, otherwise the
		// first failing code.
		return ApkUpdateRules.identity(pending.packageName, current.packageName, version(pending), expectedVersion,
				version(current), signers(pending), signers(current));
	}

	private static long version(PackageInfo packageInfo) {
		// `getLongVersionCode` exists only from P; older releases expose just the int
		// `versionCode`.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
	}

	private static String[] signers(PackageInfo packageInfo) throws Exception {
		// Each signer becomes a SHA-256 hex digest of its certificate bytes, so signer sets
		// compare as strings; when none are present the empty array makes `identity` reject the
		// archive.
		Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && packageInfo.signingInfo != null
				? packageInfo.signingInfo.getApkContentsSigners() : packageInfo.signatures;
		if (signatures == null)
			return new String[0];
		String[] result = new String[signatures.length];
		for (int i = 0; i < signatures.length; i++) {
			result[i] = ApkUpdateRules.hex(MessageDigest.getInstance("SHA-256")
					.digest(signatures[i].toByteArray()));
		}
		return result;
	}
}
