/*
 * Holds a start and an end workstation id, checked once at construction. Both must be non-null and
 * the start may not exceed the end; otherwise IllegalStateException is thrown.
 */
package dtv.util;

public class WorkstationIdRange {

  private int _workstationIdEnd;
  private int _workstationIdStart;

  public WorkstationIdRange(Integer argWorkstationIdStart, Integer argWorkstationIdEnd)
      throws IllegalStateException {
    if (argWorkstationIdStart == null) {
      throw new IllegalStateException("argWorkstationIdStart cannot be null.");
    }
    if (argWorkstationIdEnd == null) {
      throw new IllegalStateException("argWorkstationIdEnd cannot be null.");
    }
    // Equal bounds such as 5 and 5 pass, while 6 and 5 fail.
    if (argWorkstationIdStart > argWorkstationIdEnd) {
      throw new IllegalStateException(
          "argWorkstationIdStart must be numerically less than or equal to " + "argWorkstationIdEnd.");
    }
    _workstationIdStart = argWorkstationIdStart;
    _workstationIdEnd = argWorkstationIdEnd;
  }

  public int getWorkstationIdEnd() {
    return _workstationIdEnd;
  }

  public int getWorkstationIdStart() {
    return _workstationIdStart;
  }
}
