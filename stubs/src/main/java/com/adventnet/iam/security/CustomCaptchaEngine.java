// Stand-in for the security library's captcha engine (com.adventnet.iam.security.CustomCaptchaEngine): a JCaptcha image
// factory that draws words of a given font size on a plain background of a given size.
package com.adventnet.iam.security;

import com.octo.captcha.component.image.backgroundgenerator.UniColorBackgroundGenerator;
import com.octo.captcha.component.image.fontgenerator.RandomFontGenerator;
import com.octo.captcha.component.image.textpaster.RandomTextPaster;
import com.octo.captcha.component.image.wordtoimage.ComposedWordToImage;
import com.octo.captcha.component.word.wordgenerator.RandomWordGenerator;
import com.octo.captcha.image.ImageCaptchaFactory;
import com.octo.captcha.image.gimpy.GimpyFactory;

import java.awt.Color;

public class CustomCaptchaEngine {

    private final ImageCaptchaFactory factory;

    /** Images of width by height, with fonts from fontSize to fontSize + fontSizeRange. */
    public CustomCaptchaEngine(int width, int height, int fontSize, int fontSizeRange) {
        factory = new GimpyFactory(new RandomWordGenerator("abcdefghijkmnpqrstuvwxyz23456789"),
                new ComposedWordToImage(new RandomFontGenerator(fontSize, fontSize + fontSizeRange),
                        new UniColorBackgroundGenerator(width, height, Color.WHITE), new RandomTextPaster(1, 20, Color.BLACK)));
    }

    public ImageCaptchaFactory getImageCaptchaFactory() {
        return factory;
    }
}
