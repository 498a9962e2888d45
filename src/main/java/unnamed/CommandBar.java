package unnamed;

import java.util.Calendar;

/**
 * Command bar with a left command, a clock/input field and a right command.
 */
public class CommandBar extends ContentView implements Runnable {
    public static final int TYPE_ID8 = registerComponent(new CommandBar());
    private IntRangeItem inputField;
    private CommandButton rightCommand;
    public CommandButton menuCommand;
    private boolean stopped;
    /**
     * -1 main menu, 1 back, 0 choose, 2 stop.
     */
    public int mode = -1;
    private boolean clockEnabled = true;
    private boolean backMode;

    public int getTypeId() {
        return ComponentRegistry.TYPE_18;
    }

    /**
     * @param backMode The backMode to set.
     */
    public void setBackMode(boolean backMode) {
        this.backMode = backMode;
        // rightCommand must already exist; the constructor creates it before any caller can get
        // here.
        if (this.backMode) {
            this.rightCommand.setText2("Back");
        } else {
            this.rightCommand.setText2("Switch");
        }
        refresh();		
    }

    /**
     * @return Returns the backMode.
     */
    private boolean isBackMode() {
        return this.backMode;
    }

    private boolean menuVisible;

    public void setMenuVisible(boolean visible){
        menuVisible = visible;
    }

    /**
     * Shows the main menu and resets the input field to be empty.
     */
    public void showMainMenu(){
        if(menuCommand == null)
            menuCommand = new CommandButton("Menu");
        else
            menuCommand.setText2("Menu");
        setMenuVisible(true);
        // Not null-checked: the constructor assigns rightCommand before calling this method.
        if(isBackMode()) {
            rightCommand.setText2("Back");
            mode = 1;
        } else {
            rightCommand.setText2("Switch");
            mode = -1;
        }
        showInput();
        refresh();
    }

    /**
     * Resets the input field and enables the clock
     */
    public void showInput(){
        if(inputField == null)
            inputField = new IntRangeItem();
        // Setting max and value to the range's column resets the field.
        inputField.setMax(inputField.getRange().column);
        inputField.setValue(inputField.getRange().column);
        inputField.setCaption("");
        // Clearing stopped lets a running clock loop continue. It does not start one.
        stopped = false;   
        setClockEnabled(true);
        inputField.refresh();
    }

    /**
     * Shows a menu with "Choose" in the left hand side
     * corner and "Cancel" in the right hand side corner.
     */
    public void showChooseMenu(){
        if(menuCommand == null)
            menuCommand = new CommandButton("Choose");
        else
            menuCommand.setText2("Choose");

        if(rightCommand == null)
            rightCommand = new CommandButton("Cancel");
        else
            rightCommand.setText2("Cancel");
        mode = 0;
        refresh();
    }
    
    public void showClearMenu(){
        if(menuCommand == null)
            menuCommand = new CommandButton("Menu");
        else
            menuCommand.setText2("Menu");
        menuCommand.setText4("openmenu");
        setMenuVisible(true);
        if(rightCommand == null)
            rightCommand = new CommandButton("Clear");
        else
            rightCommand.setText2("Clear");
        rightCommand.setText4("clearone");
        backMode = true;
        // Assumes inputField exists; the constructor creates it.
        inputField.setCaption("To determine");
        refresh();        
    }

    /**
     * Shows the stop control and disables the clock.
     */
    public void showStopMenu() {
        setMenuVisible(false);
        rightCommand.setText2("Stop");
        rightCommand.setText4("rightbutton");
        mode = 2;
        setClockEnabled(false);
    }

    /**
     * Changes the text in the input field.
     * 
     * @param label
     *            The text to set in the field.
     * @see #showMainMenu()
     */
    public void setInputText(String label){
        inputField.setCaption(label);
        repaint();
    }

    /**
     * Creates the bar with its two commands and the input field.
     */
    public CommandBar() {
        super(new RowLayout2());
        getLayout().setBounds(0, 1, 1, 0);
        ensureMargin().low = 2;
        ensureMargin().high = 1;
        menuCommand = new CommandButton("Menu");
        menuCommand.setAlignment(2);
        menuCommand.setSelectable(false);
        menuCommand.ensureMargin().low = 1;
        menuCommand.setText4("openmenu");
        menuVisible = true;
        add(menuCommand);
        
        inputField = new IntRangeItem();
        inputField.setCaption("");
        inputField.setMax(inputField.getRange().column);
        inputField.setValue(inputField.getRange().column);
        inputField.ensureMargin().low = 2;
        add(inputField);
        
        rightCommand = new CommandButton("");
        rightCommand.setAlignment(2);
        rightCommand.setSelectable(false);
        rightCommand.ensureMargin().low = 1;
        rightCommand.setText4("rightbutton");
        backMode = false;
        mode = -1;
        add(rightCommand);
        // Sets the initial labels and mode -1, and resets the input field.
        showMainMenu();
    }

    public void setListener(Listener listener) {
        if(menuCommand != null)
            menuCommand.setActionListener(listener);
        if(rightCommand != null)
            rightCommand.setActionListener(listener);
    }
    
    public CommandButton getMenu(){
        return menuCommand;
    }

    public CommandButton getRightCommand(){
        return rightCommand;
    }

    public void setClockEnabled(boolean clockEnabled) {
        this.clockEnabled = clockEnabled;
    }

    /**
     * Clock loop. It reads the time once, then advances 3 seconds per 3-second sleep. At each
     * minute that is a multiple of 5 it resyncs once, and the run flag re-arms on the next minute
     * rollover. For example, 12:04:58 becomes 12:05:01, which triggers a resync.
     */
    public void run() {
        char[] chars = new char[5];
        chars[2] = ':';
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int second = calendar.get(Calendar.SECOND);
        boolean run = true;
        String timeStr = null;
        while (!this.stopped) {
            if (second >= 60) {
                second = second % 60;
                minute++;
                if (run == false) {
                    run = true;
                }
            }
            if (minute >= 60) {
                minute = minute % 60; 
                hour++;
            }
            if (hour >= 24) {
                hour = 0;
            }
            if (minute % 5 == 0 && run == true) {
                Calendar c = Calendar.getInstance();
                hour = c.get(Calendar.HOUR_OF_DAY);
                minute = c.get(Calendar.MINUTE);
                second = c.get(Calendar.SECOND);
                c = null;
                calendar = null;
                System.gc();
                run = false;
            }

            // Formats HH:MM into chars, padding single digits: hour 9 becomes "09".
            if (hour < 10) {
                chars[0] = '0';
                chars[1] = (char) (hour + '0');
            } else {
                chars[0] = (char) (hour / 10 + '0');
                chars[1] = (char) (hour % 10 + '0');
            }
            if (minute < 10) {
                chars[3] = '0';
                chars[4] = (char) (minute + '0');
            } else {
                chars[3] = (char) (minute / 10 + '0');
                chars[4] = (char) (minute % 10 + '0');
            }
            timeStr = new String(chars);
            Frame topScreen = AppState.getCanvasHolder().getTopScreen();
            boolean browserShown = false;
            if (topScreen instanceof BrowserController) {
                browserShown = !BrowserController.getInstance().isClipboardMode();
            }
            // The time is shown only with the clock enabled and a BrowserController frame not in
            // clipboard mode.
            if (this.clockEnabled && browserShown) {
                // Max and value of 100 are set while the field shows the time.
                inputField.setMax(100);
                inputField.setCaption(timeStr);
                inputField.setValue(100);
            }
            timeStr = null;
            topScreen = null;
            try {
                Thread.sleep(3 * 1000);
            } catch (InterruptedException e) {
            }
            second += 3;
        }
        calendar = null;
    }
}
