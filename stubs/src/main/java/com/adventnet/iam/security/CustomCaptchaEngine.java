// Stand-in for the security library's captcha engine.
package com.adventnet.iam.security;

public class CustomCaptchaEngine {
}
