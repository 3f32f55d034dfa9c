// Stand-in for the framework's password hook (com.zoho.mickey.crypto.PasswordProvider): gives the password for a backup or restore.
package com.zoho.mickey.crypto;

import com.zoho.mickey.exception.PasswordException;

public interface PasswordProvider {
    /**
     * context is the backup's or the restore's parameters.
     */
    String getPassword(Object context) throws PasswordException;
}
