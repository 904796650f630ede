/*
 * Runs a football scores client on one LCDUI canvas, which owns a set of GameCanvas screens built
 * from shared ScrollableList and TabBar panels. A user command or menu action reaches onSelected,
 * which either shows cached data through navigateTo or calls sendRequest to start a socket or HTTP
 * fetch behind a cancel dialog. Replies arrive in showText, for text, and in showBytes, for
 * images. They update dataStore and move to the view that matches the opcode. navigateTo pushes
 * view ids on one of two history stacks chosen by stackSet, and calls switchView to rebuild rows
 * and pick the messageType that a Timer keeps re-requesting. While activeScreen is set, a dialog
 * or popup takes painting and keys from currentState.
 */
package tallevik;

import java.util.Hashtable;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import tallevik.db.IndexedPair;
import tallevik.db.RecordInfo;
import tallevik.db.ServerResponse;
import tallevik.db.TeamEntry;
import tallevik.db.Tokenizer;
import tallevik.interfaces.DataSink;
import tallevik.interfaces.IntListener;
import tallevik.interfaces.Panel;
import tallevik.state.GameCanvas;
import tallevik.ui.ImageTextRenderer;
import tallevik.ui.LayoutState;
import tallevik.ui.ScrollableList;
import tallevik.ui.TabBar;
import tallevik.ui.listitems.ListItem;

public class ScoresCanvas extends Canvas implements CommandListener, DataSink, IntListener, Runnable {
    /**
     * Period of the refresh timer in seconds. A record 99 in a response replaces it, and any value
     * below 10 becomes 60. For example, a value of 5 is stored as 60.
     */
    int refreshSeconds = 60;
    public TallevikApp app;
    public ImageTextRenderer layout;
    public ServerResponse dataStore;
    /**
     * Socket request started by sendRequest. It stays null for image fetches, and Cancel stops it
     * when it is non-null or stops connection otherwise.
     */
    private SocketClient pendingRequest = null;
    /**
     * Request started by a refresh timer tick. Each tick that sends replaces it with a new
     * SocketClient.
     */
    private SocketClient currentRequest = null;
    private String emptyText = "";
    GameCanvas detailScreen;
    /**
     * Set by sendRequest once a request is out. Most showText opcodes only change view while it is
     * set, so replies that arrive unasked update dataStore without moving the user. It is cleared
     * by showDownloadError, by the session branch of handleResume, and by showText when called
     * with showErrors false.
     */
    public boolean busy = false;
    GameCanvas infoScreen;
    GameCanvas mainScreen;
    GameCanvas mainListScreen;
    GameCanvas confirmScreen;
    GameCanvas cancelScreen;
    GameCanvas okScreen;
    GameCanvas secondaryScreen;
    GameCanvas menuPopup;
    /**
     * Dialog or popup that, while non-null, is painted and receives keys and pointer presses
     * instead of currentState. The cancel dialog, the menu popup, the confirm dialog and the OK
     * dialog are assigned here.
     */
    GameCanvas activeScreen = null;
    GameCanvas teamScreen = null;
    GameCanvas commentaryScreen;
    GameCanvas loadingState;
    GameCanvas formScreen = null;
    GameCanvas continueScreen = null;
    /**
     * Screen of the view on top of the active stack. navigateTo sets it from the ScreenState of
     * the id, and dialogs pause it and show it again when they close.
     */
    public GameCanvas currentState = null;
    GameCanvas previousScreen = null;
    public Image offscreen;
    public int screenWidth;
    public int screenHeight;
    Command chooseCommand;
    Command exitCommand;
    Command menuCommand;
    Command backCommand;
    Command yesCommand;
    Command noCommand;
    Command okCommand;
    Command cancelCommand;
    Command mainMenuCommand;
    Command continueCommand;
    Command ignoredCommand;
    Command yesAltCommand;
    Command noAltCommand;
    Command linkCommand;
    public Command leftSoftKey;
    public Command rightSoftKey;
    Image bannerImage = null;
    Image sponsorImage = null;
    Image teaserImage = null;
    /**
     * History of view ids for stackSet 0, with altStack for stackSet 1. navigateTo pushes each id
     * it shows, goBack pops two and re-pushes one, and opening the main screen or the main list
     * starts its stack afresh.
     */
    Stack mainStack;
    Stack altStack;
    /**
     * Saved list layouts that run beside the id stacks. A forward move to a view that is not a
     * root pushes the state of the list being left. A move back pops one state and restores it.
     */
    Stack mainLayouts = null;
    Stack altLayouts = null;
    /**
     * Record types that parseResult and run turn into list rows. isRowType checks only the keys;
     * each value equals its key.
     */
    Hashtable knownTypes;
    /**
     * Selects the history in use: 0 uses mainStack and mainLayouts, and 1 uses altStack and
     * altLayouts. Actions 29 and 57 set it to 1, actions 37 and 56 and opcode 2010 set it to 0.
     */
    private int stackSet = 0;
    /**
     * Set when Yes on the retry or activate dialog sends request 140, so that the 140 reply does
     * not schedule a reload for the following OK.
     */
    boolean exitRequested = false;
    /**
     * Maps each view id used by navigateTo to its ScreenState. A lookup for an id that has no
     * entry gives null.
     */
    Hashtable screenStates;
    ScrollableList mainList;
    ScrollableList listView;
    ScrollableList fullList;
    ScrollableList dialogList;
    ScrollableList messageList;
    ScrollableList bannerList = null;
    ScrollableList headerList;
    ScrollableList scrollList;
    ScrollableList contentList;
    ScrollableList topRule;
    ScrollableList bottomRule;
    ScrollableList menuList;
    ScrollableList titleList;
    TabBar headerTabs;
    TabBar tabs;
    /**
     * List of the shown view, set by navigateTo after switchView. Menu actions read the focused
     * row from it, and navigateTo saves its layout before moving forward.
     */
    ScrollableList currentList;
    /**
     * Set when opening the team or live view had to send a request first. switchView starts
     * polling for those views only while it is false, that is, when cached data was shown
     * directly.
     */
    boolean dataRequested = false;
    /**
     * View ids, used as keys of screenStates and pushed onto the history stacks. They are a
     * separate number space from the action ids handled by onSelected.
     */
    private final int mainScreenId = 0;
    private final int mainListId = 11;
    private final int teamId = 12;
    private final int leagueTableId = 13;
    private final int liveId = 14;
    private final int teamStatsId = 15;
    private final int playerId = 16;
    private final int lineupId = 17;
    private final int matchStatsId = 18;
    private final int newsItemId = 19;
    private final int playerStatsId = 20;
    private final int matchDetailsId = 21;
    private final int fixturesId = 22;
    private final int commentaryId = 23;
    private final int choiceId = 24;
    private final int formId = 25;
    private final int overviewId = 29;
    private final int eventsId = 30;
    private final int newsId = 31;
    private final int sponsorImageId = 33;
    private final int teaserImageId = 34;
    private final int otherTeamsId = 35;
    private final int newsChoiceId = 36;
    private final int subscribeId = 37;
    private final int upgradeId = 38;
    private final int settingsId = 39;
    private final int accountId = 40;
    private boolean selectionFlag = false;
    /**
     * Mode of the confirm dialog that is open, one of the confirm constants. Yes and No both
     * branch on it.
     */
    private int alertAction = 0;
    /**
     * Yes/No meanings by mode: Exit exits; Choice opens the choice view and No exits; Back goes
     * back with a reload on No; Retry resends 140 with EX=1; Activate sends 140 with ACTIVATE=1 and
     * No exits; Session sends 5010 and No exits; Link opens linkUrl and exits.
     */
    private final int confirmExit = 1;
    private final int confirmChoice = 2;
    private final int confirmBack = 3;
    private final int confirmRetry = 4;
    private final int confirmActivate = 5;
    private final int confirmSession = 6;
    private final int confirmLink = 8;
    /**
     * True while the popup menu is shown. Choose acts only when it is set, and Back closes the
     * menu instead of going back.
     */
    private boolean menuOpen = false;
    private int pendingCount = 0;
    /**
     * Action ids that onSelected handles. They share values with some view ids, such as 15, but
     * the two sets are never compared with each other.
     */
    private final int closeMenuId = 15;
    private final int choiceMenuId = 33;
    private final int commentaryMenuId = 36;
    public final int liveMenuId = 38;
    public final int teamMenuId = 39;
    /**
     * Link kept by openLink for the confirmLink dialog; Yes opens it and exits.
     */
    String linkUrl = "";
    private int imageSize = 0;
    private TextBox inputBox = null;
    ListItem[] rootItems;
    ListItem[] infoItems;
    ListItem[] errorItems;
    ListItem[] eventItems;
    ListItem[] sponsorItems;
    ListItem[] teaserItems;
    ListItem[] settingsItems;
    ListItem[] newsChoiceItems;
    /**
     * Rows of the current detail view, rebuilt by switchView, fillList and the 3021 reply.
     * navigateTo falls back to these rows when a view's ScreenState holds no items.
     */
    Panel[] currentItems;
    Panel[] statusItems = null;
    Panel[] unsubscribeItems;
    Panel[] submenuItems;
    Panel[] mainMenuItems;
    Panel[] extraItems;
    private boolean cancelPending = false;
    /**
     * When set, the next OK on the info dialog goes back in history through goBack(true) instead
     * of redrawing. Both opcode 140 and action 87 set it.
     */
    private boolean reloadPending = false;
    /**
     * Marks that the banner fetch has started, so that later 1001 replies and teaser results do
     * not start it again.
     */
    private boolean advertPending = false;
    /**
     * Marks that the teaser image fetch (type 20) has been started once.
     */
    private boolean adShown = false;
    /**
     * Prebuilt popup menu rows keyed by action id. buildMenuItems adds them by lookup, so the same
     * row objects appear each time the menu opens.
     */
    Hashtable commandItems;
    /**
     * MTYPE value sent on each refresh tick. showText resets it to 1001 before handling a reply,
     * and switchView or the 3021 and 3030 handlers set it back for views that keep polling.
     */
    int messageType;
    /**
     * Latest HTTP fetch, either an image fetch or the banner fetch. Cancel stops it when no socket
     * request is pending.
     */
    private HttpFetcher connection;
    String[] helpText;
    public String advertUrl = "";
    public boolean goingBack = false;
    /**
     * Set by run: eventCount is the number of commentary rows, and pageTotal is the number of
     * pages of 10 rows.
     */
    int eventCount = 0;
    int pageIndex = 0;
    int pageTotal = 0;
    public TeamEntry[] unsubscribeEntries = {new TeamEntry("Unsubscribe", 87)};
    public TeamEntry[] settingsEntries = {new TeamEntry("My Team", teamMenuId), new TeamEntry("My account", 86)};
    /**
     * Every row here runs action 82, which reads this score. A score of 2 opens the other-team
     * list (request 3140, or the cached list). Any other score is sent as PARAM with request 3100.
     */
    public TeamEntry[] newsChoices = {new TeamEntry("My Team ", 0), new TeamEntry("All Teams ", 1), new TeamEntry("Other Team", 2)};
    /**
     * The index is the action id run when the pair is chosen from the menu, for example liveMenuId
     * 38 opens the live view and 77 the news choice.
     */
    IndexedPair[] mainLinks = {new IndexedPair("menu_live", "Live!", liveMenuId), new IndexedPair("menu_news", "News", 77)};
    IndexedPair[] liveLinks = {new IndexedPair("menu_live", "Live!", liveMenuId), new IndexedPair("menu_news", "News", 77)};
    IndexedPair[] infoLinks = {new IndexedPair("menu_about", "Kestrel Football", 83), new IndexedPair("menu_fixtures", "Fixtures", 51)};
    IndexedPair[] settingsLinks = {new IndexedPair("menu_my_team", "Settings", 85), new IndexedPair("menu_help", "Help", 46)};
    private final int defaultColumns = 2;
    /**
     * Whether Cancel on the cancel dialog stops the request. sendRequest copies it from its
     * allowCancel argument.
     */
    private boolean cancellable = false;
    /**
     * Set by opcode 140 so that the following OK rebuilds the current view through switchView when
     * no reload is pending.
     */
    private boolean redrawPending = false;
    /**
     * While set, refresh ticks send nothing. Confirm dialogs, download errors, the empty-message
     * choice path and the upgrade paths set it, and a handled showText or No on a confirm dialog
     * clears it.
     */
    public boolean errorShown = false;
    private static ScoresCanvas instance = null;
    Timer refreshTimer;
    /**
     * True from construction until the first showText. switchView starts polling the main view
     * only after it turns false and while dataStore.mainRecords is still null.
     */
    boolean firstLoad = false;
    /**
     * Parameter of the last detail request, which the next refresh tick repeats. Ticks that send
     * clear it, so only the first tick after a request carries it.
     */
    private String requestParam;
    int tabHeight = 0;
    /**
     * When set, the next OK on the info dialog starts the refresh timer and marks timerRunning.
     */
    public boolean startTimerPending = false;
    /**
     * When set, the next OK on the info dialog clears busy and sends request 5030 instead of
     * redrawing.
     */
    public boolean sessionExpired = false;
    public boolean timerRunning = false;
    /**
     * Set when the teaser image is missing with teaserId 3. OK then opens layout.teaserLink and
     * exits.
     */
    boolean upgradeRequired = false;

    /**
     * Pauses the current screen and cancels the timer. The field keeps the cancelled Timer, and a
     * later start replaces it with a new one.
     */
    public void stopTimer() {
        currentState.pause();

        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }


    /**
     * Builds everything in a fixed order: layout before dataStore, which takes it; panels before
     * the screens that hold them; initMenus before screenStates, whose entries capture the item
     * arrays. The first navigateTo comes last.
     */
    public ScoresCanvas(TallevikApp app, boolean flag) {
        instance = this;
        this.app = app;

        // Pointer devices hide the soft buttons, and the layout is told it has a pointer.
        if (hasPointerEvents()) {
            app.suppressSoftButtons();
        }

        // Registers the record types that become list rows. Any other type in a response is
        // skipped, except record 99, which is read as settings.
        knownTypes = new Hashtable(10);
        knownTypes.put(new Integer(100), new Integer(100));
        knownTypes.put(new Integer(102), new Integer(102));
        knownTypes.put(new Integer(103), new Integer(103));
        knownTypes.put(new Integer(104), new Integer(104));
        knownTypes.put(new Integer(105), new Integer(105));
        knownTypes.put(new Integer(106), new Integer(106));
        knownTypes.put(new Integer(200), new Integer(200));
        knownTypes.put(new Integer(107), new Integer(107));
        knownTypes.put(new Integer(108), new Integer(108));
        knownTypes.put(new Integer(109), new Integer(109));
        knownTypes.put(new Integer(110), new Integer(110));
        knownTypes.put(new Integer(111), new Integer(111));
        knownTypes.put(new Integer(112), new Integer(112));
        knownTypes.put(new Integer(114), new Integer(114));
        knownTypes.put(new Integer(37), new Integer(37));
        knownTypes.put(new Integer(115), new Integer(115));

        screenWidth = getWidth();
        screenHeight = getHeight();
        // Every screen paints into this image, and paint copies it to the display after the active
        // screen has drawn.
        offscreen = Image.createImage(screenWidth, screenHeight);
        mainStack = new Stack();
        altStack = new Stack();
        mainLayouts = new Stack();
        altLayouts = new Stack();
        firstLoad = true;
        layout = new ImageTextRenderer(screenWidth, screenHeight);

        if (hasPointerEvents()) {
            layout.hasPointer = true;
        }

        dataStore = new ServerResponse(layout);

        // With soft buttons, padding reserves a bottom band one text line high. Every full-height
        // list subtracts it, and bannerList occupies the band.
        if (app.hasSoftButtons()) {
            layout.padding = layout.getTextHeight(1, 0);
        }

        backCommand = new Command("Back", Command.BACK, 2);
        menuCommand = new Command("Menu", Command.ITEM, 1);
        chooseCommand = new Command("Choose", Command.ITEM, 1);
        exitCommand = new Command("Exit", Command.EXIT, 2);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.CANCEL, 1);
        okCommand = new Command("Ok", Command.OK, 1);
        cancelCommand = new Command("Cancel", Command.CANCEL, 2);
        continueCommand = new Command("Continue", Command.BACK, 2);

        // Each screen gets the commands for its two soft keys; Exit on the root views and Back on
        // the detail views. cancelScreen and okScreen have only one command.
        mainScreen = new GameCanvas(menuCommand, exitCommand, this, 1);
        mainListScreen = new GameCanvas(menuCommand, exitCommand, this, 1);
        detailScreen = new GameCanvas(menuCommand, backCommand, this, 1);
        confirmScreen = new GameCanvas(yesCommand, noCommand, this, 0);
        cancelScreen = new GameCanvas(cancelCommand, null, this, 0);
        okScreen = new GameCanvas(okCommand, null, this, 0);
        secondaryScreen = new GameCanvas(menuCommand, backCommand, this, 1);
        menuPopup = new GameCanvas(chooseCommand, backCommand, this, 0);
        infoScreen = new GameCanvas(menuCommand, backCommand, this, 1);
        teamScreen = new GameCanvas(menuCommand, backCommand, this, 1);
        commentaryScreen = new GameCanvas(menuCommand, backCommand, this, 1);
        formScreen = new GameCanvas(menuCommand, exitCommand, this, 1);
        continueScreen = new GameCanvas(menuCommand, continueCommand, this, 1);

        // Height of the tab bars, read from the layout. Lists below a tab bar start at this y.
        tabHeight = layout.getIntValue("tab_height");
        loadingState = new GameCanvas(backCommand, null, this, 1);

        // Example layout with screenHeight 320, tabHeight 30 and padding 20: mainList and listView
        // start at y 30 and are 270 high, and fullList runs from 0 to 300.
        headerList = new ScrollableList(0, 0, screenWidth, layout.getTextHeight(2, 0), layout, this, null);
        headerTabs = new TabBar(0, 0, screenWidth, tabHeight, layout, this);
        mainList = new ScrollableList(0, tabHeight, screenWidth, screenHeight - tabHeight - layout.padding, layout, this, null);
        listView = new ScrollableList(0, tabHeight, screenWidth, screenHeight - tabHeight - layout.padding, layout, this, null);
        fullList = new ScrollableList(0, 0, screenWidth, screenHeight - layout.padding, layout, this, null);
        tabs = new TabBar(0, 0, screenWidth, tabHeight, layout, this);
        // The cancel dialog is a 40-pixel band centred vertically, inset 10 pixels from each side.
        dialogList = new ScrollableList(10, (screenHeight / 2) - 20, screenWidth - 20, 40, layout, this, null);
        messageList = new ScrollableList(10, 10, screenWidth - 20, screenHeight - 20 - layout.padding, layout, this, null);
        // The menu list's bounds are only a start; showMenu sets them again to fit the number of
        // rows each time it opens.
        menuList = new ScrollableList(0, screenHeight - 60 - layout.padding, screenWidth, 60, layout, this, null);
        topRule = new ScrollableList(0, 0, screenWidth, 3, layout, this, null);
        bottomRule = new ScrollableList(0, 0, screenWidth, 3, layout, this, null);

        int titleHeight = layout.getTextHeight(2, 0);
        // scrollList sits below both the tab bar and titleList, so its height subtracts the title
        // height as well. With title height 25 in the example above, it starts at y 55 and is 245
        // high.
        scrollList = new ScrollableList(0, tabHeight + titleHeight, screenWidth, screenHeight - tabHeight - layout.padding - titleHeight, layout, this, 1, null);
        contentList = new ScrollableList(0, tabHeight, screenWidth, screenHeight - tabHeight - layout.padding, layout, this, 1, null);
        titleList = new ScrollableList(0, tabHeight, screenWidth, titleHeight, layout, this, null);

        // Several screens share mainList, listView, headerTabs and tabs. Switching views therefore
        // replaces the rows of a shared list rather than showing a separate one.
        loadingState.addPanel(tabs, false);
        mainScreen.addPanel(mainList, true);
        mainScreen.addPanel(headerTabs, false);
        mainScreen.setOverlay(headerTabs);
        // The main screen and the main list screen show the same mainList and differ only in the
        // rows navigateTo gives it.
        mainListScreen.addPanel(mainList, true);
        mainListScreen.addPanel(headerTabs, false);
        mainListScreen.setOverlay(headerTabs);
        teamScreen.addPanel(scrollList, true);
        teamScreen.addPanel(headerTabs, false);
        teamScreen.addPanel(titleList, false);
        teamScreen.setOverlay(headerTabs);
        commentaryScreen.addPanel(contentList, true);
        commentaryScreen.addPanel(headerTabs, false);
        commentaryScreen.setOverlay(headerTabs);
        detailScreen.addPanel(tabs, false);
        detailScreen.addPanel(listView, true);
        detailScreen.setOverlay(tabs);
        continueScreen.addPanel(fullList, true);

        // The form screen shows the tabs but registers no overlay, unlike detailScreen.
        formScreen.addPanel(tabs, false);
        formScreen.addPanel(listView, true);


        // The cancel dialog's single row is set once in initMenus.
        cancelScreen.addPanel(dialogList, true);

        // The popup menu is framed by two divider lists, which showMenu moves together with
        // menuList.
        menuPopup.addPanel(topRule, false);
        menuPopup.addPanel(menuList, true);
        menuPopup.addPanel(bottomRule, false);

        // Confirm and OK dialogs share messageList, so both show whatever text errorItems[0] holds.
        confirmScreen.addPanel(messageList, true);
        okScreen.addPanel(messageList, true);

        // The banner band is added to every screen except loadingState, infoScreen and
        // secondaryScreen. initMenus fills it with a single row that refers to this canvas.
        if (layout.padding > 0) {
            bannerList = new ScrollableList(0, screenHeight - layout.padding, screenWidth, layout.padding, layout, this, null);
            mainScreen.addPanel(bannerList, false);
            mainListScreen.addPanel(bannerList, false);
            detailScreen.addPanel(bannerList, false);
            cancelScreen.addPanel(bannerList, false);
            menuPopup.addPanel(bannerList, false);
            confirmScreen.addPanel(bannerList, false);
            okScreen.addPanel(bannerList, false);
            formScreen.addPanel(bannerList, false);
            commentaryScreen.addPanel(bannerList, false);
            teamScreen.addPanel(bannerList, false);
            continueScreen.addPanel(bannerList, false);
        }

        // Must run before screenStates is filled, because each ScreenState keeps the array it is
        // given. rootItems, submenuItems and infoItems exist by then; currentItems is still null,
        // so the detail views get null items and navigateTo later falls back to currentItems.
        initMenus();

        // Each entry pairs a view id with its screen, its tab title and its rows. Titles are read
        // from layout.title now, so a later title from record 99 only reaches views through the
        // tab update.
        screenStates = new Hashtable(20);
        screenStates.put(new Integer(mainScreenId), new ScreenState(this, mainScreen, null, layout.title, null, rootItems, ""));
        screenStates.put(new Integer(mainListId), new ScreenState(this, mainListScreen, null, layout.title, null, submenuItems, "Main"));
        screenStates.put(new Integer(teamId), new ScreenState(this, teamScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(leagueTableId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(liveId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(teamStatsId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(playerId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(lineupId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(matchStatsId), new ScreenState(this, commentaryScreen, null, layout.title, null, currentItems, "Main"));
        // The news-item view has an empty title and the one-row infoItems array. Opcode 3110 and
        // the help action both write into that one row before showing the view.
        screenStates.put(new Integer(newsItemId), new ScreenState(this, detailScreen, null, "", null, infoItems, new Integer(2)));
        screenStates.put(new Integer(playerStatsId), new ScreenState(this, commentaryScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(matchDetailsId), new ScreenState(this, commentaryScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(fixturesId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(commentaryId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(choiceId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(formId), new ScreenState(this, formScreen, null, layout.title, null, currentItems, "Main"));
        // The overview view uses loadingState and has no items; navigateTo sets no rows for it.
        screenStates.put(new Integer(overviewId), new ScreenState(this, this.loadingState, null, layout.title, null, null, "Main"));
        screenStates.put(new Integer(eventsId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(newsId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(sponsorImageId), new ScreenState(this, continueScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(teaserImageId), new ScreenState(this, continueScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(upgradeId), new ScreenState(this, continueScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(otherTeamsId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(newsChoiceId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(settingsId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));
        screenStates.put(new Integer(accountId), new ScreenState(this, detailScreen, null, layout.title, null, currentItems, "Main"));

        String helpString =
                "Overview:\n" +
                "\n" +
                "Tallevik 2006/07 is navigated using your joystick (up and down, side to side). Two soft keys are used to move back and forth and to access additional information. There are two main views:\n" +
                "1. \"My team\" shows specific information about your team; Last Match, League Position, Fixtures, Today\u2019s Line up and Commentary. To select or change team go to Main/Profile\n" +
                "2. \"Main\" has functions such as Fixtures, News and Live scores and Settings.\n" +
                "\n" +
                "Navigation:\n" +
                "\n" +
                "To switch between views click the Menu/Options soft key\n" +
                "\"+\" sign indicates that a line is clickable. The collapse function is illustrated with a \"-\"sign.\n" +
                "\"i\" sign indicates that additional information is available using the Menu/Options soft key.\n" +
                "To Exit the application properly click exit to avoid running the application in the background.\n" +
                "\n" +
                "Functions:\n" +
                "\n" +
                "Live - up to the minute information about today's game.\n" +
                "\n" +
                "Fixtures - allows you to search Fixtures, Results and Tables\n" +
                "\n" +
                "Football on Kestrel - this links out of the application to Kestrel's Football section.\n" +
                "\n" +
                "Settings - where you choose your default \"My Team\" setting and Cancel your subscription";

        // Wrapped once, 10 pixels narrower than the screen. The help action shows these lines in
        // the news-item view.
        helpText = layout.wrapText(helpString, this.layout.screenWidth - 10);
        // Appended to the account list when dataStore.count is 1.
        unsubscribeItems = new ListItem[ unsubscribeEntries.length];

        // Each row passes its entry's score as the fourth argument. Here that is 87, the action
        // onSelected handles by sending request 141 with sub=true.
        for (int i = 0; i < unsubscribeEntries.length; i++) {
            unsubscribeItems[i] = new ListItem(layout, 14, unsubscribeEntries[i], unsubscribeEntries[i].score);
        }

        // One spare slot at the end stays null until showBytes puts the banner there (for
        // newsChoiceItems possibly the club image). While no banner is loaded, navigateTo passes
        // length - 1 instead of -1.
        settingsItems = new ListItem[settingsEntries.length + 1];

        // The rows carry scores 39 and 86, which onSelected handles as the team stats request and
        // the account request 143.
        for (int i = 0; i < settingsEntries.length; i++) {
            settingsItems[i] = new ListItem(layout, 14, settingsEntries[i], settingsEntries[i].score);
        }

        newsChoiceItems = new ListItem[newsChoices.length + 1];

        // Every news choice row gets 82 as its fourth argument, whatever its score.
        for (int i = 0; i < newsChoices.length; i++) {
            newsChoiceItems[i] = new ListItem(layout, 14, newsChoices[i], 82);
        }

        // currentState must be set before the first navigateTo, which pauses it. That call also
        // goes to the main view, because currentList is still null and only root views skip saving
        // its layout.
        currentState = mainScreen;
        // Shows the single root row until the first navigateTo and refreshMenu replace the rows.
        mainList.setItems(rootItems, rootItems.length - 1, false, null);
        refreshMenu(false, null);
        // Pushes view 0 and sets messageType 1001. firstLoad is still true here, so switchView
        // starts no polling yet.
        navigateTo(mainScreenId);

        // With soft buttons, Exit is also added as a regular LCDUI command.
        if (app.hasSoftButtons()) {
            addCommand(exitCommand);
        }
    }

    /**
     * True only for the types added to knownTypes in the constructor.
     */
    public boolean isRowType(int type) {
        if (knownTypes.containsKey(new Integer(type))) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Starts the periodic re-request of the data for the current message type.
     */
    public void startTimer() {
        // First tick after one second, then one every refreshSeconds. Each tick rebuilds a request
        // from the current messageType, unless a dialog has set errorShown.
        refreshTimer = new Timer();

        final ScoresCanvas parent = this;

        refreshTimer.schedule(new TimerTask() {
            public void run() {
                if (!parent.errorShown) {
                    synchronized (this) {
                        try {
                            StringBuffer csb = new StringBuffer();
                            boolean send = true;
                            csb.append("MTYPE=");
                            csb.append(parent.messageType);
                            csb.append("&CID=").append(parent.app.getCid());

                            // Appends the parameters each message type needs. For example,
                            // messageType 3030 with valueStamp 12 and lastToken "A" gives
                            // "MTYPE=3030&CID=" followed by the cid and "&TIME=12&PARAM=A".
                            switch (parent.messageType) {
                                case 1001:
                                    csb.append("&TIME=").append(parent.dataStore.stamp);

                                    break;

                                // These types append requestParam as it is, because their callers
                                // store it with its own "&PARAM=" prefix, as action 52 does.
                                case 1020:
                                case 2000:
                                case 2020:
                                case 2052:
                                case 2061:

                                    if (parent.requestParam != null) {
                                        csb.append(parent.requestParam);
                                    }

                                    break;

                                case 3021:
                                    csb.append("&TIME=").append(parent.dataStore.gameStamp);

                                    break;

                                // The commentary view polls with the stamp of its last value and
                                // the selected key, so the server can answer with what is new.
                                case 3030:
                                    csb.append("&TIME=").append(parent.dataStore.valueStamp);

                                    if (parent.dataStore.lastToken != null) {
                                        csb.append("&PARAM=").append(parent.dataStore.lastToken);
                                    }

                                    break;

                                // These types add the "&PARAM=" prefix themselves, because actions
                                // 47 to 50 store the bare label.
                                case 3060:
                                case 3070:
                                case 3080:
                                case 3091:
                                    if (parent.requestParam != null) {
                                        csb.append("&PARAM=").append(parent.requestParam);
                                    }

                                    break;

                                // Any other message type makes the tick send nothing, though the
                                // timer keeps running.
                                default:
                                    send = false;
                            }

                            // requestParam is cleared once it has been sent, so later ticks for
                            // the same view omit it. Any exception while building or sending is
                            // swallowed and leaves the timer running.
                            if (send) {
                                parent.requestParam = null;
                                parent.currentRequest = null;
                                parent.currentRequest = new SocketClient(csb.toString(), parent, true);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }, 1 * 1000, refreshSeconds * 1000);
    }


    /**
     * Rebuilds currentItems with one row per entry, plus a trailing banner row when a banner is
     * loaded; 3 entries and a banner give 4 rows. extra is passed to each row unchanged.
     */
    private void fillList(int type, TeamEntry[] entries, int extra) {
        int adRows = bannerImage == null ? 0 : 1;

        // Clears the old array's slots before dropping it.
        if (currentItems != null) {
            for (int i = 0; i < currentItems.length; i++) {
                currentItems[i] = null;
            }

            currentItems = null;
        }

        // Sized as entries plus one slot for the banner when it is loaded; the banner row runs
        // action 5.
        currentItems = new ListItem[entries.length + adRows];

        for (int i = 0; i < entries.length; i++) {
            currentItems[i] = new ListItem(layout, type, entries[i], extra);
        }

        if (adRows == 1) {
            currentItems[entries.length] = new ListItem(layout, 26, bannerImage, 5);
        }
    }


    /**
     * Builds rows from a response in two passes: the first counts records of known types to size
     * the array, the second creates them. Row order is menu, records, config, then the banner
     * when first is set. Example: one menu row, records of types 100, 99 and 105, no config,
     * banner loaded and first set give 1 + 2 + 1 = 4 rows. Unlike the four-argument form, it
     * passes select to each row and never reschedules the timer.
     */
    Panel[] parseResult(Panel[] menu, String records, Panel[] config, boolean first, boolean select) {
        Tokenizer tok = new Tokenizer(records);
        int elements = 0;

        if (menu != null) {
            elements += menu.length;
        }

        if (config != null) {
            elements += config.length;
        }

        Logger.log("Parsing result:");

        if ((this.bannerImage != null) && first) {
            elements++;
        }

        // First pass: each record is an int type and an int length followed by length characters
        // of payload. The payload is skipped, and only known types are counted.
        while (!tok.isAtEnd()) {
            int type = tok.readInt();
            int length = tok.readInt();
            tok.skip(length);

            if (isRowType(type)) {
                elements++;
            }

            Logger.log("Tyep: " + type + " Size: " + length);
        }

        // Rewinds for the second pass, which must put exactly as many rows as were counted.
        tok.reset();

        // Sized from the counts, so the three fill steps below must follow the same conditions as
        // the counting.
        Panel result[] = new Panel[elements];
        int offset = 0;

        if (menu != null) {
            for (int i = 0; i < menu.length; i++) {
                result[offset] = menu[i];
                offset++;
            }
        }

        // Second pass: peekString builds the row without moving past the payload. The payload is
        // then skipped in the else branch below, or consumed field by field for record 99.
        while (!tok.isAtEnd()) {
            int type = tok.readInt();
            int length = tok.readInt();

            if (isRowType(type)) {
                result[offset] = new ListItem(layout, type, tok.peekString(length), select);
                offset++;
            }

            // Record 99 carries the layout and refresh settings
            if (type == 99) {
                // Record 99 is read field by field in this fixed order and is not skipped by
                // length. Its fields must therefore match this sequence exactly, or the following
                // records are misread.
                layout.title = tok.readString();
                layout.backgroundColor = tok.readInt();
                layout.offset = tok.readInt();
                layout.advertId = tok.readInt();
                layout.advertLink = tok.readString();
                layout.hint = tok.readString();
                layout.sponsorId = tok.readInt();
                layout.sponsorLabel = tok.readString();
                layout.sponsorLink = tok.readString();
                layout.teaserId = tok.readInt();
                layout.teaserLabel = tok.readString();
                layout.teaserLink = tok.readString();
                layout.goToLabel = tok.readString();

                // The refresh period is read inside a try so that a failed read leaves the earlier
                // period in place.
                try {
                    refreshSeconds = tok.readInt();

                    if (refreshSeconds < 10) {
                        refreshSeconds = 60;
                    }
                } catch (Exception ex) {
                }

                layout.aboutLink = tok.readString();

                // Redraws the tab bar so that a changed title shows at once.
                tabs.update();
            } else {
                tok.skip(length);
            }
        }

        // Config rows follow the records. For example, the account view appends the unsubscribe
        // row this way.
        if (config != null) {
            for (int i = 0; i < config.length; i++) {
                result[offset] = config[i];
                offset++;
            }
        }

        // The banner is added under the same condition used when counting, so the last counted
        // slot is filled.
        if ((this.bannerImage != null) && first) {
            result[offset] = new ListItem(layout, 26, bannerImage, 5);
        }

        return result;
    }


    /**
     * Same two passes as above, with two differences. When parsing dataStore.news or
     * dataStore.otherTeams while backgroundColor is 1, the last row is the club image instead of
     * the banner; the strings are compared by reference, so only those exact fields qualify. A
     * record 99 also restarts the refresh timer at the new period.
     */
    Panel[] parseResult(Panel[] menu, String records, Panel[] config, boolean first) {
        Tokenizer tok = new Tokenizer(records);
        int elements = 0;

        if (menu != null) {
            elements += menu.length;
        }

        if (config != null) {
            elements += config.length;
        }

        Logger.log("Parsing result:");

        // The news and other-team lists reserve their last slot for the club image when
        // backgroundColor is 1, and otherwise for the banner when it is loaded and first is set.
        if (((records == dataStore.news) || (records == dataStore.otherTeams)) && (layout.backgroundColor == 1)) {
            elements++;
        } else {
            if ((this.bannerImage != null) && first) {
                elements++;
            }
        }

        // Same counting pass as in the five-argument form.
        while (!tok.isAtEnd()) {
            int type = tok.readInt();
            int length = tok.readInt();
            tok.skip(length);

            if (isRowType(type)) {
                elements++;
            }

            Logger.log("Tyep: " + type + " Size: " + length);
        }

        tok.reset();

        Panel result[] = new Panel[elements];
        int offset = 0;

        if (menu != null) {
            for (int i = 0; i < menu.length; i++) {
                result[offset] = menu[i];
                offset++;
            }
        }

        while (!tok.isAtEnd()) {
            int type = tok.readInt();
            int length = tok.readInt();

            if (isRowType(type)) {
                // Unlike the five-argument form, the row is built without a select flag.
                result[offset] = new ListItem(layout, type, tok.peekString(length));
                offset++;
            }

            // Record 99 carries the layout and refresh settings
            if (type == 99) {
                layout.title = tok.readString();
                layout.backgroundColor = tok.readInt();
                layout.offset = tok.readInt();
                layout.advertId = tok.readInt();
                layout.advertLink = tok.readString();
                layout.hint = tok.readString();
                layout.sponsorId = tok.readInt();
                layout.sponsorLabel = tok.readString();
                layout.sponsorLink = tok.readString();
                layout.teaserId = tok.readInt();
                layout.teaserLabel = tok.readString();
                layout.teaserLink = tok.readString();
                layout.goToLabel = tok.readString();

                try {
                    refreshSeconds = tok.readInt();

                    if (refreshSeconds < 10) {
                        refreshSeconds = 60;
                    }

                    // Replaces the running timer so that the new period applies at once. The first
                    // tick waits a full period here, not one second as in startTimer.
                    if (refreshTimer != null) {
                        refreshTimer.cancel();
                    }

                    refreshTimer = new Timer();

                    final ScoresCanvas parent = this;

                    // Builds the same per-type request as startTimer's ticks.
                    refreshTimer.schedule(new TimerTask() {
                        public void run() {
                            if (!parent.errorShown) {
                                synchronized (this) {
                                    try {
                                        StringBuffer csb = new StringBuffer();
                                        boolean send = true;
                                        csb.append("MTYPE=");
                                        csb.append(parent.messageType);
                                        csb.append("&CID=").append(parent.app.getCid());

                                        switch (parent.messageType) {
                                            case 1001:
                                                csb.append("&TIME=").append(parent.dataStore.stamp);

                                                break;

                                            case 1020:
                                            case 2000:
                                            case 2020:
                                            case 2052:
                                            case 2061:

                                                if (parent.requestParam != null) {
                                                    csb.append(parent.requestParam);
                                                }

                                                break;

                                            case 3021:
                                                csb.append("&TIME=").append(parent.dataStore.gameStamp);

                                                break;

                                            case 3030:
                                                csb.append("&TIME=").append(parent.dataStore.valueStamp);

                                                if (parent.dataStore.lastToken != null) {
                                                    csb.append("&PARAM=").append(parent.dataStore.lastToken);
                                                }

                                                break;

                                            case 3060:
                                            case 3070:
                                            case 3080:
                                            case 3091:
                                                if (parent.requestParam != null) {
                                                    csb.append("&PARAM=").append(parent.requestParam);
                                                }

                                                break;

                                            default:
                                                send = false;
                                        }

                                        if (send) {
                                            parent.requestParam = null;
                                            parent.currentRequest = null;
                                            parent.currentRequest = new SocketClient(csb.toString(), parent, true);
                                        }
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }, refreshSeconds * 1000, refreshSeconds * 1000);
                } catch (Exception ex) {
                }

                // Read after the timer block, so it is read even when the refresh period could not
                // be read.
                layout.aboutLink = tok.readString();

                tabs.update();
            } else {
                tok.skip(length);
            }
        }

        if (config != null) {
            for (int i = 0; i < config.length; i++) {
                result[offset] = config[i];
                offset++;
            }
        }

        // Fills the slot reserved in the count, using the same condition.
        if (((records == dataStore.news) || (records == dataStore.otherTeams)) && (layout.backgroundColor == 1)) {
            result[offset] = new ListItem(layout, 44, layout.clubCallImage, 0);
        } else {
            if ((this.bannerImage != null) && first) {
                result[offset] = new ListItem(layout, 26, bannerImage, 5);
            }
        }

        return result;
    }


    /**
     * Main list rows are mainMenuItems followed by the records of dataStore.mainRecords, or the
     * loading row while that is still null. The list is only touched when the main screen is the
     * current view; st, the layout saved when it was left, is restored when going back.
     */
    private void refreshMenu(boolean first, LayoutState st) {
        // The parsed rows are built even when the main view is not shown, because record 99 in
        // mainRecords still updates the layout and the timer.
        Panel[] result = null;
        if (dataStore.mainRecords == null) {
            result = parseResult(null, loadingText(), null, true);
        } else {
            result = parseResult(mainMenuItems, dataStore.mainRecords, null, true);
        }

        // Only touches mainList while view 0 is on top; when another view is shown, navigateTo
        // calls this again on return.
        if (currentView() == mainScreenId) {
            mainList.setItems(result, -1, first, st);
        }
    }


    /**
     * Decodes dataStore.events: an int icon flag, a message string, an event count, then four
     * strings per event (icon, name, link, trailing icon). Rows are the optional icon, the wrapped
     * message lines, then one row per event. Example: icon shown, message wrapped to 2 lines and 3
     * events give 6 rows. The first event is at index 3 with first 1; the last is at index 5
     * with last 1.
     */
    public void buildEventList() {
        // The events string is read in order: an icon flag, a message, a count, then four strings
        // per event.
        Tokenizer tok = new Tokenizer(dataStore.events);
        int elementOffset = 0;
        int lineOffset = 0;
        int first = 0;
        // A positive int means an icon row is wanted. It is placed only when the layout's int
        // value checked below is 1.
        boolean hasIcon = tok.readInt() > 0;
        boolean iconPlaced = false;
        boolean linesPlaced = false;

        if (hasIcon && (layout.getIntValue("has_fifa_image") == 1)) {
            elementOffset++;
            iconPlaced = true;
        }

        // The message is wrapped 10 pixels narrower than the screen, one row per line.
        String msg = tok.readString();
        String[] lines = layout.wrapText(msg, layout.screenWidth - 10);
        // The declared count sizes the array. Each event row then reads its four strings from the
        // tokenizer in turn.
        int eventCount = tok.readInt();
        // Example: no icon, one message line and 2 events give 3 rows.
        int elements = elementOffset + lines.length + eventCount;
        eventItems = new ListItem[elements];

        // Fills the slots in order: the icon at 0 if placed, then every line, then the events.
        // first records the slot after the last line.
        for (int i = 0; i < elements; i++) {
            if ((i == 0) && iconPlaced) {
                eventItems[i] = new ListItem(layout, 37, (String) null);
            } else if (!linesPlaced) {
                eventItems[i] = new ListItem(layout, 38, lines[lineOffset], 0);
                lineOffset++;

                // Once the last line is placed, the next slot is the first event.
                if (lineOffset >= lines.length) {
                    linesPlaced = true;
                    first = i + 1;
                }
            } else {
                // Event rows run action 81 from the popup, which opens this record's link after
                // confirmation.
                RecordInfo info = new RecordInfo();
                info.icon = tok.readString();
                info.name = tok.readString();
                info.link = tok.readString();
                info.trailingIcon = tok.readString();
                info.first = 0;
                info.last = 0;

                if (first == i) {
                    info.first = 1;
                }

                // Marks the last event so that the row can draw a closing edge.
                if (i == (elements - 1)) {
                    info.last = 1;
                }

                eventItems[i] = new ListItem(layout, 39, info, 0);
            }
        }
    }


    /**
     * Creates the fixed rows that the screens and screenStates refer to. It runs once from the
     * constructor, after the panels exist and before screenStates is filled.
     */
    public void initMenus() {
        mainMenuItems = new Panel[1];
        // The main view's single menu row holds the Live and News link pair, whose indexes are the
        // actions 38 and 77.
        mainMenuItems[0] = new ListItem(layout, 2, mainLinks);

        // The banner band exists only with padding; its one row refers back to this canvas.
        if (layout.padding > 0) {
            ListItem[] items = new ListItem[1];
            items[0] = new ListItem(layout, 28, this, 0);
            bannerList.setItems(items, -1, false, null);
        }

        sponsorItems = new ListItem[1];
        teaserItems = new ListItem[1];

        // titleList shows statusItems[0]. Actions 55 and 36 and run write a new row into that slot
        // rather than replacing the array.
        statusItems = new ListItem[1];
        statusItems[0] = new ListItem(layout, 99, dataStore, 0);
        titleList.setItems(statusItems, -1, false, null);

        // Two slots with only the first filled. The constructor passes rootItems.length - 1 when
        // showing it.
        rootItems = new ListItem[2];
        rootItems[ 0] = new ListItem(layout, 35, dataStore, 0);

        // Three link pairs and a last slot that stays null until showBytes puts the banner row
        // there.
        submenuItems = new ListItem[4];
        submenuItems[0] = new ListItem(layout, 2, liveLinks);
        submenuItems[1] = new ListItem(layout, 2, infoLinks);
        submenuItems[2] = new ListItem(layout, 2, settingsLinks);

        // Rows of the header list, both bound to dataStore.
        ListItem[] headerItems = new ListItem[2];
        headerItems[0] = new ListItem(layout, 36, dataStore);
        headerItems[1] = new ListItem(layout, 29, dataStore);

        headerList.setItems(headerItems, -1, false, null);

        // A single gap row as high as the content area. Opcode 3110 and the help action fill it
        // with text or lines before the news-item view is shown.
        infoItems = new ListItem[1];
        infoItems[0] = ListItem.forGap(layout, screenHeight - tabHeight - layout.padding);

        // Rows placed before the live records in the live view.
        extraItems = new Panel[1];
        extraItems[0] = new ListItem(layout, 98, dataStore, 0);

        // The cancel dialog's one row.
        Panel[] items = new Panel[1];
        items[0] = new ListItem(layout, 6, (String) null, 0);
        dialogList.setItems(items, -1, false, null);

        // Divider rows for the popup menu, which differ only in their last argument.
        Panel[] items2 = new Panel[1];
        items2[0] = new ListItem(layout, 8, "menudiv", 0);
        topRule.setItems(items2, -1, false, null);

        Panel[] items3 = new Panel[1];
        items3[0] = new ListItem(layout, 8, "menudiv", 1);
        bottomRule.setItems(items3, -1, false, null);

        // The confirm and OK dialogs both show this one row; showConfirm, showInfo and
        // showDownloadError write their text into it.
        errorItems = new ListItem[1];
        errorItems[0] = new ListItem(layout, 10, (String) null);
        messageList.setItems(errorItems, -1, false, null);

        // Keyed by the same action id that each row runs, so a lookup by action gives the row that
        // triggers it.
        commandItems = new Hashtable(10);
        commandItems.put(new Integer(closeMenuId), ListItem.forRecord(layout, new TeamEntry("Close menu", closeMenuId)));
        commandItems.put(new Integer(29), ListItem.forRecord(layout, new TeamEntry("Go To Main Menu", 29)));
        commandItems.put(new Integer(47), ListItem.forRecord(layout, new TeamEntry("Player Stats", 47)));
        commandItems.put(new Integer(48), ListItem.forRecord(layout, new TeamEntry("Match Stats", 48)));
        commandItems.put(new Integer(49), ListItem.forRecord(layout, new TeamEntry("Match Lineup", 49)));
        commandItems.put(new Integer(50), ListItem.forRecord(layout, new TeamEntry("Match Details", 50)));
        commandItems.put(new Integer(52), ListItem.forRecord(layout, new TeamEntry("Show League Table", 52)));
        commandItems.put(new Integer(46), ListItem.forRecord(layout, new TeamEntry("Help", 46)));
        commandItems.put(new Integer(55), ListItem.forRecord(layout, new TeamEntry("Commentary", 55)));
        commandItems.put(new Integer(commentaryMenuId), ListItem.forRecord(layout, new TeamEntry("Commentary", commentaryMenuId)));
        commandItems.put(new Integer(40), ListItem.forRecord(layout, new TeamEntry("Apply", 40)));
        commandItems.put(new Integer(58), ListItem.forRecord(layout, new TeamEntry("Go to match start", 58)));
        commandItems.put(new Integer(78), ListItem.forRecord(layout, new TeamEntry("Read news item", 78)));
        commandItems.put(new Integer(88), ListItem.forRecord(layout, new TeamEntry("Search", 88)));
    }


    /**
     * Fed to parseResult in place of dataStore.mainRecords while that is still null.
     */
    private String loadingText() {
        return "200}8}Loading}";
    }

    /**
     * Sets messageType for the refresh timer and rebuilds currentItems from the cached dataStore
     * field of the view. Views that call listView.setItems here update in place when a refresh
     * arrives; form, news and account leave that to navigateTo. Views not listed keep
     * currentItems as is.
     */
    private void switchView(int id) {
        boolean load = false;
        switch (id) {
            // The main view polls with 1001, but switchView only starts that timer after a first
            // answer and while the main records are still missing.
            case mainScreenId:
                messageType = 1001;

                if (!firstLoad && (dataStore.mainRecords == null)) {
                    load = true;
                }

                break;
            // The main list polls with 1001 too, but never restarts the timer here.
            case mainListId:
                messageType = 1001;
                break;
            // The team view polls with 3030. The timer is restarted here only when the view opens
            // from cached commentary.
            case teamId:
                messageType = 3030;

                if (!dataRequested) {
                    load = true;
                }

                break;
            // Cached views parse their dataStore field and set listView directly. navigateTo then
            // sets the rows again with any saved layout.
            case leagueTableId:
                currentItems =
                        parseResult(null, dataStore.leagueTable, null, true);
                listView.setItems(currentItems, -1, true, null);
                break;
            // The live rows are built with extraItems first. Polling starts only when the live
            // records were already cached.
            case liveId:
                messageType = 3021;
                currentItems =
                        parseResult(extraItems, dataStore.liveRecords, null, true);

                if (!dataRequested) {
                    load = true;
                }

                break;
            case teamStatsId:
                currentItems =
                        parseResult(null, dataStore.teamStats, null, true);
                listView.setItems(currentItems, -1, true, null);
                break;
            case playerId:
                currentItems =
                        parseResult(null, dataStore.serverTag, null, true);
                listView.setItems(currentItems, -1, true, null);
                break;
            // The lineup, stats and details views parse with first false, so no banner row is
            // added.
            case lineupId:
                currentItems =
                        parseResult(null, dataStore.matchLineup, null, false);
                listView.setItems(currentItems, -1, false, null);
                break;
            case matchStatsId:
                currentItems =
                        parseResult(null, dataStore.matchStats, null, false);
                listView.setItems(currentItems, -1, true, null);
                break;
            case playerStatsId:
                currentItems =
                        parseResult(null, dataStore.playerStats, null, false);
                listView.setItems(currentItems, -1, true, null);
                break;
            case matchDetailsId:
                currentItems =
                        parseResult(null, dataStore.matchDetails, null, false);
                listView.setItems(currentItems, -1, true, null);
                break;
            case fixturesId:
                currentItems =
                        parseResult(null, dataStore.fixtures, null, true);
                listView.setItems(currentItems, -1, true, null);
                break;
            case commentaryId:
                currentItems =
                        parseResult(null, dataStore.team, null, true);
                listView.setItems(currentItems, -1, true, null);
                break;
            // Rows come from dataStore.entries, each running action 33, which sends the entry's
            // score as CHOICE with request 140.
            case choiceId:
                fillList(14, dataStore.entries, choiceMenuId);
                break;
            // These views only rebuild currentItems; navigateTo puts them into the list.
            case formId:
                currentItems =
                        parseResult(null, dataStore.formRecords, null, true);

                break;
            case newsId:
                currentItems =
                        parseResult(null, dataStore.news, null, true);

                break;
            case otherTeamsId:
                currentItems =
                        parseResult(null, dataStore.otherTeams, null, true);
                listView.setItems(currentItems, -1, true, null);
                break;
            // When dataStore.count is 1, the unsubscribe row is appended after the account
            // records.
            case accountId:

                if (dataStore.count == 1) {
                    currentItems =
                            parseResult(null, dataStore.accountRecords, unsubscribeItems, false);
                } else {
                    currentItems =
                            parseResult(null, dataStore.accountRecords, null, false);
                }

                break;
        }

        // Restarts polling for the messageType just set, with the first tick one second later.
        if (load) {
            if (refreshTimer != null) {
                refreshTimer.cancel();
            }

            refreshTimer = new Timer();

            final ScoresCanvas parent = this;

            refreshTimer.schedule(new TimerTask() {
                public void run() {
                    if (!parent.errorShown) {
                        synchronized (this) {
                            try {
                                StringBuffer csb = new StringBuffer();
                                boolean send = true;
                                csb.append("MTYPE=");
                                csb.append(parent.messageType);
                                csb.append("&CID=").append(parent.app.getCid());

                                switch (parent.messageType) {
                                    case 1001:
                                        csb.append("&TIME=").append(parent.dataStore.stamp);

                                        break;

                                    case 1020:
                                    case 2000:
                                    case 2020:
                                    case 2052:
                                    case 2061:

                                        if (parent.requestParam != null) {
                                            csb.append(parent.requestParam);
                                        }

                                        break;

                                    case 3021:
                                        csb.append("&TIME=").append(parent.dataStore.gameStamp);

                                        break;

                                    case 3030:
                                        csb.append("&TIME=").append(parent.dataStore.valueStamp);

                                        if (parent.dataStore.lastToken != null) {
                                            csb.append("&PARAM=").append(parent.dataStore.lastToken);
                                        }

                                        break;

                                    case 3060:
                                    case 3070:
                                    case 3080:
                                    case 3091:
                                        if (parent.requestParam != null) {
                                            csb.append("&PARAM=").append(parent.requestParam);
                                        }

                                        break;

                                    default:
                                        send = false;
                                }

                                if (send) {
                                    parent.requestParam = null;
                                    parent.currentRequest = null;
                                    parent.currentRequest = new SocketClient(csb.toString(), parent, true);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }, 1 * 1000, refreshSeconds * 1000);
        }
    }


    /**
     * Handles a text response: parse into dataStore, reset messageType to 1001, then act on the
     * opcode. Handlers that keep polling their own view set messageType back. ScoreException code 1
     * goes to the form view with an info box, and code 2 asks with confirmActivate. Retryable
     * errors ask with confirmRetry, an empty message opens the choice view without a dialog, and
     * anything else asks with confirmChoice.
     */
    public synchronized void showText(String response, boolean showErrors) {
        // Runs under the canvas lock, like navigateTo, so a reply cannot rebuild views while
        // another is being shown.
        try {
            firstLoad = false;
            // An answer closes an open popup menu as Back does, so that the next Menu offers the
            // commands of the refreshed row.
            hideMenu();
            activeScreen = null;
            // May throw ScoreException. The catch below then decides between the form view, a
            // confirm dialog and the choice view.
            dataStore.parseResponse(response);
            // Every reply resets polling to the main request; a handler that keeps its own view
            // polling sets messageType again.
            messageType = 1001;

            switch (dataStore.opcode) {
                // Reply to Yes on the retry or activate dialog, or to a choice. The info box's OK
                // then goes back with a reload, unless exitRequested is set, in which case the
                // view is redrawn.
                case 140:

                    redrawPending = true;

                    if (exitRequested) {
                        reloadPending = false;
                    } else {
                        reloadPending = true;
                    }

                    showInfo(dataStore.message);
                    break;


                // Reply to action 86; it shows the account view, which adds the unsubscribe row
                // when count is 1.
                case 143:
                    navigateTo(accountId);
                    break;

                // The main rows are rebuilt only when the reply changed the stamp, and the alarm
                // sounds only when the data changed as well.
                case 1001:

                    if (dataStore.stampUpdated) {
                        refreshMenu(true, null);

                        if (dataStore.changed) {
                            try {
                                AlertType.ALARM.playSound(Display.getDisplay(app));
                            } catch (Exception ex) {
                            }
                        }
                    }

                    // Adverts start at most once. A positive teaserId fetches image type 20
                    // once (guarded by adShown); otherwise a non-zero advertId fetches the
                    // banner once (guarded by advertPending). The type 20 result may start the
                    // banner fetch later in showBytes.
                    if (!advertPending) {
                        if ((layout.teaserId > 0) && !adShown) {
                            adShown = true;

                            if (currentView() != choiceId) {
                                sendRequest(20, null, false);
                            }
                        } else if (layout.advertId != 0) {
                            Logger.log("Loading advert");
                            advertPending = true;
                            advertUrl = layout.advertLink;
                            connection = new HttpFetcher(false, app.getAdUrl(0) + "&SCREEN=" + getWidth() + "&AID=" + layout.advertId, null, app.getUserAgent(), this, true, true, app, 0);
                        }
                    }

                    break;

                // These detail replies open their view only while a user request is pending.
                // Replies to refresh ticks just update dataStore.
                case 1020:

                    if (busy) {
                        navigateTo(leagueTableId);
                    }

                    break;

                case 2000:

                    if (busy) {
                        navigateTo(teamStatsId);
                    }

                    break;

                // Returns to the main view on stack 0, dropping any main list history.
                case 2010:
                    stackSet = 0;
                    navigateTo(mainScreenId);
                    break;

                case 2020:

                    if (busy) {
                        navigateTo(playerId);
                    }

                    break;

                case 2052:

                    if (busy) {
                        navigateTo(fixturesId);
                    }

                    break;

                case 2061:

                    if (busy) {
                        navigateTo(commentaryId);
                    }

                    break;

                case 3021:

                    // While the live view is shown it is rebuilt in place and polling stays on
                    // 3021. Otherwise it opens only for a user request.
                    if (currentView() == liveId) {
                        if (dataStore.changed) {
                            try {
                                AlertType.ALARM.playSound(Display.getDisplay(app));
                            } catch (Exception ex) {
                            }
                        }

                        currentItems =
                                parseResult(extraItems, dataStore.liveRecords, null, true, dataStore.changed);
                        listView.setItems(currentItems, -1, true, null);
                        messageType = 3021;

                    } else if (busy) {
                        currentItems =
                                parseResult(extraItems, dataStore.liveRecords, null, true, dataStore.changed);
                        listView.setItems(currentItems, -1, true, null);
                        navigateTo(liveId);
                    }

                    break;

                // On the team view, new commentary is added by run on a new thread while polling
                // stays on 3030. Otherwise the view opens, if asked for, and the same fill runs.
                case 3030:
                    if (currentView() == teamId) {
                        if (dataStore.valueUpdated) {
                            Thread searchThread = new Thread(this);
                            searchThread.start();
                        }

                        messageType = 3030;
                    } else if (busy) {
                        navigateTo(teamId);
                        Thread searchThread = new Thread(this);
                        searchThread.start();
                    }

                    break;

                // These two open their views whether or not a request is pending.
                case 3060:

                    navigateTo(matchStatsId);
                    break;

                case 3070:

                    navigateTo(lineupId);
                    break;

                case 3080:

                    if (busy) {
                        navigateTo(playerStatsId);
                    }

                    break;

                case 3091:

                    if (busy) {
                        navigateTo(matchDetailsId);
                    }

                    break;

                case 3100:

                    if (busy) {
                        navigateTo(newsId);
                    }

                    break;

                // The news text goes into the shared info row before the news-item view opens.
                case 3110:

                    if (busy) {
                        infoItems[0].setText(dataStore.newsItem);
                        navigateTo(newsItemId);
                    }

                    break;

                // The events are decoded even when unasked, so that action 75 can later show them
                // without a request.
                case 3120:

                    buildEventList();

                    if (busy) {
                        navigateTo(eventsId);
                    }

                    break;

                case 3140:

                    if (busy) {
                        navigateTo(otherTeamsId);
                    }

                    break;

            }

            // With showErrors the screen is repainted at once. Without it, busy is cleared
            // instead, and stays set in the showErrors case.
            if (showErrors) {
                currentState.repaintAll();
                serviceRepaints();
            } else {
                busy = false;
            }

            // A handled reply allows refresh ticks again.
            errorShown = false;



            // Code "100" adds an info box with the server message on top of whatever view was
            // shown.
            if (dataStore.code.compareTo("100") == 0) {
                showInfo(dataStore.message);
            }
        } catch (ScoreException ex) {
            // Flushes pending paints before a dialog replaces the screen.
            serviceRepaints();

            // Code 1 opens the form view with the message as an info box, and code 2 asks to
            // activate; No on that dialog exits.
            if (ex.code == 1) {
                navigateTo(formId);
                showInfo(ex.getMessage());
            } else if (ex.code == 2) {
                showConfirm(ex.getMessage(), confirmActivate);
            } else if (ex.retryable) {
                showConfirm(ex.getMessage(), confirmRetry);
            } else {
                // An empty message gives no dialog. The choice view opens and errorShown stays set,
                // so refresh ticks send nothing.
                if (ex.getMessage().length() == 0) {
                    exitRequested = false;
                    errorShown = true;
                    navigateTo(choiceId);
                } else {
                    showConfirm(ex.getMessage(), confirmChoice);
                }
            }
        } catch (Exception ex) {
            // Any other failure shows the OK dialog and still allows refresh ticks.
            serviceRepaints();
            showDownloadError(ex.getMessage());
            errorShown = false;
        }
    }


    /**
     * Without showErrors the error is always shown. With it, the error is shown only while the
     * main records have never loaded, so an error after data has arrived stays silent.
     */
    public void showError(String error, boolean showErrors) {
        if (!showErrors) {
            showDownloadError(error);
        } else if (showErrors) {
            if (dataStore.mainRecords == null) {
                showDownloadError(error);
            }
        }
    }


    /**
     * Runs on OK from the info or download-error dialog. The checks run in priority order, and the
     * first three (upgrade, fatal and session) end the method.
     */
    private void handleResume () {
        okScreen.pause();

        // The upgrade path opens the teaser link when set and exits, whatever else is pending.
        if (upgradeRequired) {
            if ((layout.teaserLink != null) && (layout.teaserLink.length() > 0)) {
                try {
                    app.platformRequest(layout.teaserLink);
                } catch (Exception ex) {
                }
            }

            app.exit();
            return;
        }

        // A fatal response closes the app on OK.
        if (dataStore.fatal) {
            app.exit();
            return;
        }

        // Starting the timer does not end the method, so the following branches still choose what
        // is shown.
        if (startTimerPending) {
            startTimerPending = false;
            startTimer();
            timerRunning = true;
        }

        // An expired session clears busy so that the range 5000-5999 rule in sendRequest opens the
        // cancel dialog, then asks for request 5030.
        if (sessionExpired) {
            busy = false;
            currentState.show();
            sendRequest(5030, null, true);
            return;
        }

        // Reload takes precedence over redraw. Example: a 140 reply sets both flags, and OK goes
        // back one view.
        if (reloadPending) {
            reloadPending = false;
            goBack(true);
        } else if (redrawPending) {
            currentState.show();
            switchView(currentView());
            redrawPending = false;
        } else {
            currentState.show();

            if (currentView() == mainScreenId) {
                navigateTo(mainScreenId);
            }
        }
    }


    /**
     * Sends a socket message, or an image fetch for types 10 and 20, and shows the cancel dialog
     * with allowCancel deciding whether Cancel works.
     */
    private void sendRequest(int type, String params, boolean allowCancel) {
        StringBuffer message = null;

        // Types 10, 20 and 30 are fetched over HTTP and need no message
        if ((type == 10) || (type == 20) || (type == 30)) {
        } else {
            message = new StringBuffer();
            message.append("MTYPE=");
            message.append(type);
            message.append("&CID=").append(app.getCid());

            if (params != null) {
                // A missing leading "&" is added. Example: type 3100 with "PARAM=1" gives
                // "MTYPE=3100&CID=" followed by the cid and "&PARAM=1".
                if (!params.startsWith("&", 0)) {
                    message.append("&");
                }

                message.append(params);
            }

            // The main request always carries the stamp of the main data it already holds.
            if (type == 1001) {
                message.append("&TIME=").append(dataStore.stamp);
            }
        }

        // Requests 5000 to 5999 show the cancel dialog only when nothing else is pending, and
        // leave an open menu alone. All other types close the menu first.
        if ((type >= 5000) && (type <= 5999)) {
            if (!busy) {
                cancellable = allowCancel;
                currentState.pause();
                cancelScreen.show();
                activeScreen = cancelScreen;
            }
        } else {
            cancellable = allowCancel;

            hideMenu();
            currentState.pause();
            cancelScreen.show();
            activeScreen = cancelScreen;
        }

        // Left null for image fetches, so that Cancel stops the fetch and not an earlier request.
        pendingRequest = null;

        // Sponsor image sized to the screen above the banner band, tagged 1 for showBytes.
        if (type == 10) {
            connection = new HttpFetcher(
                    false,
                    app.getAdUrl(1) + "&width=" + layout.screenWidth + "&height=" + (screenHeight - layout.padding) + "&theid=" + layout.sponsorId,
                    null,
                    app.getUserAgent(),
                    this,
                    true,
                    false,
                    app,
                    1);
        } else if (type == 20) {
            // Teaser image, tagged 2 for showBytes.
            connection = new HttpFetcher(
                    false,
                    app.getAdUrl(2) + "&width=" + layout.screenWidth + "&height=" + (screenHeight - layout.padding) + "&theid=" + layout.teaserId,
                    null,
                    app.getUserAgent(),
                    this,
                    true,
                    false,
                    app,
                    2);
        } else {
            pendingRequest = new SocketClient(message.toString(), this, false);
        }

        // Set after the request starts, so the checks above see the state from before this call.
        busy = true;
    }


    /**
     * Runs on Yes. It closes the confirm dialog and shows the view before acting, so any new
     * dialog opens on top of the restored view.
     */
    private void handleAlertResult() {
        confirmScreen.pause();
        currentState.show();
        activeScreen = null;

        // confirmBack has no Yes case here; its dialog only reacts to No.
        switch (alertAction) {
            case confirmExit:

                // layout.teaserLink is opened before exiting only when teaserId is 2.
                if ((layout.teaserLink != null) && (layout.teaserLink.length() > 0)) {
                    if (layout.teaserId == 2) {
                        try {
                            app.platformRequest(layout.teaserLink);
                        } catch (Exception ex) {
                        }
                    }
                }

                app.exit();
                break;

            case confirmChoice:
                exitRequested = false;
                navigateTo(choiceId);

                break;

            // Both retry and activate send 140 with exitRequested set, so the reply's info box
            // redraws instead of reloading.
            case confirmRetry:
                exitRequested = true;
                sendRequest(140, "EX=1", false);
                break;

            case confirmActivate:
                exitRequested = true;
                sendRequest(140, "ACTIVATE=1", false);
                break;

            // Yes on the session dialog sends 5010, and No exits.
            case confirmSession:
                sendRequest(5010, null, true);

                break;
            // The link is opened and the app exits; if opening throws, the app stays open.
            case confirmLink:

                try {
                    app.platformRequest(linkUrl);
                    app.exit();
                } catch (Exception ex) {
                }

                break;
        }
    }


    /**
     * Dispatches LCDUI commands and the soft keys drawn by the screens. Every command first calls
     * app.resetTimer.
     */
    public void commandAction(Command c, Displayable d) {
        app.resetTimer();

        if (c == menuCommand) {
            showMenu();
        } else if (c == ignoredCommand) {
        } else if (c == linkCommand) {
            if ((layout.teaserLink != null) && (layout.teaserLink.length() > 0)) {
                if (layout.teaserId == 2) {
                    try {
                        app.platformRequest(layout.teaserLink);
                    } catch (Exception ex) {
                    }
                }
            }

            app.exit();
        } else if (c == chooseCommand) {
            if (menuOpen) {
                onSelected(((Integer) menuList.getFocusedValue()).intValue());
            }
        } else if (c == exitCommand) {
            showConfirm("Do you want to exit?", confirmExit);
        } else if ((c == backCommand) || (c == continueCommand)) {
            // Back on the upgrade view opens layout.teaserLink when set, then exits. On the choice
            // view it asks before exiting.
            if (currentView() == upgradeId) {
                if ((layout.teaserLink != null) && (layout.teaserLink.length() > 0)) {
                    try {
                        app.platformRequest(layout.teaserLink);
                    } catch (Exception ex) {
                    }
                }

                app.exit();
            } else if (currentView() == choiceId) {
                showConfirm("Do you want to exit?", confirmExit);
            } else {
                if (menuOpen) {
                    hideMenu();
                } else {
                    goBack(false);
                }
            }
        } else if ((c == noCommand) || (c == noAltCommand)) {
            // No on Help, Activate and Session exits the app.
            if (alertAction == confirmChoice) {
                app.exit();
                return;
            } else if (alertAction == confirmActivate) {
                app.exit();
                return;
            } else if (alertAction == confirmSession) {
                app.exit();
                return;
            } else if (alertAction == confirmBack) {
                // No on the back dialog closes it and goes back before the common steps below.
                activeScreen = null;
                confirmScreen.pause();

                goBack(true);
            }

            // Both branches close the dialog, allow refresh ticks again and show the view.
            if (alertAction == confirmRetry) {
                activeScreen = null;
                confirmScreen.pause();
                errorShown = false;
                currentState.show();
            } else {
                errorShown = false;
                activeScreen = null;
                confirmScreen.pause();
                currentState.show();
            }
        } else if (c == okCommand) {
            // OK handles any pending resume step before clearing the dialog.
            handleResume();
            activeScreen = null;
        } else if ((c == yesCommand) || (c == yesAltCommand)) {
            // The second Yes and No commands run the same handling as the first.
            handleAlertResult();
        } else if (c == mainMenuCommand) {
            navigateTo(mainListId);
        } else if (c == cancelCommand) {
            // Cancel only stops the request when sendRequest allowed it. Otherwise the cancel
            // dialog stays until the reply arrives.
            if (cancelPending) {
                cancelPending = false;
                currentState.show();
            } else {
                // The socket request is stopped if one is pending; otherwise the HTTP fetch is
                // stopped.
                if (cancellable) {
                    if (pendingRequest != null) {
                        pendingRequest.cancel();
                    } else {
                        connection.cancel();
                    }
                    cancelScreen.pause();
                    currentState.show();
                    activeScreen = null;
                }
            }
        }
    }


    /**
     * A null text shows the default message. errorShown stops refresh ticks until a later handled
     * reply or No clears it.
     */
    public void showDownloadError(String text) {
        errorShown = true;

        if (text == null) {
            text = "Download failed!";
        }

        errorItems[0].setBoxedText(text);
        okScreen.show();
        activeScreen = okScreen;
        busy = false;
    }


    /**
     * Builds the popup for the view on top of the active stack, or for that stack's root when the
     * stack is empty.
     */
    private void showMenu() {
        Panel[] menuItems = null;
        Stack usedStack = mainStack;

        if (stackSet == 1) {
            usedStack = altStack;
        }

        Integer screenId;

        if (usedStack.isEmpty()) {
            if (stackSet == 1) {
                screenId = new Integer(mainListId);
            } else {
                screenId = new Integer(mainScreenId);
            }
        } else {
            screenId = (Integer) usedStack.peek();
        }

        menuItems = buildMenuItems(screenId.intValue());

        int rows = menuItems.length;

        // At most four rows are visible; longer menus scroll inside the list.
        if (rows > 3) {
            rows = 4;
        }

        activeScreen = menuPopup;
        // Places the menu above the banner band. Example: text height 20, 4 rows, screenHeight 320
        // and padding 20 give the top rule at y 214, the list at y 217 with height 80, and the
        // bottom rule at y 297.
        topRule.setBounds(0, (screenHeight - (layout.getTextHeight(1, 0) * rows)) - 6 - layout.padding, screenWidth, 3);
        menuList.setBounds(0, (screenHeight - (layout.getTextHeight(1, 0) * rows)) - 3 - layout.padding, screenWidth, layout.getTextHeight(1, 0) * rows);
        bottomRule.setBounds(0, screenHeight - 3 - layout.padding, screenWidth, 3);
        menuOpen = true;
        menuList.setItems(menuItems, -1, false, null);
        // The view is paused while the popup is shown; hideMenu and the Choose actions show it
        // again.
        currentState.pause();
        menuPopup.show();
    }


    /**
     * Does nothing when the menu is closed, so callers may call it unconditionally.
     */
    private void hideMenu() {
        if (menuOpen) {
            menuOpen = false;
            activeScreen = null;
            menuPopup.pause();
            currentState.show();
        }
    }


    /**
     * Sets errorShown, so refresh ticks stop while the question is open. The mode stored last is
     * read when Yes or No arrives.
     */
    private void showConfirm(String text, int mode) {
        errorShown = true;
        errorItems[0].setBoxedText(text);
        activeScreen = confirmScreen;
        currentState.pause();
        confirmScreen.show();
        alertAction = mode;
    }


    /**
     * Unlike showConfirm, it leaves errorShown as it is, so refresh ticks go on behind the info
     * box.
     */
    private void showInfo(String text) {
        activeScreen = okScreen;

        errorItems[0].setBoxedText(text);

        currentState.pause();

        okScreen.show();
    }


    /**
     * Pops the current id and then the one before it; navigateTo pushes that one again. Example:
     * stack 0, 22, 19 pops 19 and 22 and ends as 0, 22. The stack must hold two ids, or the second
     * pop throws.
     */
    private void goBack(boolean reload) {
        Stack usedStack = mainStack;

        if (stackSet == 1) {
            usedStack = altStack;
        }

        usedStack.pop();
        int nextId = ((Integer) usedStack.pop()).intValue();
        // goingBack makes navigateTo restore the saved layout and keep the focus, and must be
        // cleared right after.
        goingBack = true;
        navigateTo(nextId);
        goingBack = false;
    }


    /**
     * An empty stack counts as the main view, whichever stack is in use.
     */
    private int currentView() {
        Stack usedStack = mainStack;

        if (stackSet == 1) {
            usedStack = altStack;
        }

        if (!usedStack.isEmpty()) {
            return ((Integer) usedStack.peek()).intValue();
        } else {
            return mainScreenId;
        }
    }


    /**
     * Shows a view: it picks the list and tab bar, saves or restores the list layout, rebuilds
     * rows through switchView, sets the rows, pushes the id and shows the screen. It runs under
     * the canvas lock, like showText.
     */
    private synchronized void navigateTo(int id) {
        previousScreen = currentState;
        ScrollableList swapList = listView;
        TabBar swapTab = tabs;

        // The main screen and the main list are roots: opening one starts its stack afresh, so it
        // ends up as the only id, and drops saved layouts unless this is a move back.
        if (id == mainScreenId) {
            swapList = mainList;
            swapList.update();
            swapTab = headerTabs;
            mainStack = null;
            mainStack = new Stack();

            if (!goingBack) {
                mainLayouts = null;
                mainLayouts = new Stack();
            }
        } else if (id == mainListId) {
            swapTab = headerTabs;
            swapList = mainList;
            altStack = null;
            altStack = new Stack();

            if (!goingBack) {
                altLayouts = null;
                altLayouts = new Stack();
            }
        } else if (id == teamId) {
            // The team view uses scrollList, the stats and details views use contentList, and the
            // image views use fullList; any other view uses listView.
            swapList = scrollList;
        } else if ((id == playerStatsId) || (id == matchStatsId) || (id == matchDetailsId)) {
            swapList = contentList;
        } else if ((id == teaserImageId) || (id == subscribeId) || (id == sponsorImageId) || (id == upgradeId)) {
            swapList = fullList;
        }

        LayoutState st = null;

        // Moving forward to a view that is not a root saves the layout of the list being left.
        // Moving back pops one saved layout, or none when the layout stack is empty.
        if (!goingBack && (id != mainScreenId) && (id != mainListId)) {
            LayoutState newState = currentList.saveState();

            if (stackSet == 1) {
                altLayouts.push(newState);
            } else {
                mainLayouts.push(newState);
            }
        } else if (goingBack) {
            if (stackSet == 1) {
                if (!altLayouts.empty()) {
                    st = (LayoutState) altLayouts.pop();
                }
            } else {
                if (!mainLayouts.empty()) {
                    st = (LayoutState) mainLayouts.pop();
                }
            }
        }

        // Null only before anything has been shown.
        if (currentState != null) {
            currentState.pause();
        }

        // switchView runs before currentList changes, and sets the messageType and currentItems
        // used below.
        switchView(id);
        currentList = swapList;

        // Every id passed here needs an entry in screenStates.
        ScreenState state = (ScreenState) screenStates.get(new Integer(id));
        GameCanvas options = state.screen;

        // The main view rows come from refreshMenu, with the restored layout.
        if (id == mainScreenId) {
            refreshMenu(false, st);
        } else if (id == teamId) {
            // With commentary cached, the team list keeps its rows, which run filled, and is just
            // redrawn.
            if (dataStore.commentary == null) {
                swapList.setItems(currentItems, -1, false, st);
            } else {
                scrollList.update();
            }
        } else if (id == settingsId) {
            // Views with a banner slot pass length - 1 while no banner is loaded.
            if (bannerImage == null) {
                swapList.setItems(settingsItems, settingsItems.length - 1, false, st);
            } else {
                swapList.setItems(settingsItems, -1, false, st);
            }
        } else if (id == eventsId) {
            swapList.setItems(eventItems, -1, false, st);
        } else if (id == mainListId) {
            if (bannerImage == null) {
                swapList.setItems(state.items, state.items.length - 1, false, st);
            } else {
                swapList.setItems(state.items, -1, false, st);
            }
        } else if (id == newsChoiceId) {
            if (bannerImage == null) {
                swapList.setItems(newsChoiceItems, newsChoiceItems.length - 1, false, st);
            } else {
                swapList.setItems(newsChoiceItems, -1, false, st);
            }
        } else {
            // items is non-null only for arrays that existed when screenStates was built (main
            // list, news item); other views use the sponsor or teaser row or currentItems.
            if (state.items != null) {
                swapList.setItems(state.items, -1, false, st);
            } else {
                // The overview view gets no rows.
                if (options != this.loadingState) {
                    if (id == sponsorImageId) {
                        swapList.setItems(sponsorItems, -1, false, st);
                    } else if ((id == teaserImageId) || (id == upgradeId)) {
                        swapList.setItems(teaserItems, -1, false, st);
                    } else {
                        swapList.setItems(currentItems, -1, false, st);
                    }
                }
            }
        }

        currentState = options;
        Stack usedStack = mainStack;

        if (stackSet == 1) {
            usedStack = altStack;
        }

        // Pushed after the rows are set, so currentView inside switchView still returns the view
        // being left.
        usedStack.push(new Integer(id));

        // The last argument tells the tab bar which stack is active.
        swapTab.setTabData(state.title, "Main", state.backTitle, stackSet == 0 ? 0 : 1);

        currentState.show();

        // A forward move focuses the first selectable row; a move back keeps the restored focus.
        if (!goingBack) {
            swapList.focusFirstSelectable();
        }
    }


    /**
     * Runs a menu or row action id. Most actions close the popup first and then navigate to cached
     * data or send a request.
     */
    public void onSelected(int id) {
        // Zero means no action.
        if (id == 0) {
            return;
        }

        // The overlay actions 53 and 54 leave an open menu as it is.
        if ((id != 53) && (id != 54)) {
            hideMenu();
        }

        selectionFlag = false;


        StringBuffer argsBuffer;
        switch (id) {
            case 5:

                // Banner action, ignored on the choice view. A positive layout.sponsorId shows the
                // sponsor image, fetching it first (type 10) if missing. Otherwise
                // layout.advertLink is offered as a link.
                if (currentView() == choiceId) {
                    break;
                }

                if (layout.sponsorId > 0) {
                    if (sponsorImage == null) {
                        sendRequest(10, null, true);
                        break;
                    }

                    navigateTo(sponsorImageId);
                    break;
                }

                openLink(layout.advertLink);
                break;

            case closeMenuId:
                hideMenu();
                break;
            // Switches to stack 1 and its root, the main list; blocked on the choice view.
            case 29:

                if (currentView() == choiceId) {
                    break;
                }

                stackSet = 1;
                navigateTo(mainListId);
                break;

            case choiceMenuId: {
                // A row of the choice view list, which fillList built with action 33.
                TeamEntry choice = (TeamEntry) listView.getFocusedValue();
                argsBuffer = new StringBuffer();
                argsBuffer.append("CHOICE=");
                argsBuffer.append(choice.score);
                sendRequest(140, argsBuffer.toString(), false);
                break;
            }

            // Clears the selected key, then shows the team view when commentary is cached or asks
            // for it with 3030.
            case commentaryMenuId:

                if (dataStore.lastToken != null) {
                    statusItems[0] = null;
                    statusItems[0] = new ListItem(layout, 99, dataStore, 0);
                    dataStore.setKey(null);
                }

                // dataRequested tells switchView whether the team view opens from a reply or from
                // the cache.
                if (dataStore.commentary == null) {
                    argsBuffer = new StringBuffer();
                    argsBuffer.append("TIME=");
                    argsBuffer.append(dataStore.valueStamp);

                    if (dataStore.lastToken != null) {
                        argsBuffer.append("&PARAM=").append(dataStore.lastToken);
                    }

                    dataRequested = true;
                    sendRequest(3030, argsBuffer.toString(), true);
                } else {
                    dataRequested = false;
                    navigateTo(teamId);
                }

                break;

            // Back to stack 0 and the main view; blocked on the choice view.
            case 37:

                if (currentView() == choiceId) {
                    break;
                }

                stackSet = 0;
                navigateTo(mainScreenId);
                break;

            // Live data is shown from the cache or asked for with 3021 and the game stamp.
            case liveMenuId:

                if (dataStore.liveRecords == null) {
                    argsBuffer = new StringBuffer();
                    argsBuffer.append("TIME=");
                    argsBuffer.append(dataStore.gameStamp);
                    dataRequested = true;
                    sendRequest(3021, argsBuffer.toString(), true);
                } else {
                    dataRequested = false;
                    navigateTo(liveId);
                }

                break;

            case teamMenuId:

                if (dataStore.teamStats == null) {
                    sendRequest(2000, null, true);
                } else {
                    navigateTo(teamStatsId);
                }

                break;

            // The focused row's value is the request type. Every type-105 row of the list adds its
            // entry as "&name=score"; example entries ("team", 5) and ("lg", 2) give
            // "&team=5&lg=2".
            case 40:
            case 88: {
                Integer requestType = (Integer) currentList.getFocusedValue();

                StringBuffer csb = new StringBuffer();

                for (int i = 0; i < currentList.getItemCount(); i++) {
                    if (currentList.getItem(i).getType() == 105) {
                        TeamEntry entry = (TeamEntry) currentList.getValue(i);
                        csb.append("&").append(entry.name).append("=").append(entry.score);
                    }
                }

                sendRequest(requestType.intValue(), csb.toString(), true);
                break;
            }

            // Player data is shown from the cache or asked for with 2020.
            case 41:

                if (dataStore.serverTag != null) {
                    navigateTo(playerId);
                } else {
                    sendRequest(2020, null, true);
                }

                break;

            // 42 and 43 do nothing beyond closing the menu.
            case 42:
            case 43:
                break;

            case 44:
                sendRequest(3070, null, true);
                break;

            case 45:
                sendRequest(3060, null, true);
                break;

            // The help lines go into the shared info row, replacing any news text.
            case 46:
                infoItems[0].setLines(helpText);
                navigateTo(newsItemId);
                break;

            // Actions 47 to 50 and 78 send the focused row's label as PARAM and keep the bare
            // label in requestParam, so the next refresh tick repeats it with its own prefix.
            case 47:
                requestParam = currentList.getFocusedItem().getLabel();

                argsBuffer = new StringBuffer();

                if (requestParam != null) {
                    argsBuffer.append("PARAM=");
                    argsBuffer.append(requestParam);
                }

                sendRequest(3080, argsBuffer.toString(), true);
                break;

            case 48:
                requestParam = currentList.getFocusedItem().getLabel();

                argsBuffer = new StringBuffer();

                if (requestParam != null) {
                    argsBuffer.append("PARAM=");
                    argsBuffer.append(requestParam);
                }

                sendRequest(3060, argsBuffer.toString(), true);
                break;

            case 49:
                requestParam = currentList.getFocusedItem().getLabel();

                argsBuffer = new StringBuffer();

                if (requestParam != null) {
                    argsBuffer.append("PARAM=");
                    argsBuffer.append(requestParam);
                }

                sendRequest(3070, argsBuffer.toString(), true);
                break;

            case 50:
                requestParam = currentList.getFocusedItem().getLabel();

                argsBuffer = new StringBuffer();

                if (requestParam != null) {
                    argsBuffer.append("PARAM=");
                    argsBuffer.append(requestParam);
                }

                sendRequest(3091, argsBuffer.toString(), true);
                break;

            case 51:

                if (dataStore.fixtures != null) {
                    navigateTo(fixturesId);
                } else {
                    sendRequest(2052, null, true);
                }

                break;

            // Stored with its "&PARAM=" prefix because the refresh tick for 1020 appends
            // requestParam unchanged. A label "L1" is sent as "&PARAM=L1".
            case 52:
                requestParam = "&PARAM=" + currentList.getFocusedItem().getLabel();
                sendRequest(1020, requestParam, true);
                break;

            // Shows the tab overlay, except on the choice view or while a dialog or popup is
            // active.
            case 53:

                if ((currentView() == choiceId) || (activeScreen != null)) {
                    break;
                }

                currentState.showOverlay();
                break;

            // Hides the overlay unless a dialog or popup is active.
            case 54:

                if (activeScreen == null) {
                    currentState.hideOverlay();
                }

                break;

            // A new key replaces the status row and is stored before the request, so the 3030
            // PARAM carries it.
            case 55:

                if (currentList.getFocusedItem().getLabel() != null) {
                    if ((dataStore.lastToken == null) || (dataStore.lastToken.compareTo(currentList.getFocusedItem().getLabel()) != 0)) {
                        statusItems[0] = null;
                        statusItems[0] = new ListItem(layout, 99, dataStore, 0);
                        dataStore.setKey(currentList.getFocusedItem().getLabel());
                    }

                    if (dataStore.commentary == null) {
                        argsBuffer = new StringBuffer();
                        argsBuffer.append("TIME=");
                        argsBuffer.append(dataStore.valueStamp);

                        if (dataStore.lastToken != null) {
                            argsBuffer.append("&PARAM=").append(dataStore.lastToken);
                        }

                        sendRequest(3030, argsBuffer.toString(), true);

                    } else {
                        navigateTo(teamId);
                    }
                }

                break;

            // 56 and 57 go to a stack's root and open its overlay at once; both are blocked on the
            // choice view.
            case 56:

                if (currentView() == choiceId) {
                    break;
                }

                stackSet = 0;
                navigateTo(mainScreenId);
                currentState.showOverlay();
                break;

            case 57:

                if (currentView() == choiceId) {
                    break;
                }

                stackSet = 1;
                navigateTo(mainListId);
                currentState.showOverlay();
                break;

            // Moves the list to its last row.
            case 58:
                currentList.scrollToEnd();

                break;

            // Events are shown from the cache or asked for with 3120.
            case 75:

                if (dataStore.events == null) {
                    sendRequest(3120, null, true);
                } else {
                    navigateTo(eventsId);
                }

                break;

            // Opens the news choice list, which has no request of its own.
            case 77:

                navigateTo(newsChoiceId);
                break;

            case 78:
                requestParam = currentList.getFocusedItem().getLabel();

                argsBuffer = new StringBuffer();

                if (requestParam != null) {
                    argsBuffer.append("PARAM=");
                    argsBuffer.append(requestParam);
                }

                sendRequest(3110, argsBuffer.toString(), true);
                break;

            // 79 and 80 offer the sponsor or teaser link, asking before leaving the app.
            case 79:
                openLink(layout.sponsorLink);
                break;

            case 80:
                openLink(layout.teaserLink);
                break;

            // The focused row must be an event row, whose model holds the link.
            case 81: {
                RecordInfo record1 = (RecordInfo) ((currentList.getFocusedItem()).getModel());

                openLink(record1.link);
                break;
            }

            case 82: {
                TeamEntry record = (TeamEntry) currentList.getFocusedItem().getModel();

                if (record.score == 2) {
                    if (dataStore.otherTeams == null) {
                        sendRequest(3140, null, true);
                    } else {
                        navigateTo(otherTeamsId);
                    }

                    break;
                }

                argsBuffer = new StringBuffer();
                argsBuffer.append(new StringBuffer().append("PARAM=").append(record.score).toString());

                sendRequest(3100, argsBuffer.toString(), true);
                break;
            }

            // The link is offered only when record 99 supplied it.
            case 83:

                if (layout.aboutLink != null) {
                    openLink(layout.aboutLink);
                }

                break;

            // Settings come from fixed rows and need no request.
            case 85:

                navigateTo(settingsId);
                break;

            // The 143 reply opens the account view.
            case 86:
                sendRequest(143, null, true);
                break;

            // reloadPending makes the next OK go back with a reload.
            case 87:
                reloadPending = true;
                sendRequest(141, "sub=true", false);
                break;

            // Clears the stored parameter so that the next refresh tick sends none.
            case 1000:
                requestParam = null;
                break;

            // Any other id shows an info box.
            default:
                showInfo("Not yet implemented.");
                break;
        }
    }


    /**
     * Builds the popup menu rows for the focused row and view. With the tab overlay shown, only the
     * tab choice is offered. The upgrade view offers nothing but Close. The form view returns early
     * with Apply (for kind 106) and Close. Close is always last.
     */
    private Panel[] buildMenuItems(int screenId) {
        // Rows are added in a fixed order: row-specific actions, flag-based actions, the fixed
        // tail, then Close.
        Vector result = new Vector();

        // The overlay offers only the stack's tab choice: 37 on stack 0, 57 on stack 1.
        if (currentState.isOverlayShown()) {
            if (stackSet == 0) {
                result.addElement(ListItem.forRecord(layout, new TeamEntry("Select " + layout.title, 37)));
            } else {
                result.addElement(ListItem.forRecord(layout, new TeamEntry("Select Menu", 57)));
            }
        } else if (currentView() != upgradeId) {
            // Row kinds from getType decide the commands: 39 event link, 1 and 14 select, 26
            // banner, 2 link pair, 115 search, 106 apply.
            if (currentList.getFocusedItem().getType() == 39) {
                // The event's name labels the link action.
                RecordInfo record2 = (RecordInfo) ((currentList.getFocusedItem()).getModel());
                result.addElement(ListItem.forRecord(layout, new TeamEntry(record2.name, 81)));
            }

            // Image views offer their link only when it is non-empty.
            if ((currentView() == sponsorImageId) && (layout.sponsorLink != null) && (layout.sponsorLink.length() > 0)) {
                result.addElement(ListItem.forRecord(layout, new TeamEntry(layout.sponsorLabel, 79)));
            }

            if ((currentView() == teaserImageId) && (layout.teaserLink != null) && (layout.teaserLink.length() > 0)) {
                result.addElement(ListItem.forRecord(layout, new TeamEntry(layout.teaserLabel, 80)));
            }

            if (currentView() == formId) {
                if (currentList.getFocusedItem().getType() == 106) {
                    result.addElement(commandItems.get(new Integer(40)));
                }

                result.addElement(commandItems.get(new Integer(closeMenuId)));

                Panel[] myGroupItems = new Panel[result.size()];
                result.copyInto(myGroupItems);
                return myGroupItems;
            }

            // The title and action come from listView's focused row, not from currentList's.
            if ((currentList.getFocusedItem().getType() == 1) || (currentList.getFocusedItem().getType() == 14)) {
                int action = listView.getFocusedItem().getEventCode();
                result.addElement(ListItem.forRecord(layout, new TeamEntry(new StringBuffer().append("Select ").append(listView.getFocusedItem().getTitle()).toString(), action)));
            }

            // The banner offers Open only when a sponsor is set or an advert link was stored.
            if (currentList.getFocusedItem().getType() == 26) {
                boolean show = false;

                if (layout.sponsorId > 0) {
                    show = true;
                } else if (advertUrl != null) {
                    if (advertUrl.length() > 0) {
                        show = true;
                    }
                }

                if (show) {
                    result.addElement(ListItem.forRecord(layout, new TeamEntry("Open banner", 5)));
                }
            }

            // The selected half of the link pair gives the label and its index gives the action.
            if (currentList.getFocusedItem().getType() == 2) {
                IndexedPair pair = ((ListItem) currentList.getFocusedItem()).getSelectedEntry();
                result.addElement(ListItem.forRecord(layout, new TeamEntry(new StringBuffer().append("Select ").append(pair.value).toString(), pair.index)));
            }

            if (currentList.getFocusedItem().getType() == 115) {
                result.addElement(commandItems.get(new Integer(88)));
            }

            if (currentList.getFocusedItem().getType() == 106) {
                result.addElement(commandItems.get(new Integer(40)));
            }

            // Each scheme bit set in the row's flags adds its command.
            if ((currentList.getFocusedItem().getFlags() & Logger.CommentaryScheme) == Logger.CommentaryScheme) {
                result.addElement(commandItems.get(new Integer(55)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.LiveCommentaryScheme) == Logger.LiveCommentaryScheme) {
                result.addElement(commandItems.get(new Integer(commentaryMenuId)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.LeagueTableScheme) == Logger.LeagueTableScheme) {
                result.addElement(commandItems.get(new Integer(52)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.MatchDetailsScheme) == Logger.MatchDetailsScheme) {
                result.addElement(commandItems.get(new Integer(50)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.PlayerStatsScheme) == Logger.PlayerStatsScheme) {
                result.addElement(commandItems.get(new Integer(47)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.MatchStatsScheme) == Logger.MatchStatsScheme) {
                result.addElement(commandItems.get(new Integer(48)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.LineupScheme) == Logger.LineupScheme) {
                result.addElement(commandItems.get(new Integer(49)));
            }

            if ((currentList.getFocusedItem().getFlags() & Logger.NewsItemScheme) == Logger.NewsItemScheme) {
                result.addElement(commandItems.get(new Integer(78)));
            }

            // The team view adds Go to match start.
            if (currentView() == teamId) {
                result.addElement(commandItems.get(new Integer(58)));
            }

            // Fixed tail. On the main root of stack 0 it adds the main menu and help. Elsewhere it
            // adds "Go to" layout.goToLabel (action 37) and help, but no help on the news-item
            // view.
            if (currentView() != choiceId) {
                if ((stackSet == 0) && (currentView() == mainScreenId)) {
                    result.addElement(commandItems.get(new Integer(29)));
                    result.addElement(commandItems.get(new Integer(46)));
                } else {
                    result.addElement(ListItem.forRecord(layout, new TeamEntry(new StringBuffer().append("Go to ").append(layout.goToLabel).toString(), 37)));

                    if (currentView() != newsItemId) {
                        result.addElement(commandItems.get(new Integer(46)));
                    }
                }
            }
        }

        // Close is added on every path, so the menu never comes up empty.
        result.addElement(commandItems.get(new Integer(closeMenuId)));

        Panel[] groupItems = new Panel[result.size()];
        result.copyInto(groupItems);
        return groupItems;
    }


    /**
     * Handles image results by opcode: 0 the banner, 1 the sponsor image, 2 the teaser image. A
     * null sponsor image returns to the main screen. A null teaser image with teaserId 3 asks the
     * user to upgrade. Exceptions are printed; bytes that are no image count as null.
     */
    public void showBytes(byte[] data, boolean allowErrors, int opcode) {
        // Any failure, including bytes that do not decode, leads to the retry with null in the
        // catch.
        try {
            // Banner result, tagged 0 by the fetches in showText and below.
            if ((data != null) && (opcode == 0)) {
                bannerImage = Image.createImage(data, 0, data.length);
                // The byte count is kept with the banner image.
                imageSize = data.length;
                // Fills the spare last slots reserved for the banner. newsChoiceItems gets the club
                // image instead when backgroundColor is 1.
                submenuItems[submenuItems.length - 1] = new ListItem(layout, 26, bannerImage, 5);
                settingsItems[settingsItems.length - 1] = new ListItem(layout, 26, bannerImage, 5);

                if (layout.backgroundColor == 1) {
                    newsChoiceItems[newsChoiceItems.length - 1] = new ListItem(layout, 44, layout.clubCallImage, 0);
                } else {
                    newsChoiceItems[newsChoiceItems.length - 1] = new ListItem(layout, 26, bannerImage, 5);
                }

                // Redraws the main view so that the banner row appears, but only when it is shown
                // and no dialog is open.
                if ((currentView() == mainScreenId) && (activeScreen != okScreen) && (activeScreen != confirmScreen) && (currentView() != choiceId)) {
                    navigateTo(mainScreenId);
                }
            } else if (opcode == 1) {
                // Sponsor result. activeScreen is cleared because the cancel dialog was open
                // during the fetch.
                if (data != null) {
                    sponsorImage = Image.createImage(data, 0, data.length);
                    activeScreen = null;
                    int replaceType = 0;

                    // Action 79 is given only when there is a sponsor link to offer.
                    if ((layout.sponsorLink != null) && (layout.sponsorLink.length() > 0)) {
                        replaceType = 79;
                    }

                    sponsorItems[0] = new ListItem(layout, 40, sponsorImage, replaceType);


                    // The sponsor view opens unless the choice view is shown.
                    if (currentView() != choiceId) {
                        navigateTo(sponsorImageId);
                    }
                } else {
                    // A missing sponsor image returns to the main view.
                    if (currentView() != choiceId) {
                        activeScreen = null;
                        navigateTo(mainScreenId);
                    }
                }
            } else if (opcode == 2) {
                // Teaser result, handled like the sponsor result with action 80.
                if (data != null) {
                    teaserImage = Image.createImage(data, 0, data.length);
                    activeScreen = null;
                    int replaceType = 0;

                    if ((layout.teaserLink != null) && (layout.teaserLink.length() > 0)) {
                        replaceType = 80;
                    }

                    teaserItems[0] = new ListItem(layout, 40, teaserImage, replaceType);

                    // teaserId 3 shows the upgrade view, whose Back opens layout.teaserLink and
                    // exits. errorShown stops refresh ticks meanwhile.
                    if (layout.teaserId == 3) {
                        errorShown = true;
                        navigateTo(upgradeId);
                    } else {
                        // Outside the choice view, the teaser view opens.
                        if (currentView() != choiceId) {
                            navigateTo(teaserImageId);
                        }
                    }
                } else {
                    if (layout.teaserId == 3) {
                        errorShown = true;
                        upgradeRequired = true;
                        // Returns before the banner fetch below. OK then opens layout.teaserLink
                        // and exits.
                        showInfo("You need to upgrade your application. Press OK to upgrade now");
                        return;
                    } else {
                        if (currentView() != choiceId) {
                            activeScreen = null;
                            navigateTo(mainScreenId);
                        }
                    }
                }

                // After the teaser is handled, the banner fetch starts if it has not yet.
                if (!advertPending) {
                    if (layout.advertId != 0) {
                        advertPending = true;
                        advertUrl = layout.advertLink;
                        connection = new HttpFetcher(false, app.getAdUrl(0) + "&SCREEN=" + getWidth() + "&AID=" + layout.advertId, null, app.getUserAgent(), this, true, true, app, 0);
                    }
                }
            }
        } catch (Exception ex) {
            // The retry with null runs only once, because its null data cannot throw again at
            // image creation.
            ex.printStackTrace();

            // Bytes that are no image are handled as no image.
            if (data != null) {
                showBytes(null, allowErrors, opcode);
            }
        }
    }


    /**
     * Draws the dialog or popup instead of the view while one is active, then copies the offscreen
     * image.
     */
    protected void paint(Graphics g) {
        if (activeScreen != null) {
            activeScreen.paintItems();
        } else {
            currentState.paintItems();
        }

        g.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }


    /**
     * Key presses reset the app timer and go to the dialog if one is active.
     */
    protected void keyPressed(int keyCode) {
        app.resetTimer();

        if (activeScreen != null) {
            activeScreen.pressKey(keyCode);
        } else {
            currentState.pressKey(keyCode);
        }
    }


    /**
     * Repeats go through sendKey and, unlike presses, do not reset the app timer.
     */
    protected void keyRepeated(int keyCode) {
        if (activeScreen != null) {
            activeScreen.sendKey(keyCode);
        } else {
            currentState.sendKey(keyCode);
        }
    }


    /**
     * Pointer presses go to the dialog if one is active, else to the view.
     */
    public void pointerPressed(int x, int y) {
        app.resetTimer();

        GameCanvas canvas = currentState;

        if (activeScreen != null) {
            canvas = activeScreen;
        }

        canvas.sendPointer(x, y);
    }


    /**
     * With soft buttons the commands are only stored. Without them they replace the previous pair
     * as LCDUI commands, and null leaves a side empty.
     */
    public void setSoftKeys(Command left, Command right) {
        if (app.hasSoftButtons()) {
            this.leftSoftKey = left;
            this.rightSoftKey = right;
        } else {
            if (leftSoftKey != null) {
                removeCommand(leftSoftKey);
            }

            if (rightSoftKey != null) {
                removeCommand(rightSoftKey);
            }

            leftSoftKey = left;

            if (leftSoftKey != null) {
                addCommand(leftSoftKey);
            }

            rightSoftKey = right;

            if (rightSoftKey != null) {
                addCommand(rightSoftKey);
            }
        }
    }


    /**
     * Null or empty links are ignored. Otherwise the user confirms (confirmLink) before the app
     * opens the link and exits.
     */
    public void openLink(String linkUrl) {
        if (linkUrl == null) {
            return;
        } else if ((linkUrl != null) && (linkUrl.length() == 0)) {
            return;
        }

        this.linkUrl = linkUrl;
        showConfirm("Selecting this link will take you out of the application and into Kestrel's football services. Do you want to continue?", confirmLink);
    }


    /**
     * Fills the live commentary list from the last received value.
     */
    public void run() {
        // Rebuilds the commentary list from dataStore.commentary in two passes; showText starts it
        // on its own thread.
        Tokenizer tok = new Tokenizer(dataStore.commentary);
        int rows = 0;

        // Set by the response parser; the list is cleared before new rows are inserted.
        if (dataStore.dirty) {
            scrollList.clear();
            scrollList.update();
            repaint();
            dataStore.dirty = false;
        }

        // Counts known-type records to get the page total.
        while (!tok.isAtEnd()) {
            int type = tok.readInt();
            int length = tok.readInt();
            tok.skip(length);

            if (isRowType(type)) {
                rows++;
            }

            Logger.log("Tyep: " + type + " Size: " + length);
        }

        // Rounds up to pages of 10; 23 rows give 2 full pages plus 1, so 3.
        pageTotal = rows / 10;

        if ((rows % 10) > 0) {
            pageTotal++;
        }

        eventCount = rows;
        tok.reset();
        int offset = 0;

        // Second pass: type 111 replaces the status row; every other record is read as a label and
        // a value string.
        while (!tok.isAtEnd()) {
            int type = tok.readInt();
            int length = tok.readInt();

            if (type == 111) {
                statusItems[0] = new ListItem(layout, type, tok.peekString(length));
                tok.skip(length);
                titleList.update();
            } else {
                String label = tok.readString();
                int labelLen = layout.getLabelWidth(label);

                // A label takes its width plus a 7-pixel gap; an empty label takes none.
                if (labelLen > 0) {
                    labelLen += 7;
                }

                String value = tok.readString();
                // The value wraps in the width left after the label, less 5. Example: width 240
                // and a 40-pixel label give 240 - 47 - 5 = 188.
                String[] parts = layout.wrapText(value, layout.screenWidth - labelLen - 5);

                for (int i = 0; i < parts.length; i++) {
                    ListItem row = new ListItem(layout, type, label, parts[i], i, i == (parts.length - 1));
                    // Rows are inserted at increasing offsets from the top, so the new batch lands
                    // above rows from earlier runs, in its own order.
                    scrollList.insertItem(row, offset);

                    // While the team view is shown, the list is redrawn after each row and the
                    // display after every fifth part of a value.
                    if (currentView() == teamId) {
                        scrollList.update();
                        currentState.repaintAll();


                        if ((i % 5) == 0) {
                            repaint();
                        }
                    }

                    offset++;
                }

                // The display is refreshed after each record, whatever view is shown.
                currentState.repaintAll();
                repaint();


            }
        }
    }
}
