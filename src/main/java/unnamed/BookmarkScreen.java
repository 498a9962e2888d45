/*
 * Shows a single bookmark screen with two list views, one of categories and one of the bookmarks
 * in one category, and turns menu choices, key presses and dialog answers into changes made
 * through BookmarkManager. The field mode records which view is on screen, and onEvent uses it to
 * route plain actions to handleAction (category view) or handleCommand (bookmark view). Create and
 * edit requests open reused LCDUI forms, and commandAction applies or cancels them. Before each
 * form or confirmation is shown, the current display is pushed on ScreenStack, and it is popped
 * when the user finishes. currentType carries the name of the category being worked on from the
 * list views through to those later handlers.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import net.fensator.gorilla.Main;

/**
 * Only one instance exists, reached through getInstance; it listens both to its own widgets and to
 * the LCDUI forms it builds.
 */
public class BookmarkScreen extends BaseScreen implements CommandListener{

	/**
	 * onEvent sends plain actions to handleAction when this is 9 and to handleCommand when it is
	 * 1; with any other value those actions do nothing.
	 */
	private int mode; // 1: bookmarks of one category, 9: category overview
	/**
	 * Set by showClassificationForm, where 0 means create and 1 means rename; commandAction reads
	 * it when the classification form's OK or Cancel arrives.
	 */
	private int dialogType; 
	/**
	 * showBookmarkForm sets this: initSoftKeys passes 0, openCreateBookmark passes 1 and
	 * showEditBookmark passes 2; commandAction branches on it for the add form.
	 */
	private int formType; // 0 form to create a bookmark, 1 for the menu to create a bookmark, 2 for edit bookmarks.
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static BookmarkScreen instance;
	/**
	 * Holds the visible entries in display order; moveType walks its child indices to move focus
	 * after a reorder.
	 */
	private ContentView list;
	private Image publicIcon;
	private Image privateIcon;
	/**
	 * True only while moveType redraws the category view, so that showCategories skips its own
	 * revalidate.
	 */
	private boolean refreshing;
	
	/**
	 * Built on first use by showBookmarkForm and reused for create, save and edit, with its fields
	 * refilled each time.
	 */
	private Form addForm;
	private Form classificationForm;

	private TextField classificationField;
	private TextField nameField;
	private TextField addressField;
	private ChoiceGroup categoryChoice;
	
	/**
	 * Shared by both forms; commandAction tells them apart by the source Displayable and matches
	 * the labels "OK" and "Cancel".
	 */
	private Command okCommand;
	private Command cancelCommand;
	
	/**
	 * Reused for the delete and clear confirmations; the id set on it picks the branch in onEvent
	 * that handles the answer.
	 */
	private Dialog confirmDialog=new Dialog();
	private Dialog tipsDialog=new Dialog();
	
	/**
	 * editName and editAddress hold the bookmark being edited; in the edit branch of
	 * commandAction, editAddress finds the original record and shows whether the address changed.
	 */
	private String editName;
	private String editAddress;
	private int editSharing;
	/**
	 * Name of the category being worked on, or Config.collectionTitle when the action concerns the
	 * bookmarks listed directly in the overview.
	 */
	private String currentType;
	
	private ChoiceGroup sharingChoice;
	/**
	 * The selected index becomes the bookmark level: 0 shows publicIcon in the lists and 1 shows
	 * privateIcon.
	 */
	private String[] sharingOptions={"Public","Private "};
	
	/**
	 * Has one flag per name from store.getFolderNames, in the same order as the category choice;
	 * commandAction sizes its flag arrays from its length.
	 */
	private boolean categorySelected[];
	
	private final BookmarkManager store = BookmarkManager.getInstance();
	
	/**
	 * Creates the screen lazily, so the constructor runs, and the icons load, on the first call.
	 */
	public static BookmarkScreen getInstance() {
		if (instance==null) {
			instance=new BookmarkScreen();
		}
		return instance;
	}
	
	/**
	 * Loads both icons once here so that every later list redraw can reuse them.
	 */
	private BookmarkScreen(){
		super();	
		this.setTitle("BookmarkWindow");
		this.loadIcons();
	}
	
	/**
	 * Wraps the list in a page widget with the same border and 2-unit margins, then installs the
	 * page as the screen content.
	 */
	public void initContent() {
		contentArea=new PageWidget();
		contentArea.setBorderStyle(new Color(ColorTable.getDefaultColor(6)));
		contentArea.ensureMargin().high=2;
		contentArea.ensureMargin().low=2;
		list=new ContentView(new FlowLayout());
		list.setBorderStyle(new Color(ColorTable.getDefaultColor(6)));
		list.ensureMargin().high=2;
		list.ensureMargin().low=2;
		contentArea.add(list);
		this.setContent(contentArea);
	}
	
	/**
	 * Loads each icon only while its field is null, so repeated calls do not reload the images.
	 */
	private void loadIcons() {
		if (publicIcon==null) {
			publicIcon=ImageLoader.createFromPath("/appicon/public.png");
		}
		if (privateIcon==null) {
			privateIcon=ImageLoader.createFromPath("/appicon/private.png");
		}
	}
	
	public void initMenu() {
	}
	
	public void handleEvent(WebPage page) {
	}
	
	public void setEditName(String name) {
		editName=name;
	}
	
	public void setEditAddress(String address) {
		editAddress=address;
	}
	

	/**
	 * menuDialog must already exist; initTitle creates it, so every view builder calls initTitle
	 * before adding items.
	 */
	public void addMenuItem(String title,String action) {
	    MenuItem item=new MenuItem(title);
	    item.setListener(this);
	    item.setCommand(action);
	    this.menuDialog.add(item);
	}
	
	/**
	 * Empties the list and swaps in a fresh menu folder, so entries and menu items from the
	 * previous view do not pile up.
	 */
	public void initTitle() {
		list.removeAll();
		menuDialog=null;
		menuDialog=new Folder("BookmarkWindow");
	}

	/**
	 * Displays the bookmarks of one category.
	 * @param data Bookmarks to be displayed
	 */
	void showBookmarks(Bookmark []data) {
		// The mode must be set before any event arrives so that onEvent routes menu actions to
		// handleCommand.
		mode=1;
		initTitle();
		commandBar.getRightCommand().setText2("Back");
		commandBar.getMenu().setText2("Menu");
		commandBar.getMenu().setText("Menu");
		commandBar.refresh();
		setTitle(Config.collectionManagementTitle);
		// A non-empty category offers edit, remove and new; an empty one lists "New" first and
		// shows a non-selectable placeholder instead of entries.
		if (data!=null && data.length>0) {
			addMenuItem(Config.editorTitle, "edit_bookmark");
			addMenuItem("Remove", "del_bookmark");
			addMenuItem("New", "create_bookmark");
			
		    TextLabel tl;
			LineBreak separator=LineBreak.getInstance();
			int l=data.length;
			String title,caption;
			int flag;
			if (l>0) {
				for (int i=0;i<l;i++) {
					Bookmark rec=data[i];
					title=rec.getName();
					caption=rec.getTitle();
					// Level 0 gets the public icon, level 1 the private one, and any other level
					// gets no icon.
					flag=rec.getLevel();
					tl=new TextLabel(title);
					// The bookmark title holds its address (saveNewBookmark sets it that way), and
					// handlers later pass this href to store.findEntry.
					tl.setHref(caption);
					if (flag==0) {
						tl.setImage(publicIcon);
					} else if (flag==1) {
						tl.setImage(privateIcon);
					}

					// The shared line break follows every entry, so list children alternate
					// between entry and line break.
					list.add(tl);
					list.add(separator);
					// Only the first entry takes focus, so a freshly shown list always starts at
					// its top.
					if (i==0) {
						setFocus(tl);
					}
				}
				tl=null;title=null;caption=null;
			}
		} else {
			addMenuItem("New", "create_bookmark");
			addMenuItem(Config.editorTitle, "edit_bookmark");
			addMenuItem("Remove", "del_bookmark");
			TextItem ti;
			ti=new TextItem(Config.airContentTitle);
			ti.setSelectable(false);
			list.add(ti);
		}

		revalidate();
	}
	

	/**
	 * Builds the category overview: a "New" submenu and the category actions, one item per
	 * ordinary category, an optional rule, and then the bookmarks of the collection category shown
	 * directly.
	 */
	public void showCategories(Category[] data) {
		// Switches routing to handleAction before the menu and items are built.
		mode=9;
		initTitle();
		MenuItem item;
		commandBar.getRightCommand().setText2("Back  ");
		commandBar.getMenu().setText2("Menu");
		commandBar.getMenu().setText("Menu");
		commandBar.refresh();
		list.removeAll();
		setTitle(Config.collectionTitle);
		
		// The submenu groups the two create actions; handleAction receives them both as
		// create_type and create_bookmark.
		Folder newFolder=new Folder("New");
		newFolder.setListener(this);
		item=new MenuItem("New classification");
		item.setListener(this);
		item.setCommand("create_type");
		newFolder.add(item);
		item=new MenuItem("New bookmark");
		item.setListener(this);
		item.setCommand("create_bookmark");
		newFolder.add(item);
		menuDialog.add(newFolder); 
		addMenuItem(Config.editorTitle, "edit_type");
		addMenuItem("Remove", "del_type");
		addMenuItem("Move Up", "moveup_type");
		addMenuItem("Down", "movedown_type");		
		// number the menu entries
		MenuLoader.numberItems(menuDialog);
		Image iconImage=null;
		// If the image cannot be loaded the icon stays null and the category items are still
		// added.
		try {
			iconImage = Image.createImage("/appicon/bookdir.png");
		} catch (IOException e) {
		}
		if (data!=null && data.length>=1) {
		   TextItem ti;
			LineBreak separator=LineBreak.getInstance();
			Category rec=null;
			int e;
			int l=data.length;
			String name,id,caption;
			int flag;
			Category bookmarksParent=null;
			for (int i=0;i<l;i++) {
				rec=data[i];
				name=rec.getName();
				// the collection category is not listed itself; its bookmarks follow the other categories
				if (Config.collectionTitle.equals(name)) {
					// The collection category is held back and its bookmarks are drawn after the
					// rule; if several entries match, the last one wins.
					bookmarksParent=data[i];
				} else {
					id=rec.getId();
					ti=new TextItem(iconImage,name);
					// The item text holds the category id; openCategory reads it back with getText
					// and passes it to store.getFolder.
					ti.setText(id);
					list.add(ti);
					list.add(separator);
					// If the first category is the collection one, no category gets focus here;
					// the bookmark loop below then focuses its first bookmark, because the focused
					// component is not a TextItem.
					if (i==0) {
						setFocus(ti);
					}
					ti=null;name=null;id=null;
				}
			}
			// The rule appears when at least one ordinary category is listed: l=1 holding only the
			// collection category draws none, while l=1 holding an ordinary one, or any l>1, draws
			// it.
			if ((l>1)||(l==1 && bookmarksParent==null)) {
				HorizontalRule rule = new HorizontalRule();
				list.add(rule);
			}			
			if (bookmarksParent!=null) {
				Bookmark[] collections=bookmarksParent.getItems();
				l=0;
				// The assignment inside the condition sets l to the bookmark count, and it stays 0
				// when the array is null.
				if (collections!=null &&(l=collections.length)>0) {
					for (e=0;e<l;e++) {
						name=collections[e].getName();
						caption=collections[e].getTitle();
						flag=collections[e].getLevel();
						TextLabel tl=new TextLabel(name);
						tl.setHref(caption);
						if (flag==0) {
							tl.setImage(publicIcon);
						} else if (flag==1) {
							tl.setImage(privateIcon);
						}
						list.add(tl);
						list.add(separator);
						if (e==0 && !(getFocusedComponent() instanceof TextItem)) {
							setFocus(tl);	
						}
					}
					name=null;caption=null;collections=null;
				}else if (data.length==1){
		       	    ti=new TextItem(Config.airContentTitle);
		       	    ti.setSelectable(false);
		       	    list.add(ti);
				}
			}
		} else {
	       	    TextItem ti=new TextItem(Config.airContentTitle);
	       	    ti.setSelectable(false);
	       	    list.add(ti);
		}
		
		// While moveType redraws, revalidate is skipped here.
		if (!refreshing)
		revalidate();
	}
	

	/**
	 * Clear all favorites in a category.
	 * @param name Name of category
	 */	
	void clearCategory(String name) {
	    // Takes a copy of the items before clearItems, so each former member can still be
	    // unlinked; a bookmark left with no category is passed to markRemoved, and one still in
	    // other categories is set to mode 3 with a new timestamp.
	    if (name!=null) {
	    	Category category=store.getFolderByName(name);
	    	Bookmark[] items=category.getItems();
	    	category.clearItems();
	    	if (items!=null && items.length>0) {
	    		for (int i=0;i<items.length;i++) {
	    			Bookmark rec=items[i];
	    			rec.removeItem(category);
	    			if (rec.getCategoryIds()==null || rec.getCategoryIds().length==0) {
	    				store.markRemoved(rec);
	    			} else {
			    		rec.setMode(3);
			    		rec.setTime(System.currentTimeMillis());
	    			}
	    		}
	    	}
	    	store.getFolderByName(name).clearItems();
	    }
	}

	/**
	 * Deletes a single bookmark.
	 * @param categoryName Category name
	 * @param url URL of webpage being bookmarked.
	 */
	void removeBookmark(String categoryName, String url) {
		// Follows the same unlink rule as clearCategory for a single address; the category entry
		// is removed even when no record matches the address.
		if (url!=null && url.length()>0) {
			Bookmark rec=store.findEntry(url);
			Category category=store.getFolderByName(categoryName);
			if (category!=null ) {
				category.removeItem(rec);
		    	if (rec!=null) {
		    		rec.removeItem(category);
		    		if (rec.getCategoryIds()==null || rec.getCategoryIds().length==0) {
		    			store.markRemoved(rec);
		    		} else {
			    		rec.setMode(3);
			    		rec.setTime(System.currentTimeMillis());			    			
		    		}
		    	}
			}
			rec=null;category=null;
		}
	}
	

	/**
	 * Handles menu actions in the single-category view (mode 1), matching by action name first.
	 */
	private void handleCommand(String action, int param) {
		if ("open_bookmark".equals(action)) {
			Component item=BookmarkScreen.getInstance().getFocusedComponent();
			if(item.isFocused()){
				if(item instanceof TextLabel){
					TextLabel tl = (TextLabel ) item;
					getInstance().menuDialog.onHide();
					setMenuVisible(false);
					try {
						LinkHandler.navigate(tl);
					} catch (Exception ex) {
					}
				}
			}
		} else if ("create_bookmark".equals(action)) {
			// Pushing before the form opens lets its OK or Cancel pop straight back to this
			// screen.
			ScreenStack.push(Main.display.getCurrent());
			openCreateBookmark();
		} else if ("edit_bookmark".equals(action)) {
			ScreenStack.push(Main.display.getCurrent());
			Component item=BookmarkScreen.getInstance().getFocusedComponent();
			if(item.isFocused()){
				if(item instanceof TextLabel){
					TextLabel tl = (TextLabel ) item;
					// Name and address come from the focused label; the record's level is read
					// only after findEntry succeeds, so an unknown address opens no form.
					editName=tl.getText2();
					editAddress=tl.getHref();
					Bookmark bookmark=store.findEntry(editAddress);
					if (bookmark!=null) {
						editSharing=bookmark.getLevel();
						showEditBookmark(bookmark);
					}
				}
			}
		 }else if ("del_bookmark".equals(action)) {
			 Component item=BookmarkScreen.getInstance().getFocusedComponent();
			 if(item.isFocused()){
					if(item instanceof TextLabel){
				    	// The push lets the "No" answer in onEvent's aldeleteBookmark branch pop
				    	// back to this screen.
				    	ScreenStack.push(Main.display.getCurrent());
						confirmDeleteBookmark();
					}
			 }
		 }else if ("clear_bookmark".equals(action)) {
		    	ScreenStack.push(Main.display.getCurrent());
			confirmClearAll();
		 }else if(param==2){
				Main.display.setCurrent(ScreenStack.pop());
		 }
	}

	/**
	 * An event that arrives while a Dialog is on top is that dialog's answer: the action openmenu
	 * is handled as the confirmation and "No" as the refusal, and the dialog id picks the
	 * operation.
	 */
	public void onEvent(CommandEvent evt) {
		if (AppState.getCanvasHolder().getTopScreen() instanceof Dialog) {
			ScreenStack.push(Main.display.getCurrent());
			String id=((Dialog) AppState.getCanvasHolder().getTopScreen()).getId();
			String action=evt.getAction();
			if ("dialog_clear".equals(id)) {
				if(action.equals("openmenu")){
					// Confirming a clear prunes folders through the store and then redraws the
					// overview.
					store.pruneFolders();
					showCategories(store.getFolders());
				}
				if(action.equals("No")){
					Main.display.setCurrent(ScreenStack.pop());
				}
			}else if("dialog_del".equals(id)){
				Component item;
				if(action.equals("openmenu")){
					item = BookmarkScreen.getInstance().getFocusedComponent();
					if(item.isFocused()){
						if(item instanceof TextItem){
							TextItem ti = (TextItem ) item;
							// The focused category item supplies the name, which is turned into an
							// id, because removeFolder works by id.
							currentType = ti.getText4();
							String id1 = store.getFolderByName(this.currentType).getId();
					 		store.removeFolder(id1);
					 		showCategories(store.getFolders());
			         	}
					}
				}
				if(action.equals("No")){
					Main.display.setCurrent(ScreenStack.pop());
				}
			}else if("aldeleteBookmark".equals(id)){
				Component item;
				if(action.equals("openmenu")){
					item = BookmarkScreen.getInstance().getFocusedComponent();
					if(item.isFocused()){
						if(item instanceof TextLabel){
							TextLabel ti = (TextLabel ) item;
							String address=ti.getHref();
							// In the overview the focused label is a bookmark of the collection
							// category, so currentType is reset before removal; otherwise the
							// bookmark list of currentType is redrawn.
							if (mode==9) {
								currentType = Config.collectionTitle;
								removeBookmark(currentType, address);
								showCategories(store.getFolders());
							}else {
						      	removeBookmark(currentType, address);
						      	showBookmarks(store.getFolderByName(currentType).getItems());
							}
				         }
					}
				}else {
					Main.display.setCurrent(ScreenStack.pop());
				}
			}else if("aldeleteAllBookmark".equals(id)){
				if(action.equals("openmenu")){
	      				// Clears whichever category currentType names and redraws it, which leaves
	      				// the empty placeholder.
	      				clearCategory(currentType);
		      			showBookmarks(store.getFolderByName(currentType).getItems());
			    }else {
				Main.display.setCurrent(ScreenStack.pop());
				}
			}
			else if("openbookmark".equals(id)){
				if(action.equals("openmenu")){
	      			showCategories(store.getFolders());
			    }
			}
		} else {
			String action=evt.getAction();
			int param;
			// Numeric actions become param; anything that does not parse gives -1, so only an
			// action such as " 2 " (trimmed to 2) reaches handleCommand's fallback.
			try {
				param=Integer.parseInt(action.trim());
			} catch (Exception e) {
				param=-1;
			}
			if ("openmenu".equals(action)) {
				showMenuAt(evt);
			} else if ("rightbutton".equals(action)) {
				// The right soft key steps back a level, and the menu command's text4 is reset to
				// openmenu.
				restoreView();
				commandBar.getMenu().setText4("openmenu");
				System.gc();
			} else {
				// Any other action first relabels the right command "Back", then routes by mode.
				commandBar.getRightCommand().setText2("Back");
				if (mode==9) {
					handleAction(action);
				} else if (mode==1) {
					handleCommand(action, param);
				}
			}
		}
	}
	
	/**
	 * By default the menu sits inside the screen's bottom-left corner: with top 0, height 300 and
	 * a 5-row menu, row = 0+300-5-1 = 294; when the event carries an item, the menu opens just
	 * above that item instead.
	 */
	public void showMenuAt(CommandEvent evt) {

		int menuCol=this.getLeft()+1;
		int menuRow=this.getTop()+this.getHeight()-menuDialog.getSize().row-1;
		Component item=evt.getItem();
		if (item!=null) {
			Point pos=item.getAbsolutePosition();
			menuCol=pos.col+1;
			menuRow=pos.row-menuDialog.getSize().row-1;
		}
		menuDialog.showAt(menuCol, menuRow, false);
		commandBar.getMenu().setText("Choose");
		// set the same label again to refresh the command item
		commandBar.getRightCommand().setText2(commandBar.getRightCommand().getText2());
		if (menuDialog.getSize().row!=7) {
			menuDialog.showAt(menuCol, menuRow, false);
			commandBar.getRightCommand().setText2("Cancel");
			commandBar.refresh();
		}
	}
	
	/**
	 * From a single category (mode 1) this returns to the overview; from any other mode it hides
	 * this screen's menu and shows the browser controller's menu.
	 */
	private void restoreView() {
		if (mode==1) {
			showCategories(store.getFolders());			
		} else {
			if (mode==9) {
				this.setMenuVisible(false);
				BrowserController.getInstance().setMenuVisible(true);
			}
			
			this.setMenuVisible(false);
			BrowserController.getInstance().setMenuVisible(true);
		}
	}

	/**
	 * Handles menu actions in the category overview (mode 9), where a focused TextItem is a
	 * category and a focused TextLabel is a bookmark of the collection category.
	 */
	private void handleAction(String nextAction) {
		Component item;

		if ("open_type".equals(nextAction)) {
			item = getFocusedComponent();
			if(item.isFocused()){
				if(item instanceof TextItem){
					openCategory();
				} else if(item instanceof TextLabel){
					// Opening a bookmark from the overview records the collection category before
					// the label's link is followed.
					currentType = Config.collectionTitle;
					TextLabel tl = (TextLabel ) item;
					menuDialog.onHide();
					setMenuVisible(false);
					try {
						LinkHandler.navigate(tl);
					} catch (Exception ex) {
					}
				}
			}
			commandBar.getRightCommand().setText2("Back");
		} else if ("edit_type".equals(nextAction)) {
			item = BookmarkScreen.getInstance().getFocusedComponent();
			if(item.isFocused()){
				if(item instanceof TextItem){
					TextItem ti = (TextItem ) item;
					// Rename starts from the focused category's name, which commandAction later
					// compares with the new name.
					currentType = ti.getText4();
					showClassificationForm(1,currentType);
				} else if(item instanceof TextLabel){
					currentType = Config.collectionTitle;
					TextLabel tl = (TextLabel) item;
					editName =tl.getText2();
					editAddress = tl.getHref();
					Bookmark bookmark = store.findEntry(this.editAddress);
					if (bookmark!=null) {
						editSharing=bookmark.getLevel();
						showEditBookmark(bookmark);
					}
				}
			}
		} else if ("del_type".equals(nextAction)) {
		 item = BookmarkScreen.getInstance().getFocusedComponent();
			if(item.isFocused()){
				if(item instanceof TextItem){
					 // A fresh dialog with id dialog_del is shown; onEvent deletes the focused
					 // category when it is confirmed.
					 confirmDialog=new Dialog();
					 confirmDialog.setText("You sure you want to delete it? ");
					 confirmDialog.setId("dialog_del");
					 showDialog(confirmDialog);
				} else if(item instanceof TextLabel){
			    	ScreenStack.push(Main.display.getCurrent());
					confirmDeleteBookmark();
				}
			}
		} else if ("clear_type".equals(nextAction)) {
			confirmDialog.setText("You sure you want to delete all of it? ");
			confirmDialog.setId("dialog_clear");
			showDialog(confirmDialog);
	     } else if ("create_type".equals(nextAction)) {
			 showClassificationForm(0,"");
		 }else if ("moveup_type".equals(nextAction)) {
			 moveType(true);
		 }else if ("movedown_type".equals(nextAction)) {
			 moveType(false);
		 }else if ("create_bookmark".equals(nextAction)) {
			    // Setting the collection category makes commandAction redraw the overview once the
			    // bookmark has been created.
			    currentType = Config.collectionTitle;
		    	ScreenStack.push(Main.display.getCurrent());
			openCreateBookmark();
		 }
	}
	
	// type 0 creates a category, type 1 renames one
	private void showClassificationForm(int type,String oldName) {
		// The form and its commands are built on the first call and reused afterwards; later calls
		// put oldName into the field, and the title follows the type.
		this.dialogType=type;
		if (classificationForm==null) {
			classificationForm=new Form("");
			if(classificationField==null){
				classificationField= new TextField("Bookmark classification ","",100,0);
		      }
			classificationForm.append(classificationField);
			if (okCommand==null) {
				okCommand=new Command("OK", Command.OK, 0);
			}
			if (cancelCommand==null) {
				cancelCommand=new Command("Cancel",Command.CANCEL, 0);
			}
			classificationForm.addCommand(okCommand);
			classificationForm.addCommand(cancelCommand);
			classificationForm.setCommandListener(this);
		} else {
			classificationField.setString(oldName);
		}
		if(dialogType == 0){
			classificationForm.setTitle("New classification");
		}else if(dialogType == 1){
			classificationForm.setTitle("Edit Categories");
		}
		// Pushed so that OK or Cancel in commandAction returns to this screen.
		ScreenStack.push(Main.display.getCurrent());
		Main.display.setCurrent(classificationForm);
	}
	

	/**
	 * Only bookmarks of the collection category in the overview can be moved; the list position is
	 * read before the redraw and then used to hand focus on.
	 */
	private void moveType(boolean isUp) {
		Component item;
		item = BookmarkScreen.getInstance().getFocusedComponent();
		TextLabel tl;
		if(item.isFocused()){
			if (item instanceof TextLabel) {
				tl=(TextLabel) item;
				String address = tl.getHref();
				if (mode==9) {
					currentType = Config.collectionTitle;
					int index=list.indexOf(tl);
					if (this.moveBookmark(address, isUp)) {
						// refreshing suppresses revalidate inside showCategories during the
						// redraw.
						refreshing=true;
						this.showCategories(store.getFolders());
						refreshing=false;
						int cntChild=list.getChildCount();
						Component involvedItem=null;

						// find the next selectable item in the moving direction
						if (isUp) {
							for(int i=index-1;i>=0;i--) {
								involvedItem=list.getChild(i);
								if (involvedItem.isSelectable()) {
									break;
								}
							}
						} else {
							for(int i=index+1;i<cntChild;i++) {
								involvedItem=list.getChild(i);
								if (involvedItem.isSelectable()) {
									break;
								}
							}
						}

			    		if (involvedItem!=null) {
				    		involvedItem.requestFocus();
			    		}
					}    
				}
			}
		}
	}
	
	/**
	 * Moves the record inside the category first, and reorders the store only when that move
	 * succeeded, so the two orders stay in step; missing address, record or category returns
	 * false.
	 */
	private boolean moveBookmark(String address,boolean isUp) {
		boolean result=false;
		if (address!=null && address.length()>0) {
			Bookmark rec=store.findEntry(address);
			Category category=store.getFolderByName(currentType);
			if (category!=null  && rec!=null) {
				if (isUp) {
					result=category.moveUp(rec);
				} else {
					result=category.moveDown(rec);
				}
				if (result) {
					store.moveEntry(rec, isUp);
				}
			}
		}
		return result;
	}
	
	/**
	 * Checks are made in order: categories, then name, then address; the save happens inside the
	 * last check, so true means the bookmark is already stored and false means an alert was shown.
	 */
	boolean validateBookmark(String bookMarkName,String address, String []categoryNames,
			  int level) {
		if (categoryNames==null) {
			Main.getInstance().showAlert("You do not have to choose categories, please select categories ",null, true);
			return false;
		} else {
			if (bookMarkName==null || bookMarkName.length()==0) {
				Main.getInstance().showAlert("Bookmark name can not be empty ",null, true);
				return false;
			} else if (address==null || address.length()==0) {
				Main.getInstance().showAlert("Bookmark the address can not be empty",null, true);
				return false;
			} else if (!saveNewBookmark(bookMarkName, address,categoryNames,level)) {
				Main.getInstance().showAlert("Has been in existence for the same address of the bookmark, the failure to create",null, true);
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Three outcomes: an unknown address creates a new bookmark; an existing address in mode 2 is
	 * reused, renamed and relinked; any other existing address returns false, which the caller
	 * reports as a duplicate. The mode-2 path returns true only if at least one category name is
	 * given.
	 */
	boolean saveNewBookmark(String bookMarkName,String address, String []categoryNames,
	int level) {
		// Each category link is made in both directions, from bookmark to category and from
		// category to bookmark. In the mode-2 path, unlinkFromFolders runs first, so the new
		// categories replace the old links instead of being added to them.
		boolean needSave=false;
		Bookmark bookmark = store.findEntry(address);
		if (bookmark==null) {
			bookmark = new Bookmark();
			// A new record stores the address as its title, which is what later lookups by href
			// match.
			bookmark.setTitle(address);
			bookmark.setName(bookMarkName);
			bookmark.setTime(System.currentTimeMillis());
			bookmark.setLevel(level);
			if (categoryNames!=null) {
				Category node;
				int l=categoryNames.length;
				if (l>0) {
					for (int i=0;i<l;i++) {
						node=store.getFolderByName(categoryNames[i]);
						bookmark.addItem(node);
						node.addItem(bookmark);
					}
				}
			}
			store.addEntry(bookmark);
			needSave=true;
		} else if (bookmark.getMode()==2) {
			store.unlinkFromFolders(bookmark);
			bookmark.setMode(3);
			bookmark.setName(bookMarkName);
			bookmark.setTime(System.currentTimeMillis());
			bookmark.setLevel(level);
			if (categoryNames!=null) {
				Category node;
				int l=categoryNames.length;
				if (l>0) {
					for (int i=0;i<l;i++) {
						node=store.getFolderByName(categoryNames[i]);
						bookmark.addItem(node);
						node.addItem(bookmark);
					}
					needSave=true;
				}
			}
		}
		return needSave;
	}	
	/**
	 * Rejects an empty name and a name already in use, each with an alert; otherwise the store
	 * supplies the next folder id.
	 */
	boolean createCategory(String name) {
		if (name==null || name.length()==0) {
			Main.getInstance().showAlert("Category name can not be empty ",null, true);
			return false;
		}
		Category category=store.getFolderByName(name);
		if (category!=null) {
			Main.getInstance().showAlert("There exist classification of the same name, rename! ",null, true);
			return false;
		}
		category=new Category();
		category.setName(name);
		category.setId(store.nextFolderId());
		store.addFolder(category);
		return true;
	}


	/**
	 * Returns the names of the checked categories.
	 * @param len Number of flags to look at
	 * @param arr Checked flags of the categories
	 * @return Names of the checked categories, or null if none is checked
	 */
	private String[] selectedNames(int len,boolean[] arr) {
		// Indices are collected as strings and then mapped through store.getFolderNames, so flags
		// [true,false,true] give names[0] and names[2]; this works because showBookmarkForm fills
		// the choice from that same array in that same order. With no flag set it returns null.
		Vector checked=new Vector();
		for (int i=0;i<len;i++) {
			if (arr[i]) {
				checked.addElement(String.valueOf(i));
			}
		}
		int l1=checked.size();
		String names[];
		if (l1>0) {
			names=new String[l1];
			String predefinedNames[]=store.getFolderNames();
			int index;
			for (int j=0;j<l1;j++) {
				index=Integer.parseInt((String)checked.elementAt(j));
				names[j]=predefinedNames[index];
			}
			predefinedNames=null;
		} else {
			names=null;
		}
		checked=null;
		return names;
	}
	private void showEditBookmark(Bookmark rec) {
		// Builds the form from the editName, editAddress and editSharing fields set by the caller,
		// not from rec.
		showBookmarkForm(2, editName, editAddress,editSharing);
	}
	
	//对需要处理的书签所属的分类进行标记
	private void markSelected(Bookmark bookmark,String[] categories,int len) {
		// With a bookmark, each flag whose name matches one of the bookmark's categories (looked
		// up by id) is set. Without one, the flag for currentType is set, or index 0 when len is
		// 0; showBookmarkForm calls this with null, so editing preselects the current category.
		if (bookmark!=null) {
			String[] catIds=bookmark.getCategoryIds();
			if (catIds!=null) {
				String[] collNames=new String[catIds.length];
				int l=collNames.length;
				if (l>0) {
					for(int index=0;index<collNames.length;index++) {
						collNames[index]=store.getFolder(catIds[index]).getName();
					}
					if (len>0) {
						for (int i=0;i<l;i++) {
							for (int j=0;j<len;j++) {
								if (categories[j].equals(collNames[i])) {
									categorySelected[j]=true;
								}
							}
						}
					}
				}
			}
		} else {
			if (len>0) {
				for (int j=0;j<len;j++) {
					if (categories[j].equals(currentType)) {
						categorySelected[j]=true;
					}
				}
			} else {
				categorySelected[0]=true;
			}
		}
	}

	public void initSoftKeys() {
		// editAddress must be non-null here; an address starting with '#' is replaced by an empty
		// one before form type 0 opens.
		if (editAddress.length()>0 && editAddress.charAt(0)=='#')
			editAddress="";
		this.showBookmarkForm(0, editName, editAddress,editSharing);
	}

	/**
	 * Opens the form to create a new bookmark.
	 */
	void openCreateBookmark() {
		// Starts a new bookmark with the default name, an empty address and sharing index 0
		// (Public).
		this.showBookmarkForm(1, "Unnamed ", "",0);
	}
	
	private void showBookmarkForm(int type,String nameValue,String dataValue,int sharingValue) {
		// Nothing is shown when the store returns no folder names. Types 0 and 1 preselect the
		// first category, and type 2 marks its selection through markSelected.
		this.formType=type;
		String[] predefinedNames=store.getFolderNames();
		if (predefinedNames!=null) {
			int length=predefinedNames.length;
			categorySelected = new boolean [length];
			if (this.formType!=0 && this.formType!=1) {
				if (this.formType==2) {
					markSelected(null,predefinedNames,length);
				}
			} else {
				categorySelected[0]=true;
			}
			// The first call builds the form with the current values; later calls rebuild the
			// category entries, because categories may have been added, renamed or removed since,
			// and then refill every field.
			if (addForm==null) {
				addForm=new Form("Add collection");

				if(categoryChoice==null){
					categoryChoice = new ChoiceGroup("Categories:", ChoiceGroup.MULTIPLE, predefinedNames, null);
				}
				categoryChoice.setSelectedFlags(categorySelected);
				if (nameField==null) {
				    nameField= new TextField("Collection Name:",nameValue,100,0);
		        }
				if (addressField==null) {
					addressField= new TextField("Collection Address: ",dataValue,750,TextField.URL);
		        }
				if (sharingChoice==null) {
					sharingChoice = new ChoiceGroup("Sharing:",ChoiceGroup.EXCLUSIVE, sharingOptions, null);
				}
				sharingChoice.setSelectedIndex(sharingValue,true);
				
				if (okCommand==null) {
					okCommand=new Command("OK", Command.OK, 0);
				}
				if (cancelCommand==null) {
					cancelCommand=new Command("Cancel",Command.CANCEL, 0);
				}
				
				addForm.append(categoryChoice);
				addForm.append(nameField);
				addForm.append(addressField);
				addForm.append(sharingChoice);
				addForm.addCommand(okCommand);
				addForm.addCommand(cancelCommand);
				addForm.setCommandListener(this);				
			} else {
				int i=0;
				categoryChoice.deleteAll();
				for (;i<length;i++) {
					categoryChoice.insert(i, predefinedNames[i], null);
				}
				categoryChoice.setSelectedFlags(categorySelected);
				nameField.setString(nameValue);
				addressField.setString(dataValue);
				sharingChoice.setSelectedIndex(sharingValue,true);
			}
			// Pushed so that commandAction can pop back to this screen on OK or Cancel.
			ScreenStack.push(Main.display.getCurrent());
			Main.display.setCurrent(addForm);
		}
	}
	
	
	/**
	 * A focused category makes its name the currentType and opens its bookmarks by the id stored
	 * in the item text; a focused bookmark label only hides the menu.
	 */
	void openCategory() {
		Component item=getFocusedComponent();
		if (item.isFocused() && item instanceof TextItem) {
			TextItem ti = (TextItem ) item;
			currentType = ti.getText4();
			String category=ti.getText();
			Category categoryItem=store.getFolder(category);
			showBookmarks(categoryItem.getItems());
			ti=null;category=null;
		}
		if (item.isFocused() && item instanceof TextLabel) {
			this.setMenuVisible(false);
		}
		item=null;
	}

	/**
	 * The id aldeleteBookmark selects the branch in onEvent that removes the focused bookmark.
	 */
	private void confirmDeleteBookmark() {
		confirmDialog.setTitle("Remove the tips");
		confirmDialog.setText("Sure to delete the bookmark it? ");
		confirmDialog.setId("aldeleteBookmark");
		this.showDialog(confirmDialog);
	}
	/**
	 * The id aldeleteAllBookmark selects the branch in onEvent that clears currentType.
	 */
	private void confirmClearAll() {
		confirmDialog.setTitle("Remove the tips");
		confirmDialog.setText("Sure to delete all my bookmarks? ");
		confirmDialog.setId("aldeleteAllBookmark");
		this.showDialog(confirmDialog);
	}
	/**
	 * Sets this screen as the dialog's listener, so the Yes/No answer comes back through onEvent
	 * while the dialog is on top.
	 */
	private void showDialog(Dialog dialog) {
		dialog.setCommandText("Yes ");
		dialog.setCommandLabel("No");
		dialog.setListener(this);
		dialog.show();
	}
	/**
	 * tipsDialog gets no listener here; it only shows a message with a timeout.
	 */
	private void showTips(String text) {
		tipsDialog.setTitle("Tips ");
		tipsDialog.setText(text);
		tipsDialog.setTimeout(4000);
		tipsDialog.setCommandText("OK");
		tipsDialog.setCommandLabel("Cancel");
		tipsDialog.show();			
	}
	
	/**
	 * Finishes the two LCDUI forms: the source Displayable picks the form, and formType or
	 * dialogType picks what OK does; a failed check returns early and leaves the form on screen.
	 */
	public void commandAction(Command cmd,  Displayable srcDisplay) {
		String commandLabel=cmd.getLabel();
		if (srcDisplay==addForm) {
			if (formType==1) {
				if (commandLabel.equals("OK")) {
					String bookmarkName=nameField.getString();
					String url=addressField.getString();
					int level=sharingChoice.getSelectedIndex();
					// The flag array matches the choice size, because categorySelected was sized
					// from the same folder names when the form was filled.
					boolean[] bl=new boolean[categorySelected.length];
					categoryChoice.getSelectedFlags(bl);
					if (!validateBookmark(bookmarkName, url, selectedNames(categorySelected.length,bl), level)) {
						return;
					}
					// The view that gets redrawn depends on where the create started: the overview
					// for the collection category, otherwise that category's list.
					if (Config.collectionTitle.equals(currentType)) {
						showCategories(store.getFolders());	
					} else {
						showBookmarks(store.getFolderByName(currentType).getItems());
					}
					Main.display.setCurrent(ScreenStack.pop());							
					showTips("Create a bookmark success");
				}else{
					Main.display.setCurrent(ScreenStack.pop());							
				}
			} else if (formType==0) {
				if (commandLabel.equals("OK")) {
					int length=categorySelected.length;
					boolean[] bl=new boolean[length];
					categoryChoice.getSelectedFlags(bl);					
					String[] select=selectedNames(length,bl);
					// The entered values are copied into the edit fields before validation, so
					// they stay available after the form closes.
					editName=nameField.getString();
					editAddress=addressField.getString();
					editSharing=sharingChoice.getSelectedIndex();
					if (!validateBookmark(editName, editAddress,select, editSharing)) {
						return;
					}
					Main.display.setCurrent(ScreenStack.pop());							
					showTips("Save bookmark success ");
				}else{
					Main.display.setCurrent(ScreenStack.pop());							
				}
			} else if (formType==2) {
				if (commandLabel.equals("OK")) {
					int length=categorySelected.length;
					boolean[] bl=new boolean[length];
					categoryChoice.getSelectedFlags(bl);
					String bookmarkName=nameField.getString();
					String url=addressField.getString();
					int level=sharingChoice.getSelectedIndex();
					// The name is checked after trimming, while the address is only checked for
					// being empty.
					if (bookmarkName.trim().length()==0) {
						Main.getInstance().showAlert("Bookmark name can not be empty ",null, true);
						return;
					}
					if (url.length()==0) {
						Main.getInstance().showAlert("Bookmark the address can not be empty",null, true);
						return;
					}
					String select[] = 	selectedNames(length,bl);			
					Bookmark rec=store.findEntry(editAddress);
					// With an unchanged address the same record is relinked: to the chosen
					// categories, which also sets mode 3, or to the folder with id "0" when none
					// is chosen.
					if (editAddress.equals(url)) {
						store.unlinkFromFolders(rec);
						if (select!=null && select.length>0) {
							Category category;	
							for(int index=0;index<select.length;index++){
								category=store.getFolderByName(select[index]);
								rec.addItem(category);
								category.addItem(rec);
				             }
							rec.setMode(3);
						} else {
							// no category chosen: use the default category "0"
							Category category=store.getFolder("0");
							rec.addItem(category);
							category.addItem(rec);
						}
					} else {
						// the address changed: a new entry replaces the old one
						store.unlinkFromFolders(rec);
						rec.setMode(2);
						rec.setTime(System.currentTimeMillis());
						rec=new Bookmark();
						rec.setMode(1);
						rec.setTitle(url);
						Category category;	
						// no category chosen: use the default category "0", as above
						if (select==null) {
							select=new String[] {store.getFolder("0").getName()};
						}
						for(int index=0;index<select.length;index++){
							category=store.getFolderByName(select[index]);
							rec.addItem(category);
							category.addItem(rec);
			            }
						store.addEntry(rec);
					}
					// Applied to whichever record now carries the bookmark, the relinked one or
					// the new one.
					rec.setName(bookmarkName);
					rec.setTime(System.currentTimeMillis());
					rec.setLevel(level);
					// Redraws the view the edit started from, then returns to it.
					if (mode==9) {
						showCategories(store.getFolders());
					} else {
						showBookmarks(store.getFolderByName(currentType).getItems());
					}						
					Main.display.setCurrent(ScreenStack.pop());							
				}else if(commandLabel.equals("Cancel")){
					Main.display.setCurrent(ScreenStack.pop());					
				}
			}
		}else if(srcDisplay==classificationForm){
			// A new category is added only when createCategory accepts the name; the overview is
			// then redrawn and the form closed.
			if(this.dialogType == 0){
				if (commandLabel.equals("OK")) {
					String categoryName=classificationField.getString();
					if(!createCategory(categoryName)){
						return;
					}
					showCategories(store.getFolders());
					Main.display.setCurrent(ScreenStack.pop());
				}
				if(commandLabel.equals("Cancel")){
					Main.display.setCurrent(ScreenStack.pop());							
				}
			}else if(this.dialogType == 1){
				if (commandLabel.equals("OK")) {
					String categoryName=classificationField.getString();
					if(categoryName != null){
						// An unchanged name just closes the form; otherwise an empty or taken name
						// raises an alert, and a valid one renames the folder found by
						// currentType.
						if(categoryName.equals(this.currentType)){
							Main.display.setCurrent(ScreenStack.pop());							
						}else {
							if(categoryName.trim().length()==0){
								Main.getInstance().showAlert("Bookmark name can not be empty",null, true);
								return;
							}
							if(store.getFolderByName(categoryName)!=null){
								Main.getInstance().showAlert("There exist classification of the same name, rename! ",null, true);
								return;
							}
							store.getFolderByName(this.currentType).setName(categoryName);
							showCategories(store.getFolders());
							Main.display.setCurrent(ScreenStack.pop());
						}
					}
				}
				if(commandLabel.equals("Cancel")){
					Main.display.setCurrent(ScreenStack.pop());							
				}
			}
		}
		System.gc();
	}

	public void onKeyPressed(KeyEvent keyEvent) {
		// The key code comes from getSize: 14 replays the menu soft command as a CommandEvent and
		// 15 the right soft command, while 8 acts on the focused item according to mode.
		int key=keyEvent.getSize();
		if (key==14) {
			onEvent(new CommandEvent(commandBar.getMenu(), commandBar.getMenu().getDisplayText()));
		} else if (key == 15) {
			onEvent(new CommandEvent(commandBar.getRightCommand(), commandBar.getRightCommand().getDisplayText()));
		} else if (key == 8){
			Component item = keyEvent.getItem();
			int firedKey=keyEvent.getIndex();
			if(mode == 1){
				// In a single category, event index 501 on a bookmark label hides the menu, and
				// the event is dismissed either way.
				if (firedKey==501) {
					if (item instanceof TextLabel) {
						setMenuVisible(false);
					}
					keyEvent.dismiss();
				}
			}else if (mode == 9) {
				// In the overview, key 8 opens the focused category and labels the right command
				// "Back".
				openCategory();
				commandBar.getRightCommand().setText2("Back");
			}
		}
	}

	public void onKeyReleased(KeyEvent keyEvent) {
	}

	public void onKeyRepeated(KeyEvent keyEvent) {
	}
}
