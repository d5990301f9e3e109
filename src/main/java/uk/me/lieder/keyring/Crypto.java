package uk.me.lieder.keyring;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
   This checks the master password against the keyring's first record,
   decrypts the entries with it and forgets it again after a while.
*/
public class Crypto {
    private static Logger log = Logger.getLogger (Crypto.class.getName());

    /**
       The seconds a password is held once it is set.
    */
    public static final int passwordTimeout = 60;

    // A daemon thread, so that the timer does not keep a command-line run from ending.
    static Timer timer = new Timer (true);

    protected byte[] header;
    protected GuiCallback gui;
    /**
     * The triple DES key K1+K2+K1 while a password is held, else null.
     */
    protected volatile byte[] key;
    protected volatile int passwordLeft;

    /**
       @param header the keyring's first record: salt and digest of the password
       @param gui    the gui to ask for the password and to keep informed, or null
    */
    public Crypto (byte[] header, GuiCallback gui) {
	this.header = header;
	this.gui = gui;
	timer.schedule (new TimerTask () {
	    public void run () {
		countDown ();
	    }
	}, 1000, 1000);
    }

    /**
       Check the password and hold it for passwordTimeout seconds.

       @exception Exception if the password is wrong
    */
    public void setPassword (String password) throws Exception {
	if (gui != null) gui.setBusyCursor ();
	try {
	    // The digest is of the salt, then the password, then zeros up to 64 bytes.
	    byte[] pwd = password.getBytes ();
	    byte[] block = new byte[64];
	    System.arraycopy (header, 0, block, 0, 4);
	    System.arraycopy (pwd, 0, block, 4, pwd.length);
	    MessageDigest md5 = MessageDigest.getInstance ("MD5");
	    if (!Arrays.equals (md5.digest (block), Arrays.copyOfRange (header, 4, 20))) {
		throw new Exception ("Wrong password");
	    }
	    byte[] digest = md5.digest (pwd);
	    byte[] k = Arrays.copyOf (digest, 24);
	    System.arraycopy (digest, 0, k, 16, 8);
	    passwordLeft = passwordTimeout;
	    key = k;
	} finally {
	    if (gui != null) gui.setNormalCursor ();
	}
    }

    /**
       Forget the password at once.
    */
    public void resetPasswordTimeout () {
	key = null;
	passwordLeft = 0;
	if (gui != null) {
	    gui.setPasswordLeft (0);
	    gui.clearEntry ();
	}
    }

    // Called once a second by the timer.
    void countDown () {
	if (key == null) return;
	if (--passwordLeft > 0) {
	    if (gui != null) gui.setPasswordLeft (passwordLeft);
	} else {
	    log.fine ("Password timed out");
	    resetPasswordTimeout ();
	}
    }

    /**
       Decrypt a record, asking the gui for the password while none is held.

       @param data whole 8-byte blocks of encrypted data
       @return the decrypted data
       @exception PasswordCancelled if the user declined to give a password
       @exception Exception if no password is held and there is no gui
    */
    public byte[] decrypt (byte[] data) throws Exception {
	byte[] k;
	while ((k = key) == null) {
	    if (gui == null) throw new Exception ("No password set");
	    String password = gui.getPassword ();
	    try {
		setPassword (password);
	    } catch (Exception e) {
		log.fine (e.getMessage ());
	    }
	}
	Cipher cipher = Cipher.getInstance ("DESede/ECB/NoPadding");
	cipher.init (Cipher.DECRYPT_MODE, new SecretKeySpec (k, "DESede"));
	return cipher.doFinal (data);
    }
}
