/*
 * Unit tests of ApkUpdateRules without Robolectric. identity and canClean decide from package
 * names, version numbers and signer strings. ownedFile and sourceFile resolve paths under a
 * directory, and stage copies a file only after checking its SHA-256 and size. Files live in a
 * JUnit TemporaryFolder that is removed after each test.
 */
package com.velberel.mu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApkUpdateRulesTest {
	private static final String[] SIGNER = { "aa" };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void identityNeedsThisPackageTheTargetNewerVersionAndTheSameSigners() {
		// Arguments run: the two packages, expected version, APK version, installed version, then
		// the two signer lists. Signers compare as sets, so the order "aa,bb" against "bb,aa"
		// passes.
		assertNull(ApkUpdateRules.identity("p", "p", 9, 9, 8, new String[] { "aa", "bb" }, new String[] { "bb", "aa" }));
		assertEquals("wrong_package", ApkUpdateRules.identity("q", "p", 9, 9, 8, SIGNER, SIGNER));
		assertEquals("wrong_version", ApkUpdateRules.identity("p", "p", 10, 9, 8, SIGNER, SIGNER));
		// The APK's 8 equals the installed 8, so an update must be strictly newer than what is
		// installed.
		assertEquals("wrong_version", ApkUpdateRules.identity("p", "p", 8, 8, 8, SIGNER, SIGNER));
		// Two empty signer lists are equal but still refused.
		assertEquals("wrong_signer", ApkUpdateRules.identity("p", "p", 9, 9, 8, new String[0], new String[0]));
		// A subset of the signers is refused; the sets must match exactly.
		assertEquals("wrong_signer", ApkUpdateRules.identity("p", "p", 9, 9, 8, SIGNER, new String[] { "aa", "bb" }));
		assertEquals("wrong_signer", ApkUpdateRules.identity("p", "p", 9, 9, 8, new String[] { "aa", "cc" },
				new String[] { "aa", "bb" }));
	}

	@Test
	public void canCleanOnlyAnUpdateOfThisAppThatIsInstalled() {
		// Among these cases only equal versions in the third and fourth places allow cleanup; a
		// zero there is refused too.
		assertTrue(ApkUpdateRules.canClean("p", "p", 9, 9, SIGNER, SIGNER));
		assertFalse(ApkUpdateRules.canClean("p", "p", 10, 9, SIGNER, SIGNER));
		assertFalse(ApkUpdateRules.canClean("p", "p", 0, 9, SIGNER, SIGNER));
		assertFalse(ApkUpdateRules.canClean("p", "p", 9, 9, new String[] { "bb" }, SIGNER));
	}

	@Test
	public void ownedAndSourceFilesRefuseOtherNamesOtherPathsAndEmptyFiles() throws Exception {
		File directory = folder.newFolder("files");
		// The result is under the canonical directory, and only the name update.apk is accepted.
		File download = ApkUpdateRules.ownedFile(directory, "update.apk");
		assertEquals(new File(directory.getCanonicalFile(), "app-update/update.apk"), download);
		assertThrows(IOException.class, () -> ApkUpdateRules.ownedFile(directory, "other.apk"));
		assertThrows(IOException.class, () -> ApkUpdateRules.ownedFile(null, "update.apk"));

		download.getParentFile().mkdirs();
		download.createNewFile();
		// An empty download is refused until it holds at least one byte.
		assertThrows(IOException.class, () -> ApkUpdateRules.sourceFile(directory, download.getPath()));
		Files.write(download.toPath(), new byte[] { 1 });
		assertEquals(download, ApkUpdateRules.sourceFile(directory, download.getPath()));
		File elsewhere = folder.newFile("update.apk");
		Files.write(elsewhere.toPath(), new byte[] { 1 });
		// The right name in a folder outside the directory is refused.
		assertThrows(IOException.class, () -> ApkUpdateRules.sourceFile(directory, elsewhere.getPath()));

		File linked = folder.newFolder("linked");
		Files.createSymbolicLink(new File(linked, "app-update").toPath(), download.getParentFile().toPath());
		// An app-update folder that is a symbolic link is refused, even though it leads to the
		// valid folder.
		assertThrows(IOException.class, () -> ApkUpdateRules.ownedFile(linked, "update.apk"));
	}

	@Test
	public void stageCopiesOnlyTheExpectedBytes() throws Exception {
		File source = folder.newFile("download");
		byte[] bytes = "update bytes".getBytes("UTF-8");
		Files.write(source.toPath(), bytes);
		String sha256 = ApkUpdateRules.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
		File cache = folder.newFolder("cache");

		File staged = ApkUpdateRules.stage(cache, source, sha256, bytes.length);
		assertEquals(new File(cache, "app-update/update.apk"), staged);
		assertArrayEquals(bytes, Files.readAllBytes(staged.toPath()));

		// Swaps every occurrence of the first hex digit, giving a digest of the same length that
		// differs.
		String otherSha256 = sha256.replace(sha256.charAt(0), sha256.charAt(0) == '0' ? '1' : '0');
		assertThrows(ApkUpdateRules.IntegrityException.class, () -> ApkUpdateRules.stage(cache, source, otherSha256, bytes.length));
		// A failed check removes the copy staged by the previous call.
		assertFalse(staged.exists());
		assertThrows(ApkUpdateRules.IntegrityException.class, () -> ApkUpdateRules.stage(cache, source, sha256, bytes.length + 1));
		assertThrows(ApkUpdateRules.IntegrityException.class, () -> ApkUpdateRules.stage(cache, source, sha256, bytes.length - 1));
		// A digest that is not 64 hex digits fails the same way as a wrong one.
		assertThrows(ApkUpdateRules.IntegrityException.class, () -> ApkUpdateRules.stage(cache, source, "abc", bytes.length));
	}
}
