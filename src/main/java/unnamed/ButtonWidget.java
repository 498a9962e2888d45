/*
 * A text item that runs an action when the fire key is pressed: the registered listener if there
 * is one, otherwise its UrlBuilder command, whose URL is opened in the nearest enclosing WebPage.
 * To the parent's serialized data it adds an optional alternate text, text4, and an optional
 * command; readFields also picks a listener when text4 matches one of two fixed values. Its size
 * is computed once and cached from text2, the optional image and the binding's step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ButtonWidget extends TextItem {

  public static final int TYPE_ID6 = registerComponent(new ButtonWidget());
  protected UrlBuilder command;
  protected boolean checked;
  protected String text4;

  protected Listener actionListener;

  public ButtonWidget() {
    this( "" );
  }

  public ButtonWidget( String text ) {
    this( null, text );
  }

  public ButtonWidget( Image image, String text ) {
    super( image, text );
    // Margin low and high of 1 make RowLayout2 size this button from getSize() in both directions.
    ensureMargin().low = 1;
    ensureMargin().high = 1;
    setBorderStyle( new Color( 0xa6a6a6 ) );
  }

  public int getTypeId(){
    return ComponentRegistry.TYPE_1;
  }

  /**
   * text4 overrides the inherited text when non-null; it is also the command string carried by the
   * CommandEvent that fireAction sends.
   */
  public String getDisplayText() {
    return text4 == null ? text : text4;
  }

  public void setText4( String text ) {
    this.text4 = text;
  }

  public void setCommand( UrlBuilder command ) {
    this.command = command;
  }

  public void forwardEvent( WebPage context ) {
    if( command != null ) {
      command.setContext( context );
    }
  }

  public void setActionListener( Listener actionListener ) {
    this.actionListener = actionListener;
  }

  /**
   * Must track writeTo, which appends text4 and then the optional command after the parent's data.
   */
  protected int computeDataSize() {
    return super.computeDataSize()
    + getStringSize( text4 )
    + getActionSize( command )
    ;
  }

  /**
   * Ignored while disabled. On key 8, event 501 checks the button and fires; 502 unchecks it.
   */
  protected void dispatchKeyEvent( KeyEvent event ) {
    if( isEnabled() ) {
      super.dispatchKeyEvent( event );
      if(event.getSize() == Canvas.FIRE) {
        if( event.getIndex() == 501 ) {
          checked = true;
          fireAction();
        } else if( event.getIndex() == 502 ) {
          checked = false;
        }
        repaint();
      }
    }
  }

  /**
   * Example with no binding: text2 30 wide in a 12-high font plus a 10x16 image gives width 30 +
   * 11 + 4 = 45; the taller image sets height to 18, then +2 gives 20. With a binding, the shift
   * binds looser than the addition, so a step of 1 adds (1 + 2) << 1 = 6 to each dimension.
   */
  public IntPoint computeSize() {
    if( cachedSize == null ) {
      int width = 0;
      int height = 0;
      if( text2 != null && text2.length() != 0 ) {
        width += getFont().stringWidth( text2 );
        height = getFont().getHeight();
      }
      if( image != null ) {
        width += image.getWidth() + 1;
        if( image.getHeight() > height ) {
          height = image.getHeight() + 2;
        }
      }
      if( binding != null ) {
        width += binding.getStep() + 2 << 1;
        height += binding.getStep() + 2 << 1;
      } else {
        width += 4;
        height += 2;
      }
      cachedSize = new IntPoint( width, height );
    }
    return cachedSize;
  }

  public void paintContent( Graphics g ) {
    AppState.getBrowserConfig().paint( g, this );
  }

  public boolean isSelectable() {
    boolean result = false;
    // Selectable only when both isEnabled() and selectable hold.
    if( isEnabled() ) {
      result = selectable;
    }
    return result;
  }

  public void readFields( DataInputStream input ) throws IOException {
    super.readFields( input );
    text4 = readString( input );
    // A text4 of RSSC sends actions to the shared ExpandToggleHandler instead of the command.
    if(text4!=null&&"RSSC".equals(text4)) {
      setActionListener(ExpandToggleHandler.getInstance());
    }
    // A card's Back command goes to the browser, which runs it like the menu's "back".
    if("back".equals(text4)) {
      setActionListener(BrowserController.getInstance());
    }
    // A boolean says whether a command follows; an existing UrlBuilder is reused after
    // clearParams, so parameters from an earlier read are not kept.
    if( input.readBoolean() ) {
      if( command == null ) {
        command = new UrlBuilder();
      } else {
        command.clearParams();
      }
      command.readFrom( input );
    }
  }

  public void writeTo( DataOutputStream output ) throws IOException {
    super.writeTo( output );
    writeString( text4, output );
    boolean hasCommand = command != null;
    output.writeBoolean( hasCommand );
    if( hasCommand ) {
      command.writeTo( output );
    }
  }

  /**
   * A set listener takes the action and the command is not used. Otherwise the parent chain is
   * walked up to the first WebPage and the built URL is opened there; with no WebPage ancestor or
   * a blank URL nothing happens. Only a post method, in any case, passes the command's encoded
   * target; other methods pass null. getMethod must not return null here, since toLowerCase is
   * called on it.
   */
  private void fireAction() {
    if( actionListener != null ) {
      actionListener.onEvent( new CommandEvent( this, getDisplayText() ) );
    } else {
      if( command != null ) {
        String url = command.buildUrl();
        Component c = this;
        while( c != null ) {
          c = c.getParentContainer();
          if( c instanceof WebPage ) {
            break;
          }
        }
        if( c == null ){
          return;
        }
        WebPage page = ( WebPage )c;
        if( url != null && url.trim().length() > 0 ){
          String target = null;
          if( "post".equals( command.getMethod().toLowerCase() ) ) {
            target = command.getEncodedTarget();
          }
          Thread.yield();
          page.open( url, target, false );
        }
      }
    }
  }
}
