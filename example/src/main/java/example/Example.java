// The README's example: through the project's own calls it adds an OAuth provider and its
// AUTHENTICATION feature, creates a local user with a password and an email, changes the provider,
// and prints what it reads back. Arguments: the provider's base URL and the web application's.
package example;

import com.adventnet.authentication.util.AuthDBUtil;
import com.adventnet.authentication.util.AuthUtil;
import com.zoho.authentication.oauth.Constants;
import com.zoho.authentication.oauth.OAuthDBUtil;
import com.zoho.authentication.oauth.OAuthSettings;
import com.zoho.authentication.oauth.OAuthUtil;

public class Example {
    static final String PROVIDER = "Example";
    static final String USER = "alice";
    static final String PASSWORD = "alice-password";
    static final String EMAIL = "alice@example.com";

    public static void main(String[] args) throws Exception {
        String provider = args[0];
        String app = args[1];
        // An existing provider of this name is deleted first, so repeated runs add it into the
        // same state.
        if (OAuthUtil.checkProvider(PROVIDER)) {
            OAuthUtil.deleteProvider(PROVIDER);
        }
        OAuthDBUtil.addProvider(new OAuthSettings.OAuthSettingsBuilder(PROVIDER, provider + "/authorize", provider + "/token", "example-client")
                .revokeTokenURL(provider + "/revoke?").errorURL(app + "/login/loginerror.jsp").isEnabled(true).build());
        OAuthUtil.addFeature(PROVIDER, Constants.AUTHENTICATION_STATE, "Sign-in with " + PROVIDER, provider + "/userinfo",
                "example-secret", "email", "email", "EMAILID", app + "/OAuthResponseServlet");
        // The account is created only when the name is unknown; the email is then tied to the id
        // looked up again.
        if (AuthUtil.getUserId(USER) == null) {
            AuthDBUtil.addAccountDO(USER, PASSWORD, null);
            OAuthDBUtil.addUserEmail(AuthUtil.getUserId(USER), EMAIL);
        }
        OAuthUtil.updateProvider(PROVIDER, "GETREFRESHTOKEN", true);
        // Disables and later re-enables the provider, printing checkEnabledProvider in between, so
        // the printed line shows the disabled state.
        OAuthUtil.disableProvider(PROVIDER);
        System.out.println("disabled: enabled=" + OAuthUtil.checkEnabledProvider(PROVIDER));
        OAuthUtil.enableProvider(PROVIDER);

        OAuthSettings settings = OAuthUtil.getSettings(PROVIDER);
        int pid = OAuthUtil.getProviderID(PROVIDER);
        System.out.println("provider " + pid + ": " + settings.getName() + " endpoint=" + settings.getEndpointURL() + " token="
                + settings.getTokenURL() + " clientID=" + settings.getClientID() + " refreshTokens=" + settings.isGetRefreshToken()
                + " enabled=" + settings.isEnabled());
        // The inner call turns the feature name and provider id into a feature id; the outer one
        // fetches that feature's map for printing.
        System.out.println("feature: " + OAuthUtil.getFeature(OAuthUtil.getFeature(Constants.AUTHENTICATION_STATE, pid)));
        // Finds the user through the email that addUserEmail stored, not through the name.
        long userId = OAuthDBUtil.getUserIDbyEmail(EMAIL);
        System.out.println("user " + userId + " (" + EMAIL + "): " + OAuthDBUtil.getUserDetails(userId) + ", password " + PASSWORD);
    }
}
