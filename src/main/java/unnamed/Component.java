/*
 * Base class for UI components: it holds bounds, state flags, locally set styles, an optional
 * margin, text and an optional binding, and turns them into a compact binary record and back.
 * writeTo writes the type id, then the computeDataSize length, then the fields, and readFields
 * reads the same fields from the flags byte onward. Bits 1, 2 and 4 of styleFlags mark fill,
 * border and font as set on this component; only those are serialized, and the rest come from the
 * parent through inheritStyles. The find methods walk the parent and child tree to pick the next
 * focus target. Repaint requests climb container ancestors up to a Frame, and key and pointer
 * events bubble up the parent chain until dismissed.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract public class Component {

    protected boolean enabled = true;
    protected boolean visible = true;
    /**
     * Set by markDirty, cleared for this component and its container ancestors by clearFocusChain,
     * and carried as bit 4 of the serialized flags byte.
     */
    protected boolean dirty = false;
    protected boolean focused = false;
    protected boolean opaque = false;

    /**
     * Both start negative until setBounds or the setters place the component, but writeTo keeps
     * only the low 12 bits of each coordinate, so readFields always yields 0 to 4095.
     */
    protected int left = -100;
    protected int top = -20;
    protected int width;
    protected int height;
    /**
     * Bit 1 is fill, bit 2 is border and bit 4 is font, and the same bits decide which styles
     * writeTo emits and which inheritStyles leaves alone.
     */
    protected int styleFlags = 0;//styles set on this component rather than inherited

    /**
     * Defaults come from the browser config, and paintWithBackground fills containers with
     * borderStyle, which starts as the config background.
     */
    protected Font font = AppState.getBrowserConfig().getFont();
    protected Color fillStyle = AppState.getBrowserConfig().getForeground();
    protected Color borderStyle = AppState.getBrowserConfig().getBackground();
    protected Component parent;
    protected KeyListener keyListener;
    protected LayoutListener pointerListener;
    protected IntPoint cachedSize;

	protected NibblePair margin;
	protected String text;
	protected Spacing binding;	


    /**
     * Maps a type id to the Class of the instance registered for it, and a later registration with
     * the same id replaces the earlier class.
     */
    private static Hashtable componentClasses = new Hashtable();
    /**
     * Stores the class of the given instance under its getTypeId value and returns that id, so the
     * instance only serves as a sample of its type.
     */
    public static int registerComponent(Component c){
        if( componentClasses == null )
            componentClasses = new Hashtable();

        if( c == null )
            throw new RuntimeException("Component registerComponent arg c is NULL!");

        int type = c.getTypeId();
        componentClasses.put( new Integer(type), c.getClass() );
        return type;
    }

	/**
	 * Lookup order is the line break singleton, then registered classes, then
	 * ComponentRegistry. An unknown id returns null, and a class that is found needs a public
	 * no-argument constructor for newInstance.
	 */
	public static Component createComponent(int typeId)
    throws IllegalAccessException, InstantiationException {

        if( typeId == ComponentRegistry.TYPE_40 ){
            //use singleton instance of line break
            return LineBreak.getInstance();
        }

        Class c = (Class)componentClasses.get( new Integer(typeId) );

        if( c == null ){
            c = ComponentRegistry.classForType(typeId);
            if( c != null ){
                return (Component)c.newInstance();
            }
            return null;
        }
        return (Component)c.newInstance();
    }
    /**
     * Subclasses that do not override this report TYPE_0, and writeTo writes whatever this returns
     * as the record's leading int.
     */
    public int getTypeId(){ return ComponentRegistry.TYPE_0; }


    /**
     * Mirrors writeString: a 2-byte length plus the UTF-8 byte count, so "héllo" costs 2 + 6 = 8
     * bytes; null and empty cost 2.
     */
    public static int getStringSize(String s){
        int size = 2;//2 bytes for short i
        if( s == null || s.length() == 0)
            return size;

        try{
        byte[] b = s.getBytes("UTF-8");
        size += b.length;
        b = null;
        }catch( java.io.UnsupportedEncodingException e ){
            //fall back and accept the size might be inaccurate
        }

        return size;
    }




	/**
	 * The length is a signed short, so zero or negative lengths return an empty string and never
	 * null, which is how writeString's null and empty cases come back.
	 */
	public static String readString(DataInputStream dis) throws IOException {
        String s;
		int i = dis.readShort();
		
		if (i > 0) {
			byte[] b =  new byte[i];
			
			// readFully waits for all i bytes, and end of stream throws EOFException.
			dis.readFully(b);

                try{
                    s = new String(b, "UTF-8");
                } catch( java.io.UnsupportedEncodingException e ){
                    s = new String(b);
                }
		} else 
			return ("");
			
        return s; 
	}


	/**
	 * Null and empty both become a zero length, so readString returns "" for either one.
	 */
	public static void writeString(String str, DataOutputStream dos) throws IOException {
		byte[] b = null;
		
		if (str == null || str.length() == 0) {
			dos.writeShort((short) 0);
		}else { 
            //write out as UTF-8, but attempt to fall back and write regular
            try{
                b = str.getBytes("UTF-8"); 
            }catch( java.io.UnsupportedEncodingException e){
                b = str.getBytes();
            }
            dos.writeShort((short) b.length);			
            dos.write(b);
            b = null;
		}
	}

	
	/**
	 * The presence flag, plus the bytes UrlBuilder.writeTo writes when there is an action.
	 */
	public static int getActionSize(UrlBuilder action){
        int size = 1;//the presence flag
        if( action == null )
            return size;

        // Measures the action by writing it into a scratch in-memory stream and counting the
        // bytes, which keeps the size in step with writeTo.
        DataOutputStream dos = new DataOutputStream(new ByteArrayOutputStream());
        try{
            action.writeTo(dos);
        }catch( IOException e ){
            //a byte array stream does not fail
        }
        return size + dos.size();
    }

	public static int getImageSize(Image img){
        int size = 4;//two shorts for w + h
        if( img == null )//only the short sizes
            return size;

        // Each pixel is a 4-byte int, as writeImage writes them; multiplication binds before the
        // shift, so a 10 by 20 image gives 4 + (200 << 2) = 804.
        return size + (img.getWidth() * img.getHeight() << 2);
    }


    /** Builds an image from the given source. */
    public static Image readImage(DataInputStream dis) {
        try {
        Image img = null;
        // Width and height are read as signed shorts, and a zero or negative value in either
        // returns null after reading no pixel data, matching writeImage's 0,0 for null.
        short w = dis.readShort();
        short h = dis.readShort();

        if( w > 0 && h > 0 ){
            int[] rgbData = readInts(dis, w*h);

            // Passing false ignores alpha, so the high byte of each pixel does not make it
            // transparent.
            img = Image.createRGBImage(rgbData, w, h, false);
            rgbData = null;
        }
        return img;
        } catch( Throwable t ){
            // Any exception, checked ones included, is rethrown unchanged but unchecked, so
            // callers can still see an IOException even though none is declared.
            throw sneakyThrow(t);
        }
    }

    //grows the buffer as data arrives so the declared count is only reserved once it is present
    private static int[] readInts(DataInputStream dis, int count) throws IOException {
        // For count 10000 the buffer starts at 4096, doubles to 8192, then jumps straight to 10000
        // because 8192 exceeds half of the count.
        int[] data = new int[Math.min(count, 4096)];
        for (int i = 0; i < count; i++) {
            if (i == data.length) {
                int[] grown = new int[data.length > count / 2 ? count : data.length * 2];
                System.arraycopy(data, 0, grown, 0, i);
                data = grown;
            }
            data[i] = dis.readInt();
        }
        return data;
    }

	public static void writeImage(Image img, DataOutputStream dos) {
        try {
		if( img == null ){
            dos.writeShort( 0 );
            dos.writeShort( 0 );
            //and no pixels
            return;
        }

        int width = img.getWidth();
		int height = img.getHeight();

        dos.writeShort( width );
        dos.writeShort( height );
		
		// getRGB with scanlength equal to width gives row-major pixels, the order in which
		// readImage hands them to createRGBImage.
		int[] rgbData = new int[width*height];
		img.getRGB( rgbData, 0 , width, 0, 0, width, height);
		for( int rgb : rgbData )
			dos.writeInt( rgb );
		
		rgbData = null;
        } catch( Throwable t ){
            throw sneakyThrow(t);
        }
	}



	public static byte[] readByteArray(DataInputStream dis) throws IOException {
		byte[] b = null;
		// A zero length returns null rather than an empty array, so an empty array written by
		// writeByteArray reads back as null.
		int total = dis.readInt();
		
		if( total == 0 )
			return b;
		
		if( total < 0 )
			throw new IOException("negative length " + total);
		
		// Growth works as in readInts: for a total of 5000 the buffer is 4096, then 5000 once 4096
		// exceeds 2500.
		b = new byte[Math.min(total, 4096)];
		
		int read = 0;
		
		while( read < total ){
			if( read == b.length ){
				byte[] grown = new byte[b.length > total / 2 ? total : b.length * 2];
				System.arraycopy(b, 0, grown, 0, read);
				b = grown;
			}
			// read may return fewer bytes than asked, so the loop keeps going until the total
			// arrives, and -1 means the stream ended early.
			int n = dis.read(b, read, b.length - read);
			if( n == -1 )
				throw new EOFException();
			read += n;
		}

		return b;
	}
	
	
	/**
	 * Null and an empty array both write a zero length and no bytes.
	 */
	public static void writeByteArray(byte[] b, DataOutputStream dos) throws IOException {
		
		if( b == null ){
			dos.writeInt( 0 );
			return;
		}

		int total = b.length;
		
		dos.writeInt( total );
		
		dos.write( b, 0, total );

	}
	
	
	
	
	
	/**
	 * Always 3, the face, style and size bytes that writeFont writes, whatever font is passed.
	 */
	public static int getFontSize(Font f){
        return 3;
    }
	
	
	public static Font readFont(DataInputStream dis) {
        try {
		// Java evaluates arguments left to right, so the three bytes map to face, style and size
		// in the order writeFont wrote them.
		return Font.getFont(
			dis.readByte(),
			dis.readByte(),
			dis.readByte() );
        } catch( Throwable t ){
            throw sneakyThrow(t);
        }
	}
	
	public static void writeFont(Font f, DataOutputStream dos) {
        try {
		// A null font is written as the default font, so readFont never sees a missing font.
		if( f == null )
			f = Font.getDefaultFont();
		
		dos.writeByte( f.getFace() );
		dos.writeByte( f.getStyle() );
		dos.writeByte( f.getSize() ); //also known as height
        } catch( Throwable t ){
            throw sneakyThrow(t);
        }
	}



    public static void writeBinding(Spacing binding, DataOutputStream dos)
    throws IOException {
        // write emits only the low 8 bits of the span, which readBinding gets back through read()
        // as an unsigned 0 to 255.
        dos.write( binding.getSpan() );
        dos.writeShort( binding.getStep() );
        dos.writeInt( binding.getOffset() );
    }

	public static Spacing readBinding(DataInputStream dis) throws IOException {
        // Layout is a span byte, a step short and an offset int, 7 bytes that computeDataSize
        // counts together with the 1-byte marker as 8.
        return new Spacing( dis.read(), dis.readShort(), dis.readInt() );
    }




   public Spacing getBinding(){ return binding; }

	
	//return size of sub allocation (these results exclude headers for Type and length, etc)
	protected int computeDataSize()
	{
		// The 8 bytes are one flags byte, three bytes for left and top, three for width and
		// height, and one for styleFlags, the order writeTo writes them in.
		int s = 8;//flags, position and size, style flags
		
		if( (styleFlags & 4 )!= 0 )
            s += getFontSize(font); //3 bytes of font
        if( (styleFlags & 1 )!= 0 )
            s += fillStyle.getByteSize();
        if( (styleFlags & 2 )!= 0 )
       		 s += borderStyle.getByteSize();
        // The 1 covers the single margin byte that readFields reads, and the string adds its
        // 2-byte length plus its UTF-8 bytes.
        s += 1 + getStringSize(text);
		s += binding == null ? 1 : 8; //binding marker and binding
		return s;
	}

    /**
     * Reads the fields that writeTo writes after the type id and length, so the stream must
     * already be past those two ints.
     */
    public void readFields(DataInputStream dis) throws IOException{
        byte b = dis.readByte();
        enabled = (b & 1) != 0;
        visible = (b & 2) != 0;
        dirty = (b & 4) != 0;
        opaque = (b & 8) != 0;

        b = dis.readByte();
        // The byte is signed, so the mask turns a value such as -2 back into 254 before the high
        // nibble is added.
        left = b;
		left &= 0xFF;

        
		b = dis.readByte();
		// With bytes 0x2C, 0x41 and 0x06, left is 0x2C | (1 << 8) = 300 and top is 4 | (6 << 4) =
		// 100.
		left |= ((b & 0xF) << 8 );
		// top takes this byte's high nibble as bits 0 to 3 and the following byte as bits 4 to 11,
		// mirroring writeTo.
		top = (byte)((b >> 4)	& 0xF);
		b = dis.readByte();
        top |= ((b & 0xFF) << 4);

        b = dis.readByte();
        width = b;
		width &= 0xFF;

        
		b = dis.readByte();
		width |= ((b & 0xF) << 8);
		height = (byte)((b >> 4) & 0xF);
        
        b = dis.readByte();
        height |= ((b & 0xFF) << 4);
        
        // Style blocks follow in the fixed order font, fill and border, each present only when its
        // bit is set, which is the order writeTo uses.
        styleFlags = dis.readByte();
        if( (styleFlags & 4 )!= 0 )
            font = readFont(dis); 
        if( (styleFlags & 1 )!= 0 )
            fillStyle.read(dis);
        if( (styleFlags & 2 ) != 0 )
            borderStyle.read(dis);

        // The value -1 means no margin; otherwise the high nibble and low nibble become the
        // margin's high and low parts, each 0 to 15.
        b = dis.readByte();
        if( b != -1){
            ensureMargin();
            margin.high = (byte)((b >> 4) & 0xF);
            margin.low = (byte)(b & 0xF);
        }

        text = readString(dis);
        // A marker of 1 means a binding follows, and any other value leaves the current binding
        // unchanged.
        b = (byte)dis.read();
        if( b == 1 )
            binding = readBinding(dis);
    }


	public void writeTo(DataOutputStream dos) throws IOException {
		// The type id and length prefix the record so a reader can choose the component class with
		// createComponent and know how many bytes belong to it.
		dos.writeInt( getTypeId() );
		
		int len = computeDataSize();

		// The length must match what follows, so any change to the field layout below needs the
		// same change in computeDataSize.
		dos.writeInt( len ); 
		
		byte flags = 0;
		if( enabled )
			flags |= 1;
		if( visible )
			flags |= 2;
		if( dirty )
			flags |= 4;
		if( opaque )
			flags |= 8;

		dos.writeByte(flags);


        // writeByte keeps only the low 8 bits, here bits 0 to 7 of left.
        dos.writeByte(left);
        
		// The middle byte packs left bits 8 to 11 into the low nibble and top bits 0 to 3 into the
		// high nibble; left 300 and top 100 give 0x41, then 0x06 follows.
		dos.writeByte(
            (byte)(left >> 8)  & 0xF | 
            (byte)(top & 0xF) << 4 );  
		
        dos.writeByte(
            (byte)(top >> 4) & 0xFF);

        dos.writeByte(width);
        
		dos.writeByte(
            (byte)(width >> 8) & 0xF | 
            (byte)(height & 0xF) << 4 );
		
		dos.writeByte(
            (byte) (height >> 4) & 0xFF );

        dos.writeByte(styleFlags);
        
        if( (styleFlags & 4 )!= 0 )
            writeFont( font, dos );
        if( (styleFlags & 1 )!= 0 )
            fillStyle.write(dos); 
        if( (styleFlags & 2 ) != 0 )
            borderStyle.write(dos);

        // No margin is written as -1, which readFields tests for before reading the nibbles.
        if( margin == null )
            dos.writeByte(-1);
        else
            margin.writeTo(dos);

        //binding has to be last

        writeString(text, dos);

        if( binding == null )
            dos.write(0);
        else{
            dos.write(1);
            writeBinding(binding, dos);
        }
	}



    //takes the styles not set locally from the parent
    void inheritStyles(){
        // Only styles whose local bit is clear are taken, and they are shared as the parent's own
        // objects rather than copied; with no parent nothing changes.
        if( parent != null ){
            if( (styleFlags & 1) == 0 )
                fillStyle = parent.fillStyle;
            if( (styleFlags & 2) == 0 )
                borderStyle = parent.borderStyle;
            if( (styleFlags & 4) == 0 )
                font = parent.font;
        }
    }


    //asks the enclosing frame to focus this component
   public void requestFocus(){

       // The walk starts at this component itself, so a Frame focuses itself. Without a
       // Frame ancestor the request is dropped.
       for(Component c = this; c != null; c = c.parent ){

			if( c instanceof Frame ){
				((Frame ) c).setFocus( this );
				return;
			}
      }

   }

    public boolean isFocused(){
        return focused;
    }

    public void setFocused(boolean focused){
        this.focused = focused;
    }
	
	
	
	public void paintContent(Graphics g){
		
	}
	
	public void paint(Graphics g){

		if( visible && g != null )
            paintContent(g);
	}

    public void paintRegion(int xOffset,int yOffset,int width,int height){
        // The region is clipped to this component, so offset -5 with width 20 becomes offset 0
        // with width 15, and anything past width or height is cut back.
        if( xOffset < 0 ){
            width += xOffset;
            xOffset = 0;
        }
        if( yOffset < 0 ){
            height += yOffset;
            yOffset = 0;
        }

        if( xOffset + width > this.width )
            width = this.width - xOffset;
        if( yOffset + height > this.height )
            height = this.height - yOffset;

        //translate into the coordinates of the top component
        Component p;
        // Offsets are summed up the container chain, and the request is dropped if a component on
        // the way is hidden, since it would not show.
        for( p = this; p.getParentContainer() != null; p = p.getParentContainer() ){

            if( !p.isVisible() )
                return;

            xOffset += p.getLeft();
            yOffset += p.getTop();
        }

        // Only a Frame at the top receives the request, so a component not yet attached under a
        // Frame repaints nothing.
        if( p instanceof Frame )
            ((Frame)p).repaintRegion(xOffset, yOffset, width, height);
    }

    public Point getAbsolutePosition(){
        Point p = new Point(left, top);
        ComponentContainer cc = getParentContainer();

        // Adds each container ancestor's left and top to this component's own, and stops at the
        // first parent that is not a ComponentContainer.
        while( cc != null ){
            p.col += cc.getLeft();
            p.row += cc.getTop();

            cc = cc.getParentContainer();
        }
        return p;
	}

    public void repaint(){
		paintRegion(0, 0, width, height);
	}

    /**
     * apply a repaint request to MIDP canvas repainter and force a flush.
     */
    public void refresh(){
		repaint();
        // Queues the repaint first, then asks the canvas holder to refresh the host so the change
        // is pushed out at once.
        AppState.getCanvasHolder().refreshHost();
	}

	public void paintWithBackground(Graphics g){
        if(g == null )
            return;

		// Only containers get the border colour fill across their full bounds before paint, and
		// that fill happens even when the container is hidden.
		if( this instanceof ComponentContainer ){
            //paint bg
            g.setColor( borderStyle.getRgb() );
            g.fillRect(0, 0, width, height);
        }

        paint( g );
	}


    public void clearFocusChain(){
        // Clears the dirty flag on this component and each container ancestor, and is called by
        // setBounds whenever the bounds change.
        for( Component p = this; p != null; p = p.getParentContainer() )
            p.setDirty( false );
    }


    //specify if the component can have focus
    public boolean isSelectable(){ return true; }





    /**
     * Searches backwards for the last visible selectable component,
     * descending into containers and moving on to preceding siblings and parents.
     * @param forceFirst skip this component itself
     * @param allowsChildren search the children of this container
     * @return the component found
     */
    public Component findLast( boolean forceFirst, boolean allowsChildren ){

        int i;
        Component c;

        // Only the last child that is a container or selectable is explored, and that child's
        // visibility is not checked here; the search then continues inside it.
        if(  this.isVisible() && allowsChildren && this instanceof ComponentContainer ){
            for( i = ((ComponentContainer) this).childCount; i > 0; i--){

                c = ((ComponentContainer) this).children[ i - 1 ];

                //a container or a selectable node continues the search
                if( c instanceof ComponentContainer || c.isSelectable() )
                    return c.findLast(false, true);
            }
        }

        // forceFirst true excludes this component itself, which is how a search that starts from
        // the current focus moves past it.
        if( !forceFirst && this.isVisible() && this.isSelectable() )
            return this;


        ComponentContainer cc = this.getParentContainer();

        // At the root the search wraps around by restarting from the end of the whole tree.
        if( cc == null ){
            //this is the top
            if( !forceFirst && allowsChildren )
                return this;

            return findLast( false, true );
        }


        // Only the siblings before this one are tried, from nearest to farthest, and the parent is
        // then retried with its children excluded.
        int idx = cc.indexOf( this );
        if( idx == -1 ){
            //not found among the siblings, start from the end
            idx = cc.childCount;
        }


        while( true ){
            idx--;

            if(idx < 0 )
                break;

            c = cc.children[idx];

            if( c.isVisible() && (c instanceof ComponentContainer || c.isSelectable()) )
                return c.findLast(false, true);
        }

        //no sibling matched, continue from the parent
        return cc.findLast(false, false);
    }

    public Component findFirst( boolean allowsThis, boolean allowsChild ){
        // Here allowsThis true excludes this component, and the order is this component first,
        // then its children, then following siblings.
        if( !allowsThis && isVisible() && isSelectable() ){
            return this;
        }

        ComponentContainer p;

        if( isVisible() && allowsChild && this instanceof ComponentContainer ){
            p = (ComponentContainer)this;

            if( p.childCount > 0 ){
                // Only the first child is descended into, whether or not it can be selected, and
                // the search continues from there.
                return p.children[0].findFirst(false, true);
            }
        }

        //set destination p to our parent
        p = getParentContainer();
        // At the root the search wraps around to the top of the tree and starts over.
        if( p == null ){
            //this is the top
            if( !allowsThis && allowsChild )
                return this;

            return findFirst(false, true);
        }
        int idx = p.indexOf(this);

        Component c;

        while( true ){
            // Siblings after this one are scanned, and past the last one the parent is asked with
            // itself and its children excluded, which moves on to the parent's next sibling.
            idx++;
            //overflow, go get parents next children
            if( idx >= p.childCount )
                return p.findFirst(true, false);

            c = p.children[idx];

            if( !c.isVisible() )
                continue;

            if( c instanceof ComponentContainer || c.isSelectable() )
                return c.findFirst(false, true);
        }
    }

    /**
     * Same backward walk as findLast, but a WebPage directly under a FocusNavigator returns k, so
     * the search never leaves the page and focus stays where it started.
     */
    public Component findPreviousFrom( Component k, boolean forceFirst, boolean allowsChildren ){
        Component c;

        if( this.isVisible() && allowsChildren && this instanceof ComponentContainer ){
            int len = ((ComponentContainer) this).childCount;
            for( int i = len; i > 0; i--){
               c =((ComponentContainer) this).children[ i - 1 ];
                //a container or a selectable node continues the search
                if( c instanceof ComponentContainer || c.isSelectable() )
                    return c.findPreviousFrom( k, false, true );
            }
        }

        if( !forceFirst && this.isVisible() && this.isSelectable() )
            return this;

        ComponentContainer cc = this.getParentContainer();

        //a page directly inside the navigator ends the search
        if( cc instanceof FocusNavigator && this instanceof WebPage )
            return k;

        if( cc == null ){

            //this is the top
            if( !forceFirst && allowsChildren )
                return this;

            return findPreviousFrom(k, false, true );
        }

        int idx = cc.indexOf( this );

        //step backwards through the children
        while( true ){
            idx--;

            if(idx < 0 )
                break;

            c = cc.children[idx];

            if( c.isVisible() && (c instanceof ComponentContainer || c.isSelectable()) )
                return c.findPreviousFrom(k, false, true);
        }

        //no sibling matched, continue from the parent
        return cc.findPreviousFrom(k,false,false);

    }

    /**
     * Backward walk like findPreviousFrom that accepts only components overlapping k horizontally
     * and returns null at the page boundary instead of k.
     */
    public Component findAbove( Component k, boolean forceFirst, boolean allowsChildren ){
        Component c;

        if( this.isVisible() && allowsChildren && this instanceof ComponentContainer ){
            int len = ((ComponentContainer) this).childCount;
            for( int i = len; i > 0; i--){
               c =((ComponentContainer) this).children[ i - 1 ];
                //a container or a selectable node continues the search
                if( c instanceof ComponentContainer || c.isSelectable() )
                    return c.findAbove( k, false, true );
            }
        }

        //only accept components overlapping k horizontally
        if( !forceFirst && this.isVisible() && this.isSelectable() ){
            // With k at left 10 and width 20 (10 to 30), a candidate at left 25 and width 10 (25
            // to 35) overlaps, since 35 > 10 and 25 < 30; a selectable component that does not
            // overlap falls through to its earlier siblings.
            if( this.getLeft() + this.getWidth()  > k.getLeft() &&
                this.getLeft() < k.getLeft() + k.getWidth() )
                return this;
        }

        ComponentContainer cc = this.getParentContainer();

        //a page directly inside the navigator ends the search
        if( cc instanceof FocusNavigator && this instanceof WebPage )
            return null;

        if( cc == null ){

            //this is the top
            if( !forceFirst && allowsChildren ){
                if( this.getLeft() + this.getWidth()  > k.getLeft() &&
                    this.getLeft() < k.getLeft() + k.getWidth() )
                    return this;
            }

            return findAbove(k, false, true );
        }

        int idx = cc.indexOf( this );

        //step backwards through the children
        while( true ){
            idx--;

            if(idx < 0 )
                break;

            c = cc.children[idx];

            if( c.isVisible() && (c instanceof ComponentContainer || c.isSelectable()) )
                return c.findAbove(k, false, true);
        }

        //no sibling matched, continue from the parent
        return cc.findAbove(k,false,false);

    }




    /**
     * Forward counterpart of findAbove with the same horizontal overlap test, the same meaning of
     * allowsThis as findFirst, and null at the page boundary.
     */
    public Component findBelow( final Component k, boolean allowsThis, boolean allowsChild ){
        Component c;

        //only accept components overlapping k horizontally
        if( !allowsThis && isVisible() && isSelectable() ){
            if( getLeft() + getWidth()  > k.getLeft() &&
                getLeft() < k.getLeft() + k.getWidth() )
                return this;
        }

        if( isVisible() && allowsChild && this instanceof ComponentContainer ){
            int len = ((ComponentContainer) this).childCount;
            for( int i = 0; i < len; i++ ){
                c = ((ComponentContainer) this).children[ i ];
                if( c instanceof ComponentContainer || c.isSelectable() )
                    return c.findBelow(k, false, true);
            }
        }

        ComponentContainer cc = getParentContainer();

        //a page directly inside the navigator ends the search
        if( cc instanceof FocusNavigator && this instanceof WebPage )
            return null;

        if( cc == null ){
            if( !allowsThis && allowsChild ){
               if( getLeft() + getWidth()  > k.getLeft() &&
                getLeft() < k.getLeft() + k.getWidth() )
                return this;
            }

            return findBelow( k,  false, true);
        }



        int len = cc.childCount;
        int idx = cc.indexOf( this );

        while( true ){
            idx++;
            if( idx >= len )
                return cc.findBelow( k, true, false );

            if( !(c = cc.children[idx]).isVisible()  )
                continue;


            if( c instanceof ComponentContainer || c.isSelectable() )
                return c.findBelow(k, false, true);
        }


    }





    /**
     * Forward walk like findFirst, but a WebPage directly under a FocusNavigator returns k instead
     * of moving past the page.
     */
    public Component findNextFrom( Component k, boolean allowsThis, boolean allowsChild ){
        Component c;

        if( !allowsThis && isVisible() && isSelectable() )
            return this;

        if( isVisible() && allowsChild && this instanceof ComponentContainer ){
            int len = ((ComponentContainer) this).childCount;
            for( int i = 0; i < len; i++ ){
                c =( (ComponentContainer) this).children[ i ];
                if( c instanceof ComponentContainer || c.isSelectable() )
                    return c.findNextFrom(k, false, true );
            }
        }

        ComponentContainer cc = getParentContainer();

        //a page directly inside the navigator ends the search
        if( cc instanceof FocusNavigator && this instanceof WebPage )
            return k;

        if( cc == null ){
            if( !allowsThis && allowsChild )
                return this;

            return findNextFrom(k, false, true);
        }


        

        int len = cc.childCount;
        int idx = cc.indexOf( this );

        while( true ){
            idx++;
            if( idx >= len )
                return cc.findNextFrom(k, true, false);

            if( !(c = cc.children[idx]).isVisible()  )
                continue;


            if( c instanceof ComponentContainer || c.isSelectable() )
                return c.findNextFrom(k, false, true);
        }


    }


    protected void dispatchKeyEvent(KeyEvent e){

        if(keyListener != null){
            // Index 501 is pressed, 502 released and 503 repeated; any other index skips the
            // listener but still bubbles to the parent.
            switch(e.getIndex()){
                case 501: keyListener.onKeyPressed(e); break;
               case 502: keyListener.onKeyReleased(e);  break;
              case 503:  keyListener.onKeyRepeated(e); break;
            }
        }

        if( parent != null && !e.isDismissed() )
            parent.dispatchKeyEvent(e);
    }

    protected void dispatchPointerEvent(ItemWrapper e){

        if(pointerListener != null){
            // Index 801 calls onHide and 802 calls onShow; any other index still bubbles up and
            // repaints.
            switch(e.getIndex()){
                case 801: pointerListener.onHide(e); break;
               case 802: pointerListener.onShow(e);  break;
            }
        }

        if( parent != null && !e.isDismissed() )
            parent.dispatchPointerEvent(e);

        // The parent is dispatched before this repaint, so ancestors repaint before this component
        // does.
        repaint();
    }



    public void setBounds(int left, int top, int width, int height)
    {
        // Nothing happens when all four values are unchanged, so repeated layout passes do not
        // clear dirty flags up the chain.
        if(this.left != left || this.top != top || this.width != width || this.height != height)
        {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;

            clearFocusChain();
        }
    }

    /**
     * @return comp size
     */
    public IntPoint computeSize(){
        return new IntPoint(width,  height);
    }

    public void markDirty(){
        dirty = true;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public void setEnabled(boolean b){
        enabled = b;
    }

    public boolean isVisible(){
        return visible;
    }

    public void setVisible(boolean b)
    {
        // Hiding repaints the area in the parent, because paintRegion on this component would stop
        // at its own hidden state; showing repaints this component.
        if(visible == b) {
            return;
        }
        visible = b;
        //when setting to invisible, need to repaint the whole thing
        if( parent != null && !visible ){
            parent.paintRegion(left, top, width, height);
        }else
            repaint();
    }



    public boolean isDirty(){
        return dirty;
    }
    public void setDirty( boolean dirty ){
        this.dirty = dirty;
    }

    public Font getFont()
    {
        return font;
    }

    public void setFont(Font f)
    {
        // null clears the local bit so inheritStyles takes the parent's font; with no parent the
        // old font stays in place.
        if( f == null )
            styleFlags &= ~4;
        else{
            styleFlags |= 4;
            font = f;
        }
        inheritStyles();
        repaint();
    }


    public Color getFillStyle()
    {
        return fillStyle;
    }

    public void setFillStyle(Color c)
    {
        // null clears the local fill bit so inheritStyles can take the parent's fill; with no
        // parent the previous colour stays.
        if( c == null )
            styleFlags &= ~1;
        else{
            styleFlags |= 1;
            fillStyle = c;
        }
        inheritStyles();
        repaint();
    }

    public void setBorderStyle(Color c)
    {

        // null clears the local border bit so inheritStyles can take the parent's border; with no
        // parent the previous colour stays.
        if( c == null )
            styleFlags &= ~2;
        else{
            styleFlags |= 2;
            borderStyle = c;
            
        }


        inheritStyles();
        repaint();
    }



    public int getLeft(){
        return left;
    }

    /**
     * Unlike setSize, this and setTop write the field directly, so they neither go through
     * setBounds nor clear the dirty chain.
     */
    public void setLeft(int left){
        this.left = left;
    }

    public int getTop(){
        return top;
    }

    public void setTop(int top){
        this.top = top;
    }

    public int getWidth(){
        return width;
    }

    public void setWidth(int width){
        // Goes through setSize and setBounds, so a real change clears the dirty flags up the
        // container chain.
        setSize(width, this.height);
    }

    public int getHeight(){
        return height;
    }

    public void setHeight(int height){
        setSize(this.width, height);
    }

    public IntPoint getDimensions(){
        return new IntPoint( width, height );
    }


    public void setSize( int width, int height ) {
        setBounds( left, top, width, height );
    }

    public void applySize(IntPoint point){
        setSize( point.column, point.row );
    }

    public IntPoint getSize(){
        return computeSize();
    }	

    public IntPoint getMaxSize(){
        return new IntPoint( 2048, 2048 );
    }

    public void setParent(Component c){
        parent = c;
    }

    public ComponentContainer getParentContainer(){
        // Event dispatch uses parent directly, but traversal, painting and positioning go through
        // this and stop at a parent that is not a ComponentContainer.
        return( parent instanceof ComponentContainer )? (ComponentContainer)parent : null;
    }

    public void setPointerListener( LayoutListener l){
        pointerListener = l;
    }

     public void setKeyListener( KeyListener l ){
        keyListener = l;
    }

    //creates the margin on demand with a default of 2
    public NibblePair ensureMargin(){
        if( margin == null )
            margin = new NibblePair( 2, 2 );

        return margin;
    }

    public String getText(){
        return text;
    }

    public void setText( String s ){
        text = s;
    }


    /**
     * Only top is tested, against y to y + y2; x and x2 are ignored, so with y 100 and y2 50 a top
     * of 120 is in range and 160 is not.
     */
    public boolean isInRange(int x, int y, int x2, int y2) {
       int top = getTop();

       return top >= y && top <= y + y2;
    }

    //rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generics are erased, so the cast does nothing at run time and the checked exception
        // escapes unchecked; the RuntimeException return type lets callers write throw so the
        // compiler sees the path end.
        throw (T) thrown;
    }

}
