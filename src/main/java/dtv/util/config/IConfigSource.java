package dtv.util.config;

/**
 * A located configuration source.
 */
public interface IConfigSource {
  /** @return the full location of the source */
  String getFullLocation();
}
