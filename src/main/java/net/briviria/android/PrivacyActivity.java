/*
 * Shows the privacy policy: it sets up the shared navigation drawer, toggles menu items by sign-in
 * state, and renders an HTML string resource in a WebView with JavaScript disabled. Drawer item
 * selections are passed on to MenuUtils.
 */
package net.briviria.android;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;

public class PrivacyActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);

        String title = getString(R.string.privacy);
        MenuUtils.setupNavDrawer(this, title, "", this, true, false);

        // Toggle menus based on auth
        boolean isAuth = myFunctions.isAuthorised(getApplicationContext());
        MenuUtils.toggleAuthMenu(this, isAuth);

        // WebView setup
        WebView webView = findViewById(R.id.webViewPrivacy);
        webView.getSettings().setJavaScriptEnabled(false);
        // Setting a WebViewClient keeps page loads inside this WebView instead of handing them to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        String privacyHtml = getString(R.string.privacy_html);
        // The page comes from a string resource rather than the network; with a null base URL,
        // relative links have nothing to resolve against.
        webView.loadDataWithBaseURL(null, privacyHtml, "text/html", "UTF-8", null);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        return MenuUtils.handleNavigation(this, item);
    }
}
