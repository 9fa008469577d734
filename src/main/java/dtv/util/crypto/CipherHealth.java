package dtv.util.crypto;

/**
 * State of the cipher that is used today.
 */
public enum CipherHealth {
  NONE, FAILOVER, DEFAULT_KEY, NOT_YET_EFFECTIVE, EXPIRED, GOOD;
}
