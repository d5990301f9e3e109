/*
 * Loads the sample keyring through Model and checks titles, categories and decrypted fields
 * against a table. The password is either set directly on the crypto object or asked of a scripted
 * GuiCallback. Answers stands in for the window: it hands out prepared passwords in order and
 * records each callback as a word, so tests can check the sequence of asking, cursor changes,
 * countdown and clearing. Other tests cover a wrong password, a missing gui, a file that counts no
 * entries, the countdown to zero and the settings file name taken from a system property.
 */
package uk.me.lieder.keyring;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

import org.junit.Test;

public class ModelTest {
    static final String sample = "src/test/resources/sample.pdb";
    // Title, account, password and notes of each entry of the sample, in file order.
    static final String[][] entries = {
	{ "Bank account", "jsmith", "s3cret!", "Branch: High Street\nSort code on the card" },
	{ "Online shop", "john@example.org", "shop-pass", "" },
	{ "Library card", "12345678", "book", "Renew every year" },
	{ "Webmail", "john.smith", "m41l", "IMAP on port 993" },
    };

    // Answers getPassword from a list, null meaning Cancel, and notes each call.
    static class Answers implements GuiCallback {
	List<String> answers;
	StringBuffer calls = new StringBuffer ();

	Answers (String... answers) {
	    this.answers = new ArrayList<> (Arrays.asList (answers));
	}
	public void setBusyCursor () { calls.append ("busy "); }
	public void setNormalCursor () { calls.append ("normal "); }
	public void setPasswordLeft (int seconds) { calls.append ("left" + seconds + " "); }
	public String getPassword () throws PasswordCancelled {
	    calls.append ("ask ");
	    // Removes from the front, so each answer is used once; a call beyond the list throws
	    // IndexOutOfBoundsException.
	    String answer = answers.remove (0);
	    if (answer == null) throw new PasswordCancelled ();
	    return answer;
	}
	public void showEntry () {}
	public void clearEntry () { calls.append ("clear "); }
    }

    @Test
    public void mainLogsEveryEntryOnlyWithTheRightPassword () {
	Logger log = Logger.getLogger (Model.class.getName ());
	List<String> messages = new ArrayList<> ();
	Handler handler = new Handler () {
	    public void publish (LogRecord r) {
		// Only the per-entry dump messages are kept; other output logged at FINE is ignored.
		if (r.getMessage ().startsWith ("EntryId")) messages.add (r.getMessage ());
	    }
	    public void flush () {}
	    public void close () {}
	};
	log.setLevel (Level.FINE);
	log.addHandler (handler);
	Model.main (new String[] { sample, "wrong" });
	// With the wrong password no entry is dumped at all.
	assertEquals (0, messages.size ());
	Model.main (new String[] { sample, "keyring" });
	log.removeHandler (handler);
	assertEquals (4, messages.size ());
	// The second entry has empty notes, so its message ends straight after the Notes label.
	assertEquals ("EntryId: 2\n  Title: Online shop\n  AccountName: john@example.org\n"
		      + "  Password: shop-pass\n  Notes: ", messages.get (1));
    }

    @Test
    public void loadsTitlesCategoriesAndDecryptsEveryField () throws Exception {
	Model m = new Model (null);
	int[] added = new int[2];
	m.addListDataListener (new ListDataListener () {
	    public void intervalAdded (ListDataEvent e) { added[0] = e.getIndex0 (); added[1] = e.getIndex1 (); }
	    public void intervalRemoved (ListDataEvent e) {}
	    public void contentsChanged (ListDataEvent e) {}
	});
	m.loadData (sample);
	// One intervalAdded event covers all four entries, from index 0 to 3.
	assertArrayEquals (new int[] { 0, 3 }, added);
	assertEquals (Arrays.asList ("Unfiled", "Banking", "Web"), m.getCategories ());
	assertEquals ("Banking", m.getCategoryName (1));
	assertEquals (entries.length, m.getSize ());
	// Set directly because this model has no gui to ask; decrypt would otherwise throw.
	m.getCrypto ().setPassword ("keyring");
	for (int i = 0; i < entries.length; i++) {
	    Entry e = m.getEntry (i);
	    assertEquals (entries[i][0], m.getElementAt (i));
	    // Ids start at 1 because the file's first record holds the password check, not an entry.
	    assertEquals (i + 1, e.getEntryId ());
	    assertArrayEquals (entries[i], new String[] {
		    e.getTitle (), e.getAccountName (), e.getPassword (), e.getNotes () });
	}
    }

    @Test
    public void refusesWrongPasswordAndFileWithoutEntries () throws Exception {
	Model m = new Model (null);
	m.loadData (sample);
	try {
	    // Differs from the right password only in case, so the MD5 comparison must reject it.
	    m.getCrypto ().setPassword ("Keyring");
	    fail ();
	} catch (Exception e) {
	    assertEquals ("Wrong password", e.getMessage ());
	}
	try {
	    // With no gui and no password held, decrypt throws instead of asking.
	    m.getEntry (0).getAccountName ();
	    fail ();
	} catch (Exception e) {
	    assertEquals ("No password set", e.getMessage ());
	}

	// The sample with only its password record counted.
	byte[] data = Files.readAllBytes (new File (sample).toPath ());
	data[77] = 1;
	File empty = File.createTempFile ("empty", ".pdb");
	empty.deleteOnExit ();
	Files.write (empty.toPath (), data);
	try {
	    m.loadData (empty.getPath ());
	    fail ();
	} catch (Exception e) {
	    // The loader wraps the failure, so its message is checked on the cause.
	    assertEquals ("Database contains no real data", e.getCause ().getMessage ());
	}
    }

    @Test
    public void asksTheGuiAgainAfterWrongPasswordUntilCancelled () throws Exception {
	// Wrong first, then right, then null standing for Cancel.
	Answers gui = new Answers ("wrong", "keyring", null);
	Model m = new Model (gui);
	m.loadData (sample);
	assertEquals ("jsmith", m.getEntry (0).getAccountName ());
	assertEquals ("john@example.org", m.getEntry (1).getAccountName ());
	// The wrong answer is only logged and asked again, giving two ask, busy, normal rounds; the
	// second entry reuses the held key without asking.
	assertTrue (gui.calls.toString ().startsWith ("ask busy normal ask busy normal "));
	m.resetPasswordTimeout ();
	// Forgetting the password reports zero seconds left and closes any entry through the callback.
	assertTrue (gui.calls.toString ().endsWith ("left0 clear "));
	try {
	    // No key is held, so the gui is asked again and the PasswordCancelled of the null answer
	    // escapes decrypt.
	    m.getEntry (0).getNotes ();
	    fail ();
	} catch (PasswordCancelled e) {
	}
    }

    @Test
    public void countsDownAndForgetsThePasswordAtZero () throws Exception {
	Answers gui = new Answers ();
	Model m = new Model (gui);
	m.loadData (sample);
	m.getCrypto ().setPassword ("keyring");
	// The timer first fires one second after the crypto object is made, then once a second, so 3.5
	// s allows at least two counted ticks: 60 down to 59, then 58.
	Thread.sleep (3500);
	assertTrue (gui.calls.toString ().contains ("left59 left58 "));
	// With one second left the next tick brings the count to 0, which forgets the key instead of
	// reporting the seconds.
	m.getCrypto ().passwordLeft = 1;
	Thread.sleep (2500);
	assertTrue (gui.calls.toString ().endsWith ("left0 clear "));
	assertNull (m.getCrypto ().key);
    }

    @Test
    public void settingsFileNamedByProperty () {
	// Set before getInstance so that the settings file name is taken from the property.
	System.setProperty ("JavaKeyringSettings", "/tmp/settings.properties");
	assertEquals ("/tmp/settings.properties", SettingsModel.getInstance ().settingsFilename);
    }
}
