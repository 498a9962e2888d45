/*
 * Callback through which an implementer is handed a WebPage by onContext.
 */
package unnamed;

public interface ContextListener {
    
    void onContext( WebPage nav );    
    
    
}
