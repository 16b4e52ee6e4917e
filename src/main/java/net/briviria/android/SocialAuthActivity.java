package net.briviria.android;

import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

/**
 * Social sign-in, started by SignActivity with the "provider" extra. The server's page signs the
 * user in with the provider and then sends the WebView to an address carrying login, authKey and
 * socialName; they are saved and the history opens, as after a sign-in in SignActivity.
 */
public class SocialAuthActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_auth);

        MenuUtils.setupNavDrawer(this, getString(R.string.signin), "", this, true, false);
        MenuUtils.toggleAuthMenu(this, myFunctions.isAuthorised(getApplicationContext()));
        myFunctions.checkInternet(this);

        WebView webView = findViewById(R.id.webViewSocialAuth);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return signInFrom(Uri.parse(url));
            }
        });
        webView.loadUrl(getString(R.string.url_social_auth) + "?provider=" + Uri.encode(getIntent().getStringExtra("provider")));
    }

    /**
     * Returns true, and signs in, only for an address that carries both login and authKey.
     */
    private boolean signInFrom(Uri uri) {
        String login = uri.getQueryParameter("login");
        String authKey = uri.getQueryParameter("authKey");
        if (login == null || authKey == null) {
            return false;
        }
        myFunctions.saveStringPreference(getApplicationContext(), "login", login);
        myFunctions.saveStringPreference(getApplicationContext(), "authKey", authKey);
        myFunctions.saveStringPreference(getApplicationContext(), "socialName", uri.getQueryParameter("socialName"));
        MyUtils.openActivityIfNotCurrent(this, HistorytabsActivity.class, getClass().getSimpleName(), false, false, false, true);
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return MenuUtils.handleNavigation(this, item);
    }
}
