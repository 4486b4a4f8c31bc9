/*
 * Shows one song's details with a buy/download button and an optional preview button, and runs the
 * network requests behind them. open fills the shared instance from a Song and its stored right,
 * onShow starts a timer whose ticks scroll an overlong title or artist, and key or command input
 * ends in buy(). buy opens a known song URL, asks for purchase confirmation, or fetches a preview
 * clip; accepting the confirmation leads to startPurchase. Both requests report back through
 * onTaskComplete or onTaskFailed, which read the numeric state set before the request to decide
 * whether to launch the URL, play the clip or show an alert.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Song detail screen, kept as one reused instance. mode marks the selected button: MODE_BUY the
 * buy/download button, MODE_PREVIEW the preview-clip button. state holds the request step as
 * plain numbers, read back when a task completes or is cancelled.
 */
final public class BuyScreen extends ScreenBase implements ScreenListener, TaskListener {

    /**
     * Reused dialogs: confirmDialog asks before buying, alertDialog shows errors and server
     * messages, and progressScreen covers a running request and offers cancel; commandChosen tells
     * them apart by identity.
     */
    private final PromptScreen confirmDialog;
    private final PromptScreen alertDialog;
    private final ProgressScreen progressScreen;
    /**
     * Requests report to this wrapper around the screen, and onTaskComplete and onTaskFailed then
     * match the reporting task against currentTask.
     */
    private final UiThreadListener taskListener;
    /**
     * The request whose results are still wanted; it is cleared on completion, failure or cancel,
     * so a late callback from an older task fails the currentTask == task check.
     */
    private CallbackTask currentTask;
    /**
     * Download URL for the current song, or null when none is known; set from the stored right in
     * open and from an omabuy response.
     */
    private String songUrl;

    /**
     * Single shared screen; open overwrites its song, previous screen and text layout fields on
     * every call.
     */
    private static BuyScreen instance;
    private ScreenListener previousScreen;
    private PreviewHeader header;
    private Song product;

    /**
     * Request step. Values set in this class: 3 preview request, 7 purchase request, 8 awaiting
     * purchase confirmation, 9 cancelling, 10 alert after a server message, 6 error alert, 1 idle
     * after an alert or cancel.
     */
    private int state;
    private static int MODE_NONE = 0;
    private static int MODE_BUY = 1;
    private static int MODE_PREVIEW = 2;
    private int mode = MODE_NONE;

    /**
     * What open learned from the stored right: nothing, a URL, or an empty right meaning the song
     * cannot be bought; STATUS_UNAVAILABLE greys the buy button and keeps focus off it.
     */
    private static int STATUS_NONE = 0;
    private static int STATUS_URL = 1;
    private static int STATUS_UNAVAILABLE = 2;
    private int status = STATUS_NONE;

    private Timer refreshTimer;
    private Font font;
    private int textWidth;
    private String title;
    /**
     * The scroll flags and offsets are set in open and reset in onShow; titleScrollActive says
     * which of the two lines the timer is advancing.
     */
    private boolean titleScrolls;
    private int titleOffset;
    private String artist;
    private boolean artistScrolls;
    private int artistOffset;
    private boolean titleScrollActive;
    /**
     * True when the app property read in the constructor equals "true"; the preview button is then
     * not drawn and focus stays on buy.
     */
    private boolean previewDisabled;

    private BuyScreen() {
        super();
        header = new PreviewHeader(display);
        header.title = Messages.getMessage("SONG_DETAILS");

        confirmDialog = new PromptScreen(this);
        confirmDialog.titleText = Messages.getMessage("TITLE_BUY_CONFIRM");

        alertDialog = new PromptScreen(this);
        progressScreen = new ProgressScreen(this);
        taskListener = new UiThreadListener(ClientController.instance.platform, this);
        // A missing property yields null, which fails the equals check, so previews stay enabled.
        previewDisabled = "true".equals(ClientController.instance.platform.getAppPropertyOr("Cymeza-PreviewDisabled", null));
    }

    public String toString() {
        return "BuyScreen";
    }

    public static ScreenBase open(ScreenListener previous, Song song) {
        if (instance == null) {
            instance = new BuyScreen();
        }
        instance.previousScreen = previous;
        instance.product = song;
        // The stored right picks the starting state: null means nothing known (preview focused),
        // an empty string means unavailable (preview focused), anything else is the download URL
        // (buy focused).
        String right = ClientController.instance.getRight(song.id);
        if (null == right) {
            instance.songUrl = null;
            instance.status = STATUS_NONE;
            instance.mode = MODE_PREVIEW;
        } else if ("".equals(right)) {
            instance.songUrl = null;
            instance.status = STATUS_UNAVAILABLE;
            instance.mode = MODE_PREVIEW;
        } else {
            instance.songUrl = right;
            instance.status = STATUS_URL;
            instance.mode = MODE_BUY;
        }
        // With previews off, the buy button is the only target whatever the right said.
        if (instance.previewDisabled) {
            instance.mode = MODE_BUY;
        }

        instance.font = instance.display.plainFont;
        // Text gets the screen width less 10, matching the x offset of 10 used for text in
        // paintContent.
        instance.textWidth = instance.display.getWidth() - 10;
        instance.title = instance.product.title;
        int fit = TextUtil.fitLength(instance.title, instance.textWidth, instance.font);
        // The title scrolls only when fitLength reports that fewer characters fit than it has;
        // e.g. 30 characters with 22 fitting sets titleScrolls.
        instance.titleScrolls = fit < instance.title.length();
        instance.titleOffset = 0;

        TextUtil.fitLength(instance.product.title, instance.textWidth, instance.font);
        try {
            // An empty artists vector makes elementAt throw, and the localized unknown-artist text
            // is used instead.
            instance.artist = (String) instance.product.artists.elementAt(0);
            fit = TextUtil.fitLength(instance.artist, instance.textWidth, instance.font);
        } catch (ArrayIndexOutOfBoundsException e) {
            instance.artist = Messages.getMessage("UNKNOWN");
            fit = TextUtil.fitLength(instance.artist, instance.textWidth, instance.font);
        }
        instance.artistScrolls = fit < instance.artist.length();
        instance.artistOffset = 0;

        // All fields are set before the screen is shown, since painting and onShow read them.
        ScreenManager.getInstance().show(instance);
        return instance;
    }

    public void onHide() {
        display.removeCommand(Commands.selectCommand);
        display.removeCommand(Commands.backCommand);
        // Stops scroll ticks while hidden; onShow creates a fresh timer each time the screen
        // appears.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    public void onShow() {
        display.addCommand(Commands.selectCommand);
        display.addCommand(Commands.backCommand);
        titleOffset = 0;
        artistOffset = 0;
        // A timer runs only when a line overflows; the first tick comes after 1800 ms and then
        // every 200 ms (1800 / 9).
        if (titleScrolls || artistScrolls) {
            // Scrolling starts on the title if it overflows, otherwise on the artist.
            titleScrollActive = titleScrolls;
            refreshTimer = new Timer();
            TimerTask task = new TimerTask() {
                public void run() {
                    startScrolling();
                }
            };
            long delay = 1800;
            refreshTimer.schedule(task, delay, delay / 9);
        }
    }

    public void onSizeChanged(int width, int height) {
        header.setSize(width, height);
    }

    public void onCommand(final Command c) {
        if (c == Commands.selectCommand) {
            buy();
        } else if (c == Commands.backCommand) {
            display.back();
            // Dropping the cached clip makes the next song opened on this shared instance fetch
            // its own preview.
            previewClip = null;
            if (previousScreen != null) {
                previousScreen.commandChosen(c, this);
            }
        }
    }

    public void onKeyPressed(final int keyCode) {
        // Any direction key toggles between the two buttons, but never onto preview when previews
        // are disabled, nor onto buy when the song is unavailable.
        switch (display.getGameAction(keyCode)) {
        case Canvas.UP:
        case Canvas.LEFT:
        case Canvas.RIGHT:
        case Canvas.DOWN:
            if (mode == MODE_BUY) {
                if (! previewDisabled) {
                    mode = MODE_PREVIEW;
                    display.repaint();
                }
            } else if (status != STATUS_UNAVAILABLE) {
                mode = MODE_BUY;
                display.repaint();
            }
            break;
        case Canvas.FIRE:
            buy();
            break;
        default:
            break;
        }
    }

    private void buy() {
        // With a known URL, buy opens it straight away; without one the confirmation dialog
        // appears, and commandChosen continues with startPurchase on accept.
        if (mode == MODE_BUY) {
            if (status == STATUS_URL) {
                ClientController.instance.openUrl(songUrl);
            } else {
                String album = product.album;
                String text = "";
                // The album line is appended only when the song has an album, after a blank line
                // and the title.
                if (album != null) {
                    text = "\n\n" + title + "\n" +
                        Messages.formatMessage("COPYRIGHT_FORMAT", new Object[] { album });
                }
                confirmDialog.configure(Commands.acceptCommand, Commands.cancelCommand,
                                        display.plainFont, 0xC0C0C0, 0x6A5ACD, 0,
                                        Messages.formatMessage("BUY_CONFIRM_TEXT", new Object[] { title })
                                        + text, null);
                // 8 marks that purchase confirmation is pending.
                state = 8;
            }
        } else if (mode == MODE_PREVIEW) {
            requestPreview();
        }
    }

    public void paintContent(final Graphics g) {
        final int W = display.getWidth();
        final int H = display.getHeight();

        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, W, H);

        if (product != null && header != null) {
            // top is the running y coordinate; each row adds its height plus small padding.
            int top = 0;
            header.drawAt(g, 0, top);
            top += header.height;

            g.setColor(0xFF);
            // Either branch draws a band below the header: a small-font label strip when
            // product.available is set, otherwise a plain 10 px bar followed by 5 px of spacing.
            if (product.available) {
                Font f = display.smallFont;
                g.fillRect(0, top, W, f.getHeight());
                g.setFont(f);
                g.setColor(0xFFFFFF);
                g.drawString(Messages.getMessage("EXPLICIT_LYRICS"), W / 2, top, g.HCENTER | g.TOP);
                top += f.getHeight();
                ++top; // padding
            } else {
                g.fillRect(0, top, W, 10);
                top += 10;
                top += 5;
            }

            g.setColor(0x0);
            final int textWidth = W - 10;
            final Font f = display.plainFont;
            // dy is the height of each text row, taken from the font chosen in open.
            final int dy = display.lineHeight(font);

            g.setFont(font);
            // Title and artist go through scrollText with their offsets and the same 7-space gap
            // string that startScrolling counts when wrapping the offsets.
            String mainTitle = TextUtil.scrollText(title, titleOffset, "       ", this.textWidth, font);
            g.drawString(mainTitle, 10, top, g.LEFT | g.TOP);
            top += dy;
            ++top; // padding


            String duration = Messages.formatTime(product.durationSeconds);
            // The duration is cut to the characters that fit rather than scrolled.
            int fit = TextUtil.fitLength(duration, textWidth, font);
            g.drawSubstring(duration, 0, fit, 10, top, g.LEFT | g.TOP);
            top += dy;
            ++top; // padding

            String subTitle = TextUtil.scrollText(artist, artistOffset, "       ", this.textWidth, font);
            g.drawString(subTitle, 10, top, g.LEFT | g.TOP);
            top += dy;

            Font txt = display.boldFont;
            final int padding = 4;
            final int s = display.lineHeight(f);
            final int text1 = padding + txt.stringWidth(Messages.getMessage("FN_DOWNLOAD"));
            final int text2 = padding + txt.stringWidth(Messages.getMessage("FN_PREVIEW"));
            // bw is the button width: the wider of the bold download and preview labels plus 4;
            // e.g. labels of 40 and 52 px give 44 and 56, so bw is 56. Value columns start at 10 +
            // bw so they sit right of the buttons.
            final int bw = (text1 < text2) ? text2 : text1;

            ++top;
            g.drawString(Messages.getMessage("PRICE") + ":", 10, top, g.LEFT | g.TOP);
            g.drawString(Messages.formatPrice(product.price), 10 + bw, top, g.LEFT | g.TOP);
            top += dy;

            ++top;
            g.drawString(Messages.getMessage("DISCOUNT") + ":", 10, top, g.LEFT | g.TOP);
            g.drawString(Messages.formatPrice(product.discount), 10 + bw, top, g.LEFT | g.TOP);
            top += dy;

            ++top;
            // Buy button fill: yellow when focused, white otherwise, grey when the song is
            // unavailable.
            g.setColor((mode == MODE_BUY) ? 0xffff00
                       : status != STATUS_UNAVAILABLE ? 0xffffff : 0xC0C0C0);
            g.fillRoundRect(5, top, bw, s + 1, 5, 5);
            // The label reads download when a URL is known, buy otherwise.
            g.setColor(status != STATUS_UNAVAILABLE ? 0x000000 : 0x778899);
            String purchaseText = (status == STATUS_URL
                                   ? Messages.getMessage("FN_DOWNLOAD") : Messages.getMessage("FN_BUY"));
            g.setFont(txt);
            g.drawString(purchaseText, 5 + bw / 2, top + 1, g.HCENTER | g.TOP);
            g.setColor(0x0);
            g.drawRoundRect(5, top, bw, s + 1, 5, 5);
            g.setFont(f);
            // Net price is price minus discount, the same amount startPurchase sends with addOmaBuy.
            g.drawString(Messages.formatPrice(product.price - product.discount), 10 + bw, top + 2, g.LEFT | g.TOP);
            // Buttons are s + 1 high; adding s + 3 leaves 2 px before the next row.
            top += s + 3;

            // The whole preview row is skipped when previews are disabled, matching the focus
            // rules in onKeyPressed.
            if (! previewDisabled) {
                ++top; // padding
                g.setColor((mode == MODE_PREVIEW) ? 0xffff00 : 0xffffff);
                g.fillRoundRect(5, top, bw, s + 1, 5, 5);
                g.setColor(0);
                g.setFont(txt);
                g.drawString(Messages.getMessage("FN_PREVIEW"), 5 + bw / 2, top + 1, g.HCENTER | g.TOP);
                g.setColor(0x0);
                g.drawRoundRect(5, top, bw, s + 1, 5, 5);
                g.setFont(f);
                String freeText = Messages.getMessage("FREE");
                g.drawString(freeText, 10 + bw, top + 2, g.LEFT | g.TOP);
            }
        }
    }


    /**
     * Commands from the three dialogs arrive here; the source checks keep a command from one
     * dialog from acting for another.
     */
    public void commandChosen(final Command c, final ScreenBase source) {
        if (c == Commands.backCommand) {
            if (source == alertDialog) {
                // State 10 follows a server message that may have set status to STATUS_URL, so the
                // buttons are redrawn.
                if (state == 10) {
                    display.repaint();
                }
                state = 1;
            }
        } else if (c == Commands.acceptCommand) {
            if (source == confirmDialog) {
                startPurchase();
            }
        } else if (c == Commands.cancelCommand) {
            // Cancel drops currentTask before the task reports back, and state 9 lets that late
            // callback close the cancelling screen.
            if (source == progressScreen) {
                if (currentTask != null) {
                    currentTask.cancel();
                    currentTask = null;
                    progressScreen.show(display.mediumFont, 0xC0C0C0, 0x6A5ACD, 0,
                                        Messages.getMessage("CANCELLING"), null, true);
                    state = 9;
                }
            }
        } else if (c == Commands.exitCommand) {
            // Exit is offered only by the service-disabled and reauthentication alerts.
            if (source == alertDialog) {
                ClientController.instance.exit();
            }
        }
    }

    private byte[] previewClip;
    private void requestPreview() {
        state = 3;
        // A clip fetched earlier is replayed without a new request.
        if (previewClip != null) {
            playClip(previewClip);
        } else {
            progressScreen.show(display.mediumFont, 0xC0C0C0, 0x6A5ACD, 0,
                                Messages.getMessage("WAIT_DOWNLOAD"), Commands.cancelCommand, true);
            // The clip query also asks for rights, which onTaskComplete merges.
            currentTask = ClientController.instance.newRequest(taskListener)
                .addClipQuery(product.id)
                .addOmaRights();
            ClientController.instance.setTask(currentTask);
        }
    }

    private void playClip(final byte[] clip) {
        PlayScreen.show(this, product, new ByteArrayInputStream(clip));
    }

    private void startPurchase() {
        progressScreen.show(display.mediumFont, 0xC0C0C0, 0x6A5ACD, 0,
                            Messages.getMessage("WAIT_PURCHASE"), Commands.cancelCommand, true);
        // Cleared so that only an omabuy response in this request can make the purchase succeed.
        songUrl = null;

        MenuCatalog menu = RegistryHolder.instance.dictionary;
        // Without a catalog the serial number 0 is sent.
        final int serialNumber = (menu != null) ? menu.getSerialNumber() : 0;

        // One request chains the catalog check, the purchase at price minus discount, and a rights
        // refresh; e.g. price 300 and discount 50 sends 250.
        currentTask = ClientController.instance.newRequest(taskListener)
            .requestCatalogInfo(serialNumber)
            .addOmaBuy(product.id, product.price - product.discount)
            .addOmaRights();
        ClientController.instance.setTask(currentTask);
        // State 7 tells onTaskComplete to treat the result as a purchase.
        state = 7;
    }

    /**
     * Alert with only a back command; commandChosen then resets state to 1.
     */
    private void showError(String text) {
        alertDialog.configure(null, Commands.backCommand,
                              display.mediumFont, 0xC0C0C0, 0x6A5ACD, 0,
                              text, null);
    }

    // ---- <TaskListener> ----

    public void onProgress(final CallbackTask task, int progress, int limit) {
        // The first progress report switches the running indicator to a percentage.
        if (progressScreen.isRunning()) {
            progressScreen.setIndeterminate(false);
        }
        // Integer percent, e.g. 3 of 8 gives 37; limit must be nonzero or the division throws.
        int percent = progress * 100 / limit;
        progressScreen.setProgress(percent);
    }

    public void onTaskComplete(final CallbackTask task, final Object result) {
        // Captured before this handler rewrites state, so the branches below still know which
        // request finished.
        final int referrer = state;
        // Results from a cancelled or replaced task are not processed here.
        if (currentTask == task) {
            System.out.println("BuyScreen completed " + task);
            currentTask = null;
            String service = null;
            String usermessage = null;
            if (task instanceof ContentRequest) {
                // walk the chain of responses
                for (ResponseNode response = (ResponseNode) result; response != null; response = response.previous) {
                    System.out.println(response);
                    final String status = response.status;
                    final Hashtable headers = response.headers;
                    if ("clip".equals(status)) {
                        previewClip = ((byte[]) response.body);
                    } else if ("omabuy".equals(status)) {
                        songUrl = (String) headers.get("url");
                        ClientController.instance.setRight(product.id, songUrl);
                    } else if ("noomabuy".equals(status)) {
                        System.out.println("Received noomabuy");
                        songUrl = null;
                    } else if ("erromabuy".equals(status)) {
                        System.out.println("Received erromabuy");
                        songUrl = null;
                    } else if ("regstr".equals(status)) {
                        ClientController.instance.onRegisterMessage(response);
                    } else if ("omarights".equals(status)) {
                        ClientController.instance.mergeRights(headers.get("right"));
                    } else if ("messages".equals(status)) {
                        String text = (String) headers.get("usermessage");
                        if (text != null) {
                            // The last user message met in the walk is the one shown.
                            usermessage = text;
                        }
                        // Only the first disabled notice met is kept.
                        if (service == null) {
                            service = (String) headers.get("disabled");
                        }
                    } else if ("newcat".equals(status)) {
                        // not handled here
                    } else if ("newprogram".equals(status)) {
                        // not handled here
                    }
                }

                // Closes the progress screen before any alert or follow-up screen.
                display.back();
                // Priority: a disabled-service notice leaves only exit; then a user message; only
                // without either does the request type decide.
                if (service != null) {
                    alertDialog.configure(null, Commands.exitCommand,
                                          display.mediumFont, 0xC0C0C0, 0x6A5ACD, 0,
                                          service, null);
                    state = 10;
                } else if (usermessage != null) {
                    showError(usermessage);

                    state = 10;
                    // A purchase that also brought a message still switches the button to
                    // download.
                    if (songUrl != null) {
                        status = STATUS_URL;
                    }
                } else if (referrer == 7) {
                    if (songUrl != null) {
                        status = STATUS_URL;
                        System.out.println("Purchase done. Launching songUrl: " + songUrl);
                        ClientController.instance.openUrl(songUrl);
                    } else {
                        showError(Messages.getMessage("FAILED_PURCHASE"));
                        state = 6;
                    }
                } else if (referrer == 3) {
                    // A preview succeeds only if a clip node set previewClip.
                    if (previewClip != null) {
                        playClip(previewClip);
                    } else {
                        showError(Messages.getMessage("FAILED_DOWNLOAD"));
                        state = 6;
                    }
                }
            }
        } else if (state == 9) {
            // Callback from the task cancelled in commandChosen: close the cancelling screen and
            // return to idle.
            display.back();
            state = 1;
        }
    }

    public void onTaskFailed(final CallbackTask task, final Throwable t) {
        if (currentTask == task) {
            System.out.println("BuyScreen task failed " + task);
            System.out.println(t);
            currentTask = null;
            display.back();
            // A service timeout starts reauthentication and leaves only exit on the alert; other
            // errors get a back-only alert.
            if (t instanceof ServiceTimeoutException) {
                ClientController.instance.reauthenticate();
                alertDialog.configure(null, Commands.exitCommand,
                                      display.mediumFont, 0xC0C0C0, 0x6A5ACD, 0,
                                      Messages.getMessage("REACTIVATION_NEEDED"), null);
            } else {
                showError(Messages.getMessage("FAILED_COMMUNICATION"));
            }
            state = 6;
        } else if (state == 9) {
            display.back();
            state = 1;
        }
    }

    /**
     * Each timer tick hands the offset update to the platform's runSerially.
     */
    public void startScrolling() {
        ClientController.instance.platform.runSerially(new Runnable() {
                public void run() {
                    // One line scrolls at a time: its offset walks past the text plus the 7-space
                    // gap, then resets and hands over to the other line if that also overflows;
                    // e.g. a 20-character title runs offsets 1 to 27 and resets at 28.
                    if (titleScrolls && titleScrollActive) {
                        if (++titleOffset
                            > title.length() + "       ".length()) {
                            titleOffset = 0;
                            if (artistScrolls) {
                                titleScrollActive = false;
                            }
                        }
                    } else if (artistScrolls) {
                        if (++artistOffset
                            > artist.length() + "       ".length()) {
                            artistOffset = 0;
                            if (titleScrolls) {
                                titleScrollActive = true;
                            }
                        }
                    }
                    // Repaints only when some line actually scrolls.
                    if (titleScrolls || artistScrolls) {
                        display.repaint();
                    }
                }
            });
    }

}
