package uk.me.lieder.keyring;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.logging.Logger;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
   This is the main window. It lists the titles of a keyring, shows
   an entry when it is double-clicked and the seconds left before the
   password is forgotten.
*/
public class Gui extends JFrame implements GuiCallback {
    private static Logger log = Logger.getLogger (Gui.class.getName());

    protected Model model = new Model (this);
    protected JList list = new JList (model);
    protected JLabel passwordLeft = new JLabel ();
    /**
     * The entry shown, so that clearEntry can close it.
     */
    protected TextDialog entryDialog;

    /**
       Load the keyring and lay out the window.

       @param filename the keyring file
       @exception Exception if the keyring cannot be loaded
    */
    public Gui (String filename) throws Exception {
	super (filename);
	model.loadData (filename);
	setPasswordLeft (0);

	list.addMouseListener (new MouseAdapter () {
	    public void mouseClicked (MouseEvent me) {
		if (me.getClickCount () == 2) {
		    showEntry ();
		}
	    }
	});
	getContentPane ().add (new JScrollPane (list), BorderLayout.CENTER);
	getContentPane ().add (passwordLeft, BorderLayout.SOUTH);

	setDefaultCloseOperation (EXIT_ON_CLOSE);
	addWindowListener (new WindowAdapter () {
	    public void windowClosing (WindowEvent we) {
		model.close ();
	    }
	});
	setSize (400, 300);
    }

    /**
       Show the wait cursor over the window.
    */
    public void setBusyCursor () {
	setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
    }

    /**
       Show the default cursor again.
    */
    public void setNormalCursor () {
	setCursor (Cursor.getDefaultCursor ());
    }

    /**
       Show the seconds left before the password is forgotten.
    */
    public void setPasswordLeft (int seconds) {
	passwordLeft.setText ("Password held for " + seconds + " s");
    }

    /**
       Ask for the password in a PasswordDialog over the window.
    */
    public String getPassword () throws PasswordCancelled {
	PasswordDialog dialog = new PasswordDialog (this);
	dialog.setVisible (true);
	dialog.dispose ();
	return dialog.getPassword ();
    }

    /**
       Show the selected entry's account, password and notes.
    */
    public void showEntry () {
	Entry entry = model.getEntry (list.getSelectedIndex ());
	try {
	    entryDialog = new TextDialog (this, entry.getTitle (),
		"Account: " + entry.getAccountName () + "\n" +
		"Password: " + entry.getPassword () + "\n" +
		"Notes:\n" + entry.getNotes ());
	    entryDialog.setLocationRelativeTo (this);
	    entryDialog.setVisible (true);
	    entryDialog.dispose ();
	} catch (Exception e) {
	    // PasswordCancelled among them: nothing is shown.
	    log.fine ("Entry not shown: " + e);
	}
    }

    /**
       Close the entry shown, if any. Crypto calls this from its timer
       thread; dispose hands the work to the event thread.
    */
    public void clearEntry () {
	if (entryDialog != null) {
	    entryDialog.dispose ();
	}
    }

    // Opens the window on the keyring file given
    public static void main (String argv[]) {
	try {
	    new Gui (argv[0]).setVisible (true);
	} catch (Exception e) {
	    e.printStackTrace (System.err);
	}
    }
}
