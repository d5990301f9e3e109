package uk.me.lieder.keyring;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Vector;
import java.util.logging.Logger;

import javax.swing.AbstractListModel;

/**
   This is the main data model class required by all other
   objects. Objects needing the model will retrieve it directly from
   the controller.
*/
public class Model extends AbstractListModel {
    private static Logger log = Logger.getLogger (Model.class.getName());

    /**
     * Holds one record per list row, in file order after the header record.
     */
    protected Vector entries = new Vector();
    protected Vector categories = new Vector();
    protected Crypto crypto;

    protected GuiCallback gui;

    public Model(GuiCallback gui) {
	this.gui = gui;
    }

    /**
     * Any failure, including a bad offset in the file, is rethrown as one Exception that keeps the
     * original as its cause. Earlier entries and categories are cleared first.
     */
    public void loadData(String filename) throws Exception {
	try {
	    entries.clear();
	    categories.clear();
	    String categoryName;
	    final int bufferSize = 102400;
	    byte[] data = new byte[bufferSize];
	    int dataRead;
	    try (FileInputStream s = new FileInputStream (new File (filename))) {
		dataRead = s.read (data);
	    }

	    // The whole file is read at once. A read that fills the buffer may mean the file is
	    // larger, so it is refused rather than parsed truncated.
	    if (dataRead == bufferSize) {
		throw new Exception ("File too large... recode!");
	    }

	    // Header fields are big-endian: two 4-byte offsets at 52 and 56, and a 2-byte record count
	    // at 76.
	    int appInfoStart = (int) sliceNumber (data, 52, 4);
	    int sortInfoStart = (int) sliceNumber (data, 56, 4);
	    int numEntries = (int) sliceNumber (data, 76, 2);
	    // Record 0 only holds the crypto header, so fewer than two records means there are no
	    // entries.
	    if (numEntries < 2) {
		throw new Exception ("Database contains no real data");
	    }
	    int[] offsets = new int[numEntries];
	    int entryListStart = 0x4e;
	    // Each record list slot is 8 bytes starting at 0x4e. Its first 4 bytes are the record's
	    // offset in the file.
	    for (int i = 0; i < numEntries; i++) {
		int recordStart = entryListStart + (i * 8);
		offsets[i] = (int) sliceNumber (data, recordStart, 4);
	    }

	    // Sixteen 16-byte name slots follow the first 2 bytes of the app info. Empty names are
	    // skipped, so positions in categories need not match slot numbers.
	    for (int c = 0; c < 16; c++) {
		categoryName = sliceString (data, appInfoStart+2+0x10*c,0x10);
		log.fine ("Category: " + sliceNumber (data, appInfoStart+2+0x10*16+c,1) + ", " + categoryName);

		if (categoryName.equals ("")) {
		    continue;
		}
		categories.add (categoryName);
	    }
	    
	    // The first record is used as the header to the crypto object.
	    crypto = new Crypto (sliceBytes (data, offsets[0], offsets[1]-offsets[0]), gui);

	    for (int i = 1; i < numEntries; i++) {
		String name = sliceString(data,offsets[i],-1);
		int entryLength;
		// The last record runs to the end of the data read. Every other record ends where the next
		// one begins.
		if (i == (numEntries - 1)) {
		    entryLength = dataRead - offsets[i];
		} else {
		    entryLength = offsets[i+1] - offsets[i];
		}

		int recordStart = entryListStart + (i * 8);
		// Only the low 4 bits of the byte at slot offset 4 are the category.
		int category = (int) sliceNumber ( data, recordStart + 4, 1 ) &0x0F;

		// The entry id is i, so the entry at list index k has id k+1.
		entries.add (new Entry (
		    i,
		    name,
		    category,
		    sliceBytes (data, offsets[i] + name.length () + 1, entryLength - name.length () - 1),
		    crypto
		));
	    }
	    // The count check above guarantees at least one entry, so the interval is never empty.
	    fireIntervalAdded (this, 0, entries.size () - 1);
	} catch (Exception e) {
	    throw new Exception ("Failed to load keyring data: " + e, e);
	}
    }

    public void close() {
	resetPasswordTimeout();
    }

    /**
       Get the crypto object used internally

       @return the crypto object
    */
    public Crypto getCrypto() {
	return crypto;
    }
    
    /**
       Reset the password timeout counter.
    */
    public void resetPasswordTimeout() {
	if (crypto != null) {
	    crypto.resetPasswordTimeout();
	}
    }

    /**
       Get the number of entries in the model.

       @return the number of entries in the model
     */
    public int numEntries() {
	return entries.size ();
    }

    /**
       Get the category list from the model

       @return A Vector containing the category names
    */
    public Vector getCategories() {
	return categories;
    }

    /**
       Get the name of the given category

       @param category The category to get the name of
       @return The name of the category given

       @exception ArrayIndexOutOfBoundsException if the category
       name cannot be retrieved
    */
    public String getCategoryName (int category)
	throws ArrayIndexOutOfBoundsException
    {
	return (String) categories.get (category);
    }

    /**
       AbstractListModel implementation of getSize().

       @return the number of entries in the model
    */
    public int getSize () {
	return numEntries ();
    }

    /**
       AbstractListModel implementation of getElementAt(). Used to
       retrieve the i:th entry.

       @param i the index of the entry to retrieve
       @return the entry title
    */
    public Object getElementAt (int i) {
	Entry e = (Entry) entries.elementAt (i);
	return e.getTitle ();
    }

    /**
       Get the i:th encrypted entry

       @param i the index of the entry to retrieve
       @return the entry
    */
    public Entry getEntry (int i) {
	return (Entry) entries.elementAt (i);
    }

    /**
       Get the enrypted entries as a enumeration.

       @return an Enumeration object containing the entries
    */
    public Enumeration elements () {
	return entries.elements ();
    }

    /**
       Used internally to convert a part of a byte array into a string

       @param data      Array of byte values from which to extract string
       @param start     Index in data of start of string
       @param length    Length of string

       @return a new String containing the resulting data
    */
    static String sliceString (byte[] data, int start, int length) {
	int realLength = 0;
	// A length of -1 means the string may run to the end of the array. The string stops at the
	// first zero byte in either case.
	if (length == -1) length = data.length - start;
	while (realLength < length && data[start+realLength] != 0)
	    realLength++;
	return new String(data,start,realLength);
    }

    /**
       Used internally to convert a part of a byte array into an integer
       for use with offsets etc.

       @param data      Array of byte values from which to extract the number
       @param start     Index in data of start of the number
       @param length    Length of the number in bytes

       @return the value of the number as a long
    */
    static long sliceNumber (byte[] data, int start, int length) {
	// Big-endian. For example, bytes 0x01 0x02 give 1*256 + 2 = 258.
	long value = 0;
	long factor = 1;
	for (int i = 0; i < length; i++) {
	    value += unsignedByteToInt (data[start+length-(i+1)]) * factor;
	    factor *= 256;
	}
	return value;
    }

    /**
       Used internally to slice binary data into a Java byte[] array.

       @param data      Array of byte values from which to extract the slice
       @param start     Index in data of start of the slice
       @param length    Length of the slice

       @return a new byte array containing the slice
    */
    static byte[] sliceBytes (byte[] data, int start, int length) {
	byte[] bytes = new byte[length];
	for (int i = 0; i < length; i++) {
	    bytes[i] = data[start+i];
	}
	return bytes;
    }

    /**
       Convert an eight-bit byte value to its unsigned integer equivalent.
       
       @param b        the byte value to convert
       @return         the unsigned integer value of the byte
    */
    public static int unsignedByteToInt(byte b) {
	// Masking keeps the byte unsigned: byte -1 becomes 255, not -1.
	return b & 0xFF;
    }

    // Loads the given keyring file, sets the given password and logs the entries
    public static void main (String argv[]) {
	try {
	    Model m = new Model(null);
	    m.loadData(argv[0]);
	    m.crypto.setPassword(argv[1]);

	    Enumeration e = m.elements();
	    while (e.hasMoreElements()) {
		Entry entry = (Entry) e.nextElement();
		log.fine ("EntryId: " + entry.getEntryId() + "\n" +
		    "  Title: " + entry.getTitle() + "\n" +
		    "  AccountName: " + entry.getAccountName() + "\n" +
		    "  Password: " + entry.getPassword() + "\n" +
		    "  Notes: " + entry.getNotes());
	    }
	} catch (Exception e) {
	    e.printStackTrace (System.err);
	}
    }
}
