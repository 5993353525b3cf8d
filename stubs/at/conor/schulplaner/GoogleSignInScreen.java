package at.conor.schulplaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcel;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import java.util.ArrayList;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Stand-in for Google's sign-in screen (play-services-auth's SignInHubActivity), which needs Google
 * Play services and Google's servers and is not rebuilt here. When the app has started that screen,
 * it gives the app the screen's result: for an email, success with an account whose id, ID token
 * and display name are made from that email; for none, "cancelled", as a user backing out.
 */
public final class GoogleSignInScreen {
    private GoogleSignInScreen() {}

    /**
     * Answers the screen once the app has started it (within five seconds); false when it was not.
     */
    public static boolean answer(Activity activity, String email) throws InterruptedException {
        IntentForResult started = awaitStarted(activity);
        if (started == null) return false;
        Intent data = new Intent();
        if (email == null) {
            data.putExtra("googleSignInStatus", new Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED));
        } else {
            data.putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
            data.putExtra("googleSignInAccount", account(email));
        }
        shadowOf(activity).receiveResult(started.intent,
                email == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    /**
     * The app starts the screen once signOut's task has failed on Google's own thread (no Google
     * Play services here): the main looper runs until then.
     */
    public static IntentForResult awaitStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) return started;
            Thread.sleep(100);
        }
        return null;
    }

    /** The account as the screen hands it over: its parcel, read back by its own CREATOR. */
    private static GoogleSignInAccount account(String email) {
        String id = String.valueOf(email.hashCode() & 0x7fffffffL);
        Parcel parcel = Parcel.obtain();
        int header = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, 3);
        SafeParcelWriter.writeString(parcel, 2, id, false);
        SafeParcelWriter.writeString(parcel, 3, "id-token-" + id + "-" + email, false);
        SafeParcelWriter.writeString(parcel, 4, email, false);
        SafeParcelWriter.writeString(parcel, 5, email.split("@")[0], false);
        SafeParcelWriter.writeLong(parcel, 8, System.currentTimeMillis() / 1000 + 3600);
        SafeParcelWriter.writeTypedList(parcel, 10, new ArrayList<Scope>(), false);
        SafeParcelWriter.finishObjectHeader(parcel, header);
        parcel.setDataPosition(0);
        GoogleSignInAccount account = GoogleSignInAccount.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return account;
    }
}
