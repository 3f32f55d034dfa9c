package com.calvodex.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.testutil.Webapp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The theme's styles (/CSS.do, CSSAction over CSSUtil): a customized theme applied by POST fills the template with the
 * given styles, saves them and makes the CSS type Custom; the default theme puts the defaults back; a GET that would
 * apply one is refused.
 */
class CSSActionTest {

    private static File style() {
        return new File(SDDataManager.getInstance().getRootDir(), "custom/style");
    }

    private static String post(String path) throws Exception {
        return Webapp.call("POST", path + "&sdpcsrfparam=css1", Webapp.SIGNED_IN, "1", "Cookie", "sdpcsrfcookie=css1");
    }

    @AfterEach
    void defaultThemeBack() throws Exception {
        post("/CSS.do?action=applyDefaultCssSettings");
        new File(style(), "user_styles.css").delete();
        new File(style(), "user_styles.properties").delete();
    }

    @Test
    void aCustomizedThemeIsAppliedAndTheDefaultPutBack() throws Exception {
        String custom = post("/CSS.do?action=applyCustomizedCssSettings&headerbg=%23000001");
        assertTrue(custom.startsWith("200 ") && custom.contains("CSS_TYPE=Custom") && custom.contains("headerbg=#000001"), custom);
        String css = Files.readString(new File(style(), "user_styles.css").toPath(), StandardCharsets.UTF_8);
        assertTrue(css.contains("background-color: #000001;") && css.contains("color: #1a73c7;"), css);

        String shown = Webapp.get("/CSS.do");
        assertTrue(shown.contains("CSS_TYPE=Custom") && shown.contains("headerbg=#000001"), shown);

        String refused = Webapp.get("/CSS.do?action=applyDefaultCssSettings");
        assertTrue(refused.contains("not authorised") && !refused.contains("CSS_TYPE"), refused);

        String restored = post("/CSS.do?action=applyDefaultCssSettings");
        assertTrue(restored.contains("CSS_TYPE=Default"), restored);
        css = Files.readString(new File(style(), "user_styles.css").toPath(), StandardCharsets.UTF_8);
        assertTrue(css.contains("background-color: #1f5c99;"), css);
    }

    @Test
    void aFontNamedInCssEscapesIsWrittenAsGiven() throws Exception {
        String custom = post("/CSS.do?action=applyCustomizedCssSettings&font_family=%5C5FAE%5C8F6F%5C96C5%5C9ED1");
        assertTrue(custom.startsWith("200 "), custom);
        String css = Files.readString(new File(SDDataManager.getInstance().getRootDir(), "custom/style/user_styles.css").toPath(), StandardCharsets.UTF_8);
        assertTrue(css.contains("font-family: \\5FAE\\8F6F\\96C5\\9ED1;"), css);
    }

    @Test
    void aFontNamedInItsOwnLettersIsKeptWhenTheStylesAreSavedAgain() throws Exception {
        post("/CSS.do?action=applyCustomizedCssSettings&font_family=%E5%BE%AE%E8%BD%AF%E9%9B%85%E9%BB%91");
        String again = post("/CSS.do?action=applyCustomizedCssSettings&headerbg=%23000002");
        assertTrue(again.startsWith("200 "), again);
        String css = Files.readString(new File(style(), "user_styles.css").toPath(), StandardCharsets.UTF_8);
        assertTrue(css.contains("font-family: \u5FAE\u8F6F\u96C5\u9ED1;"), css);
    }
}
