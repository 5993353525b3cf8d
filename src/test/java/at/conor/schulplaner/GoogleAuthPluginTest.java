package at.conor.schulplaner;

import static org.hamcrest.CoreMatchers.containsString;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class GoogleAuthPluginTest {
    private BridgeHost host;

    @Before
    public void start() {
        host = new BridgeHost();
    }

    private void signIn() throws InterruptedException {
        host.call("GoogleAuth", "signIn", "{\"serverClientId\":\"123-abc.apps.googleusercontent.com\"}");
    }

    /** What the app answers when Google's sign-in screen returns this result. */
    private String screenReturns(int resultCode, Intent data) throws InterruptedException {
        signIn();
        // The screen is only started after work on Google's own thread, so the helper polls the
        // main looper until the start appears.
        IntentForResult screen = GoogleSignInScreen.awaitStarted(host.activity);
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                screen.intent.getComponent().getClassName());
        shadowOf(host.activity).receiveResult(screen.intent, resultCode, data);
        return host.answer();
    }

    private static Intent status(int code) {
        return new Intent().putExtra("googleSignInStatus", new Status(code));
    }

    @Test
    public void signInAnswersTheAccountFromGooglesScreen() throws Exception {
        signIn();
        assertTrue(GoogleSignInScreen.answer(host.activity, "anna.muster@example.org"));
        String answer = host.answer();
        assertThat(answer, containsString("\"success\":true"));
        assertThat(answer, containsString("\"email\":\"anna.muster@example.org\",\"displayName\":\"anna.muster\""));
        assertThat(answer, containsString("\"idToken\":\"id-token-"));
    }

    @Test
    public void signInFailuresAnswerTheirCodes() throws Exception {
        // Without a serverClientId the call is rejected with this message before any screen is
        // started.
        assertThat(host.call("GoogleAuth", "signIn", "{}"),
                containsString("\"error\":{\"message\":\"Keine serverClientId uebergeben.\"}"));
        assertThat(screenReturns(Activity.RESULT_CANCELED, null), containsString("\"code\":\"CANCELLED\""));
        // Returning with no data counts as cancelled. Status 10 is expected to give
        // DEVELOPER_ERROR, while 16 and 12501 give CANCELLED, and any other code is passed through
        // as its number.
        assertThat(screenReturns(Activity.RESULT_CANCELED, status(10)), containsString("\"code\":\"DEVELOPER_ERROR\""));
        assertThat(screenReturns(Activity.RESULT_CANCELED, status(16)), containsString("\"code\":\"CANCELLED\""));
        assertThat(screenReturns(Activity.RESULT_CANCELED, status(7)), containsString("(Status 7)"));
        // Reading the answer again without posting returns the same last script, and it carries
        // the code "7" as well.
        assertThat(host.answer(), containsString("\"code\":\"7\""));
        assertThat(screenReturns(Activity.RESULT_CANCELED, status(12501)), containsString("\"code\":\"CANCELLED\""));
        // An account with no ID token still fails, even though the status code is 0 and the result
        // is OK.
        Intent noIdToken = status(0).putExtra("googleSignInAccount", GoogleSignInAccount.createDefault());
        assertThat(screenReturns(Activity.RESULT_OK, noIdToken), containsString("Kein Google ID-Token empfangen."));
    }

    @Test
    public void signOutResolves() throws Exception {
        String answer = host.call("GoogleAuth", "signOut", "{}");
        // The sign-out's task ends on Google's own thread, and the answer follows on the main thread.
        for (int i = 0; i < 50 && answer == null; i++) {
            Thread.sleep(100);
            answer = host.answer();
        }
        assertThat(answer, containsString("\"methodName\":\"signOut\",\"success\":true"));
    }
}
