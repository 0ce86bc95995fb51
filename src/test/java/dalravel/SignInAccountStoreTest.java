/*
 * Tests SignInAccountStore: getInstance rejects a null context and returns one shared instance.
 * The saved account is read from the com.google.android.gms.signin preferences as the
 * googleSignInAccount: entry for the id stored under defaultGoogleSignInAccount. The result is
 * null when no default is stored, when the default id has no entry, or when the entry is not JSON.
 */
package dalravel;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInAccountStoreTest {

    @Test
    public void savedAccountIsTheDefaultIdsJsonEntry() {
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(NullPointerException.class, () -> SignInAccountStore.getInstance(null));
        SignInAccountStore store = SignInAccountStore.getInstance(app);
        assertSame(store, SignInAccountStore.getInstance(app));

        SharedPreferences prefs = app.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
        // commit writes synchronously, so the read that follows sees the value; an entry with no
        // default id set gives null.
        prefs.edit().putString("googleSignInAccount:42", "{\"id\":\"42\"}").commit();
        assertNull(store.getSavedAccount());
        // The default id 7 has no matching entry, so the result is still null.
        prefs.edit().putString("defaultGoogleSignInAccount", "7").commit();
        assertNull(store.getSavedAccount());
        prefs.edit().putString("defaultGoogleSignInAccount", "42").commit();
        assertNotNull(store.getSavedAccount());
        // An entry that does not parse gives null instead of an exception.
        prefs.edit().putString("googleSignInAccount:42", "not json").commit();
        assertNull(store.getSavedAccount());
    }
}
