/*
 * Shows a given text in a modal dialog: a read-only, scrollable area of 60 columns by 30 rows,
 * with an OK button below it. Pressing OK hides the dialog, so a caller that shows it waits until
 * then.
 */
package uk.me.lieder.keyring;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
   This is a simple dialog class which can be used to display text to
   the user.
*/
public class TextDialog extends JDialog implements ActionListener {
    private static Logger log = Logger.getLogger (TextDialog.class.getName());

    protected JTextArea textArea;

    public TextDialog (Frame aFrame, String title, String text) {
	// The final true makes the dialog modal.
	super (aFrame, title, true);

	textArea = new JTextArea(text);
	textArea.setColumns(60);
	textArea.setRows(30);
	// The text can be selected and scrolled but not changed.
	textArea.setEditable(false);
	textArea.setAlignmentX (CENTER_ALIGNMENT);
	JScrollPane textAreaScroll = new JScrollPane (textArea);
	
	JButton okBtn = new JButton ("OK");
	okBtn.addActionListener (this);
	okBtn.setAlignmentX (CENTER_ALIGNMENT);

	JPanel textPanel = new JPanel ();
	textPanel.setLayout (new BoxLayout (textPanel, BoxLayout.Y_AXIS));
	textPanel.setBorder (BorderFactory.createLineBorder (Color.black));
	textPanel.add (textAreaScroll);
	textPanel.add (okBtn);
	
	setContentPane (textPanel);
	// Sizes the dialog from the area's row and column counts plus the button; no location is set
	// here.
	pack ();

	// Once the dialog is shown, keyboard focus moves to the text area rather than the OK button.
	addComponentListener (new ComponentAdapter () {
	    public void componentShown (ComponentEvent ce) {
		textArea.requestFocusInWindow ();
	    }
	});
    }

    /**
     * Only the OK button has this listener, so each event hides the dialog.
     */
    public void actionPerformed (ActionEvent e) {
	hide ();
    }
}
