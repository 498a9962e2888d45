/*
 * Holds an immutable span, step and offset; the no-argument constructor gives span 3, step 1 and
 * offset 0.
 */
package unnamed;

public class Spacing {
  private int span;
  private int step;
  private int offset;
  
  public Spacing() {
    this(3, 1, 0);
  }
  
  public Spacing( int span, int step, int offset) {
    this.offset = offset;
    this.span = span;
    this.step = step;
  }
  
  public int getOffset() {
    return offset;
  }
  
  public int getSpan() {
    return span;
  }
  
  public int getStep() {
    return step;
  }
}
