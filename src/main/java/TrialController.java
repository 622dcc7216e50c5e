/*
 * Runs a three-screen trial flow set up from application properties. The constructor counts
 * launches in a one-byte record and picks the starting screen. update builds the screens lazily,
 * shows the one that state selects, and turns its command codes into exit, open-link or quit
 * outcomes. isEnabled lets outside commands change state before the next update.
 */
import javax.microedition.lcdui.Image;

// Handles the trial nag screens and link redirect

public final class TrialController implements Runnable {
    /**
     * Index into screens: 0 is the overview, 1 the instructions shown once the launch limit is
     * passed, 2 the link text.
     */
    int state = 0;
    ItemList screen;
    private ItemList[] screens;
    private String linkUrl;
    boolean hasLink;
    private boolean linkEnabled;
    int timeoutMs;
    int spareCount;
    int useCount;
    private int maxUses;
    boolean exitPending;
    boolean finished;

    public TrialController() {
        this.linkUrl = Canvas.getProperty(10);
        this.hasLink = this.linkUrl != null;
        // A link property of "nolink" still sets hasLink, so the trial screens appear, but the
        // open-link command is dropped and alternate text is used.
        this.linkEnabled = !"nolink".equals(this.linkUrl);

        String timeStr = Canvas.getProperty(11);
        if (timeStr != null)
            this.timeoutMs = Integer.parseInt(timeStr) * 1000;

        String maxStr = Canvas.getProperty(12);
        if (maxStr != null) {
            this.maxUses = Integer.parseInt(maxStr);
            // A maxUses of 0 turns counting off and leaves useCount at 0, so the limit check can
            // never move state to 1.
            if (this.maxUses != 0) {
                byte[] counter = Canvas.readRecord("pc");
                if (counter != null)
                    this.useCount = counter[0];
                else
                    counter = new byte[1];
                // The counter is raised before it is saved, so this launch counts: with maxUses 3
                // and a stored 3, useCount becomes 4 and state becomes 1.
                this.useCount++;
                counter[0] = (byte) this.useCount;
                Canvas.saveRecord("pc", counter, 1);
                if (this.useCount > this.maxUses)
                    this.state = 1;
            }
        }
    }

    public final boolean isEnabled(int command) {
        if (!this.hasLink)
            return false;
        // Command 2 resumes and returns to the screen the usage count calls for; command 4 shows
        // the link screen and clears any pending exit.
        if (command == 2) {
            Canvas.resumeGame();
            if (this.useCount > this.maxUses)
                this.state = 1;
            else
                this.state = 0;
            return true;
        }
        if (command == 4) {
            this.exitPending = false;
            this.state = 2;
            return true;
        }
        return false;
    }

    /**
     * Returns 2 when there is no link property, 0 while a screen is showing or after finishing,
     * and 4 when the user chose to exit; getKeyMode gives the same 2 or 4 split.
     */
    public final int update(int elapsed) {
        if (!this.hasLink)
            return 2;
        if (this.finished)
            return 0;

        int result = 0;

        if (this.screens == null) {
            buildScreens();
        }

        // On the call where the screen changes it is only activated, so its input is first read on
        // the next call.
        if (this.screen == null || this.screen != this.screens[this.state]) {
            this.screen = this.screens[this.state];
            this.screen.activate();
        } else {
            int[] action = this.screen.update(elapsed);
            if (action != null) {
                if (action[1] == 1) {
                    this.exitPending = true;
                    result = 4;
                } else if (action[1] == 24) {
                    Screen.openUrl(this.linkUrl);
                    this.finished = true;
                } else if (action[1] == 5) {
                    this.exitPending = true;
                    result = 4;
                } else if (action[1] == 6) {
                    this.finished = true;
                }
            }
        }

        // Dropping screens makes the next update rebuild them from the current counts, starting
        // again at the overview.
        if (result != 0) {
            this.state = 0;
            Canvas.resetScreen();
            this.screen = null;
            this.screens = null;
        }

        // Because finished makes later calls return early, destroyApp runs only on the call that
        // set it.
        if (this.finished) {
            try {
                Screen.midlet.destroyApp(false);
            } catch (Exception ignored) {
            }
        }

        return result;
    }

    public final void run() {
    }

    public final void buildScreens() {
        String overview = Canvas.getText(96);

        String instructions;
        if (this.maxUses > 0) {
            overview += "\\n";
            // The remaining count includes the current launch: maxUses 5 and useCount 2 give "4".
            overview += Canvas.formatText(Canvas.getText(97),
                    new String[]{"" + (this.maxUses - this.useCount + 1)});
            instructions = this.useCount > this.maxUses
                    ? Canvas.getText(98)
                    : Canvas.getText(99);
        } else {
            instructions = Canvas.getText(99);
        }

        String linkInstructions;
        if (this.linkEnabled) {
            // Command 24 is the one update handles by opening linkUrl.
            Canvas.addCommand(24, 100, null, 0);
            instructions += "\\n" + Canvas.getText(101);
            linkInstructions = Canvas.getText(102);
        } else {
            linkInstructions = Canvas.getText(103);
            instructions += "\\n" + linkInstructions;
        }

        this.screens = new ItemList[3];
        String title = Canvas.getText(104);

        this.screens[0] = new ItemList();
        this.screens[0].setup(1, 2, 0);
        this.screens[0].setTitle(title, null, 1);
        this.screens[0].setItem(1, 1, overview, (Image[]) null, 0);
        this.screens[0].commands[0] = 1;
        this.screens[0].setSize(Canvas.getWidth(), Canvas.getHeight(), false);

        this.screens[1] = new ItemList();
        this.screens[1].setup(1, 2, 0);
        this.screens[1].setTitle(title, null, 1);
        this.screens[1].setItem(1, 1, instructions, (Image[]) null, 0);
        if (this.linkEnabled)
            this.screens[1].commands[0] = 24;
        this.screens[1].commands[1] = 6;
        this.screens[1].setSize(Canvas.getWidth(), Canvas.getHeight(), false);

        this.screens[2] = new ItemList();
        this.screens[2].setup(1, 2, 0);
        this.screens[2].setTitle(title, null, 1);
        this.screens[2].setItem(1, 1, linkInstructions, (Image[]) null, 0);
        if (this.linkEnabled)
            this.screens[2].commands[0] = 24;
        // On the link screen, command 6 quits once the limit is passed; otherwise command 5 is
        // used, which update treats like exit and answers with 4.
        if (this.useCount > this.maxUses)
            this.screens[2].commands[1] = 6;
        else
            this.screens[2].commands[1] = 5;
        this.screens[2].setSize(Canvas.getWidth(), Canvas.getHeight(), false);
    }

    public final int getKeyMode() {
        return this.hasLink ? 4 : 2;
    }

    public final String getLinkUrl() {
        return !this.hasLink ? null : Canvas.getText(48);
    }
}
