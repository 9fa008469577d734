package dtv.util.crypto;

import dtv.util.Base64;
import dtv.util.DateUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

/**
 * The cipher file versions. A cipher file is text in properties form:
 *
 * <pre>
 * version=3
 * effective=20260101
 * expiration=20361231
 * algorithm=AES/CBC/PKCS5Padding
 * key=&lt;Base64 of the key&gt;
 * iv=&lt;Base64 of the IV, for algorithms that take one&gt;
 * </pre>
 *
 * Versions 1 and 2 have no dates: their data carries no header.
 */
enum DtvCipherVersion implements IDtvCipherVersion {
  /** Versions 1 and 2. */
  PRE_3(DtvCipherSet.CipherDate.FAILOVER_INSTANCE),
  V3(DtvCipherSet.CipherDate.FAILOVER_INSTANCE_V3);

  /** System property holding the salt of the failover key. */
  static final String SALT_PROPERTY = "dtv.CustomerId.salt";

  private final DtvCipherSet.CipherDate _failoverDate;

  DtvCipherVersion(DtvCipherSet.CipherDate argFailoverDate) {
    _failoverDate = argFailoverDate;
  }

  @Override
  public DtvCipherSet.Element makeElement(String customerId, DtvCipherSet.CipherFile cipherFile,
      String cipherName, DtvCipherMode mode) throws Exception {
    Properties props = DtvCipherVersions.parse(cipherFile.getContents());
    int version = Integer.parseInt(props.getProperty("version").trim());
    DtvCipherSet.CipherDate effective = DtvCipherSet.CipherDate.NULL_INSTANCE;
    Date expiration = null;
    if (this == V3) {
      effective = DtvCipherSet.CipherDate.forDateInt(Integer.parseInt(props.getProperty("effective").trim()));
      String exp = props.getProperty("expiration");
      expiration = exp == null ? null : DateUtils.dateInt2Date(Integer.parseInt(exp.trim()));
    }
    byte[] iv = Base64.base64ToByteArray(props.getProperty("iv", "").trim());
    DtvCipherSet.DtvCipherFactory factory = new DtvCipherSet.DtvCipherFactory(mode,
        props.getProperty("algorithm").trim(), Base64.base64ToByteArray(props.getProperty("key").trim()), iv);
    return DtvCipherSet.Element.make(cipherFile.getSource(), version, effective, expiration, factory);
  }

  /**
   * The failover key is an AES key made from the SHA-256 of the customer id, the cipher name and the salt.
   * Both failovers are version 3, so their data carries the header with the failover's date.
   */
  @Override
  public DtvCipherSet.Element makeFailover(String customerId, String cipherName, DtvCipherMode mode)
      throws Exception {
    String seed = (customerId == null ? System.getProperty("dtv.CustomerId", "") : customerId) + ":" + cipherName
        + ":" + System.getProperty(SALT_PROPERTY, "");
    byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), 16);
    return DtvCipherSet.Element.make("failover", 3, _failoverDate, null,
        new DtvCipherSet.DtvCipherFactory(mode, "AES", key, new byte[0]));
  }
}
