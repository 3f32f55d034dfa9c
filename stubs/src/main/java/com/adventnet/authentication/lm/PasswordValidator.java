// Stand-in for the sign-in service's password validator.
package com.adventnet.authentication.lm;

public class PasswordValidator {
}
