package uk.me.lieder.keyring;

/**
   This is one record of the keyring: its title is plain text, the
   rest is decrypted through the crypto object when it is asked for.
*/
public class Entry {
    protected int entryId;
    protected String title;
    protected int category;
    protected byte[] encrypted;
    protected Crypto crypto;

    /**
       @param entryId   the record's number in the file
       @param title     the plain title
       @param category  the category slot of the record
       @param encrypted the encrypted part of the record
       @param crypto    the crypto object that decrypts it
    */
    public Entry (int entryId, String title, int category, byte[] encrypted, Crypto crypto) {
	this.entryId = entryId;
	this.title = title;
	this.category = category;
	this.encrypted = encrypted;
	this.crypto = crypto;
    }

    /**
       @return the record's number in the file
    */
    public int getEntryId () {
	return entryId;
    }

    /**
       @return the title, which needs no password
    */
    public String getTitle () {
	return title;
    }

    /**
       @return the decrypted account name
       @exception PasswordCancelled if the password was asked for and not given
    */
    public String getAccountName () throws Exception {
	return getField (0);
    }

    /**
       @return the decrypted password of the entry
       @exception PasswordCancelled if the password was asked for and not given
    */
    public String getPassword () throws Exception {
	return getField (1);
    }

    /**
       @return the decrypted notes
       @exception PasswordCancelled if the password was asked for and not given
    */
    public String getNotes () throws Exception {
	return getField (2);
    }

    // The decrypted record holds account, password and notes, each ended by a zero byte.
    protected String getField (int field) throws Exception {
	byte[] data = crypto.decrypt (encrypted);
	int start = 0;
	for (int i = 0; i < field; i++) {
	    while (data[start] != 0) start++;
	    start++;
	}
	return Model.sliceString (data, start, -1);
    }
}
