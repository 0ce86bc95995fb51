/*
 * Lazily created singleton that reads the default GoogleSignInAccount from a private
 * SharedPreferences file. getSavedAccount looks up the stored default account id, builds the key
 * "googleSignInAccount:<id>" and parses the string stored under it with GoogleSignInAccount.l. A
 * static lock guards creation, and a per-instance lock guards each preference read.
 */
package dalravel;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import checks.Checks;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/** Reads the stored Google sign-in account from SharedPreferences. */
public class SignInAccountStore {

    /**
     * Created once by getInstance and shared from then on.
     */
    private static SignInAccountStore instance;
    /**
     * Held while the singleton is checked and created, so concurrent first calls create only one
     * instance.
     */
    private static final Lock instanceLock = new ReentrantLock();
    /**
     * Held around each SharedPreferences read in getStoredString.
     */
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences prefs;

    /** Gets an instance of this class that operates against SharedPreferences for the given context. */
    public static SignInAccountStore getInstance(Context context) {
        Checks.checkNotNull(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // The application context is kept, so the singleton does not hold on to a
                // short-lived context such as an Activity.
                instance = new SignInAccountStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Package-private, so getInstance is the public way to get an instance.
     */
    SignInAccountStore(Context context) {
        prefs = context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    /** Gets the cached default signed in GoogleSignInAccount, or null if none exists. */
    public GoogleSignInAccount getSavedAccount() {
        String defaultAccountId = getStoredString("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // A null or empty id means no default account, and null is returned.
        if (!TextUtils.isEmpty(defaultAccountId)) {
            String acctString = getStoredString(buildPrefKey("googleSignInAccount", defaultAccountId));
            if (acctString != null) {
                try {
                    // A stored string that fails to parse as JSON is ignored, and the method
                    // returns null.
                    account = GoogleSignInAccount.l(acctString);
                } catch (JSONException e) {
                    //ignore if not Json object.
                }
            }
        }
        return account;
    }

    protected final String getStoredString(String key) {
        lock.lock();
        try {
            return prefs.getString(key, null);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Joins the name and suffix with a colon, for example ("googleSignInAccount", "abc") gives
     * "googleSignInAccount:abc", with the builder sized 19 + 1 + 3. A null suffix becomes "null".
     */
    private static final String buildPrefKey(String prefName, String suffix) {
        return new StringBuilder(prefName.length() + 1 + String.valueOf(suffix).length())
                .append(prefName)
                .append(":")
                .append(suffix)
                .toString();
    }
}
