package dtv.util.crypto;

import dtv.util.ByteUtils;
import dtv.util.ClassPathUtils;
import dtv.util.DateUtils;
import dtv.util.FileUtils;
import dtv.util.INameFilter;
import dtv.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Container for cipher objects. Ordered by effective date, most recent first.
 */
public final class DtvCipherSet implements IDtvCipherSet {
  private static final Logger LOG = LogManager.getLogger(DtvCipherSet.class);

  private static final String ALGO_TRIPLE_DES = "DESede";
  private static final String ALGO_DES = "DES";

  private static final int ALLOW_EXPIRED = 1;
  private static final int ALLOW_NOT_EFFECTIVE = 2;
  private static final int ALLOW_FAILOVER = 4;

  private final Element[] contents_;
  private final int usableCount_;
  private final DtvCipherMode mode_;
  private final CipherHealth health_;

  public static IDtvCipherSet forFailedLoad(SecretKeyCipherStoreException cause) {
    return new FailedLoadSet(cause);
  }

  protected static IDtvCipherSet loadStoredCiphers(IKeyCipherManager manager, String customerId,
      String keyStore, String storedCipherName, DtvCipherMode mode) {
    CipherFile[] ciphers = getEncryptedCiphers(manager, keyStore, storedCipherName);
    return loadCiphers(ciphers, customerId, storedCipherName, mode);
  }

  protected static IDtvCipherSet loadStoredCiphers(String customerId, File keyStore,
      String storedCipherName, DtvCipherMode mode) {
    CipherFile[] ciphers = getEncryptedCiphers(keyStore, storedCipherName);
    return loadCiphers(ciphers, customerId, storedCipherName, mode);
  }

  static Element make(String customerId, CipherFile cipherFile, String storedCipherName,
      DtvCipherMode mode) throws SecretKeyCipherStoreException {
    try {
      IDtvCipherVersion cv = DtvCipherVersions.getInstance()
          .getCipherVersionBasedOnContent(cipherFile.getContents());
      return cv.makeElement(customerId, cipherFile, storedCipherName, mode);
    } catch (Throwable ex) {
      /* repackage the exceptions */
      if (ex instanceof SecretKeyCipherStoreException)
        throw (SecretKeyCipherStoreException) ex;
      else
        throw new SecretKeyCipherStoreException(ex);
    }
  }

  private static CipherHealth evaluateHealth(Element[] elements, Date today) {
    // Health reports on the element that encrypt() would pick today, so the two always agree.
    Element e = getBestElement(elements, today);
    if (e == null)
      return CipherHealth.NONE;

    // Only the pre-v3 failover is reported as FAILOVER here. The v3 failover has a null date, so
    // it reaches the date check below and comes out as NONE.
    if (e.effectiveDate_ == CipherDate.FAILOVER_INSTANCE)
      return CipherHealth.FAILOVER;
    if (e.effectiveDate_ == CipherDate.NULL_INSTANCE)
      return CipherHealth.DEFAULT_KEY;
    if (e.effectiveDate_ == CipherDate.UNKNOWN || e.effectiveDate_.getDate() == null)
      return CipherHealth.NONE;

    // The effective date has its time cleared, as does today, so a cipher dated today counts as
    // effective.
    if (today.before(e.effectiveDate_.getDate()))
      return CipherHealth.NOT_YET_EFFECTIVE;

    if (e.expirationDate_ != null && today.after(e.expirationDate_))
      return CipherHealth.EXPIRED;

    return CipherHealth.GOOD;
  }

  private static Element getBestElement(Element[] elements, Date today) {

    /*
     * elements are sorted with the latest effective date first. The first element that passes the
     * checks is picked; the checks are loosened step by step until one is found.
     */
    if (elements.length == 0)
      return null;

    /* look for a valid one first */
    Element found = getBestElement(elements, today, 0);
    if (found != null)
      return found;

    /*
     * no good ones, grab a non-yet-effective one, in case it comes into effect shortly.
     */
    found = getBestElement(elements, today, ALLOW_NOT_EFFECTIVE);
    if (found != null)
      return found;

    /* expired is better than failover and nothing at all */
    found = getBestElement(elements, today, ALLOW_EXPIRED);
    if (found != null)
      return found;

    /* the failover is better than nothing */
    found = getBestElement(elements, today, ALLOW_FAILOVER);
    if (found != null)
      return found;

    // No pass matched, which can happen when only error elements remain. The newest-sorted element
    // is returned anyway, so callers never get null for a non-empty array.
    return elements[0];
  }

  private static Element getBestElement(Element[] elements, Date today, int allowances) {
    for (Element e : elements) {
      // The first match wins, and contents_ is sorted latest first, so a later-dated valid cipher
      // beats an older one.
      if ((allowances & ALLOW_EXPIRED) != ALLOW_EXPIRED) {
        if (isExpired(e, today))
          continue;
      }
      if ((allowances & ALLOW_NOT_EFFECTIVE) != ALLOW_NOT_EFFECTIVE) {
        if (!isEffective(e, today))
          continue;
      }
      if (e.effectiveDate_ == CipherDate.FAILOVER_INSTANCE
          || e.effectiveDate_ == CipherDate.FAILOVER_INSTANCE_V3) {
        if ((allowances & ALLOW_FAILOVER) != ALLOW_FAILOVER)
          continue;
      }
      // Error elements carry UNKNOWN and are never chosen by any pass.
      if (e.effectiveDate_ == CipherDate.UNKNOWN)
        continue;
      if (e.effectiveDate_ == CipherDate.NULL_INSTANCE)
        return e;
      if (e.effectiveDate_ == CipherDate.FAILOVER_INSTANCE)
        return e;
      if (e.effectiveDate_ == CipherDate.FAILOVER_INSTANCE_V3)
        return e;
      if (e.effectiveDate_.getDate() == null) {
        /* not sure how we could get here, but better not to use this one */
        LOG.warn("not sure how we could get here, but better not to use this one: " + e);
        continue;
      }
      return e;
    }
    return null;
  }

  /**
   * @param keyStore Directory holding the cipher files.
   * @param storedCipherName Name of cipher, may not be null.
   * @return An array of <code>CipherFile</code> matching the arguments
   */
  private static CipherFile[] getEncryptedCiphers(File keyStore, String storedCipherName) {
    Set<CipherFile> ciphers = new HashSet<>();
    CipherFileFilter filter = new CipherFileFilter(storedCipherName);
    File[] files = keyStore.listFiles(filter);
    // A file that fails to load is logged and skipped, so one bad file does not stop the others
    // from loading.
    for (File file : files == null ? new File[0] : files) {
      try {
        ciphers.add(new CipherFile(FileUtils.loadFile(file), file.getAbsolutePath()));
      } catch (Exception ex) {
        LOG.error("CAUGHT EXCEPTION with " + file, ex);
      }
    }
    // CipherFile does not override equals, so this set never merges two files, even when their
    // contents match.
    return ciphers.toArray(new CipherFile[ciphers.size()]);
  }

  private static CipherFile[] getEncryptedCiphers(IKeyCipherManager manager, String keyStore,
      String storedCipherName) {
    /*
     * A null key store means the default location. Cipher files are collected both from the key
     * store directory and from the class path package of that name.
     */
    String keyStoreName = keyStore == null ? SecretKeyCipherManager.getKeyStoreLocation()
        : keyStore;
    Set<CipherFile> ciphers = new HashSet<>();
    CipherFileFilter filter = new CipherFileFilter(storedCipherName);
    File dir = manager.getKeyStoreDir(keyStoreName);
    // The directory may be absent. The class path is still searched below, so ciphers can come
    // from either source.
    if (dir.exists()) {
      File[] files = dir.listFiles(filter);
      for (File file : files == null ? new File[0] : files) {
        try {
          ciphers.add(new CipherFile(FileUtils.loadFile(file), file.getAbsolutePath()));
        } catch (Exception ex) {
          LOG.error("CAUGHT EXCEPTION with " + file, ex);
        }
      }
    }
    URL[] urls = ClassPathUtils.getPackageContents(filter, keyStoreName);
    for (URL url : urls) {
      try (InputStream stream = url.openStream()) {
        String content = new String(ByteUtils.getBytes(stream), StandardCharsets.UTF_8);
        // Class path entries are read as UTF-8. CipherFile keeps no raw bytes, only this text.
        ciphers.add(new CipherFile(content, url.toExternalForm()));
      } catch (Exception ex) {
        LOG.error("CAUGHT EXCEPTION with " + url, ex);
      }
    }
    return ciphers.toArray(new CipherFile[ciphers.size()]);
  }

  private static Date getToday() {
    return DateUtils.clearTime(DateUtils.getNewDate());
  }

  private static SecretKey instantiateDesKey(String algorithm, byte[] rawKey)
      throws GeneralSecurityException {
    SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
    KeySpec spec;
    if (algorithm.equals(ALGO_TRIPLE_DES)) {
      spec = new DESedeKeySpec(rawKey);
    } else {
      spec = new DESKeySpec(rawKey);
    }
    return skf.generateSecret(spec);
  }

  private static final boolean isEffective(Element element, Date today) {
    // A dateInt below 1 covers the NULL and failover dates. These have no Date and would throw in
    // before(), so they count as always effective.
    return element.effectiveDate_.dateInt_ < 1 || !today.before(element.effectiveDate_.getDate());
  }

  private static final boolean isExpired(Element element, Date today) {
    // A null expiration date means the cipher never expires. Error elements get a far-past date,
    // so they always count as expired.
    return element.expirationDate_ != null && today.after(element.expirationDate_);
  }

  private static IDtvCipherSet loadCiphers(CipherFile[] ciphers, String customerId,
      String storedCipherName, DtvCipherMode mode) {

    /*
     * The ciphers are stored in a sorted set, ordered by their effective date (the latest first,
     * which is accomplished by the compareTo() method in Element). Elements whose effective dates
     * compare as equal are only added once.
     */
    SortedSet<Element> cipherElements = new TreeSet<>();
    try {
      for (IDtvCipherVersion version : DtvCipherVersions.getInstance().getCipherVersions()) {
        // A failover is built for each known version. Even with no readable files, the set is then
        // non-empty and the constructor does not throw.
        cipherElements.add(version.makeFailover(customerId, storedCipherName, mode));
      }
    } catch (Exception ex) {
      LOG.fatal("CAUGHT EXCEPTION", ex);
    }
    for (CipherFile cf : ciphers) {
      try {
        // A file that cannot be parsed becomes an error element instead of aborting the load. Its
        // source then shows up in toString output for diagnosis.
        Element el = make(customerId, cf, storedCipherName, mode);
        if (el != null) {
          cipherElements.add(el);
        }
      } catch (Exception ex) {
        LOG.error("CAUGHT EXCEPTION with " + cf.getSource(), ex);
        try {
          // The top exception may carry no message, so the cause chain is searched for the first
          // one that does.
          String msg = ex.getMessage();
          Throwable e = ex.getCause();
          while (msg == null && e != null) {
            msg = e.getMessage();
            e = e.getCause();
          }
          cipherElements.add(Element.forError(cf.getSource() + " " + StringUtils.nonNull(msg)));
        } catch (Throwable ex2) {
          LOG.catching(ex2);
        }
      }
    }
    Element[] ca = cipherElements.toArray(new Element[cipherElements.size()]);
    return new DtvCipherSet(ca, mode);
  }

  private DtvCipherSet(Element[] elements, DtvCipherMode mode) {
    // The set is never empty. loadCiphers relies on the failovers to keep this true.
    if (elements.length == 0) {
      throw new IllegalArgumentException("no ciphers");
    }
    contents_ = elements;
    mode_ = mode;
    health_ = evaluateHealth(elements, getToday());
    // usableCount excludes error elements, which all share CipherDate.UNKNOWN.
    int count = contents_.length;
    for (Element e : elements) {
      if (e.effectiveDate_ == CipherDate.UNKNOWN) {
        --count;
      }
    }
    usableCount_ = count;
  }

  @Override
  public byte[] doFinal(byte[] bytes) throws IllegalStateException, IllegalBlockSizeException,
      BadPaddingException, SecretKeyCipherStoreException {
    return doFinal(bytes, 0, bytes.length);
  }

  @Override
  public byte[] doFinal(byte[] bytes, int start, int length) throws IllegalStateException,
      IllegalBlockSizeException, BadPaddingException, SecretKeyCipherStoreException {

    // The mode is fixed when the set is built, so one set only ever encrypts or only ever
    // decrypts.
    if (mode_.toInt() == Cipher.DECRYPT_MODE) {
      return decrypt(bytes, start, length);
    }

    return encrypt(bytes, start, length);
  }

  @Override
  public CipherHealth getCipherHealth() {
    return health_;
  }

  public Element[] getElements() {
    return contents_;
  }

  byte[] encrypt(byte[] input, int start, int length) throws SecretKeyCipherStoreException,
      IllegalStateException, IllegalBlockSizeException, BadPaddingException {
    Date today = getToday();
    Element e = getBestElement(getElements(), today);
    if (e == null) {
      throw new SecretKeyCipherStoreException(
          "no cipher for effective date " + DateUtils.format(today));
    }
    byte[] bytes = e.doFinal(input, start, length);
    // Versions below 3 write bare cipher text with no header. decrypt() then treats such data as
    // dateInt 0 and matches the NULL_INSTANCE element.
    if (e.version_ < 3) {
      return bytes;
    }
    // The v3+ layout is an 8-byte header followed by the cipher text. The header holds ">>>", the
    // format byte '0', then the 4-byte date int. For example, 16 bytes of cipher text with date
    // 20160501 give 24 bytes, with bytes 4 to 7 holding 20160501.
    byte[] results = new byte[bytes.length + 8];
    /* signature is ">>>" or 62,62,62 */
    results[0] = 62;
    results[1] = 62;
    results[2] = 62;
    /* next is the format version byte, '0' or 48. */
    results[3] = 48;
    /*
     * Next is effective date. A 4-byte integer, but not guaranteed to be aligned on the 4-byte
     * boundary.
     */
    int effectiveDateInt = e.getEffectiveDateInt();
    byte[] effectiveDateBytes = ByteUtils.toByteArray(effectiveDateInt);
    System.arraycopy(effectiveDateBytes, 0, results, 4, 4);
    /* and the actual data */
    System.arraycopy(bytes, 0, results, 8, bytes.length);
    return results;
  }

  int getUsableCount() {
    return usableCount_;
  }

  private byte[] decrypt(byte[] encrypted, int start, int len)
      throws IllegalStateException, IllegalBlockSizeException, BadPaddingException,
      SecretKeyCipherStoreException {
    int offset = start;
    int remaining = len;
    int dateInt;
    // This checks the array length but reads relative to offset, so a non-zero start relies on the
    // caller passing a long enough range.
    if (encrypted.length > 3 && encrypted[offset] == 62 && encrypted[offset + 1] == 62
        && encrypted[offset + 2] == 62) {
      /* v3+ format with a ">>>" signature */
      if (encrypted[offset + 3] != 48) {
        throw new SecretKeyCipherStoreException("unexpected version " + encrypted[offset + 3]);
      }
      /* next 4 bytes is an integer date, e.g., YYYYMMDD. */
      offset += 4;
      dateInt = ByteUtils.toInt(encrypted, offset);
      offset += 4;
      // len still covers the whole header. Removing these 8 bytes keeps the cipher call from
      // reading past the data.
      remaining -= 8;
    } else
      dateInt = 0;
    for (Element element : contents_) {
      // Elements are matched by exact dateInt, not by effective-date rules, so old data stays
      // readable after its cipher expires.
      if (dateInt == element.effectiveDate_.dateInt_) {
        return element.doFinal(encrypted, offset, remaining);
      }
    }
    throw new SecretKeyCipherStoreException(
        "no cipher for effective date " + CipherDate.forDateInt(dateInt));
  }

  /**
   * Cipher effective date, more or less.
   */
  public static class CipherDate implements Comparable<CipherDate> {
    public static final CipherDate NULL_INSTANCE = new CipherDate(null, "NULL_INSTANCE", 0);

    /* value used for failover ciphers */
    static final CipherDate FAILOVER_INSTANCE = new CipherDate(null, "FAILOVER_INSTANCE", -3);
    /**
     * This has the same name as FAILOVER_INSTANCE, but it is a separate instance with its own
     * dateInt of -4. Identity checks tell the two apart.
     */
    static final CipherDate FAILOVER_INSTANCE_V3 = new CipherDate(null, "FAILOVER_INSTANCE", -4);
    /* value used for unknown cipher version; its dateInt differs from NULL_INSTANCE's 0 */
    static final CipherDate UNKNOWN = new CipherDate(null, "UNKNOWN", -1);

    private final Date date_;
    final String name_;
    final int dateInt_;

    /**
     * @param dateInt An integer (like 20160501), representing the effective date of this cipher
     *        version.
     * @return A CipherDate instance representing the effective date, which may not be null.
     */
    static CipherDate forDateInt(int dateInt) {
      // Zero and negative values other than the two failover codes all map to NULL_INSTANCE.
      if (dateInt == FAILOVER_INSTANCE.dateInt_)
        return FAILOVER_INSTANCE;
      if (dateInt == FAILOVER_INSTANCE_V3.dateInt_)
        return FAILOVER_INSTANCE_V3;

      if (dateInt > 0) {
        return new CipherDate(DateUtils.clearTime(DateUtils.dateInt2Date(dateInt)), null, dateInt);
      }
      return NULL_INSTANCE;
    }

    private CipherDate(Date date, String name, int dateInt) {
      date_ = date;
      name_ = name;
      dateInt_ = dateInt;
    }

    @Override
    public int compareTo(CipherDate other) {
      /*
       * In theory, we could simply compare the two dates. In practice, CipherDate instances with
       * non-null Date objects can be mixed with the FAILOVER and NULL CipherDates. So we use the
       * integer date.
       */
      /*
       * the natural sort order would put the later dates after the earlier ones; we want the latest
       * first so that in encrypt() we find the most recent element. So we invert the sort order.
       */
      return -Integer.compare(dateInt_, other.dateInt_);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof CipherDate))
        return false;
      // Dateless instances are only equal to themselves, even when their dateInts match.
      if (date_ == null || ((CipherDate) obj).date_ == null) {
        /* default tests rule if either is null in this class */
        return this == obj;
      }
      return date_.equals(((CipherDate) obj).date_);
    }

    /**
     * @return Date if set, otherwise null.
     */
    public Date getDate() {
      return date_;
    }

    @Override
    public String toString() {
      if (date_ == null)
        return name_;
      return DateUtils.format(date_);
    }
  }

  public static class CipherFile {
    private final String _contents;
    private final String _source;

    CipherFile(String contents, String source) {
      // Contents beginning with "java" are rejected, so such text never reaches version detection.
      if (contents.startsWith("java"))
        throw new IllegalArgumentException();

      _contents = contents;
      _source = source;
    }

    public String getContents() {
      return _contents;
    }

    public String getSource() {
      return _source;
    }
  }

  public static class Element implements Comparable<Element> {

    final int version_;
    final CipherDate effectiveDate_;
    final Date expirationDate_;
    final DtvCipherFactory cipher_;
    final String source_;

    static Element forError(String source) {
      return new Element(source);
    }

    static Element make(String source, int version, CipherDate effectiveDate, Date expirationDate,
        DtvCipherFactory factory) {
      return new Element(source, version, effectiveDate, expirationDate, factory);
    }

    private Element(String source) {
      source_ = source;
      version_ = 0;
      effectiveDate_ = CipherDate.UNKNOWN;
      // A far-past expiration, together with UNKNOWN, keeps error elements out of every selection
      // pass.
      expirationDate_ = DateUtils.getFarPastDate();
      cipher_ = null;
    }

    private Element(String source, int version, CipherDate effectiveDate, Date expirationDate,
        DtvCipherFactory factory) {
      source_ = source;
      version_ = version;
      if (effectiveDate == null) {
        throw new NullPointerException("null effective date not allowed");
      }
      effectiveDate_ = effectiveDate;
      expirationDate_ = expirationDate;
      cipher_ = factory;
    }

    @Override
    public int compareTo(Element other) {
      return effectiveDate_.compareTo(other.effectiveDate_);
    }

    public byte[] doFinal(byte[] input, int start, int len)
        throws IllegalBlockSizeException, BadPaddingException {
      // A new Cipher is made on every call, so an Element can be used from several threads without
      // sharing cipher state.
      Cipher cipher = cipher_.makeCipher();
      return cipher.doFinal(input, start, len);
    }

    public Cipher getCipher() {
      return cipher_.makeCipher();
    }

    public Date getEffectiveDate() {
      return effectiveDate_.getDate();
    }

    public int getEffectiveDateInt() {
      return effectiveDate_.dateInt_;
    }

    public Date getExpirationDate() {
      return expirationDate_;
    }

    public int getKeySize() {
      return cipher_ == null ? 0 : cipher_.getKeySize();
    }

    @Override
    public String toString() {
      if (version_ == 0) {
        return "ERROR: " + getSource();
      } else {
        StringBuilder sb = new StringBuilder();
        sb.append('v').append(version_);
        sb.append(" eff:").append(effectiveDate_);
        sb.append(" exp:").append(expirationDate_ == null ? "none"
            : DateUtils.format(expirationDate_));
        sb.append(" alg:").append(cipher_ == null ? "UNKNOWN" : cipher_.getAlgorithm());
        sb.append(" keysize:").append(getKeySize());
        sb.append(" (").append(getSource()).append(')');
        return sb.toString();
      }
    }

    private String getSource() {
      return source_;
    }
  }

  static class CipherFileFilter implements FileFilter, INameFilter {
    private final String cipherName_;

    CipherFileFilter(String cipherName) {
      cipherName_ = cipherName;
    }

    @Override
    public boolean accept(File pathname) {
      return accept(pathname.getName());
    }

    @Override
    public boolean accept(String name) {
      /* name must end with ".cip" and contain the cipher name followed by '.' */
      if (!name.endsWith(".cip")) {
        return false;
      }
      // The cipher name must be followed by '.' somewhere in the name. For example, "abc" accepts
      // "abc.cip" and "xabc.v2.cip" but not "abcd.cip".
      if (name.indexOf(cipherName_ + ".") < 0) {
        return false;
      }
      return true;
    }
  }

  static class DtvCipherFactory {
    protected final String _algorithm;
    protected final DtvCipherMode _mode;
    protected final byte[] _keyData;
    protected final int _keySize;
    protected final byte[] _iv;

    DtvCipherFactory(DtvCipherMode mode, String algorithm, byte[] keyData, byte[] iv)
        throws GeneralSecurityException {
      _mode = mode;
      _algorithm = algorithm;
      _keyData = keyData;
      // The key size is in bits. For example, a 24-byte triple-DES key gives 192.
      _keySize = _keyData.length * 8;
      _iv = iv;

      /*
       * test the algorithm right away, but no need to hang on to the cipher
       */
      makeCipherImpl();
    }

    final String getAlgorithm() {
      return _algorithm;
    }

    final int getKeySize() {
      return _keySize;
    }

    final Cipher makeCipher() {
      try {
        return makeCipherImpl();
      } catch (GeneralSecurityException ex) {
        // The constructor has already built a cipher from the same inputs once, so a failure here
        // is treated as unrecoverable and not declared.
        throw new Error(ex);
      }
    }

    private Cipher makeCipherImpl() throws GeneralSecurityException {
      SecretKey key;
      if (!(getAlgorithm().equals(ALGO_DES) || getAlgorithm().equals(ALGO_TRIPLE_DES))) {
        /*
         * For algorithms other than DES, such as AES, a raw key spec is enough.
         */
        key = new SecretKeySpec(_keyData, _algorithm.split("/")[0]);
      } else {
        /*
         * We need a more complicated mechanism for triple-DES and DES.
         */
        key = instantiateDesKey(_algorithm, _keyData);
      }
      Cipher c = Cipher.getInstance(_algorithm);
      // An empty IV means the transformation is initialised without an IvParameterSpec.
      if (_iv.length == 0) {
        c.init(_mode.toInt(), key);
      } else {
        c.init(_mode.toInt(), key, new IvParameterSpec(_iv));
      }
      return c;
    }
  }

  private static final class FailedLoadSet implements IDtvCipherSet {
    private final SecretKeyCipherStoreException _cause;

    public FailedLoadSet(SecretKeyCipherStoreException cause) {
      _cause = cause;
    }

    @Override
    public byte[] doFinal(byte[] bytes)
        throws IllegalStateException, IllegalBlockSizeException, BadPaddingException,
        SecretKeyCipherStoreException {
      // Every call rethrows the same exception instance that caused the failed load.
      throw _cause;
    }

    @Override
    public byte[] doFinal(byte[] bytes, int start, int length)
        throws IllegalStateException, IllegalBlockSizeException, BadPaddingException,
        SecretKeyCipherStoreException {
      throw _cause;
    }

    @Override
    public CipherHealth getCipherHealth() {
      return CipherHealth.NONE;
    }
  }
}
