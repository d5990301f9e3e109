/*
 * Drives the password dialog, the text dialog and the main window on the event thread. A modal
 * dialog's setVisible blocks until it closes, so each dialog is answered from a polling Swing
 * timer. whenShown arms that timer before the dialog is shown, and the modal loop keeps
 * dispatching its ticks. Its action fills in or reads the dialog and presses a button by its label
 * through click.
 */
package uk.me.lieder.keyring;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.Test;

// Needs a display: run under xvfb-run.
public class GuiTest {
    // Runs the action on the event thread once a dialog of the type shows.
    static <T extends Window> void whenShown (Class<T> type, Consumer<T> action) {
	// A Swing timer fires on the event thread every 50 ms, so the action may touch components; it
	// keeps polling until a window of the type is showing.
	Timer timer = new Timer (50, null);
	timer.addActionListener (e -> {
	    for (Window w : Window.getWindows ()) {
		if (type.isInstance (w) && w.isShowing ()) {
		    // Stopped before the action runs, so that a later tick cannot act on the same dialog a
		    // second time.
		    timer.stop ();
		    action.accept (type.cast (w));
		    return;
		}
	    }
	});
	timer.start ();
    }

    static void click (Container c, String text) {
	// Searches depth-first through nested containers and presses every button whose label matches,
	// not just the first one found.
	for (Component child : c.getComponents ()) {
	    if (child instanceof JButton && text.equals (((JButton) child).getText ())) {
		((JButton) child).doClick ();
	    } else if (child instanceof Container) {
		click ((Container) child, text);
	    }
	}
    }

    // Shown from the event thread, as the program does, so the action cannot hide the
    // dialog before its modal loop has started.
    static String show (PasswordDialog dialog, Consumer<PasswordDialog> action) throws Exception {
	whenShown (PasswordDialog.class, action);
	SwingUtilities.invokeAndWait (() -> dialog.setVisible (true));
	// Read after the modal loop has ended; for a cancelled dialog this is where PasswordCancelled
	// is thrown.
	return dialog.getPassword ();
    }

    @Test(timeout = 20000)
    public void passwordDialogOkEnterAndCancel () throws Exception {
	JFrame frame = new JFrame ();
	frame.setSize (300, 200);
	frame.setVisible (true);
	assertEquals ("typed", show (new PasswordDialog (frame), d -> {
		    d.pwdField.setText ("typed");
		    click (d, "OK");
		}));
	assertEquals ("entered", show (new PasswordDialog (frame), d -> {
		    d.pwdField.setText ("entered");
		    // Fires the field's action listeners as the Enter key would, without pressing any
		    // button.
		    d.pwdField.postActionEvent ();
		}));
	try {
	    show (new PasswordDialog (frame), d -> click (d, "Cancel"));
	    fail ();
	} catch (PasswordCancelled e) {
	}

	TextDialog text = new TextDialog (frame, "Title", "Some text");
	String[] shown = new String[1];
	whenShown (TextDialog.class, d -> {
		shown[0] = d.textArea.getText () + ", editable " + d.textArea.isEditable ();
		click (d, "OK");
	    });
	SwingUtilities.invokeAndWait (() -> text.setVisible (true));
	assertEquals ("Some text, editable false", shown[0]);
	// The text was read while the dialog showed; pressing OK must have hidden it again.
	assertFalse (text.isShowing ());
	frame.dispose ();
    }

    @Test(timeout = 20000)
    public void doubleClickAsksPasswordThenShowsEntryUntilReset () throws Exception {
	Gui gui = new Gui (ModelTest.sample);
	gui.setVisible (true);
	String[] shown = new String[1];
	whenShown (PasswordDialog.class, d -> {
		d.pwdField.setText ("keyring");
		click (d, "OK");
	    });
	whenShown (TextDialog.class, d -> {
		shown[0] = d.getTitle () + ": " + d.textArea.getText ();
		// Forgetting the password while the entry shows must close its dialog, as the final
		// isShowing check expects.
		gui.model.resetPasswordTimeout ();
	    });
	SwingUtilities.invokeAndWait (() -> {
		gui.list.setSelectedIndex (1);
		// A synthetic click with a click count of 2 is what the list's mouse listener treats as a
		// double click; with no password held, showing the entry first raises the password dialog.
		gui.list.dispatchEvent (new MouseEvent (gui.list, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false));
	    });
	// The second entry of the sample has empty notes, so the text ends right after the Notes line.
	assertEquals ("Online shop: Account: john@example.org\nPassword: shop-pass\nNotes:\n", shown[0]);
	assertFalse (gui.entryDialog.isShowing ());
	gui.dispose ();
    }
}
