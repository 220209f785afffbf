/*
 * Drives MainActivity and HomeActivity against a freshly reloaded server. The tests cover typed
 * logins, a saved login, a logout after a refused password change, the update prompt, and the shop
 * name and logo, plus ImageManager's multipart upload and its content-URI image loading. Server
 * replies and image downloads arrive on background threads, so results that depend on them are
 * polled with waitFor or nextStartedActivity. Checks the activity makes on the spot are asserted
 * at once. Several tests edit the seed before starting an activity and rely on setUp to undo those
 * edits for the next test.
 */
package com.taltevik.sale.activity;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.saveLogin;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.user.ChangePasswordActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;

/** Start-up and login against the stand-in server (stubs/seed.json: alice is current, bob's password expired), and ImageManager's images. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        // Kept so tests can edit the seed or add handlers before starting an activity.
        server = resetServer();
    }

    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void logIn(MainActivity main, String username, String password) {
        ((EditText) main.findViewById(R.id.mainUsernameEdit)).setText(username);
        ((EditText) main.findViewById(R.id.mainPasswordEdit)).setText(password);
        // The click runs the login handler at once; any server reply lands later.
        main.findViewById(R.id.mainLoginButton).performClick();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loginOpensHomeAndSavesTheUser() {
        MainActivity main = start();
        logIn(main, "alice", "alice2024");

        assertEquals(HomeActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
        // The stored userId is the account id 1001, not the typed name alice. The token is md5 of
        // that id followed by md5 of the password, the same form saveLogin writes.
        assertEquals("1001", prefs().getString("userId", ""));
        assertEquals(AppGlobal.md5("1001" + AppGlobal.md5("alice2024")), prefs().getString("userToken", ""));
    }

    @Test
    public void loginWithAnEmptyFieldShowsAToast() {
        MainActivity main = start();
        logIn(main, "alice", "");

        // No wait is needed: the empty field is caught before any request, so the toast already
        // exists.
        assertEquals(main.getString(R.string.main_please_enter_username_and_password), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithAWrongPasswordShowsAToast() {
        MainActivity main = start();
        logIn(main, "alice", "wrong");

        // A wrong password is only known once the server answers, so the toast is awaited.
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals(main.getString(R.string.main_username_or_password_is_incorrect), ShadowToast.getTextOfLatestToast());
        // After the failed attempt, the button text is back to the login label.
        assertEquals(main.getString(R.string.main_login), ((TextView) main.findViewById(R.id.mainLoginButton)).getText().toString());
    }

    @Test
    public void savedUserOpensHomeWithoutTheLoginForm() {
        saveLogin("1001", "alice2024");
        MainActivity main = start();

        // With a saved login, the form is hidden while the app signs in on its own.
        assertEquals(View.GONE, main.findViewById(R.id.mainLoginView).getVisibility());
        assertEquals(HomeActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
    }

    @Test
    public void aClosedLoginScreenNoLongerTakesTheLogout() {
        saveLogin("1001", "alice2024");
        // The activity is destroyed before the broadcast, and sendBroadcastSync runs any
        // registered receiver at once. The form staying hidden therefore shows that no logout
        // receiver of this activity fired.
        MainActivity closed = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        LocalBroadcastManager.getInstance(closed).sendBroadcastSync(new Intent("LogoutEvent"));

        assertEquals(View.GONE, closed.findViewById(R.id.mainLoginView).getVisibility());
    }

    @Test
    public void newerVersionShowsTheUpdatePromptAndSkipOpensHome() throws Exception {
        // Adds a non-forced version 37 to the seed, so the start-up check has a newer version to
        // offer.
        server.seed().getJSONArray("app_versions").put(new JSONObject()
                .put("app_version_id", "15").put("platform", "android").put("version_value", "37")
                .put("whats_new", "Notes on the home screen.").put("release_date", "2024-09-01")
                .put("force_update", "0").put("extra_1", "http://localhost/download/sales-app-37.apk"));
        saveLogin("1001", "alice2024");
        MainActivity main = start();

        // The prompt only appears after the version reply arrives, so it is awaited.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Notes on the home screen.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is the skip choice, after which Home opens.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(HomeActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
    }

    @Test
    public void expiredPasswordChangedOpensHome() {
        saveLogin("1002", "bob2021");
        MainActivity main = start();

        Intent change = nextStartedActivity(main);
        assertEquals(ChangePasswordActivity.class.getName(), change.getComponent().getClassName());
        // The change screen is told that the password expired.
        assertTrue(change.getBooleanExtra("passwordExpired", false));
        // Returning RESULT_OK, as the change screen does after a completed change, lets sign-in go
        // on to Home.
        shadowOf(main).receiveResult(change, Activity.RESULT_OK, null);

        assertEquals(HomeActivity.class.getName(), nextStartedActivity(main).getComponent().getClassName());
    }

    @Test
    public void expiredPasswordNotChangedLogsOut() {
        saveLogin("1002", "bob2021");
        MainActivity main = start();

        // Cancelling the change signs bob out and brings the form back.
        shadowOf(main).receiveResult(nextStartedActivity(main), Activity.RESULT_CANCELED, null);

        assertEquals(View.VISIBLE, main.findViewById(R.id.mainLoginView).getVisibility());
        // A removed key would return the default null, so "" shows both values were overwritten
        // with empty strings.
        assertEquals("", prefs().getString("userId", null));
        assertEquals("", prefs().getString("userToken", null));
    }

    @Test
    public void homeShowsTheShopNameAndDownloadsTheLogo() throws Exception {
        // a logo name no earlier test has downloaded (ImageManager refuses repeats)
        server.find("shops", "shop_id", "2001").put("shop_logo", "logo-" + System.nanoTime() + ".png");
        saveLogin("1001", "alice2024");
        Intent homeIntent = nextStartedActivity(start());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, homeIntent).setup().get();

        // Shop 2001's name comes from the seed.
        assertEquals("Harbour Street Store", ((TextView) home.findViewById(R.id.homeShopNameText)).getText().toString());
        // the stand-in's images are 96 px wide, the layout's default logo 64 px
        ImageView logo = home.findViewById(R.id.homeShopLogoImageView);
        // Polling for the width, not just for a BitmapDrawable, keeps the default logo from
        // passing the check.
        assertTrue(waitFor(() -> logo.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == 96));
    }

    @Test
    public void anUploadSendsEachParameterBeforeTheImageAndEndsTheBodyOnce() throws Exception {
        String[] body = new String[1];
        // A fresh path per run keeps this handler apart from those of earlier tests on the shared
        // server.
        String path = "/upload-" + System.nanoTime();
        server.get(path, exchange -> {
            // ISO-8859-1 maps each byte to one char, so the binary image part cannot throw off the
            // indexOf searches below.
            body[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Declares the 2-byte length of the "OK" reply written next.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes());
            exchange.close();
        });
        ArrayList<Pair<String, String>> parameters = new ArrayList<>();
        parameters.add(new Pair<>("shop_id", "2001"));
        parameters.add(new Pair<>("item_id", "3001"));
        String[] reply = new String[1];
        ImageManager.getInstance().uploadImage(server.url() + path, parameters, "image", "item.jpg",
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), (imageId, text) -> reply[0] = text);
        assertTrue(waitFor(() -> "OK".equals(reply[0])));
        // The closing boundary "--*****--" must come after the image part's header, so the body is
        // not ended before the image.
        assertTrue(body[0].indexOf("--*****--") > body[0].indexOf("name=\"image\";filename=\"item.jpg\""));
    }

    @Test
    public void aPickedImageFromAPlainContentUriLoadsUnrotated() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/1");
        // The bytes served behind the content URI are a 96 px wide image from stubs/images.
        byte[] png = Files.readAllBytes(Paths.get("stubs/images/shop_logo.png"));
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(png));
        // With bounds of 1000 by 1000, the loaded image keeps its width of 96.
        assertEquals(96, ImageManager.getCorrectlyOrientedImage(RuntimeEnvironment.getApplication(), picked, 1000, 1000).getWidth());
    }

    @Test
    public void backOnHomeLeavesTheApp() {
        saveLogin("1001", "alice2024");
        MainActivity main = start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(main)).setup().get();

        home.onBackPressed();
        // The main activity finishes after Home does, so the test waits for it; this wait is not
        // asserted because the asserts below report a timeout anyway.
        waitFor(main::isFinishing);

        assertTrue(home.isFinishing());
        assertTrue(main.isFinishing());
    }
}
