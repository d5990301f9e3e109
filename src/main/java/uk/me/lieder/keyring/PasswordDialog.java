package uk.me.lieder.keyring;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.logging.Logger;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
   This is a dialog which prompts the user to enter a password in
   order for the keyring to be decrypted. It does not interact with
   the controller or model.
*/
public class PasswordDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger (PasswordDialog.class.getName());
    /**
     * Only one field, so the text read in getPassword is always from this field.
     */
    protected JPasswordField pwdField;
    protected JButton cancelBtn;
    /**
     * This is never reset. Once the dialog is cancelled, every later getPassword on this instance
     * throws.
     */
    protected boolean cancelled = false;

    /**
       The constructor of the PasswordDialog. Takes the parent Frame
       so that the dialog can be centered.
     */
    public PasswordDialog (Frame aFrame) {
	// We want a modal dialog. This means that any upstream code
	// that blocks waiting for a password obtained via this object
	// will actually get what we're after.
	super (aFrame, "Password", true);

	JLabel pwdLabel = new JLabel ("Please enter the password:");
	pwdLabel.setAlignmentX (CENTER_ALIGNMENT);	
	pwdField = new JPasswordField ();
	pwdField.setColumns (20);
	// Registered so that pressing Enter in the field closes the dialog just as OK does.
	pwdField.addActionListener (this);
	pwdField.setAlignmentX (CENTER_ALIGNMENT);
	cancelBtn = new JButton ("Cancel");
	cancelBtn.addActionListener (this);
	cancelBtn.setAlignmentX (CENTER_ALIGNMENT);
	JButton okBtn = new JButton ("OK");
	okBtn.addActionListener (this);
	okBtn.setAlignmentX (CENTER_ALIGNMENT);

	JPanel buttons = new JPanel();
	buttons.setLayout (new BoxLayout (buttons, BoxLayout.X_AXIS));
	buttons.add (cancelBtn);
	buttons.add (okBtn);

	JPanel pwdPanel = new JPanel ();
	pwdPanel.setLayout (new BoxLayout (pwdPanel, BoxLayout.Y_AXIS));
	pwdPanel.add (pwdLabel);
	pwdPanel.add (pwdField);
	pwdPanel.add (buttons);
	setContentPane (pwdPanel);
	// Packing first gives the dialog its real size, which the centering below depends on.
	pack ();
	
	// Find our parent's position and center ourselves over
	// it. Otherwise we are sent to position 0,0 which is at the top
	// left of the screen.
	Point po = new Point(aFrame.getLocationOnScreen ());
	// parent's position
	Dimension paren_dim = aFrame.getSize();
	int paren_hei = paren_dim.height; // parent's height
	int paren_wid = paren_dim.width;  // parent's width
	
	Dimension dial_dim = this.getSize ();
	int dial_hei = dial_dim.height; // pop-up's height
	int dial_wid = dial_dim.width;  // pop-up's width
	
	// Example: an 800x600 parent and a 300x100 dialog give an offset of (250, 250) from the
	// parent's corner.
	int dist_X_mid = (paren_wid - dial_wid) / 2;
	int dist_Y_mid = (paren_hei - dial_hei) / 2;
	
	po.translate(dist_X_mid,dist_Y_mid);
	setLocation (po);

	addComponentListener (new ComponentAdapter () {
	    public void componentShown (ComponentEvent ce) {
		// Focus goes to the field each time the dialog is shown, so the user can type at once.
		pwdField.requestFocusInWindow ();
	    }
	});
    }

    /**
       The event handler for the password dialog. If OK or cancel is pressed,
       hide the dialog.
    */
    public void actionPerformed (ActionEvent e) {
	// Any action that does not come from Cancel counts as accepting the password.
	if (e.getSource() == cancelBtn) {
	    log.fine ("Cancel button pressed.");
	    cancelled = true;
	}
	// Hiding the modal dialog returns control to the code that showed it.
	hide ();
    }

    /**
       Get the password the user entered. If the dialog was cancelled,
       throw an exception.

       @exception PasswordCancelled if the password dialog was cancelled
    */
    public String getPassword () throws PasswordCancelled {
	if (cancelled) {
	    log.fine ("Reporting cancelled password");
	    throw new PasswordCancelled ();
	}
	return pwdField.getText ();
    }
}
