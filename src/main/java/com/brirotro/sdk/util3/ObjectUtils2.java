package com.brirotro.sdk.util3;

import io.reactivex.functions.BiPredicate;

/**
 * The class <tt>ObjectUtils2</tt> contains static methods for operating on
 * objects: comparisons, equality, hash codes and argument checks.
 */
public final class ObjectUtils2 {
  /**
   * Throws on construction, so the class can only be used through its static members.
   */
  public ObjectUtils2() { throw new IllegalStateException("No instances!"); }

  /**
   * Compares the given two {@code int}s.
   *
   * <p>Returns a negative integer, zero, or a positive integer as
   * the first argument is less than, equal to, or greater than the
   * second.
   */
  public static int compareInts(int a, int b) {
    // Explicit comparisons avoid a - b, which overflows: Integer.MIN_VALUE - 1 wraps to
    // Integer.MAX_VALUE and would report the smaller value as greater.
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Compares the given two {@code long}s.
   *
   * <p>Returns a negative integer, zero, or a positive integer as
   * the first argument is less than, equal to, or greater than the
   * second.
   */
  public static int compareLongs(long a, long b) {
    if (a < b) {
      return -1;
    } else if (a > b) {
      return 1;
    } else {
      return 0;
    }
  }

  /**
   * Compares the given two objects for equality.
   *
   * Two {@code null} arguments are equal; a single {@code null} argument
   * gives {@code false}.
   */
  public static boolean equal(Object a, Object b) {
    // a == b covers both null and the same reference; equals is only called on a non-null a, and b
    // may be null.
    return (a == b) || ((a != null) && (a.equals(b)));
  }

  /**
   * A boolean predicate testing if the two arguments are equal to each other.
   */
  public static final BiPredicate<Object, Object> EQUALS_PREDICATE = new EqualsPredicate();

  /**
   * Returns a predicate testing if the two arguments are equal to each other, as
   * {@link #equal(Object, Object)} does.
   */
  @SuppressWarnings("unchecked")
  public static <T> BiPredicate<T, T> equalsPredicate() {
    // The cast is unchecked but harmless, since the single shared predicate accepts any Object for
    // every T.
    return (BiPredicate<T, T>)EQUALS_PREDICATE;
  }

  /**
   * Returns a hashcode of the object or {@code 0} if it is {@code null}.
   */
  public static int hashCodeOf(Object o) {
    return o != null? o.hashCode() : 0;
  }

  /**
   * Requires a non-{@code null} object.
   */
  public static <T> T requireNonNull(T object, String message) {
    if (object == null) { throw new NullPointerException(message); }
    return object;
  }

  /**
   * Always throws, as a primitive can not be null-checked.
   */
  @Deprecated
  public static long requireNonNullLong(long value, String message) {
    // Throws InternalError on every call, so any call site fails at run time.
    throw new InternalError("Null check on a primitive: " + message);
  }

  public static int requirePositiveInt(int number, String message) {
    // Zero is rejected along with negatives; with message "size" and 0 the text is "size > 0
    // required but it was 0".
    if (number <= 0) {
      throw new IllegalArgumentException(message + " > 0 required but it was " + number);
    }
    return number;
  }

  public static long requirePositiveLong(long number, String message) {
    if (number <= 0) {
      throw new IllegalArgumentException(message + " > 0 required but it was " + number);
    }
    return number;
  }

  /**
   * Predicate delegating to {@link #equal(Object, Object)}.
   */
  public static final class EqualsPredicate
    implements BiPredicate<Object, Object> {
    @Override
    public boolean test(Object o1, Object o2) {
      return equal(o1, o2);
    }
  }
}
