package unnamed;

import javax.microedition.lcdui.Graphics;

// View component for document content rendering.
//
public class ContentView extends ComponentContainer
{
    /**
     * Registers an instance while the class loads, which runs the no-argument constructor.
     */
    public static final int TYPE_ID3 = registerComponent(new ContentView());

    public int getTypeId() { return ComponentRegistry.TYPE_19; }

	public ContentView() { }

	public ContentView(BaseRecord record) { super(record); }

    /**
     * Paints this component on to the specified graphics context.
     */
    public void paintWithBackground(Graphics canvas)
    {
        // Delegates straight to paint; no separate background drawing happens here.
        paint(canvas);   
    }

}
