/*
 * Checks score upload from the score table. While ScoreServer runs, the table is sent and the
 * success text is shown; after the server stops, the failure text is shown.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class UploadTest {
    private static void upload(String result) {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState("STATE_SMS_UPLOAD_RESULT");
        // FIRE dismisses the result and returns to the score table, so upload() can be called
        // again straight away.
        assertEquals(result, Phone.get(GameMenu.class, "altText"));
        Phone.press(Phone.FIRE);
        Phone.waitState("STATE_DRAW_SCORE");
    }

    @Test
    public void uploadSendsTheTableTellsOkOrErrorAndBackReturnsToTheMenu() throws Exception {
        Phone.start();
        GameMenu.addScore("ANN", 120);
        HttpServer server = ScoreServer.start(18080);
        Phone.choose(3);
        Phone.waitState("STATE_DRAW_SCORE");
        upload("The scores were uploaded.");
        // ScoreServer keeps every line of a well-formed upload, so the added score must arrive as
        // ANN;120.
        assertTrue(ScoreServer.rows.contains("ANN;120"));
        server.stop(0);
        upload("The scores could not be uploaded.");
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState("STATE_MENU");
    }
}
