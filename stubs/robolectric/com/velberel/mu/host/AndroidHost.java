/*
 * Writes the signer and the version into Robolectric's package record for this app; on a device
 * the system sets both when installing.
 */
package com.velberel.mu.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.shadow.api.Shadow;

/**
 * Stands in for the Android host's part around an in-app update, which Robolectric leaves to its
 * caller: the installed app's signer, and the version it has once the installer applied an update.
 */
public final class AndroidHost {
	private AndroidHost() {
	}

	/**
	 * Signs the installed app with the certificate of the key that the build signs the update
	 * with (release.der in the build's android folder).
	 */
	public static void signInstalledApp(Context context) throws IOException {
		Signature signer = new Signature(Files.readAllBytes(Paths.get(System.getProperty("android.dir"), "release.der")));
		SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
		shadowOf(signingInfo).setSignatures(new Signature[] { signer });
		PackageInfo installed = installedPackage(context);
		installed.signingInfo = signingInfo;
		installed.signatures = new Signature[] { signer };
	}

	/**
	 * Raises the installed version, as Android does after installing an update.
	 */
	public static void applyUpdate(Context context, long versionCode) {
		installedPackage(context).setLongVersionCode(versionCode);
	}

	private static PackageInfo installedPackage(Context context) {
		return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
	}
}
