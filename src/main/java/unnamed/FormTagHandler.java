/*
 * Turns form-related markup elements into UI components as a parser reports start tags, text and
 * end tags. startTag builds widgets for input, select, lists and command labels, and pushes a
 * UrlBuilder for each form or go element; fields and postfields inside add request parameters to
 * the innermost builder. Select menus, lists and radios wait on widgetStack until text() fills
 * them in and endTag pops and returns them. The go and postfield branches pop and repush the
 * navigator's tag stack to see the tag beneath. onContext empties both stacks.
 */
package unnamed;

import java.util.Stack;

public class FormTagHandler extends BaseTagHandler {

    /**
     * Holds the select menus, ul/ol lists and radio inputs that are still open. text() and endTag
     * act on whatever is on top, so nesting order matters.
     */
    private final Stack widgetStack = new Stack();
    /**
     * UrlBuilders for open form and go elements, innermost on top. Input and select tags add their
     * parameters to the top builder only when the navigator's language is "html", while postfield
     * adds regardless.
     */
    private final Stack formStack = new Stack();    
    /**
     * Survives across tags, so later radios with the same name share one RadioGroup. It is replaced by
     * whatever group the navigator already holds under a name.
     */
    private RadioGroup radioGroup;
    /**
     * Position in the current select of the next option that text() should title. It is zeroed at
     * each select start tag and advanced once per titled option.
     */
    private int optionIndex;
    

    /** 
     * Receive notification of the start of an element.
     *
     * @param nsUri the namespace URI being declared.
     * @param sName the simple XML name for the element being started.
     * @param sAttrs the element attributes specified in the tag header.
     * @param nav the <code>WebPage</code> instance.
     * @return the <code>Component</code> having been created so far.
     */    
    public Component startTag( String nsUri, String sName, StringPairCache sAttrs, WebPage nav ) {
        // Stays null for tags that only change state (form, go, postfield, option, hidden, radio,
        // select, lists). The caller gets a component only for widgets that are complete at their
        // start tag.
        Component result = null;
        if ( "input".equals( sName )) {
            // Without attributes no input type can be known, so nothing is built.
            if ( sAttrs != null ) {
                String sType = sAttrs.get("type");
                String sValue = sAttrs.get("value"); 
                String sGroup = sAttrs.get("name");
                // An input with no type becomes a text field with empty content. Its width is size
                // times the font's width of 'Z': size="20" gives 20 widths, and a missing or
                // non-numeric size falls back to 10.
                if ( sType == null ) {
                    SearchScreen iText = new SearchScreen( "" );
                    String sMaxlength = sAttrs.get("size");
                    if ( sMaxlength != null ) {
                        int len;
                        try {
                            len = Integer.parseInt(sMaxlength);
                        }
                        catch ( NumberFormatException nfex ) {
                            len = 10;
                        }
                        iText.setWidth( len * iText.getFont().charWidth('Z') );
                    }
                    else {
                        iText.setWidth( 10 * iText.getFont().charWidth('Z') );
                    }
                    // The name attribute becomes the widget text; an empty or missing name leaves
                    // the text unset.
                    if ( sGroup != null && sGroup.length() > 0 ) {
                        iText.setText( sGroup );
                    }                    
                    result = iText;
                }
                else if ( "submit".equals(sType)) {
                    // A submit button gets a fixed caption and a 0x0000ff fill, and the value
                    // attribute, when present, goes to setValue.
                    ButtonWidget button = new ButtonWidget("提交");
                    if ( sValue != null ) {
                        button.setValue(sValue);    
                    }                    
                    button.setFillStyle(new Color(0x0000ff));
                    if ( sGroup != null && sGroup.length() > 0 ) {
                        button.setText( sGroup );
                    }                    
                    // In html mode the button's command is the innermost builder. Outside a form,
                    // or outside html, it gets no command.
                    if ( "html".equals(nav.getLanguage())) {
                        if ( !formStack.isEmpty()) {
                            UrlBuilder urlb = (UrlBuilder) formStack.peek();
                            button.setCommand(urlb);
                        }                        
                    }
                    result = button;                    
                }            
                else if ( "hidden".equals(sType)) {
                    if ( "html".equals(nav.getLanguage())) {
                        if ( !formStack.isEmpty()) {
                            UrlBuilder urlb = (UrlBuilder) formStack.peek();
                            urlb.addParam(sGroup, sValue);
                        }
                    }
                }                
                else if ( "checkbox".equals(sType)) {
                    if ( "html".equals(nav.getLanguage())) {
                        if ( !formStack.isEmpty()) {
                            UrlBuilder urlb = (UrlBuilder) formStack.peek();
                            // Checkbox, text, password, radio and select fields add a placeholder
                            // built from the field name rather than a value. For example, name q
                            // adds parameter q with value "$(q)".
                            urlb.addParam(sGroup, "$(" + sGroup + ')');
                        }                        
                    }
                    // The value attribute serves as both caption and hint, and defaults to empty.
                    String sHint = "";
                    if ( sValue != null ) {
                        sHint = sValue;                    
                    }
                    String sChecked = sAttrs.get("checked");                  
                    CheckItem checkBox = new CheckItem( sHint );
                    checkBox.setHint( sHint );
                    checkBox.setFillStyle( new Color(0x0000ff) );
                    if ( sGroup != null && sGroup.length() > 0 ) {
                        checkBox.setText(sGroup);
                    }
                    // Any checked attribute, whatever its value, marks the box. Radios instead
                    // require the value "checked".
                    if ( sChecked != null ) {
                        checkBox.setChecked(true);
                    }
                    result = checkBox;
                }
                else if ( "text".equals(sType)) {
                    if ( "html".equals(nav.getLanguage())) {
                        if ( !formStack.isEmpty()) {
                            UrlBuilder urlb = (UrlBuilder) formStack.peek();
                            urlb.addParam(sGroup, "$(" + sGroup + ')');
                        }                        
                    }
                    // Unlike the untyped input, a text field starts with the value attribute as
                    // its content.
                    if ( sValue == null ) {
                        sValue = "";
                    }
                    SearchScreen iText = new SearchScreen(sValue);
                    String sMaxlength = sAttrs.get("size");
                    if ( sMaxlength != null ) {
                        int len;
                        try {
                            len = Integer.parseInt(sMaxlength);
                        }
                        catch ( NumberFormatException nfex ) {
                            len = 10;
                        }
                        iText.setWidth( len * iText.getFont().charWidth('Z') );                    
                    }
                    else {
                        iText.setWidth( 10 * iText.getFont().charWidth('Z') );
                    }
                    if ( sGroup != null && sGroup.length() > 0 ) {
                        iText.setText( sGroup );
                        // The same placeholder is also registered on the navigator itself under
                        // the field name.
                        nav.setParameter( sGroup, "$(" + sGroup + ')' );
                    }
                    result = iText;
                }
                else if ( "radio".equals(sType)) {
                        // From here sName holds the name attribute, not the element name. The
                        // branch is already chosen, so the dispatch is unaffected.
                        sName = sAttrs.get("name");
                        String sRadioValue = sAttrs.get("value");
                        String sChecked = sAttrs.get("checked");
                        String sId = sAttrs.get("id");
                        if ( "html".equals(nav.getLanguage())) {
                            if ( !formStack.isEmpty()) {
                                UrlBuilder urlb = (UrlBuilder) formStack.peek();
                                urlb.addParam(sGroup, "$(" + sGroup + ')');
                            }                        
                        }
                        // A name the navigator holds no group for starts a new group.
                        if ( radioGroup == null || nav.getGroup( sName ) == null ) {
                            radioGroup = new RadioGroup();
                            radioGroup.name = sName;                            
                        }
                        // reuse a group the navigator already knows under this name
                        RadioGroup group = nav.getGroup( sName );
                        // Trace: the first radio named size finds no group in nav, so a new group
                        // is made above and registered by addGroup here. The next size radio finds
                        // that group through getGroup and adopts it.
                        if ( group == null ) {
                            group = radioGroup;
                            nav.addGroup( group );
                        }
                        else {
                            radioGroup = group;
                            group = radioGroup;
                        }
                        
                        // The radio is not returned here. It waits on widgetStack so that
                        // following text can become its label, and endTag for input returns it.
                        CheckItem radio = new CheckItem();
                        radio.setHint(sRadioValue);    
                        if ( sId != null ) {
                            radio.setText(sId);
                        }
                        else {
                            radio.setText(sName);
                        }
                        widgetStack.push(radio);
                        radio.setGroup(group);
                        // The checked value is compared case-insensitively, so CHECKED also
                        // selects the radio. A checked attribute with any other value, including
                        // an empty one, leaves it unselected.
                        if ( sChecked != null && "checked".equals(sChecked.toLowerCase()) ) {
                            group.select(radio);
                        }                        
                }
                else if ( "password".equals(sType)) {
                    // A password field starts empty whatever its value attribute holds.
                    SearchScreen iText = new SearchScreen("");
                    String sMaxlength = sAttrs.get("size");
                    if ( "html".equals(nav.getLanguage())) {
                        if ( !formStack.isEmpty()) {
                            UrlBuilder urlb = (UrlBuilder) formStack.peek();
                            urlb.addParam(sGroup, "$(" + sGroup + ')');
                        }                        
                    }
                    if ( sMaxlength != null ) {
                        int len;
                        try {
                            len = Integer.parseInt(sMaxlength);
                        }
                        catch ( NumberFormatException nfex ) {
                            len = 10;
                        }
                        iText.setWidth( len * iText.getFont().charWidth('Z') );
                    }
                    else {
                        iText.setWidth( 10 * iText.getFont().charWidth('Z') );
                    }
                    if ( sGroup != null && sGroup.length() > 0 ) {
                        iText.setText( sGroup );
                    }
                    iText.setAlignment( 1 );
                    result = iText;
                }
                else if ( "button".equals(sType)) {
                    String sCaption = sAttrs.get("value");
                    // An empty or missing value gives the button a fixed default caption. The name
                    // goes to the widget text, and no form parameter is added.
                    if ( sCaption == null || sCaption.length() == 0 ) {
                        sCaption = "按钮";
                    }
                    ButtonWidget button = new ButtonWidget(sCaption);
                    if ( sGroup != null && sGroup.length() > 0 ) {
                        button.setText(sGroup);
                    }
                    result = button;
                }
            }
        }
        else if ( "select".equals(sName) ) {
            if ( sAttrs != null ) {
                String sOption = sAttrs.get("name");
                // Each select restarts option numbering, so text() titles this menu's options from
                // index 0.
                optionIndex = 0;
                if ( "html".equals(nav.getLanguage())) {
                    if ( !formStack.isEmpty()) {
                        UrlBuilder urlb = (UrlBuilder) formStack.peek();
                        urlb.addParam(sOption, "$(" + sOption + ')');
                    }                        
                }
                // The menu is pushed, not returned. Option tags fill it, and endTag for select
                // pops and returns it.
                MenuWidget menu = new MenuWidget();
                if ( sOption != null && sOption.length() > 0 ) {
                    menu.setText( sOption );
                    nav.setParameter(sOption, "$(" + sOption + ')');
                }
                widgetStack.push(menu);
            }
        }
        else if ("ul".equals(sName) || "ol".equals(sName)) {
            // A list is pushed even when the tag has no attributes. li text adds labels to it, and
            // its end tag pops it.
            ItemList itemList = new ItemList();
            if ( sAttrs != null ) {
                String sLabel = sAttrs.get("name");
                if ( sLabel != null && sLabel.length() > 0 ) {
                    itemList.setText(sLabel);
                }
            }
            widgetStack.push(itemList);
        }
        else if ( "form".equals(sName) ) {
            if ( sAttrs != null ) {
                // The method defaults to get when missing or empty. The enctype is stored as the
                // builder's default value and the action as its base URL.
                String sMethod = sAttrs.get("method");
                String sAction = sAttrs.get("action");                
                if ( sMethod == null || sMethod.length() == 0 ) {
                    sMethod = "get";
                }
                String sEnctype = sAttrs.get("enctype");
                String sLabel = sAttrs.get("name");
                UrlBuilder urlb = new UrlBuilder();
                urlb.setLabel(sLabel);
                urlb.setMethod(sMethod);
                urlb.setDefaultValue(sEnctype);
                urlb.setBaseUrl(sAction);
                urlb.setContext(nav);
                formStack.push(urlb);
            }                
        }
        
        else if ( "go".equals(sName) ) {
            // The navigator's top tag is popped so that peekTag reveals the tag beneath. "go" is
            // pushed back on both exit paths to restore the stack.
            nav.popTag();
            String sTag = nav.peekTag();
            // Inside an onevent, a go whose href is non-blank and differs from the page title only
            // redirects the navigator's base URL, and no builder is pushed for it.
            if ( sTag != null && "onevent".equals(sTag)) {                
                String sAction = sAttrs.get("href"); 
                if ( sAction != null && sAction.trim().length() != 0 ) {
                    String sTitle = nav.getTitle();
                    if ( !sAction.equals(sTitle) ) {
                        nav.setBaseUrl(sAction);
                        nav.pushTag( "go" );
                        return null;
                    }                    
                }
            }
            // Otherwise the go becomes a builder like a form's. Postfield tags fill it, and endTag
            // attaches it to a link.
            if ( sAttrs != null ) {
                String sAction = sAttrs.get("href");
                String sCharset = sAttrs.get("accept-charset");
                String sMethod = sAttrs.get("method");
                if ( sMethod == null || sMethod.length() == 0 ) {
                    sMethod = "get";
                }
 
                UrlBuilder urlb = new UrlBuilder();
                urlb.setBaseUrl(sAction);
                urlb.setMethod(sMethod);
                // The accept-charset value is passed to setCharset.
                urlb.setCharset(sCharset);
                urlb.setContext(nav);
                formStack.push(urlb);
                 
            }        
            nav.pushTag( "go" );
        }        
        else if ( "postfield".equals(sName) ) {
            // Same pop, peek and repush of the navigator's tag stack as for go, ending with
            // postfield on top.
            nav.popTag();
            String sTag = nav.peekTag();
            // A postfield is added only while the open tag reads "go", and only to the innermost
            // builder.
            if ( sTag != null && "go".equals(sTag)) {    
                if ( !formStack.isEmpty() ) {
                    UrlBuilder urlb = (UrlBuilder) formStack.peek();
                    if ( sAttrs != null ) {
                        String sName1 = sAttrs.get("name");
                        String sValue1 = sAttrs.get("value");
                        urlb.addParam(sName1, sValue1);
                    }                    
                }
            }
            nav.pushTag("postfield");
        }
        else if ( "option".equals(sName) ) {
            // sValue1 becomes null if the option has attributes but no value.
            String sValue1 = "";
            if ( sAttrs != null ) {
                sValue1 = sAttrs.get("value");
            }
            // Options whose top widget is not a MenuWidget are ignored. Each option adds an
            // untitled Entry whose URL is the value, and text() later titles it by position.
            if ( widgetStack != null && !widgetStack.isEmpty() ) {
                Component item = (Component) widgetStack.peek();                            
                if ( item instanceof MenuWidget ) {
                    MenuWidget menu = (MenuWidget) item;
                    Entry entry = new Entry("");
                    entry.setUrl(sValue1);
                    menu.addOption(entry);
                }
            }
        }
        else if ( "commandlabel".equals(sName) ) {
            if ( sAttrs != null ) {
                String sValue = sAttrs.get("value");                    
                String sLabel = sAttrs.get("label");
                String sCommand = sAttrs.get("command");
                if ( sLabel != null && sCommand != null ) {
                    // A command label is built only when both label and command are present. The
                    // value is trimmed, and a blank value is not set as the parameter.
                    CommandButton visitor = new CommandButton(sLabel);
                    visitor.setText4(sCommand);
                    if ( sValue != null ) {
                        sValue = sValue.trim();
                        if ( sValue.length() > 0 ) {
                            visitor.setParam(sValue);
                        }
                    }
                    result = visitor;                    
                }
                else {
                    sLabel = null;
                    sCommand = null;
                }
            }            
        }   
        
        return result;
    }

    /** 
     * Receive notification of character data inside an element.
     *
     * @param chars the characters.
     * @param start the start position in the array.
     * @param length the number of characters to use.
     * @param nav the <code>WebPage</code> instance.
     * @return the <code>Component</code> having been created so far.
     */         
    public Component text( char[] chars, int start, int length, WebPage nav ) {
        // Always returns null; text only updates widgets already on widgetStack.
        Component result = null;
        // The navigator's open tag is taken as the name of the element the text belongs to.
        String sElement = nav.peekTag();
        String sData = new String( chars, start, length );
        if ( sElement != null ) {
            if ("option".equals(sElement) || "li".equals(sElement)) {
                if ( widgetStack != null && !widgetStack.isEmpty() ) {
                    Component item = (Component) widgetStack.peek();                            
                    // A chunk with no option left to title, such as text after a tag inside an
                    // option, is dropped.
                    if ( item instanceof MenuWidget && optionIndex < ((MenuWidget) item).items.getItemCount() ) {
                        // Trace for a select with options Red and Blue: the first option start
                        // adds entry 0, "Red" titles it and moves optionIndex to 1. The second
                        // option then adds entry 1, and "Blue" titles it.
                        MenuWidget menu = (MenuWidget) item;
                        Entry aEntry = menu.getOptions()[optionIndex];
                        aEntry.setTitle( sData );
                        menu.insertOption(aEntry, optionIndex);
                        optionIndex++;
                    }
                    else if ( item instanceof ItemList ) {
                        // Each chunk adds a new label. Text inside an option also reaches a list
                        // if a list is on top.
                        ItemList list = (ItemList) item;
                        list.addLabel( sData ); 
                    }
                }
            }        
            else if ("input".equals(sElement)) {
                // Only radios are pushed as CheckItems, so text inside an input labels the pending
                // radio. Checkboxes are returned at once and are never labelled here.
                if ( widgetStack != null && !widgetStack.isEmpty() ) {
                    Component item = (Component) widgetStack.peek();                            
                    if ( item instanceof CheckItem ) {
                        ((CheckItem)item).setLabel(sData);    
                    }
                }    
            }
        }
        return result;
    }
    
    /** 
     * Receive notification of the end of an element.
     *
     * @param nsUri the namespace URI being declared.
     * @param sName the simple XML name for the element being ended.
     * @param nav the <code>WebPage</code> instance.
     * @return the <code>Component</code> having been created so far.
     */    
    public Component endTag( String nsUri, String sName, WebPage nav ) {
        Component result = null;
        // Ending a select or list pops the top widget, whatever it is, and returns it to the
        // caller. A MenuWidget is marked dirty before being returned.
        if ( "select".equals(sName) || "ol".equals(sName) || "ul".equals(sName) ) {
            if ( !widgetStack.isEmpty() ) {
                result = (Component) widgetStack.pop();
                if ( result instanceof MenuWidget ) {
                    MenuWidget menu = (MenuWidget) result;
                    menu.markDirty();
                }
            }
        }
        else if ( "go".equals(sName) ) {
            // The go's builder becomes the action of the TextLabel on top of
            // TagHandler.openElements. With no element open, the builder is dropped.
            if ( !formStack.isEmpty() ) {
                UrlBuilder urlb = (UrlBuilder) formStack.pop();
                TextLabel aLink = null;
                // During an event a new TextLabel is created, and it stays on openElements after this
                // call.
                if ( WmlTaskHandler.currentEvent != null ) {
                    aLink = new TextLabel( "连接进入" );  
                    TagHandler.openElements.push(aLink);    
                }
                TextLabel currentItem = null;
                if ( !TagHandler.openElements.isEmpty() ) {
                    // The top of openElements is cast to TextLabel.
                    currentItem = (TextLabel) TagHandler.openElements.peek();    
                }                
                if ( currentItem != null ) {
                    currentItem.setAction(urlb);
                }
            }
        }
        else if ( "form".equals(sName) ) {
            if ( !formStack.isEmpty() ) {
                // A submit button built inside the form keeps its own reference to the builder, so
                // popping here only stops later fields from adding to it.
                formStack.pop();
            }
        }
        else if ("input".equals(sName)) {
            // Only a pending radio is popped and returned; an enclosing list or menu stays open.
            if ( widgetStack != null && !widgetStack.isEmpty() && widgetStack.peek() instanceof CheckItem ) {
                Component item = (Component) widgetStack.pop();                            
                if ( item instanceof CheckItem ) {
                    result = item;
                }
            }                
        }
        return result;
    }

    /** 
     * Function to reset all variables to be of their original state.
     *
     * @param nav the <code>WebPage</code> instance.
     */         
    public void onContext( WebPage nav ) {
        // Only the two stacks are emptied. radioGroup keeps its value, and optionIndex is zeroed
        // by the next select start tag.
        if ( widgetStack != null ) {
            widgetStack.removeAllElements();
        }
        if ( formStack != null ) {
            formStack.removeAllElements();
        }
    }
}
