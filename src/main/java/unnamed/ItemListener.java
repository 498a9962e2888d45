package unnamed;

// Represents method that takes an IndexedItem.
//
public interface ItemListener
{
    // Callback with an IndexedItem.
    public void handle(IndexedItem event); 
}
