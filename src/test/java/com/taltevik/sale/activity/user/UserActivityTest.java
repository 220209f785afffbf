/*
 * Exercises the account screen and its change-password and log-out flows against an ApiServer that
 * is reset before each test. openUser saves alice's login (user 1001), starts MainActivity and
 * replays the intents that MainActivity and Home start. It keeps main and the UserActivity
 * controller in fields, so later steps can inspect the login form or pause and resume the account
 * screen. The change-password tests fill the three fields and press save, then check the result
 * code, the stored token, the server's record or the toast shown. The expired mode is opened
 * directly by an intent.
 */
package com.taltevik.sale.activity.user;

import static com.taltevik.sale.AppTestSupport.nextStartedActivity;
import static com.taltevik.sale.AppTestSupport.resetServer;
import static com.taltevik.sale.AppTestSupport.saveLogin;
import static com.taltevik.sale.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.HomeActivity;
import com.taltevik.sale.activity.MainActivity;
import com.taltevik.sale.stubs.ApiServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The account screen, change password and log out, against the stand-in server (alice = 1001). */
@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    private ApiServer server;
    /**
     * Kept so the log-out test can check that the login form becomes visible on this same
     * MainActivity.
     */
    private MainActivity main;
    /**
     * The controller, not only the activity, is kept so a test can pause and resume the account
     * screen and then read its text.
     */
    private ActivityController<UserActivity> userScreen;

    @Before
    public void setUp() throws Exception {
        server = resetServer();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    // Starts the app signed in as alice and opens Account from Home.
    private UserActivity openUser() {
        saveLogin("1001", "alice2024");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Home is built from whatever intent MainActivity started, so MainActivity must start Home
        // when a saved login is present.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, nextStartedActivity(main)).setup().get();
        home.userButtonPress(null);
        userScreen = Robolectric.buildActivity(UserActivity.class, nextStartedActivity(home)).setup();
        return userScreen.get();
    }

    private ChangePasswordActivity openChangePassword(UserActivity user) {
        user.findViewById(R.id.userChangePasswordButton).performClick();
        Intent intent = nextStartedActivity(user);
        // Opened from the account button, the screen must not carry the passwordExpired extra that
        // the expired-mode test adds by hand.
        assertFalse(intent.hasExtra("passwordExpired"));
        return Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();
    }

    /**
     * Sets the old, new and confirm passwords in that order and presses save; checks on the
     * server's answer need waitFor, since the reply arrives later.
     */
    private static void fill(ChangePasswordActivity screen, String oldPassword, String newPassword, String confirm) {
        ((EditText) screen.findViewById(R.id.changePasswordOldPasswordEdit)).setText(oldPassword);
        ((EditText) screen.findViewById(R.id.changePasswordNewPasswordEdit)).setText(newPassword);
        ((EditText) screen.findViewById(R.id.changePasswordConfirmPasswordEdit)).setText(confirm);
        screen.findViewById(R.id.changePasswordSaveButton).performClick();
    }

    @Test
    public void showsTheSignedInUserAndShop() {
        UserActivity user = openUser();

        assertEquals("1001", ((TextView) user.findViewById(R.id.userUserIdText)).getText().toString());
        assertEquals("Harbour Street Store (HS01)", ((TextView) user.findViewById(R.id.userShopText)).getText().toString());
        // The expiry date comes from the seed record for user 1001.
        assertEquals("2099-12-31", ((TextView) user.findViewById(R.id.userPasswordExpiryText)).getText().toString());
    }

    @Test
    public void changePasswordStoresTheNewTokenAndShowsTheNewExpiryDate() throws Exception {
        UserActivity user = openUser();
        ChangePasswordActivity screen = openChangePassword(user);
        assertEquals(View.GONE, screen.findViewById(R.id.changePasswordExpiredText).getVisibility());

        fill(screen, "alice2024", "harbour-2025", "harbour-2025");

        // Finishing is the sign that the server accepted the change; waitFor covers the request's
        // round trip.
        assertTrue(waitFor(screen::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The expected token follows the scheme ApiServer checks, md5(user_id + md5(password)),
        // here md5("1001" + md5("harbour-2025")); it must match both the saved preference and the
        // in-memory user.
        String token = AppGlobal.md5("1001" + AppGlobal.md5("harbour-2025"));
        assertEquals(token, prefs().getString("userToken", ""));
        assertEquals(token, AppGlobal.getInstance().getUser().getToken());
        assertEquals("harbour-2025", server.find("users", "user_id", "1001").getString("password"));
        // After a pause and resume, the account screen must show the expiry date the server now
        // holds; the test reads that date from the users record rather than fixing it.
        userScreen.pause().resume();
        assertEquals(server.find("users", "user_id", "1001").getString("password_expiry_date"),
                ((TextView) user.findViewById(R.id.userPasswordExpiryText)).getText().toString());
    }

    @Test
    public void wrongOldPasswordShowsAToastAndStays() {
        ChangePasswordActivity screen = openChangePassword(openUser());
        String tokenBefore = prefs().getString("userToken", "");

        fill(screen, "not-my-password", "harbour-2025", "harbour-2025");

        String expected = screen.getString(R.string.change_password_old_password_is_incorrect);
        // The incorrect-password toast only appears after the server replies, hence waitFor; the
        // screen must stay open, keep save enabled and leave the saved token unchanged.
        assertTrue(waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(screen.isFinishing());
        assertTrue(screen.findViewById(R.id.changePasswordSaveButton).isEnabled());
        assertEquals(tokenBefore, prefs().getString("userToken", ""));
    }

    @Test
    public void mismatchedNewPasswordsShowAToast() {
        ChangePasswordActivity screen = openChangePassword(openUser());

        fill(screen, "alice2024", "harbour-2025", "harbour-2026");

        // Checked without waitFor, so the mismatch toast must already be showing when the save
        // click returns.
        assertEquals(screen.getString(R.string.change_password_passwords_do_not_match), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void expiredModeShowsTheNoticeAndBackCancels() {
        // Built straight from an intent carrying passwordExpired, with no login or account screen,
        // to show the expiry notice.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChangePasswordActivity.class)
                .putExtra("passwordExpired", true);
        ChangePasswordActivity screen = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        assertEquals(View.VISIBLE, screen.findViewById(R.id.changePasswordExpiredText).getVisibility());
        // Back from expired mode must finish the screen with RESULT_CANCELED.
        screen.onBackPressed();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void logOutReturnsToTheLoginForm() {
        UserActivity user = openUser();

        user.findViewById(R.id.userLogoutButton).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // main is the MainActivity opened by openUser; waitFor allows for the log-out finishing
        // after the dialog click returns.
        assertTrue(waitFor(() -> main.findViewById(R.id.mainLoginView).getVisibility() == View.VISIBLE));
        // Both keys must hold empty strings rather than be removed: a missing key would return the
        // null default and fail the assertion.
        assertEquals("", prefs().getString("userId", null));
        assertEquals("", prefs().getString("userToken", null));
        assertTrue(user.isFinishing());
        Intent back = shadowOf(user).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP makes Android clear the activities above an existing
        // MainActivity instead of stacking a new one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
