package uk.me.lieder.keyring;

/**
   This is the interface through which gui objects can be passed to
   functional objects to control the GUI.
*/
public interface GuiCallback {
    void setBusyCursor();
    void setNormalCursor();
    void setPasswordLeft(int seconds);
    /**
     * Implementations throw PasswordCancelled when the user declines to give a password.
     */
    String getPassword() throws PasswordCancelled;
    void showEntry();
    void clearEntry();
}
