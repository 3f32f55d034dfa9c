// Stand-in for the framework's restore error kinds (com.adventnet.db.adapter.RestoreErrors), each with the message a failed restore carries.
package com.adventnet.db.adapter;

public enum RestoreErrors {
    INCORRECT_CONTENTS_OR_PASSWORD_IN_ZIP("The backup archive's contents or its password are not correct.");

    private final String message;

    RestoreErrors(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
