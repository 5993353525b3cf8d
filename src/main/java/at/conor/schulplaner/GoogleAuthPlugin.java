/*
 * Exposes Google sign-in to the web layer as a Capacitor plugin. signIn checks for a server client
 * ID, requests an ID token and email, signs out any cached session and then launches the sign-in
 * screen. Its result returns through the callback named in startActivityForResult to
 * handleSignInResult, which resolves with the token and profile or rejects with a code. signOut
 * resolves in every path, including a missing activity or an exception.
 */
package at.conor.schulplaner;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AppCompatActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

@CapacitorPlugin(name = "GoogleAuth")
public class GoogleAuthPlugin extends Plugin {

    @PluginMethod
    public void signIn(PluginCall call) {
        String serverClientId = call.getString("serverClientId");

        // The ID token can only be requested for a given server client ID, so an absent or empty
        // one is rejected before anything starts.
        if (serverClientId == null || serverClientId.isEmpty()) {
            call.reject("Keine serverClientId uebergeben.");
            return;
        }

        try {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            )
                .requestIdToken(serverClientId)
                .requestEmail()
                .build();

            AppCompatActivity activity = getActivity();
            if (activity == null) {
                call.reject("Activity nicht verfuegbar.");
                return;
            }

            GoogleSignInClient client = GoogleSignIn.getClient(activity, options);
            
            // Vorhandene Sitzung zuerst abmelden
            client.signOut().addOnCompleteListener(activity, task -> {
                // Nach dem Abmelden die Anmeldung starten
                Intent signInIntent = client.getSignInIntent();
                // The string must match the name of the callback method below, which receives the
                // result together with this call.
                startActivityForResult(call, signInIntent, "handleSignInResult");
            });
        } catch (Exception error) {
            // Only errors raised while building the client are caught here; failures after the
            // sign-in screen opens arrive in handleSignInResult.
            call.reject("Fehler beim Starten der Google-Anmeldung: " + error.getMessage());
        }
    }

    @PluginMethod
    public void signOut(PluginCall call) {
        try {
            AppCompatActivity activity = getActivity();
            if (activity == null) {
                call.resolve();
                return;
            }
            // Wir nutzen die Default-Optionen, um ohne serverClientId abmelden zu können
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            ).build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity, options);
            // The call is resolved after sign-out completes, whatever the outcome.
            client.signOut().addOnCompleteListener(activity, task -> call.resolve());
        } catch (Exception error) {
            call.resolve();
        }
    }

    @ActivityCallback
    private void handleSignInResult(
        PluginCall call,
        ActivityResult result
    ) {
        // Without a saved call there is nobody to answer, so the result is dropped.
        if (call == null) return;
        
        try {
            Intent data = result.getData();
            // A result without data is reported with the same "CANCELLED" code as a cancel in the
            // dialog.
            if (data == null) {
                call.reject("Google-Anmeldung abgebrochen.", "CANCELLED");
                return;
            }

            Task<GoogleSignInAccount> task =
                GoogleSignIn.getSignedInAccountFromIntent(data);
            // getResult throws ApiException when sign-in failed; the status code is read in the
            // catch block below.
            GoogleSignInAccount account = task.getResult(ApiException.class);

            if (account == null || account.getIdToken() == null) {
                call.reject("Kein Google ID-Token empfangen.");
                return;
            }

            JSObject jsResult = new JSObject();
            jsResult.put("idToken", account.getIdToken());
            jsResult.put("email", account.getEmail());
            jsResult.put("displayName", account.getDisplayName());
            jsResult.put("id", account.getId());

            call.resolve(jsResult);
        } catch (ApiException exception) {
            int statusCode = exception.getStatusCode();
            // Both cancel status codes map to one "CANCELLED" code for the web layer.
            if (
                statusCode == GoogleSignInStatusCodes.SIGN_IN_CANCELLED ||
                statusCode == GoogleSignInStatusCodes.CANCELED
            ) {
                call.reject("Google-Anmeldung abgebrochen.", "CANCELLED");
                return;
            }
            if (statusCode == GoogleSignInStatusCodes.DEVELOPER_ERROR) {
                call.reject(
                    "Google-Anmeldung nicht verknüpft (Status 10): Der SHA-1 Fingerabdruck der Android-App ist noch nicht in der Google Cloud Console hinterlegt.",
                    "DEVELOPER_ERROR"
                );
                return;
            }
            // Other failures use the numeric status as the code, e.g. status 7 is rejected with
            // code "7".
            call.reject(
                "Google-Anmeldung fehlgeschlagen (Status " + statusCode + "): " + exception.getMessage(),
                String.valueOf(statusCode)
            );
        } catch (Exception error) {
            call.reject("Unerwarteter Fehler bei der Google-Anmeldung: " + error.getMessage());
        }
    }
}
