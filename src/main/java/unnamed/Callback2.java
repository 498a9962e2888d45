package unnamed;

// Represents method that takes an IndexedItem.
//
public interface Callback2
{
    // Callback with an IndexedItem.
    public void handle(IndexedItem param); 
}
