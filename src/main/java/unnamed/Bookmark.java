/*
 * Holds one bookmark's name, title, mode, level, time and categories, and writes it to a binary
 * stream, reads it back, or writes it as an XML element. Categories are kept twice: as Category
 * objects in items, and as the categoryIds array that rebuildCategoryIds derives from items after
 * each add, remove or clear. readFrom fills only categoryIds, so on a new bookmark that was just
 * read, getCategoryIds returns the stored ids while writeTo and writeXml, which walk items, see no
 * categories until some are added.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.Enumeration;
import java.util.Vector;

public class Bookmark {

  private String name;
  private String title;
  /**
   * Mode 1 is the default; writeXml turns modes 1, 3 and 2 into A, M and D, and leaves the s
   * attribute empty for any other value.
   */
  private int mode = 1;
  private int level = 0;
  /**
   * Set only through setTime and written only by writeXml; the binary form leaves it out.
   */
  private long time;
  // categories this bookmark belongs to
  private Vector items = new Vector();

  private String[] categoryIds;

  public Bookmark() {
  }

  public String getName() {
    return name;
  }

  public void setName( String name ) {
    this.name = name;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle( String title ) {
    this.title = title;
  }

  public int getLevel(){
    return level;
  }
  public void setLevel(int level){
    this.level = level;
  }
  public void setTime( long time ) {
    this.time = time;
  }
  public void setMode( int mode ) {
    this.mode = mode;
  }
  public int getMode(  ) {
    return mode;
  }

  public String[] getCategoryIds() {
    // With no categories, returns the ids left by readFrom, which may be null. Otherwise the
    // ids are rebuilt from the categories.
    if( items.isEmpty() ) {
      return categoryIds;
    }
    rebuildCategoryIds();
    return categoryIds;
  }

  public void addItem( Category category ) {
    // A null category, or one already in items by equals, is ignored, so addItem never stores a
    // category twice.
    if(category != null && !items.contains(category)){
      items.addElement(category);
      rebuildCategoryIds();
    }
  }

  public void removeItem( Category category ) {
    if(category != null && items.contains(category)){
      items.removeElement( category );
      rebuildCategoryIds();
      }
  }

  public void clearItems() {
    if(items != null){
      items.removeAllElements();
      rebuildCategoryIds();
    }
  }

  /**
   * Makes a new array of items.size() ids in items order; with no categories it is a zero-length
   * array, not null, so getCategoryIds after clearItems returns an empty array.
   */
  private void rebuildCategoryIds() {
    int len = items.size();
    categoryIds = new String[len];
    if(len > 0) {
      for(int i = 0; i < len ; i++) {
        Category cat = (Category)items.elementAt(i);
        categoryIds[i] = cat.getId();
    }
    }
  }

  /**
   * Order is name, title, mode, level, category count, then one id per category; readFrom reads
   * them back in the same order.
   */
  public void writeTo( DataOutputStream output ) throws IOException {

    IoUtil.writeNullableString( output, name );
    IoUtil.writeNullableString( output, title );
    output.writeInt( mode );
    output.writeInt(level);
    int cnt = items.size();
    output.writeInt( cnt );
    if( cnt> 0 ) {
      for (int i=0; i< cnt; i++){
        IoUtil.writeNullableString(output,((Category)items.elementAt(i)).getId());
       }
    }
  }

  public void readFrom( DataInputStream input ) throws IOException {

    name = IoUtil.readNullableString( input );
    title = IoUtil.readNullableString( input );
    mode = input.readInt();
    level = input.readInt();
    int cnt = input.readInt();
    // Ids are read only as strings into categoryIds; items stays empty. A count of zero leaves the
    // previous categoryIds unchanged.
    if( cnt > 0 ) {
      categoryIds = new String[ cnt ];
      for( int i = 0; i < cnt; i++ ) {
       categoryIds[i] = IoUtil.readNullableString( input );
      }
    }
  }

  public void writeXml( final Writer out ) throws IOException {
    out.write( "<b s=\"" );
    switch( mode ) {
      case 1:
        out.write( "A" );
        break;
      case 3:
        out.write( "M" );
        break;
      case 2:
        out.write( "D" );
        break;
    }
    out.write( "\">" );
    // Title and name are written without escaping; a null one appears as the text null.
    out.write( "<u><![CDATA["+title+"]]></u>" );
    out.write( "<c>" );
    StringBuffer sb = new StringBuffer(  );
    // Ids are joined with commas and the trailing comma is cut, so ids a and b give a,b; no
    // categories give an empty c element.
    for(Enumeration en = items.elements(); en.hasMoreElements(); ) {
      sb.append( ( (Category)en.nextElement()).getId() ).append( ',' );
    }
    if(sb.length() != 0){
      sb.deleteCharAt( sb.length() -1 );
    }
    out.write( sb.toString() );
    out.write( "</c>" );
    out.write("<n>"+name+"</n>");
    out.write("<t>"+time+"</t>");
    out.write("<s>"+level+"</s>");
    out.write( "</b>" );
  }
}
