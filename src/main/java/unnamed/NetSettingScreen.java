/*
 * Full-screen settings form for link underlining, page colors, line spacing, network mode and the
 * page-gateway option, plus buttons that carry the cleanCookie, cleanHistory and cleanCache names.
 * initContent builds the widgets, and loadChoices selects each option from static fields in
 * PaintStyle and AppState. onEvent writes the choices back only when the OK soft key sends
 * ok_netsetting. The Back key reloads the stored values before hiding, so discarded edits do not
 * show next time. Any other action name is passed to BrowserMenuHandler.handleCommand.
 */
package unnamed;

public class NetSettingScreen extends BaseScreen {
  private MenuWidget underlineLinksChoice;
  private MenuWidget colorPagesChoice;
  private MenuWidget lineSpacingChoice;
  private MenuWidget networkModeChoice;
  private MenuWidget starPageChoice;

  public NetSettingScreen() {
    super();
    setTitle("Set");
    initSoftKeys();
  }

  public void initContent() {
    contentArea = new PageWidget();
    // Option width is the canvas width minus the browser gap and 2 pixels.
    int width = AppState.getDeviceInfo().getCanvasWidth() - AppState.getBrowserConfig().getGap() - 2;

    ContentView content = new ContentView(new FlowLayout());
    int color = ColorTable.getDefaultColor(6);
    Color c = new Color(color);
    content.setBorderStyle(c);
    contentArea.setBorderStyle(c);

    // A single LineBreak instance is reused for every row break.
    LineBreak lineDelimiter = LineBreak.getInstance();

    // An empty selectable item comes first; the focus search at the end passes over it.
    TextItem textItem2 = new TextItem();
    textItem2.setSelectable(true);
    content.add(textItem2);

    // Underline links
    TextItem underlineLinksHeader = new TextItem("Underline links");
    underlineLinksHeader.setSelectable(false);
    content.add(underlineLinksHeader);
    content.add(lineDelimiter);
    underlineLinksChoice = new MenuWidget();
    underlineLinksChoice.setWidth(width);
    underlineLinksChoice.addOption(new Entry("Yes"));
    underlineLinksChoice.addOption(new Entry("No"));
    content.add(underlineLinksChoice);
    content.add(lineDelimiter);

    // Color pages
    TextItem turnOffBackgroundHeader = new TextItem("The use of color pages ");
    turnOffBackgroundHeader.setSelectable(false);
    content.add(turnOffBackgroundHeader);
    content.add(lineDelimiter);
    colorPagesChoice = new MenuWidget();
    colorPagesChoice.setWidth(width);
    colorPagesChoice.addOption(new Entry("Yes"));
    colorPagesChoice.addOption(new Entry("No"));
    content.add(colorPagesChoice);
    content.add(lineDelimiter);

    // Line spacing
    TextItem lineSpacingHeader = new TextItem("Line spacing:");
    lineSpacingHeader.setSelectable(false);
    content.add(lineSpacingHeader);
    content.add(lineDelimiter);
    lineSpacingChoice = new MenuWidget();
    lineSpacingChoice.setWidth(width);
    lineSpacingChoice.addOption(new Entry("1"));
    lineSpacingChoice.addOption(new Entry("2"));
    lineSpacingChoice.addOption(new Entry("3"));
    content.add(lineSpacingChoice);
    content.add(lineDelimiter);

    content.add(lineDelimiter);
    content.add(lineDelimiter);

    content.add(new HorizontalRule());

    // Network mode
    TextItem networkModeHeader = new TextItem("Networking approach");
    networkModeHeader.setSelectable(false);
    content.add(networkModeHeader);
    content.add(lineDelimiter);
    networkModeChoice = new MenuWidget();
    networkModeChoice.setWidth(width);
    networkModeChoice.addOption(new Entry("Direct Connect"));
    networkModeChoice.addOption(new Entry("Mobile Agent "));
    content.add(networkModeChoice);
    content.add(lineDelimiter);

    // Star page
    TextItem starPageHeader = new TextItem("Star page optimization");
    starPageHeader.setSelectable(false);
    content.add(starPageHeader);
    content.add(lineDelimiter);
    starPageChoice = new MenuWidget();
    starPageChoice.setWidth(width);
    starPageChoice.addOption(new Entry("Yes"));
    starPageChoice.addOption(new Entry("No"));
    content.add(starPageChoice);
    content.add(lineDelimiter);

    // Must run after all five choice widgets exist, because it selects an index in each.
    loadChoices();

    content.add(new HorizontalRule());

    // Clear cookies
    CommandButton empty;
    empty = new CommandButton("Clear Cookie ");
    // The text4 value is the action name this button sends.
    empty.setText4("cleanCookie");
    empty.setActionListener((Listener) this);
    content.add(empty);
    content.add(lineDelimiter);

    // Clear history
    empty = new CommandButton("Clear History");
    empty.setText4("cleanHistory");
    empty.setActionListener((Listener) this);
    content.add(empty);
    content.add(lineDelimiter);

    // Empty the cache page
    empty = new CommandButton("Empty the cache page");
    empty.setText4("cleanCache");
    empty.setActionListener((Listener) this);
    content.add(empty);
    content.add(lineDelimiter);

    contentArea.add(content);
    setContent(contentArea);

    // Find the second selectable item
    boolean found = false;
    // Focus goes to the second selectable child, so the empty item added first does not get it.
    for(int i = 0, limit = content.getChildCount(); i < limit; i++) {
      Component item = content.getChild(i);
      if(item.isSelectable()) {
        if(found) {
          item.requestFocus();
          return;
        } else {
          found = true;
        }
      }
    }
  }

  public void initMenu() {
    // Dummy method
  }

  public void onEvent(CommandEvent event) {
    super.onEvent(event);
    // Dismissed events stop after the base class has handled them.
    if(event.isDismissed()) {
      return;
    }

    String action = event.getAction();
    if("ok_netsetting".equals(action)) {
      // Network mode
      if("Direct Connect".equals(networkModeChoice.getSelectedOption().getTitle())) {
        AppState.networkMode = 0;
      } else if("Mobile Agent ".equals(networkModeChoice.getSelectedOption().getTitle())) {
        AppState.networkMode = 1;
      }
      // The star page choice drives usePageGateway.
      String cookie = starPageChoice.getSelectedOption().getTitle();
      if(cookie.equals("Yes")) {
        AppState.usePageGateway = true;
      } else if(cookie.equals("No")) {
        AppState.usePageGateway = false;
      }

      // CSS and JavaScript flags are set on every OK, whatever the form shows.
      AppState.cssEnabled = true;
      AppState.jsEnabled = true;

      // Configure underlining of links
      String underline = underlineLinksChoice.getSelectedOption().getTitle();
      if(underline.equals("Yes")) {
        PaintStyle.highlighted = true;
      } else if(underline.equals("No")) {
        PaintStyle.highlighted = false;
      }

      // Configure color mode of pages
      String color = colorPagesChoice.getSelectedOption().getTitle();
      if(color.equals("Yes")) {
        PaintStyle.enabled = true;
      } else if(color.equals("No")) {
        PaintStyle.enabled = false;
      }

      // Configure line spacing
      String lineSpacing = lineSpacingChoice.getSelectedOption().getTitle();
      int spacing;
      try {
        // The options are "1" to "3", so the fallback of 2 covers only a title that is not a
        // number.
        spacing = Integer.parseInt(lineSpacing);
      } catch(NumberFormatException e) {
        // Default line spacing
        spacing = 2;
      }
      PaintStyle.cellGapX = spacing;

      cookie = null;
      lineSpacing = null;

      setVisible(false);
    } else if("rightbutton".equals(action)) {
      // Restores the widgets from the stored values, so Back discards unsaved edits.
      loadChoices();
      setVisible(false);
    } else {
      BrowserMenuHandler.getInstance().handleCommand(action);
    }

  }

  private void initSoftKeys() {
    // The left soft key sends ok_netsetting, which onEvent handles.
    commandBar.getRightCommand().setText("Back  ");
    commandBar.getMenu().setText4("ok_netsetting");
    commandBar.getMenu().setValue("OK");
    commandBar.getMenu().setText2("OK");
  }

  private void loadChoices() {
    // Set link underlining
    if(PaintStyle.highlighted) {
      underlineLinksChoice.selectIndex(0);
    } else {
      underlineLinksChoice.selectIndex(1);
    }

    // Set color mode
    if(PaintStyle.enabled) {
      colorPagesChoice.selectIndex(0);
    } else {
      colorPagesChoice.selectIndex(1);
    }
    // Set line spacing
    int linespacing = PaintStyle.cellGapX;
    if(linespacing == 1) {
      lineSpacingChoice.selectIndex(0);
    } else if(linespacing == 2) {
      lineSpacingChoice.selectIndex(1);
    } else if(linespacing == 3) {
      lineSpacingChoice.selectIndex(2);
    } else {
      lineSpacingChoice.selectIndex(1);
    }
    // Set network mode
    networkModeChoice.selectIndex(AppState.networkMode);
    if(AppState.usePageGateway) {
      starPageChoice.selectIndex(0);
    } else {
      starPageChoice.selectIndex(1);
    }
  }
}
