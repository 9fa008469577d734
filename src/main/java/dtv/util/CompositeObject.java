package dtv.util;

/**
 * Value objects made of several parts, equal when all their parts are equal.
 */
public final class CompositeObject {
  private CompositeObject() {
  }

  public static <A, B, C> ThreePiece<A, B, C> make(A argA, B argB, C argC) {
    return new ThreePiece<>(argA, argB, argC);
  }

  /** Three parts, any of which may be null. */
  public record ThreePiece<A, B, C>(A a, B b, C c) {
  }
}
