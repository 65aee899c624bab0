package galsavan.voyolibrary;

import android.content.Context;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import galsavan.voyolibrary.Enumerations.ConnectionState;
import galsavan.voyolibrary.Enumerations.VoyoError;
import standin.ServerStandIn;

/**
 * The example: does an app's part and no more. Robolectric is the host; the server stand-in plays
 * the back-end. Run it with
 *   mvn -q test -Dtest=ExampleApp -Dexample.args="username password [first last email phone]"
 * Given names, it registers the user; without them, it logs in to a user the stand-in already holds.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.ON)
public class ExampleApp {

    @Test
    public void run() throws Exception {
        String[] args = System.getProperty("example.args", "").trim().split("\\s+");
        // An empty property splits to one empty word, so the length check also catches a missing
        // property. A first word starting with "$" counts as no arguments too.
        if (args.length < 2 || args[0].startsWith("$")) {
            System.out.println("usage: -Dexample.args=\"username password [first last email phone]\"");
            return;
        }
        Context context = RuntimeEnvironment.getApplication();
        // a real phone has an ANDROID_ID
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0a1b2c3d4e5f6071");

        // Closing the server ends the try, so onAppStopped runs while the server is still up.
        try (ServerStandIn server = ServerStandIn.start()) {
            VoyoAPI api = VoyoAPI.getInstance(context, "00112233445566778899AABBCCDDEEFF");
            api.onStart();
            UserAccountsManager accounts = api.getUserAccountsManager();
            while (accounts.serverConnectionState.get() != ConnectionState.CONNECTED) Thread.sleep(50);

            // The callback may run on another thread. The future hands its value to this thread,
            // and get() throws once 10 seconds pass without an answer.
            CompletableFuture<VoyoError> result = new CompletableFuture<>();
            VoyoErrorCallback callback = new VoyoErrorCallback() {
                @Override
                public void onNotify(VoyoError error) {
                    result.complete(error);
                }
            };
            // Four or more words means registration, and the words run username, password, first,
            // last, email, phone. createAccount takes the password after the phone, and a missing
            // email or phone is passed as "".
            if (args.length >= 4) {
                accounts.createAccount(args[0], args[2], args[3], args.length > 4 ? args[4] : "",
                        args.length > 5 ? args[5] : "", args[1], null, callback);
            } else {
                accounts.loginToAccount(args[0], args[1], callback);
            }
            System.out.println("result: " + result.get(10, TimeUnit.SECONDS));

            // the account's details follow the server's answer
            VoyoUserAccount account = accounts.getVoyoUserAccount();
            // This waits at most 100 × 50 ms = 5 s for the username, then prints whatever the
            // account holds, nulls included.
            for (int i = 0; i < 100 && account.getUsername() == null; i++) Thread.sleep(50);
            System.out.println("login state: " + account.loginState.get());
            System.out.println("user id: " + account.getId());
            System.out.println("username: " + account.getUsername());
            System.out.println("first name: " + account.getFirstName());
            System.out.println("last name: " + account.getLastName());
            accounts.onAppStopped();
        }
    }
}
