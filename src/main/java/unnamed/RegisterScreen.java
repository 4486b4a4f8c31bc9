/*
 * Collects a numeric registration code of up to 16 digits and sends it as an activation request
 * through ClientController. The state field tracks progress: 1 after show, 2 while the request
 * runs, 3 while a cancelled request winds down, 4 after a failure, and 5 after a server message.
 * Outcomes arrive in onTaskComplete and onTaskFailed, which compare the task against pendingTask.
 * Answers from the wait and error panels arrive in commandChosen. A disabled notice or a timeout
 * offers only exit, which closes the application.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The RegisterScreen lets the user enter a registration code
 * and register the current phone.
 */
public final class RegisterScreen extends ScreenBase implements TaskListener, ListCallback, ScreenListener {

	private ScreenListener listener;
	private PreviewHeader header;
	private Font font;
	/**
	 * The typed digits; cleared on cancel and when the screen is left after a server message.
	 */
	private final StringBuffer input;

	private int fieldWidth;
	private int fieldHeight;

	private ScrollableList promptList;
	/**
	 * The wrapped prompt lines that promptList shows; onSizeChanged rebuilds them.
	 */
	public Vector promptLines;

	private UiThreadListener taskListener;
	/**
	 * The request in flight. It is set to null on completion or cancel, so callbacks for any other
	 * task fall to the state 3 branch.
	 */
	private CallbackTask pendingTask;

	private ProgressScreen waitPanel;
	private PromptScreen errorPanel;

	private int state = 0;

	public RegisterScreen() {
		this.input = new StringBuffer();

		this.header = new PreviewHeader(display);
		header.title = Messages.getMessage("REGISTER");

		this.font = display.plainFont;

		// Passed to each request so that task callbacks reach this screen.
		this.taskListener = new UiThreadListener(ClientController.instance.platform, this);

		this.errorPanel = new PromptScreen(this);
		this.waitPanel = new ProgressScreen(this);
	}

	public final String toString() {
		return "RegisterScreen";
	}

	public final void show(ScreenListener listener) {
		this.listener = listener;
		// The layout is rebuilt on every show so the prompt includes the current registerMessage.
		this.onSizeChanged(display.getWidth(), display.getHeight());
		display.show(this);
		this.state = 1;
	}

	public final void onHide() {
		display.removeCommand(Commands.sendCommand);
		display.removeCommand(Commands.cancelCommand);
	}

	public final void onShow() {
		display.addCommand(Commands.sendCommand);
		display.addCommand(Commands.cancelCommand);
	}

	public final void onCommand(Command command) {
		if(command == Commands.sendCommand) {
			// The code is sent as typed, even when empty.
			String code = input.toString();
			startRegistration(code);
			state = 2;
			waitPanel.show(display.mediumFont, 0x00C0C0C0, 0x006A5ACD, 0, Messages.getMessage("WAIT_REGISTERING"), Commands.cancelCommand, true);
		}
		else if(command == Commands.cancelCommand) {
			// The typed code is thrown away on cancel.
			input.delete(0, input.length());
			display.back();
			if(this.listener != null) {
				listener.commandChosen(command, this);
			}
		}
	}

	public final void onKeyPressed(int key) {
		switch(key) {
			// Key code -8 and the pound key both delete the last digit; on empty input they only
			// repaint.
			case -8: // clear key
			case Canvas.KEY_POUND:
				if(input.length() > 0) {
					input.deleteCharAt(input.length() - 1);
				}
				display.repaint();
				return;
			case Canvas.KEY_NUM0:
			case Canvas.KEY_NUM1:
			case Canvas.KEY_NUM2:
			case Canvas.KEY_NUM3:
			case Canvas.KEY_NUM4:
			case Canvas.KEY_NUM5:
			case Canvas.KEY_NUM6:
			case Canvas.KEY_NUM7:
			case Canvas.KEY_NUM8:
			case Canvas.KEY_NUM9:
				// MIDP digit key codes are consecutive character codes, so KEY_NUM7 (55) minus
				// KEY_NUM0 (48) gives 7, and append(int) adds the text "7".
				int digit = key - Canvas.KEY_NUM0;
				// The 16-digit cap matches the field width set in onSizeChanged.
				if(input.length() < 16) {
					input.append(digit);
				}
				display.repaint();
				return;
		}
		// Keys that are not digits page the prompt up or down.
		int action = display.getGameAction(key);
		switch(action) {
			case Canvas.UP:
				promptList.pageUp();
				break;
			case Canvas.DOWN:
				promptList.pageDown();
				break;
		}
	}

	public final void paintContent(Graphics g) {
		int x = 0;
		int y = 0;

		int w = display.getWidth();
		int h = display.getHeight();

		g.setColor(0x00FFFFFF);
		g.fillRect(x, y, w, h);

		// Draw the title
		if(header != null) {
			header.drawAt(g, x, y);
			y += header.height;

			g.setColor(0x0000FF);
			g.fillRect(x, y, w, 10);
			y += 10;

			if(promptList == null) {
				System.out.println("HP: NULL scrollList!");
			}
			promptList.paint(g, x, y);

			// This is the same 6-pixel gap that onSizeChanged reserves.
			y += 6 + promptList.height;

			// The entry field is centred horizontally.
			x = (w - fieldWidth) / 2;
			g.drawRect(x, y, fieldWidth, fieldHeight);

			y += 2;
			g.drawString(input.toString(), x + 4, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public final void onSizeChanged(int w, int h) {
		int x = 0;
		int y = 0;

		header.setSize(w, h);
		y += header.height;
		y += 10;

		y += 6;

		int lineHeight = display.lineHeight(font);

		// Wide enough for 16 digits drawn as '8', plus 8 pixels of padding; the text is drawn
		// inset by 4.
		fieldWidth = font.charWidth('8') * 16 + 8;
		// One line plus 2 pixels above and 2 below, matching the y += 2 in paintContent.
		fieldHeight = lineHeight + 4;

		// Build the register screen with wrapping
		int wrap = w - 14;
		// On screens narrower than 14 pixels the full width is used for wrapping.
		if(wrap < 0) wrap = w;

		String msg = ClientController.instance.registerMessage;
		if(msg == null) {
			msg = "";
		}
		promptLines = TextUtil.wrapText(msg + Messages.getMessage("REGISTER_PROMPT"), wrap, font);
		h = h - y;
		h -= (6 + fieldHeight);
		// For example, 5 lines of height 12 give 66, which is cut to h when the space left after
		// the header, band, gap and field is smaller.
		int vh = (promptLines.size() * lineHeight) + 6;
		if(vh > h) {
			vh = h;
		}
		promptList	= new ScrollableList(this, promptLines.size(), w, vh, font, lineHeight, 0x000000, 0x00FFFFFF, 0x000000, 0x00FFFF00);
		promptList.highlightActive = false;
	}

	private void startRegistration(String code) {
		// pendingTask is saved before setTask so the callbacks can match it.
		this.pendingTask = ClientController.instance.newRequest(taskListener).addActivation(code);
		ClientController.instance.setTask(this.pendingTask);
	}

	private void showError(String msg) {
		errorPanel.configure(null, Commands.backCommand, display.plainFont, 0x00C0C0C0, 0x006A5ACD, 0, msg, null);
	}

	////////////////////////////////////////////////
	//// START TASKLISTENER METHODS
	////////////////////////////////////////////////

	public final void onProgress(CallbackTask task, int p, int t) {
		// No action required
	}

	public final void onTaskComplete(CallbackTask task, Object result) {
		// Only the pending task's outcome is handled here; a stale task is handled by the state 3
		// branch.
		if(this.pendingTask == task) {
			System.out.println("Register completed " + task);
			String msg = null;
			String disabled = null;
			this.pendingTask = null;
			display.back();
			if(task instanceof ContentRequest) {
				ResponseNode chain = (ResponseNode) result;
				// Walks the chain through the previous links, keeping the first usermessage and
				// disabled values it meets.
				while(chain != null) {
					System.out.println(chain);
					String status = chain.status;
					Hashtable props = chain.headers;
					if("act".equals(status)) {
						// No action required
					}
					else if("erract".equals(status)) {
						System.out.println("Received ERRACT");
						showError(Messages.getMessage("FAILED_REGISTERING"));
						// If a message also arrives, showError below configures the panel again
						// with that message and the state becomes 5.
						state = 4;
					}
					else if("messages".equals(status)) {
						if(msg == null) {
							msg = (String) props.get("usermessage");
						}
						if(disabled == null) {
							disabled = (String) props.get("disabled");
						}
					}
					chain = chain.previous;
				}
			}
			// A disabled notice wins over a message and offers only exit. If neither was found,
			// the state stays at 2.
			if(disabled != null) {
				errorPanel.configure(null, Commands.exitCommand, display.mediumFont, 0x00C0C0C0, 0x006A5ACD, 0, disabled, null);
				state = 5;
			}
			else if(msg != null) {
				showError(msg);
				state = 5;
			}
		}
		else if(state == 3) {
			display.back();
			state = 1;
		}
	}

	public final void onTaskFailed(CallbackTask task, Throwable error) {
		if(this.pendingTask == task) {
			System.out.println("RegisterScreen task failed " + task);
			System.out.println(error);
			this.pendingTask = null;
			display.back();
			// A timeout triggers reauthentication and an exit-only panel; any other error gets a
			// panel with back.
			if(error instanceof ServiceTimeoutException) {
				ClientController.instance.reauthenticate();
				String msg = Messages.getMessage("REACTIVATION_NEEDED");
				errorPanel.configure(null, Commands.exitCommand, display.mediumFont, 0x00C0C0C0, 0x006A5ACD, 0, msg, null);
			}
			else {
				String msg = Messages.getMessage("FAILED_COMMUNICATION");
				showError(msg);
			}
			// In state 4, commandChosen takes no action on back from the error panel.
			state = 4;
		}
		else if(state == 3) {
			display.back();
			state = 1;
		}
	}

	////////////////////////////////////////////////
	//// FINISH TASKLISTENER METHODS
	////////////////////////////////////////////////

	////////////////////////////////////////////////
	//// START SCROLLABLELIST CALLBACK METHODS
	////////////////////////////////////////////////

	public final void listChanged(ScrollableList list, int x, int y, int width, int height) {
		display.repaint();
	}

	public final String itemText(ScrollableList list, int item) {
		// The item index is used directly as an index into promptLines.
		return (String) promptLines.elementAt(item);
	}

	public final Image itemImage(ScrollableList list, int item) {
		return null;
	}

	////////////////////////////////////////////////
	//// FINISH SCROLLABLELIST CALLBACK METHODS
	////////////////////////////////////////////////

	////////////////////////////////////////////////
	//// START SCREENLISTENER METHODS
	////////////////////////////////////////////////

	public final void commandChosen(Command command, ScreenBase screen) {
		if(command == Commands.backCommand) {
			if(screen == errorPanel) {
				// Only after a server message (state 5) does back leave this screen, clearing the
				// code and notifying the listener.
				if(state == 5) {
					input.delete(0, input.length());
					display.back();
					if(this.listener != null) {
						this.listener.commandChosen(command, this);
					}
				}
			}
		}
		else if(command == Commands.cancelCommand) {
			if(screen == waitPanel) {
				// Cancels the task and forgets it so that its late callback takes the state 3
				// branch; the cancelling panel offers no cancel command.
				if(pendingTask != null) {
					pendingTask.cancel();
					pendingTask = null;
					waitPanel.show(display.mediumFont, 0x00C0C0C0, 0x006A5ACD, 0, Messages.getMessage("CANCELLING"), null, true);
					state = 3;
				}
			}
		}
		else if(command == Commands.exitCommand) {
			if(screen == errorPanel) {
				// Exit comes only from a panel set up for a disabled notice or a timeout, and it
				// closes the application.
				ClientController.instance.exit();
			}
		}
	}

	////////////////////////////////////////////////
	//// FINISH SCREENLISTENER METHODS
	////////////////////////////////////////////////
}
