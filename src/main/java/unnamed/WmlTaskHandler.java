/*
 * Handles WML task tags while a page is parsed, keeping parser state in two static fields shared
 * across instances and pages. onevent records its type in currentEvent, and a setvar inside it
 * writes to the page state through put, putQuery or putHeader, chosen by that type. timer sets the
 * page's reload delay, and do stores a label that a nested prev turns into a back CommandButton. A
 * prev inside an anchor instead replaces the open TextLabel on TagHandler.openElements with a back
 * button that keeps its text. Closing onevent clears the event and pops the top open element.
 */
package unnamed;

public class WmlTaskHandler extends BaseTagHandler {

    public Component startTag(String xmlns, String localname,
    StringPairCache attrSet, WebPage page){

        Component element = null;

        if( "setvar".equals(localname) ){
            if(attrSet != null){

                String name = attrSet.get("name");
                String value = attrSet.get("value");

                ParameterMap params = page.getPageState();

                if( params != null && name != null && value != null){

                    // With no enclosing onevent the pair goes through put; forward events use
                    // putQuery, backward and timer events use putHeader, and any other event type
                    // drops the pair.
                    if( currentEvent == null )
                        params.put(name, value);
                    else if( "oneventforward".equals(currentEvent) )
                        params.putQuery( name, value );
                    else if( "oneventbackward".equals(currentEvent)  )
                        params.putHeader( name, value );
                    else if( "ontimer".equals(currentEvent) )
                        params.putHeader( name, value );
                }

                name = value = null;
            }

        }else if( "timer".equals(localname) ){

            if( attrSet != null ){
                String s= attrSet.get("value");

                if( s != null ){
                    // A non-numeric value is ignored. Values above 1800 are capped, and negative
                    // ones pass unchanged (PageLoader.scheduleReload then sets no timer).
                    try{
                        int i = Integer.parseInt(s);
                        //cap the timer value
                        if( i > 1800 )
                            i = 1800;
                        page.setTimerDelay(i);
                    }catch( NumberFormatException e ){
                    }
                }
                s = null;
            }

        }else if( "onevent".equals(localname) ){

            if( attrSet != null ){
                currentEvent = attrSet.get("type");
            }

        }else if( "prev".equals(localname) ){

            // Acts only when the prev sits inside a "do" or "anchor" tag.
            String tag = page.popTag();

            // The tag is popped so that peekTag shows the element enclosing prev, which decides
            // whether a button is made.
            if( tag != null ){

                String parentTag = page.peekTag();

                if( parentTag != null ){
                    if( "do".equals(parentTag) ){

                        String label = "Back";

                        // The stored do label is used once and then cleared, so a later prev
                        // without its own do label falls back to "Back".
                        if( backLabel != null ){
                            label = backLabel;
                            backLabel = null;
                        }
                        element = new CommandButton(label);
                        ((CommandButton) element).setText4("back");
                        ((CommandButton) element).setActionListener(BrowserController.getInstance());
                        // Pushes back the tag popped above, leaving the tag stack as it was.
                        page.pushTag(tag);
                   }
                   else if( "anchor".equals(parentTag) && !TagHandler.openElements.isEmpty() ){
                        //replace the open label with a back command carrying its label
                        Object open = TagHandler.openElements.peek();

                        // Only a TextLabel on top is replaced, and the new button takes its
                        // getText2 value when that is not null.
                        if( open != null && open instanceof TextLabel ){
                            TagHandler.openElements.pop();
                            CommandButton c = new CommandButton();
                            c.setText4("back");
                            c.setActionListener(BrowserController.getInstance());
                            String s2 = ((TextLabel)open).getText2();
                            if( s2 != null )
                                c.setText2(s2);
                            TagHandler.openElements.push(c);
                        }
                    }
                }
            }

        }else if( "do".equals(localname) ){
            if( attrSet != null ){
                String s = attrSet.get("label");
                // Only a present label is stored, so a do without one keeps any label still
                // pending from before.
                if( s != null )
                    backLabel = s;

                s = null;
            }
        }


        return element;
    }

    public Component text(char[]chars, int start, int length, WebPage page){
        return null;
    }



    public Component endTag(String xmlns, String localname, WebPage page){

        if( "onevent".equals(localname)  ){
            // Clearing the event makes later setvar tags go back to plain put.
            currentEvent = null;

            if( TagHandler.openElements != null && !TagHandler.openElements.isEmpty() )
                return (TextLabel) TagHandler.openElements.pop();


        }

        return null;
    }

    /**
     * Shared by every handler instance and page, so an onevent that never closes affects setvar
     * handling on later pages.
     */
    public static String currentEvent;
    private static String backLabel;


}
