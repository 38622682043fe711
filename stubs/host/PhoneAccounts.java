// Plain stand-in of the host: the phone's account manager (Robolectric's ShadowAccountManager, which keeps the
// accounts and tokens), also answering getAuthTokenByFeatures as Android does when one account has the type:
// that account's token, with no chooser.
package host;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

@Implements(AccountManager.class)
public class PhoneAccounts extends ShadowAccountManager {
	@Implementation
	protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String type, String tokenType, String[] features, Activity activity,
			Bundle addOptions, Bundle getOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
		return getAuthToken(getAccountsByType(type)[0], tokenType, getOptions, activity, callback, handler);
	}
}
