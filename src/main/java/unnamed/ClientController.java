/*
 * Runs the client's startup and update flow as a state machine. `state` holds a prompt code (small
 * positive), a running task code (negative) or a view code (1000 and up), and `baseState` is the
 * view state restored whenever a task ends. start restores the stored session, status bits, rights
 * and registration message, starts the task queue and posts a catalog read. Task results arrive in
 * onTaskComplete or onTaskFailed, which update flags and usually call advance to pick the next
 * prompt in a fixed priority order. Button presses come in through commandChosen, which dispatches
 * on the screen and the current state to show a wait screen, advance or exit. Rights, status bits
 * and the registration message are kept as byte records through the platform.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * Central controller for the client
 * Implemented as a Finite State Machine (FSM)
 * Handles UI flow and button presses.
 */
public final class ClientController
   implements ScreenListener, TaskListener
{   
    // --------------------------------------------------------------------
	// Instance Data
    // --------------------------------------------------------------------

    public static ClientController instance;

    public final MidletContext platform;

    //task listener
    private final TaskListener taskHost;
        
    //URLs
    private final String authSmsUri;
    /**
     * Server base URL built as host + "/gprs"; null when the host property is absent, which start
     * treats as a configuration error that disables the client.
     */
    private final String gprsUrl;
    /**
     * Defaults to gprsUrl when no premium path property is set.
     */
    private final String premiumPath;
	private final String licenseUrl;
    
    //client identities
    public  String registerMessage;
    /**
     * Null when the agent property is absent; sent with the device info of every request built in
     * showWait.
     */
    public  final String agentName;
    private final String locale;
    private final String platformName;    
    public final String appVersion;

    //UI
    private final PromptScreen promptView;
    private final ProgressScreen waitView;
    /**
     * Non-null only while the EULA screen is up; commandChosen compares the pressed screen against
     * it and clears it once answered.
     */
    private EulaScreen startupTask;
    private ScreenManager screen;
    /**
     * Non-null while the main catalog screen is open; openCatalog creates it only when null, and
     * any command on it clears it.
     */
    private MainScreen catalogScreen;

    // Server Queue
    private final QueueWorker taskQueue = new QueueWorker();
    /**
     * Song id (decimal string) to URL string; loaded in start, merged from server rights messages,
     * saved on merge and on exit.
     */
    private final Hashtable rights = new Hashtable();

    //State Machine
    private int baseState = 0;
    /**
     * 0 before start; otherwise a prompt, task or view code as listed below. showWait sets a task
     * code that the task callbacks read back as lastState.
     */
    private int state = 0;

    /**
     * Target of the Cancel command on the wait screen; cleared when the task completes or fails.
     */
    private CallbackTask currentTask;

    /**
     * Null means no session, so advance asks for the EULA or activation before anything else.
     */
    private CryptoSession license;
    /**
     * Shown at most once; advance clears it right after showing the startup prompt.
     */
    private String startupText;
    /**
     * Set from a server "newprogram" message; when non-null advance offers the program update
     * once.
     */
    private String newProgramUrl;
    /**
     * Text shown by the server-message prompt; holds either a configuration error or a message
     * from the server.
     */
    private String errorMessage;

    //store/load status
    private boolean catalogAvailable;
    /**
     * Persisted as status bit value 2; when set at start the stored session is discarded.
     */
    private boolean reauthRequired;
    /**
     * Together with reauthRequired, makes advance show the activation prompt instead of the EULA
     * when there is no session.
     */
    private boolean authFailed;

    /**
     * Set once the server has answered about the program version; with checkupDone it keeps
     * advance from offering the update check more than once.
     */
    private boolean programChecked;
    private boolean checkupDone;
    /**
     * Set by a server "newcat" message; advance then offers one more catalog download, guarded by
     * catalogPromptShown.
     */
    private boolean newCatalog;
    private boolean catalogPromptShown;
    private boolean programPromptShown;
    /**
     * Highest priority in advance: a pending message is shown before any other prompt.
     */
    private boolean messagePending;
    /**
     * Turns the server-message prompt into an Exit-only dialog, so the flow cannot continue.
     */
    private boolean disabled;

    // --------------------------------------------------------------------
	// States
    // --------------------------------------------------------------------

    //prompts
    private static final int PROMPT_EULA=1;
    private static final int PROMPT_ACTIVATE=2;
    private static final int PROMPT_STARTUP=3;
    private static final int PROMPT_CHECK_UPDATES=4;
    private static final int PROMPT_UPDATE_CATALOG=5;
    private static final int PROMPT_UPDATE_PROGRAM=6;
    private static final int PROMPT_SERVER_MESSAGE=7;

    /**
     * Codes 10 and 100 are prompts too; showPromptState accepts them like the others.
     */
    private static final int PROMPT_NO_UPDATES=10;
    private static final int PROMPT_EXIT=100;

    // views
    private static final int SHOW_SPLASH=1000;
    /**
     * View codes start at 1000 so they never collide with prompt or task codes.
     */
    private static final int SHOW_CATALOG=1001;

    /**
     * Label for debug logging; an unknown code is printed as its number, e.g. 42 gives "42".
     */
    private static String stateName(int code) {
        switch (code) {
            case 0: return "STATE_NULL";
            case PROMPT_EULA: return "PROMPT_EULA";
            case PROMPT_ACTIVATE: return "PROMPT_ACTIVATE";
            case PROMPT_STARTUP: return "PROMPT_STARTUP";
            case PROMPT_CHECK_UPDATES: return "PROMPT_CHECK_UPDATES";
            case PROMPT_UPDATE_CATALOG: return "PROMPT_UPDATE_CATALOG";
            case PROMPT_UPDATE_PROGRAM: return "PROMPT_UPDATE_PROGRAM";
            case PROMPT_SERVER_MESSAGE: return "PROMPT_SERVER_MESSAGE";

            case PROMPT_NO_UPDATES: return "PROMPT_NO_UPDATES";
            case PROMPT_EXIT: return "PROMPT_EXIT";

            //tasks
            case TASK_ACTIVATE: return "TASK_ACTIVATE";
            case TASK_CHECK_UPDATES: return "TASK_CHECK_UPDATES";
            case TASK_UPDATE_CATALOG: return "TASK_UPDATE_CATALOG";
            case TASK_READ_CATALOG: return "TASK_READ_CATALOG";
            
            //views
            case SHOW_SPLASH: return "SHOW_SPLASH";
            case SHOW_CATALOG: return "SHOW_CATALOG";
            default: return code+"";
        }
    }

    // --------------------------------------------------------------------
	// Constructors
    // --------------------------------------------------------------------

    public ClientController(MidletContext platform)
        throws IOException
    {       
        // The static handle points at the most recently constructed controller.
        instance = this;

        this.platform = platform;
        // Tasks are given this wrapper around the controller rather than the controller itself; it
        // is built from the platform and this instance.
        this.taskHost = new UiThreadListener(platform, this);

        this.agentName=platform.getAppPropertyOr("Cymeza-Agent", null);

        this.appVersion = platform.getAppVersion();
        this.platformName = platform.getPlatform();
        this.locale = platform.getLocale();

        // Messages must be loaded before the screens are created and before STARTUP_TEXT is read
        // below.
        Messages.load(locale);

        this.promptView = new PromptScreen(this);
        this.waitView = new ProgressScreen(this);

        String host = platform.getAppPropertyOr("Cymeza-Host", null);
        this.gprsUrl = (host != null)?host+"/gprs":null;
        this.premiumPath = platform.getAppPropertyOr("Cymeza-PremiumPath", gprsUrl);

        // The default is the host concatenated with "/sms?sms=".
        this.authSmsUri = platform.getAppPropertyOr("Cymeza-AuthSmsUri", (host)+"/sms"+"?"+"sms=");
        this.licenseUrl = platform.getAppPropertyOr("Cymeza-License", "http://license.example/client/license");

        this.startupText = Messages.getMessage("STARTUP_TEXT");
        // Texts shorter than two characters, including the empty string, count as no startup text,
        // so advance skips that prompt.
        if (startupText != null && startupText.length() < 2) {
            startupText = null;
        }
    }
  
    public final void start()
        throws IOException
    {    
        // The shared screen manager is put on the display first so that the error prompt below has
        // somewhere to appear.
        screen = ScreenManager.getInstance();
        platform.getDisplay().setCurrent(screen);

        // Without a host nothing can be contacted: the error prompt is shown in disabled mode and
        // start returns before stored data are read or the queue starts.
        if (gprsUrl == null) {
            errorMessage = "Error: improper client configuration";
            disabled = true;
            showPrompt(PROMPT_SERVER_MESSAGE);
            return;
        }

        // The splash view stays the base state until openCatalog switches it to the catalog view.
        baseState = SHOW_SPLASH;
        state = baseState;
        // Load a previous session from the persistent store.
        this.license = ContentRequest.loadSession(platform, gprsUrl, premiumPath);
        // Stored bit value 1 maps to catalogAvailable and 2 to reauthRequired; a stored 3 sets
        // both. A required reauthentication discards the session just loaded.
        int statBits = loadStatus();
        this.catalogAvailable = (statBits & 1) != 0;
        this.reauthRequired = (statBits & 2) != 0;
        if (reauthRequired) {
            reauthenticate();
        }
        loadRights(rights);
        this.registerMessage = loadRegisterMessage();

        taskQueue.start();

        // Setting this task state means a failure is routed to advance, and a successful
        // MenuCatalog result becomes the active catalog.
        this.state = TASK_READ_CATALOG;
        System.out.println("state "+stateName(state));

        setTask(new CatalogReadTask(platform, 1, taskHost));
    }

    public final void pause() {
        taskQueue.pause();
    }
    
    public final void resume()  {
        taskQueue.resume();
    }
 
    /**
     * Stops the queue, then persists rights and the two status flags; exit calls this before
     * quitting.
     */
    public final void saveState() {
        taskQueue.stop();
        saveRights(rights);
        saveStatus(catalogAvailable, reauthRequired);
    }

    /**
     * Every request carries the current session, which is null before activation.
     */
    public final ContentRequest newRequest(TaskListener listener) {
        return new ContentRequest(platform, license, listener);
    }

    /**
     * Recorded as current after posting so the wait screen's Cancel reaches the task just queued.
     */
    public final void setTask(CallbackTask task) {
        taskQueue.post(task);
        this.currentTask=task;
    }

    /**
     * Checks conditions in fixed priority and acts on the first that holds. Example: with a
     * session, no startup text and a catalog loaded, the first call sets checkupDone and offers
     * the update check; after a check that set programChecked and found nothing new, the next call
     * opens the catalog. Each one-shot prompt sets its guard flag first so later calls fall
     * through to the next case.
     */
    private void advance() {
        if (messagePending) {
            showPrompt(PROMPT_SERVER_MESSAGE);
        }else if (license == null) {
            if (authFailed || reauthRequired) {
                showPrompt(PROMPT_ACTIVATE);
            }else{
                // No session and no earlier failure means a first run: the EULA is shown, and
                // accepting it starts activation.
                runStartupTask(PROMPT_EULA);
            }
        }else if (startupText != null) {
            showPrompt(PROMPT_STARTUP);
            startupText = null;
        }else if (getActiveCatalog() == null){
            // Declining this download prompt exits, so the catalog view is only reached with a
            // catalog.
            showPrompt(PROMPT_UPDATE_CATALOG);
        }else if (!programChecked && !checkupDone) {            
            checkupDone = true;
            showPrompt(PROMPT_CHECK_UPDATES);
        }else if (newProgramUrl != null && !programPromptShown) {
            programPromptShown = true;
            showPrompt(PROMPT_UPDATE_PROGRAM);
        }else if (newCatalog && !catalogPromptShown) {
            catalogPromptShown = true;
            showPrompt(PROMPT_UPDATE_CATALOG);
        }else{
            openCatalog();
        }
    }

    private void showPrompt(int state) {
        showPromptState(state, false, false);
    }

    /**
     * ranOnce and wasCancelled pick the wording: first time the ASK text, after a cancelled task
     * the RETRY text, after a failed one the FAILED text. The first command is the affirmative
     * one; either command may be null so that only one button shows.
     */
    private void showPromptState(int state, boolean ranOnce, boolean wasCancelled)
    {
        Image icon;
        icon = ImageCache.load("/question_mark.png");

        String query;
        Command c1;
        Command c2;

        switch(state) {
            case PROMPT_ACTIVATE:
                query = !ranOnce?Messages.getMessage("ASK_ACTIVATE"):
                    wasCancelled?
                    Messages.getMessage("ASK_RETRY_ACTIVATE"):
                    Messages.getMessage("ASK_FAILED_ACTIVATE");
                c1 = Commands.yesCommand;
                c2 = Commands.exitCommand;
                break;

            case PROMPT_STARTUP:
                query = startupText;
                c1 = Commands.okCommand;
                c2 = Commands.exitCommand;
                icon = null;
                break;

            case PROMPT_CHECK_UPDATES:
                query = !ranOnce?Messages.getMessage("ASK_CHECKUP"):
                    wasCancelled?
                    Messages.getMessage("ASK_RETRY_CHECKUP"):
                    Messages.getMessage("ASK_FAILED_CHECKUP");
                c1 = Commands.yesCommand;
                // With a catalog available, declining the check exits; otherwise No lets
                // commandChosen continue via advance.
                c2 = catalogAvailable ? Commands.exitCommand : Commands.noCommand;
                break;

            case PROMPT_UPDATE_CATALOG:
                query = !ranOnce?Messages.getMessage("ASK_CAT"):
                    wasCancelled?
                    Messages.getMessage("ASK_RETRY_CAT"):
                    Messages.getMessage("ASK_FAILED_CAT");
                c1 = Commands.yesCommand;
                c2 = Commands.exitCommand;
                break;

            case PROMPT_UPDATE_PROGRAM:
                query = Messages.getMessage("ASK_NEWPROGRAM")+
                    Messages.getMessage("BROWSER_NOTICE");
                c1 = Commands.yesCommand;
                c2 = Commands.exitCommand;
                break;

            case PROMPT_SERVER_MESSAGE:
                query = errorMessage;
                // A disabled client gets only Exit; otherwise only OK, after which commandChosen
                // clears the message and resumes the flow.
                if (disabled) {
                    c1 = null;
                    c2 = Commands.exitCommand;
               }else{
                    c1 = Commands.okCommand;
                    c2 = null;
               }
                break;
            
            case PROMPT_NO_UPDATES:
                query = Messages.getMessage("INF_NOPROGRAM");
                icon = null;
                c1 = Commands.okCommand;
                c2 = null;
                break;

            case PROMPT_EXIT:
                query = Messages.formatMessage("EXIT_CYMEZA", new Object[] {"mPlay"});
                c1 = Commands.yesCommand;
                c2 = Commands.noCommand;
                break;

        default:
            // Task and view codes are rejected here, like any unknown code.
            throw new IllegalArgumentException(""+state);
        }

        // State changes only after the switch accepted the code, so a rejected code leaves the
        // current state as it was.
        this.state = state;
        System.out.println("state "+stateName(this.state));

        // Same font and colour values as the wait screen in showWait.
        promptView.configure(c1, c2, screen.mediumFont,
                               12632256,
                               6970061,
                               0,
                               query,
                               icon);
    }

    /**
     * Records the EULA state and shows the EULA screen; its answer returns through commandChosen
     * as a command from startupTask.
     */
    private void runStartupTask(int state) {
        this.state = state;
        this.startupTask = new EulaScreen(this);
        startupTask.showScreen();
    }

    /**
     * Task codes are negative so they never collide with prompt or view codes.
     */
    private final static int TASK_ACTIVATE=-2;
    private final static int TASK_CHECK_UPDATES=-3;
    private final static int TASK_UPDATE_CATALOG=-4;
    private final static int TASK_READ_CATALOG=-1;
    
    /**
     * Builds the task for the given code, shows a cancellable wait screen and posts the task.
     * State is set before posting because onTaskComplete and onTaskFailed read it to know which
     * task ended.
     */
    private void showWait(int state) {
        CallbackTask task;
        String message;
        switch (state) {
            case TASK_ACTIVATE:
                task = new ActivateTask(platform, authSmsUri, gprsUrl, premiumPath, taskHost);
                message = Messages.getMessage("WAIT_ACTIVATE");
                break;
            case TASK_CHECK_UPDATES: {
                    MenuCatalog catalog = RegistryHolder.instance.dictionary;
                    // When no catalog is loaded yet, the request sends serial number 0.
                    int serialNumber = (catalog != null)?catalog.getSerialNumber():0;
                    task = newRequest(taskHost)
                        .addMidpInfo(appVersion, platformName, locale, agentName)
                        .requestCatalogInfo(serialNumber)
                        .addRegistration()
                        .addOmaRights();
                    message = Messages.getMessage("WAIT_CHECKUP");
                } break;
            case TASK_UPDATE_CATALOG: {
                    task = newRequest(taskHost)
                        .addMidpInfo(appVersion, platformName, locale, agentName)
                        .queryCategory(1)
                        .addRegistration()
                        .addOmaRights();
                    message = Messages.getMessage("WAIT_CAT");
                } break;
            default: 
                throw new IllegalArgumentException(""+state);
        }
        this.state = state;
        System.out.println("state "+stateName(this.state));

        waitView.show(screen.mediumFont,
                               12632256,
                               6970061,
                               0,
                               message,
                               Commands.cancelCommand,
                               true);
        setTask(task);
    }

    /**
     * Dispatches first on which screen raised the command, then, for the prompt screen, on the
     * current state; affirm is true for positive command types.
     */
    public final void commandChosen(Command command, ScreenBase screen) {
        boolean affirm = Commands.isPositiveType(command);

        if (screen == startupTask) {
            // if agreed to terms, then do authentication
            if (command == Commands.acceptCommand) {
                // Set before activating so that, if no session results, advance shows the
                // activation prompt rather than the EULA again.
                authFailed = true;
                showWait(TASK_ACTIVATE);
            } else {
                exit();
            }
            // Cleared so later commands are not matched against a screen that is no longer shown.
            startupTask = null;
        }else if (screen == promptView) {
            switch (state) {
                case PROMPT_ACTIVATE:
                    if (affirm) {
                        showWait(TASK_ACTIVATE);
                    }else{
                        exit();
                    }
                    break;

                case PROMPT_STARTUP:
                    if (affirm) {
                        advance();
                    }else{
                        exit();
                    }
                    break;

                case PROMPT_CHECK_UPDATES:
                    if (affirm) {
                        showWait(TASK_CHECK_UPDATES);
                    }else if (catalogAvailable) {
                        exit();
                    }else {
                        advance();
                    }
                    break;

                case PROMPT_UPDATE_CATALOG:
                    if (affirm) {
                        showWait(TASK_UPDATE_CATALOG);
                    }else{
                        exit();
                    }
                    break;

                case PROMPT_UPDATE_PROGRAM:
                    if (affirm) {
                        launchUrl(newProgramUrl);
                    }else{
                        exit();
                    }
                    break;

                case PROMPT_SERVER_MESSAGE:
                    if (disabled) {
                        exit();
                    }else{
                        errorMessage = null;
                        messagePending = false;
                        advance();
                    }
                    break;
                
                case PROMPT_NO_UPDATES:
                    // Any button on the no-updates notice just continues the flow.
                    advance();
                    break;

            case PROMPT_EXIT:
                if (affirm) {
                    exit();
                }else{
                    advance();
                }
                break;
            default:
                // A prompt-screen command while the state is not a prompt code is rejected.
                throw new IllegalStateException(stateName(state));
            }
        }else if (screen == waitView) {
            // Only a negative command cancels; positive commands on the wait screen are ignored.
            if (!affirm && currentTask != null) {
                currentTask.cancel();
            }
        }else if (screen == catalogScreen) {
            // Any command forgets the screen, so answering No to the exit prompt leads advance to
            // open a fresh catalog screen.
            catalogScreen = null;
            if (!affirm) {
                showPrompt(PROMPT_EXIT);
            }
        }
    }

    public final void onProgress(CallbackTask task, int done, int total) {
        if (waitView.isRunning()) {
            waitView.setIndeterminate(false);
        }
        // Percentage of work done, e.g. 3 of 12 gives 25; the first report also switches the wait
        // screen to a determinate bar.
        int percent = done*100/total;
        waitView.setProgress(percent);
    }

    /**
     * Resets the wait screen and returns to the base state, then handles the result by type: a
     * session is stored, a catalog becomes active, and a request response is walked as a chain of
     * server messages. Afterwards the no-updates notice is shown only when the finished task was
     * the update check and it found neither a new catalog nor a new program; otherwise advance
     * decides.
     */
    public final void onTaskComplete(CallbackTask task, Object result) {
        System.out.println("Completed "+task);

        // Captured before state is reset to the base state, for the no-updates check at the end.
        int lastState = state;
        waitView.setProgress(-1);
        state = baseState;
        currentTask = null;
        if (result instanceof CryptoSession) {
            storeLicense((CryptoSession)result);
        }else if (result instanceof MenuCatalog) {
            setActiveCatalog((MenuCatalog)result);
        }else if (task instanceof ContentRequest) {
            //Process each server message one by one.
            ResponseNode node = (ResponseNode)result;
            while (node != null) {
                System.out.println(node);
                String tag = node.status;
                Hashtable fields = node.headers;

                if ("cat".equals(tag)) {
                    if (node.body instanceof MenuCatalog) {
                        // Installing the received catalog also clears catalogAvailable, so a later
                        // No on the check prompt continues instead of exiting.
                        setActiveCatalog((MenuCatalog)node.body);
                        catalogAvailable = false;
                    }
                }else if ("newcat".equals(tag)) {
                    // Marks one extra catalog prompt for advance and sets catalogAvailable.
                    newCatalog = true;
                    catalogAvailable = true;
                }else if ("nocat".equals(tag)) {
                    // no-op
                }else if ("errcat".equals(tag)) {
                    // An error with a message disables the client: the next prompt offers only
                    // Exit.
                    errorMessage = (String)fields.get("message");
                    if (errorMessage != null) {
                        messagePending = true;
                        disabled = true;
                    }
               }else if ("errcatinfo".equals(tag)) {
                   // no-op
                }else if ("newprogram".equals(tag)) {
                    programChecked = true;
                    // A null url leaves newProgramUrl null, so advance offers no program update.
                    newProgramUrl = (String)fields.get("url");
                    catalogAvailable = true;
                }else if ("noprogram".equals(tag)) {
                    programChecked = true;
                    newProgramUrl = null;
                }else if ("errmidpinfo".equals(tag)) {
                    programChecked = true;
                }else if ("search".equals(tag)) {
                    // ignored
                }else if ("errsearch".equals(tag)) {
                    // ignored
                }else if ("regstr".equals(tag)) {
                    onRegisterMessage(node);
                }else if ("errregstr".equals(tag)) {
                    // ignored
                }else if ("act".equals(tag)) {
                    // ignored
                }else if ("erract".equals(tag)) {
                    // ignored
                }else if ("omabuy".equals(tag)) {
                    // ignored
                }else if ("erromabuy".equals(tag)) {
                    // ignored
                }else if ("omarights".equals(tag)) {
                    // new or updated rights
                    mergeRights(fields.get("right"));
                }else if ("erromarights".equals(tag)) {
                    System.out.println("Received erromarights");
                }else if ("clip".equals(tag)) {
                    // ignored
                }else if ("errclip".equals(tag)) {
                    // ignored
                }else if ("messages".equals(tag)) {
                    // A user message takes precedence; only when it is absent is the disabled text
                    // read, which also disables the client.
                    errorMessage = (String)fields.get("usermessage");
                    if (errorMessage != null) {
                        messagePending = true;
                    }
                    else {
                        errorMessage = (String)fields.get("disabled");
                        if (errorMessage != null) {
                            messagePending = true;
                            disabled = true;                            
                        }
                    }
                }else if("newdevicekey".equals(tag)) {
                    // ignored
                }else if ("doreauthenticate".equals(tag)) {
                    // Drops the session, so advance will ask to activate again.
                    reauthenticate();
                }else if("error".equals(tag)) {
                    // Resets the one-shot flags so the update check and catalog and program
                    // prompts can be offered again after reactivation.
                    authFailed = true;
                    programChecked = false;
                    checkupDone = false;
                    catalogPromptShown = false;
                    programPromptShown = false;
                }
                // Messages are handled in the order the chain links them through previous, until a
                // null link.
                node = node.previous;
            }
        }
        if (lastState == TASK_CHECK_UPDATES && programChecked && !newCatalog && newProgramUrl == null) {
            showPrompt(PROMPT_NO_UPDATES);
        }else{
            advance();
        }
    }
    
    /**
     * A timeout discards the session and asks to activate again, whatever the task was. Otherwise
     * the retry prompt of the task that was running is shown, using the task's cancelled flag for
     * its wording; a failed catalog read just continues through advance.
     */
    public final void onTaskFailed(CallbackTask task, Throwable error) {
        System.out.println("Failed "+task);
        System.out.println(error);

        boolean cancelled = task.cancelled;

        int lastState = state;
        waitView.setProgress(-1);
        state = baseState;
        currentTask = null;
        if (error instanceof ServiceTimeoutException) {
            //discard the session and ask to activate again.
            reauthenticate();
            showPrompt(PROMPT_ACTIVATE);
        }else{
            switch (lastState) {
            case TASK_ACTIVATE:
                showPromptState(PROMPT_ACTIVATE, true, cancelled);
                break;
            case TASK_READ_CATALOG:
                advance();
                break;
            case TASK_CHECK_UPDATES:
                showPromptState(PROMPT_CHECK_UPDATES, true, cancelled);
                break;
            case TASK_UPDATE_CATALOG:
                showPromptState(PROMPT_UPDATE_CATALOG, true, cancelled);
                break;
            default:
                // A failure reported while no task state was recorded is rejected.
                throw new IllegalStateException(stateName(lastState));
            }
        }
    }

    /**
     * The session is kept in memory even when persisting it fails; the error is only printed.
     */
    private void storeLicense(CryptoSession license) {
        this.license = license;
        this.reauthRequired=false;

        try {
            ContentRequest.saveSession(platform, license);
        }  catch (IOException err) {
            err.printStackTrace();
        }
    }

    private void clearLicense() {
        ContentRequest.clearSession(platform);
        this.license = null;
    }

    /**
     * When reauthentication was already pending, the status record is rewritten with the flag set.
     * The session is cleared and the check and one-shot prompt flags are reset so the flow runs
     * again after activation.
     */
    public final void reauthenticate() {
        if (reauthRequired) {
            saveStatus(catalogAvailable, true);
        }
        clearLicense();
        
        reauthRequired = true;
        programChecked = false;
        checkupDone = false;
        catalogPromptShown = false;
        programPromptShown = false;
    }

    // --------------------------------------------------------------------
	// Catalog Management Methods
    // --------------------------------------------------------------------

    private MenuCatalog getActiveCatalog() {
        // The active catalog lives in the shared RegistryHolder instance; null when none is
        // loaded.
        return RegistryHolder.instance.dictionary;
    }

    private void setActiveCatalog(MenuCatalog catalog) {
        RegistryHolder.instance.dictionary = catalog;
    }

    // --------------------------------------------------------------------
	// Catalog Screen
    // --------------------------------------------------------------------

    private void openCatalog() {
        // The catalog screen is created once; later calls only restore the state. Switching
        // baseState makes finished tasks return to the catalog view.
        if (catalogScreen == null) {
            catalogScreen = (MainScreen)MainScreen.show(this);
            baseState = SHOW_CATALOG;
        }
        state = baseState;
        System.out.println("state "+stateName(state));
    }

    // --------------------------------------------------------------------
	// Quit and exit
    // --------------------------------------------------------------------

    public final void openUrl(String url) {
        // Exits only when the platform request returns true; otherwise the client keeps running.
        if (platform.openPlatformRequest(url)) {
            exit();
        }
    }

    /**
     * Unlike openUrl, exits whatever the platform request returns.
     */
    private void launchUrl(String url) {
        platform.openPlatformRequest(url);
        exit();
    }

    public final void openLicenseUrl() {
        if (platform.openPlatformRequest(licenseUrl)) {
            exit();
        }
    }

    /**
     * Persists rights and status before quitting.
     */
    public final void exit() {
        saveState();
        platform.quit();
    }

    // --------------------------------------------------------------------
	// Rights
    // --------------------------------------------------------------------

    public final void onRegisterMessage(ResponseNode node) {
        Hashtable fields = node.headers;
        String message = (String)fields.get("regstr");
        // Stored only when present and different from the current message, so an unchanged message
        // causes no write.
        if (message != null && !message.equals(registerMessage)) {
            registerMessage = message;
            saveRegisterMessage(registerMessage);
        }
    }
    
    /**
     * Written to the "owned" record; a failure is only logged, so the in-memory table stays as it
     * is.
     */
    private void saveRights(Hashtable rights) {
        try {
            platform.writeBytes("owned", encodeRights(rights));
        }catch (IOException err) {
            System.out.println("Failed store rights");
            System.out.println(err);
        }
    }

    private void loadRights(Hashtable rights) {
        try {
            // Entries decoded before an error remain in the table; the error is only logged.
            byte[] bytes = platform.readBytes("owned");
            decodeRights(rights, bytes);
        }catch (IOException err) {
            System.out.println("Failed load rights");
            System.out.println(err);
        }
    }

    /**
     * Layout: a four-byte header, an unsigned 16-bit count, then each key and value as writeUTF
     * strings. For example {"7":"u"} gives the header, count 1, "7", "u". Keys and values must be
     * Strings.
     */
    public static final byte[] encodeRights(Hashtable rights) throws IOException {
        ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bufferStream);
        out.writeInt(0x6f776e00);//own
        out.writeShort(rights.size());
        for (Enumeration keys = rights.keys(); keys.hasMoreElements(); ) {
            String key = (String)keys.nextElement();
            String value = (String)rights.get(key);
            out.writeUTF(key);
            out.writeUTF(value);
        }
        return bufferStream.toByteArray();
    }
    
    /**
     * A header mismatch throws IOException. Entries are added to the given table without clearing
     * it first, and a repeated key keeps its last value.
     */
    public static final void decodeRights(Hashtable rights, byte[] bytes)
        throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int header;
        if ((header=in.readInt()) != 0x6f776e00) {//own
            throw new IOException("Rights header = "+header);
        }
        int size = in.readUnsignedShort();
        for (int i=0; i < size; ++i) {
            String key = in.readUTF();
            String value = in.readUTF();
            rights.put(key, value);
        }
    }
    
    /**
     * Accepts null (nothing added), a single String, or a Vector of Strings.
     */
    public static final void addRights(Hashtable table, Object list) {
        if (list == null) {
            return;
        }

        if (list instanceof String) {
            addRight(table, (String)list);
        }else{
            Vector v = (Vector)list; //else cast exception
            for (int i=0, size=v.size(); i<size; ++i) {
                addRight(table, (String)v.elementAt(i));
            }
        }
    }

    private static void addRight(Hashtable table, String subject) {
        // Splits at the first space: "12 abc def" gives key "12" and value "abc def"; with no
        // space the whole text is the key and the value is "".
        int spacePos = subject.indexOf(' ');
        String key = (spacePos == -1)?subject:subject.substring(0,spacePos);
        String value = (spacePos == -1)?"":subject.substring(spacePos+1);

        table.put(key, value);
    }

    public final void setRight(int songId, String url) {
        // Changes the table in memory only; it is saved on the next merge or on exit.
        rights.put(Integer.toString(songId), url);
    }
    
    public final void mergeRights(Object offerList) {
        // Merged rights are saved at once rather than only on exit.
        addRights(rights, offerList);
        saveRights(rights);
    }
    
    public final String getRight(int songId) {
        return (String)rights.get(Integer.toString(songId));
    }

    private void saveRegisterMessage(String message) {
        // The "regstr" record holds one writeUTF string.
        ByteArrayOutputStream str = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(str);
        try {
            data.writeUTF(message);
            platform.writeBytes("regstr", str.toByteArray());
        }
        catch (IOException ex) {
            System.out.println("Failed to store RegisterMessage");
            System.out.println(ex);
        }
    }

    /**
     * Returns null when the record cannot be read or decoded.
     */
    private String loadRegisterMessage() {
        try {
            byte[] bytes = platform.readBytes("regstr");
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
            return data.readUTF();
        }catch (IOException err) {
            System.out.println("Failed load RegisterMessage");
            System.out.println(err);
        }
        return null;
    }

    private void saveStatus(boolean catalogAvailable, boolean reauthRequired) {

        // Bit value 1 stores catalogAvailable and 2 stores reauthRequired; both true give 3.
        int status = 0;
        if (catalogAvailable) {
            status |= 1;
        }
        if (reauthRequired) {
            status |= 2;
        }

        ByteArrayOutputStream str = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(str);
        try {
            data.writeInt(0x73747300);//sts
            data.writeInt(status);
            platform.writeBytes("status", str.toByteArray());
        }
        catch (IOException ex) {
            System.out.println("Failed to store Client Status");
            System.out.println(ex);
        }
    }

    /**
     * Returns the stored bits. A header mismatch returns 1 (catalog available, no
     * reauthentication) and a read failure returns 0; IOException is caught here, never thrown.
     */
    private int loadStatus() throws IOException {
        try {
            byte[] bytes = platform.readBytes("status");
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(bytes));
            int header;
            if ((header = data.readInt()) != 0x73747300) {//sts
                System.out.println("Unexpected client status header: "+header);
                return 1;
            }
            return data.readInt();
        }catch (IOException err) {
            System.out.println("Failed load Client Status");
            System.out.println(err);
        }
        return 0;
    }
}
