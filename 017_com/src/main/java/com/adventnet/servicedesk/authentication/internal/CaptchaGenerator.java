package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.iam.security.CustomCaptchaEngine;
import com.adventnet.servicedesk.notification.util.Base64FileEncoder;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.io.File;

import javax.imageio.ImageIO;

public class CaptchaGenerator {
	public String getCaptchaImage(String captchaText) {
		String encodedImage = null;
		File captcha = null;
		try {
			// The image goes through a file of its own in the working directory, named from the
			// current time, and is read back for Base64 encoding.
			String captchaImage = String.valueOf(System.currentTimeMillis()) + "-";
			captcha = File.createTempFile(captchaImage, "-captcha.jpeg", new File("."));
			CustomCaptchaEngine engine = new CustomCaptchaEngine(200, 80, 40, 0);
			GimpyFactory factory = (GimpyFactory) engine.getImageCaptchaFactory();
			ImageIO.write(factory.getWordToImage().getImage(captchaText), "jpeg", captcha);
			encodedImage = Base64FileEncoder.encodeFile(captcha.getPath());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even when writing or encoding fails, so the file never outlives the call; on
			// failure null is returned.
			if (captcha != null) {
				captcha.delete();
			}
		}
		return encodedImage;
	}
}
