package uk.me.lieder.keyring;

/**
   This is an exception thrown if the user clicks the Cancel button on
   the password dialog.
*/

public class PasswordCancelled extends Exception {
}
