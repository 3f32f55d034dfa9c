/*
 * Draws the given text as a captcha JPEG and returns the file's Base64 encoding, or null on any
 * failure. The image is written to a temporary file in a Captcha directory under the working
 * directory, which the finally block deletes.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.iam.security.CustomCaptchaEngine;
import com.adventnet.servicedesk.notification.util.Base64Coder;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

public class CaptchaGenerator {

	public String getCaptchaImage(String captchaText) {
		File file = null;
		try {
			String captchaImage = System.currentTimeMillis()+"-";
			file = new File("Captcha");
			if(!file.exists()) {
				file.mkdir();
			}
			// createTempFile adds a unique part after the timestamp prefix, so concurrent calls
			// never write the same file.
			file = File.createTempFile(captchaImage, "-captcha.jpeg", file.getCanonicalFile());
			CustomCaptchaEngine customCaptchaEngine = new CustomCaptchaEngine(200, 80, 40, 0);
			GimpyFactory gimpyFactory = (GimpyFactory) customCaptchaEngine.getImageCaptchaFactory();
			BufferedImage image = gimpyFactory.getWordToImage().getImage(captchaText);
			ImageIO.write(image, "jpeg", file);
			return Base64Coder.encodeFile(file.getCanonicalPath(), "LoginCaptcha");
		}
		catch(Exception ex) {
			ex.printStackTrace();
			return null;
		}
		finally {
			if(file != null) {
				file.delete();
			}
		}
	}
}
