/*
 * Holds shared LCDUI commands whose labels come from Messages lookups at class initialization,
 * plus a helper that sorts commands by type.
 */
package unnamed;

import javax.microedition.lcdui.Command;

public final class Commands {
    public static final Command optionsCommand = new Command(Messages.getMessage("FN_OPTIONS"), Command.SCREEN, 1);
    public static final Command selectCommand = new Command(Messages.getMessage("FN_SELECT"), Command.SCREEN, 1);
    public static final Command okCommand = new Command(Messages.getMessage("FN_OK"), Command.SCREEN, 1);
    public static final Command yesCommand = new Command(Messages.getMessage("FN_YES"), Command.SCREEN, 1);

    static {
        // Created but never kept.
        new Command(Messages.getMessage("FN_RETRY"), Command.SCREEN, 1);
    }

    /**
     * The CANCEL, BACK and EXIT types let the device choose where to place these, for example on a
     * soft key.
     */
    public static final Command noCommand = new Command(Messages.getMessage("FN_NO"), Command.CANCEL, 1);
    public static final Command backCommand = new Command(Messages.getMessage("FN_BACK"), Command.BACK, 1);
    public static final Command exitCommand = new Command(Messages.getMessage("FN_EXIT"), Command.EXIT, 1);
    public static final Command cancelCommand = new Command(Messages.getMessage("FN_CANCEL"), Command.CANCEL, 1);
    public static final Command acceptCommand = new Command(Messages.getMessage("FN_ACCEPT"), Command.SCREEN, 1);
    public static final Command playCommand = new Command(Messages.getMessage("FN_PLAY"), Command.SCREEN, 1);
    public static final Command pauseCommand = new Command(Messages.getMessage("FN_PAUSE"), Command.SCREEN, 1);
    public static final Command sendCommand = new Command(Messages.getMessage("FN_SEND"), Command.SCREEN, 1);

    /**
     * Only static members, so instances are blocked.
     */
    private Commands() {
    }

    /**
     * SCREEN, OK, HELP and ITEM count as positive, all other types as not; okCommand (SCREEN)
     * gives true, and noCommand (CANCEL) gives false.
     */
    public static final boolean isPositiveType(Command command) {
        int type = command.getCommandType();
        switch (type) {
            case Command.SCREEN:
            case Command.OK:
            case Command.HELP:
            case Command.ITEM:
                return true;
            default:
                return false;
        }
    }
}
