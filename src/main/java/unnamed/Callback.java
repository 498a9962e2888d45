/*
 * Declares one handler method that receives a PositionedItem as its source.
 */
package unnamed;

public interface Callback {
    void handle(PositionedItem src);
}
