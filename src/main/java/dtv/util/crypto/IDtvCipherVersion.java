package dtv.util.crypto;

/**
 * A version of the cipher file format.
 */
public interface IDtvCipherVersion {
  DtvCipherSet.Element makeElement(String customerId, DtvCipherSet.CipherFile cipherFile, String cipherName,
      DtvCipherMode mode) throws Exception;

  DtvCipherSet.Element makeFailover(String customerId, String cipherName, DtvCipherMode mode) throws Exception;
}
