/*
 * Tests ApkUpdateInstaller against GameActivity under Robolectric. The cases cover the install
 * grant and its settings intent, validation that stages a checked copy, the installer intent on
 * the provider URI, what that provider serves, and cleanup once the update is installed. Each test
 * starts from a fresh activity whose installed app is signed with release.der and has no install
 * grant. The download lives at app-update/update.apk under the external files dir, the staged copy
 * at the same path under the cache dir. APK fixtures come from the folder named by -Dandroid.dir.
 */
package com.velberel.mu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.velberel.mu.host.AndroidHost;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApkUpdateInstallerTest {
	/**
	 * The single URI the provider answers; providerServesOnlyTheStagedUpdateReadOnly shows that
	 * other paths on the same authority are refused.
	 */
	private static final Uri UPDATE = Uri.parse("content://com.brirarel.global.beta.muclassic.apkupdate/update.apk");

	private Activity activity;
	private File download;
	private File staged;

	@Before
	public void launch() throws Exception {
		activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		// Must run before any validate or install call, since the signer check compares the APK
		// against this installed signer.
		AndroidHost.signInstalledApp(activity);
		// Robolectric keeps this grant from one test to the next.
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
		download = new File(activity.getExternalFilesDir(null), "app-update/update.apk");
		download.getParentFile().mkdirs();
		// Where validate copies the checked bytes and where the provider reads from; it is not
		// created here.
		staged = new File(activity.getCacheDir(), "app-update/update.apk");
	}

	@Test
	public void canInstallNeedsTheDeclaredPermissionGrantedInThisPackagesSettings() throws Exception {
		// The settings screen can only grant what the manifest requests, so the permission must be
		// declared.
		assertTrue(Arrays.asList(activity.getPackageManager().getPackageInfo(activity.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions).contains(Manifest.permission.REQUEST_INSTALL_PACKAGES));
		assertFalse(ApkUpdateInstaller.canInstall(activity));
		assertNull(ApkUpdateInstaller.openPermissionSettings(activity));
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.brirarel.global.beta", settings.getDataString());
		grant();
		assertTrue(ApkUpdateInstaller.canInstall(activity));
	}

	@Test
	public void validateStagesOnlyAnUpdateOfThisAppByItsSigner() throws Exception {
		// For update.apk, 9 passes and 10 gives wrong_version, so the expected version must equal
		// the version carried by the APK.
		assertNull(validate("update.apk", 9));
		assertArrayEquals(apk("update.apk"), Files.readAllBytes(staged.toPath()));
		assertEquals("wrong_version", validate("update.apk", 10));
		// A failed validation also deletes the copy staged by the earlier successful one.
		assertFalse(staged.exists());
		assertEquals("wrong_signer", validate("update-other-key.apk", 9));
		// The size is right but the all-zero digest is not, so the file is refused before anything
		// is staged.
		assertEquals("integrity_failed", ApkUpdateInstaller.validate(activity, download.getPath(), 9,
				"0".repeat(64), download.length()));
		// The same bad digest gives invalid_path here, so the path is checked before the bytes are
		// hashed.
		assertEquals("invalid_path", ApkUpdateInstaller.validate(activity, activity.getFilesDir().getPath(), 9,
				"0".repeat(64), download.length()));
		Files.write(download.toPath(), new byte[] { 1, 2, 3 });
		// Hash and size match these three bytes, so integrity passes; the failure comes from
		// parsing them as an APK.
		assertEquals("invalid_apk", ApkUpdateInstaller.validate(activity, download.getPath(), 9, sha256(new byte[] { 1, 2, 3 }), 3));
		assertFalse(staged.exists());
	}

	@Test
	public void installStartsThePackageInstallerOnTheProviderUri() throws Exception {
		Files.write(download.toPath(), apk("update.apk"));
		// Without the grant, install refuses before starting anything.
		assertEquals("permission_required", install());
		assertNull(shadowOf(activity).getNextStartedActivity());

		grant();
		assertNull(install());
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(UPDATE, installer.getData());
		// The URI goes in both data and clip data, and together with
		// FLAG_GRANT_READ_URI_PERMISSION this lets the installer read it.
		assertEquals(UPDATE, installer.getClipData().getItemAt(0).getUri());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		try (InputStream input = activity.getContentResolver().openInputStream(installer.getData())) {
			assertArrayEquals(apk("update.apk"), input.readAllBytes());
		}
	}

	@Test
	public void providerServesOnlyTheStagedUpdateReadOnly() throws Exception {
		ContentResolver resolver = activity.getContentResolver();
		// Before anything is staged, opening the URI fails and query gives null.
		assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(UPDATE));
		assertNull(resolver.query(UPDATE, null, null, null, null));

		assertNull(validate("update.apk", 9));
		try (Cursor cursor = resolver.query(UPDATE, null, null, null, null)) {
			assertTrue(cursor.moveToFirst());
			assertEquals("update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
			assertEquals(staged.length(), cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
		}
		assertEquals("application/vnd.android.package-archive", resolver.getType(UPDATE));
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UPDATE, "w"));
		assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(UPDATE, "rw"));
		// Only the exact path update.apk is served: a query string or a nested path is refused.
		for (String other : new String[] { "other.apk", "update.apk?v=9", "app-update/update.apk" }) {
			Uri uri = Uri.parse("content://com.brirarel.global.beta.muclassic.apkupdate/" + other);
			assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
		}
		assertThrows(UnsupportedOperationException.class, () -> resolver.insert(UPDATE, new ContentValues()));
		assertThrows(UnsupportedOperationException.class, () -> resolver.delete(UPDATE, null, null));
		// The refused writes, inserts and deletes leave the staged copy in place.
		assertTrue(staged.exists());
	}

	@Test
	public void cleanupRemovesAnInstalledUpdateAndThePartialDownload() throws Exception {
		grant();
		Files.write(download.toPath(), apk("update.apk"));
		assertNull(install());
		File part = new File(download.getParentFile(), "update.apk.part");
		// A leftover partial download beside the finished one.
		part.createNewFile();

		// Not installed yet: the update stays.
		assertNull(ApkUpdateInstaller.cleanupInstalledUpdate(activity));
		assertTrue(staged.exists() && download.exists());
		assertFalse(part.exists());

		// Raising the installed version to the update's 9 makes cleanup delete both the download
		// and the staged copy.
		AndroidHost.applyUpdate(activity, 9);
		assertNull(ApkUpdateInstaller.cleanupInstalledUpdate(activity));
		assertFalse(staged.exists() || download.exists());

		// A linked update folder is refused.
		File folder = download.getParentFile();
		// The folder is empty after the cleanup above, so delete succeeds and the link can take
		// its place.
		folder.delete();
		Files.createSymbolicLink(folder.toPath(), activity.getFilesDir().toPath());
		assertEquals("cleanup_failed", ApkUpdateInstaller.cleanupInstalledUpdate(activity));
	}

	private void grant() {
		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
	}

	/**
	 * Hash and size come from the same bytes, so only path, version and signer can make this fail.
	 */
	private String validate(String apk, int version) throws Exception {
		byte[] bytes = apk(apk);
		Files.write(download.toPath(), bytes);
		return ApkUpdateInstaller.validate(activity, download.getPath(), version, sha256(bytes), bytes.length);
	}

	private String install() throws Exception {
		byte[] bytes = Files.readAllBytes(download.toPath());
		// Always asks for version 9, the version update.apk carries.
		return ApkUpdateInstaller.install(activity, download.getPath(), 9, sha256(bytes), bytes.length);
	}

	private static byte[] apk(String name) throws Exception {
		return Files.readAllBytes(Paths.get(System.getProperty("android.dir"), name));
	}

	private static String sha256(byte[] bytes) throws Exception {
		return ApkUpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
	}
}
