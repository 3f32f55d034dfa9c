// Stand-in for the sign-in service's account table helpers.
package com.adventnet.authentication.util;

public class AuthDBUtil {
}
