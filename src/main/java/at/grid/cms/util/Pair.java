/*
 * Holds two values of independent types in public, mutable fields.
 */
package at.grid.cms.util;

public class Pair<T, U> {
  
  public T value1;
  public U value2;
  
  public Pair(T x, U y) {
    value1 = x;
    value2 = y;
  }
  
}
