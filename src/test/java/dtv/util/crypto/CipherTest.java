/*
 * Exercises the cipher key store: encrypters and decrypters load the .cip files in a directory
 * whose names start with a given name. The tests check round trips, which file encrypts, health
 * states and refusal of broken or unknown input. writeV3 writes version-3 AES files with a random
 * key and dates that day() places relative to today, so health results do not age. Each test
 * writes its files before requesting an instance.
 */
package dtv.util.crypto;

import static org.junit.jupiter.api.Assertions.*;

import dtv.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherTest {
  @TempDir
  Path dir;

  static String day(int offset) {
    // BASIC_ISO_DATE gives yyyyMMdd, the form used by the literal effective dates.
    return LocalDate.now().plusDays(offset).format(DateTimeFormatter.BASIC_ISO_DATE);
  }

  /** Writes a version-3 AES cipher file; a null expiration leaves it out. */
  static void writeV3(Path dir, String file, String effective, String expiration) throws Exception {
    byte[] raw = new byte[16];
    new java.security.SecureRandom().nextBytes(raw);
    Files.writeString(dir.resolve(file), "version=3\neffective=" + effective + "\n"
        + (expiration == null ? "" : "expiration=" + expiration + "\n")
        + "algorithm=AES/CBC/PKCS5Padding\nkey=" + Base64.byteArrayToBase64(raw)
        + "\niv=" + Base64.byteArrayToBase64(new byte[16]) + "\n");
  }

  @Test
  void encryptedStringComesBackAndOldDataStillDecryptsAfterANewerFile() throws Exception {
    writeV3(dir, "pw.20200101.cip", "20200101", null);
    File store = dir.toFile();
    // Encrypted strings carry a prefix, and decryptIfEncrypted returns text without it unchanged,
    // as the plain case checks.
    String encrypted = DtvEncrypter.getInstanceFromDir("c1", store, "pw").encrypt("secret");
    assertTrue(encrypted.startsWith("Pj4+"));
    assertEquals("secret", DtvDecrypter.getInstanceFromDir("c1", store, "pw").decryptIfEncrypted(encrypted));
    assertEquals("plain", DtvDecrypter.getInstanceFromDir("c1", store, "pw").decryptIfEncrypted("plain"));

    // A file with a later effective date: old ciphertext must still decrypt, and new encryptions
    // must use this file.
    writeV3(dir, "pw.20210101.cip", "20210101", null);
    IDtvDecrypter fresh = DtvDecrypter.getInstanceFromDir("c2", store, "pw");
    assertEquals("secret", fresh.decryptIfEncrypted(encrypted));
    String newer = DtvEncrypter.getInstanceFromDir("c2", store, "pw").encrypt("x");
    // The decoded output stores the chosen file's effective date as an int from byte 4, here
    // 20210101.
    byte[] header = Base64.base64ToByteArray(newer);
    assertEquals(20210101, dtv.util.ByteUtils.toInt(header, 4));
  }

  @Test
  void pre3FileEncryptsBytesWithoutHeader() throws Exception {
    Files.writeString(dir.resolve("old.cip"), "version=2\nalgorithm=DESede\nkey="
        + Base64.byteArrayToBase64("0123456789abcdefghijklmn".getBytes(StandardCharsets.US_ASCII)) + "\n");
    IDtvEncrypter enc = DtvEncrypter.getInstanceFromDir(null, dir.toFile(), "old");
    assertEquals(CipherHealth.DEFAULT_KEY, enc.getCipherHealth());
    byte[] encrypted = enc.encrypt(new byte[] {1, 2, 3});
    // Pre-3 output has no header, so its first byte differs from the 62 that the header data in
    // unknownHeaderVersionIsRefused starts with.
    assertNotEquals(62, encrypted[0]);
    assertArrayEquals(new byte[] {1, 2, 3},
        DtvDecrypter.getInstanceFromDir(null, dir.toFile(), "old").decrypt(encrypted, 0, encrypted.length));
  }

  @Test
  void healthFollowsTheFilesInTheKeyStore() throws Exception {
    // With no matching file the health is FAILOVER, yet encryption still round-trips.
    assertEquals(CipherHealth.FAILOVER, health("none"));
    String failover = DtvEncrypter.getInstanceFromDir(null, dir.toFile(), "none").encrypt("still");
    assertEquals("still", DtvDecrypter.getInstanceFromDir(null, dir.toFile(), "none").decryptIfEncrypted(failover));
    writeV3(dir, "good.cip", day(-1), day(30));
    assertEquals(CipherHealth.GOOD, health("good"));
    writeV3(dir, "later.cip", day(5), null);
    assertEquals(CipherHealth.NOT_YET_EFFECTIVE, health("later"));
    // A file that was effective earlier but expired two days ago reports EXPIRED, not GOOD.
    writeV3(dir, "old.cip", day(-30), day(-2));
    assertEquals(CipherHealth.EXPIRED, health("old"));
    // a valid cipher wins over a newer one that is not yet effective
    writeV3(dir, "mix.a.cip", day(-3), null);
    writeV3(dir, "mix.b.cip", day(3), null);
    assertEquals(CipherHealth.GOOD, health("mix"));
  }

  @Test
  void brokenFileIsSkippedAndTheOthersLoad() throws Exception {
    writeV3(dir, "b.good.cip", "20200101", null);
    Files.writeString(dir.resolve("b.bad.cip"), "version=9\n");
    Files.writeString(dir.resolve("b.worse.cip"), "version=3\neffective=20190101\nalgorithm=AES\nkey=AAAA\n");
    // The good file keeps health GOOD, while one element fewer than the loaded total is usable.
    DtvCipherSet set = (DtvCipherSet) DtvCipherSet.loadStoredCiphers(null, dir.toFile(), "b", DtvCipherMode.ENCRYPT);
    assertEquals(CipherHealth.GOOD, set.getCipherHealth());
    assertEquals(set.getElements().length - 1, set.getUsableCount());
  }

  @Test
  void unknownHeaderVersionIsRefused() throws Exception {
    writeV3(dir, "h.cip", "20200101", null);
    // Mimics a header whose version byte is 49, followed by four date bytes and a two-byte
    // payload; decrypt must throw.
    byte[] data = {62, 62, 62, 49, 0, 0, 0, 0, 1, 2};
    IDtvDecrypter dec = DtvDecrypter.getInstanceFromDir(null, dir.toFile(), "h");
    SecretKeyCipherStoreException ex = assertThrows(SecretKeyCipherStoreException.class,
        () -> dec.decrypt(data, 0, data.length));
    assertTrue(ex.getMessage().contains("unexpected version"));
  }

  private CipherHealth health(String name) {
    return DtvEncrypter.getInstanceFromDir("h" + name, dir.toFile(), name).getCipherHealth();
  }
}
