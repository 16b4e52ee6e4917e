/*
 * Lets the user sign in or register with email and password, or hand off to social login. Both
 * forms are inflated once, and only one sits in the container at a time. flipToSignup and
 * flipToSignin swap the forms with a two-half 3D turn and update isShowingSignin, which
 * onBackPressed reads. A form button validates the input, shows the spinner and posts login,
 * password and action to the sign URL. The response handler restores the form; on success it
 * stores the login and authKey and opens HistorytabsActivity, and social buttons start
 * SocialAuthActivity with a provider name.
 */
package net.briviria.android;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import net.briviria.android.animations.Rotate3dAnimation;

import org.json.JSONObject;

public class SignActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String TAG = "SignActivity";

    /**
     * Timeout in milliseconds for the sign request client, so 15000 gives the server 15 seconds.
     */
    private static final int httpTimeout = 15000;

    /**
     * True while the sign-in form is in the container. The flip methods set it, and onBackPressed
     * reads it to choose between flipping back and leaving.
     */
    private boolean isShowingSignin = true;
    private FrameLayout container;

    /**
     * Both forms are kept for the activity's life, so text typed into a form survives flips, while
     * only one of them is attached to the container.
     */
    private View signinView;
    private View signupView;

    // Форма входа
    private EditText emailSignIn;
    private EditText passwordSignIn;
    private View loginFormView;
    private View loginProgressView;

    // Форма регистрации
    private EditText emailSignUp;
    private EditText passwordSignUp;
    private View registerFormView;
    private View registerProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MyUtils.logDebug(TAG, "Sign onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);

        container = findViewById(R.id.fragment_container);

        // Inflated without a parent so each view can be added to and removed from the container
        // freely during flips.
        signinView = getLayoutInflater().inflate(R.layout.content_signin, null);
        signupView = getLayoutInflater().inflate(R.layout.content_signup, null);

        // начальное отображение
        container.addView(signinView);

        MenuUtils.setupNavDrawer(this, getString(R.string.signin), "", this, true, false);
        // The auth-related menu entries follow whether a stored session exists.
        MenuUtils.toggleAuthMenu(this, myFunctions.isAuthorised(getApplicationContext()));
        myFunctions.checkInternet(this);

        // These calls must come after inflation, because each looks up views inside signinView or
        // signupView rather than in the activity layout.
        setupSignin();
        setupSignup();
        setupButtons();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return MenuUtils.handleNavigation(this, item);
    }

    private void setupSignin() {
        emailSignIn = signinView.findViewById(R.id.email);
        passwordSignIn = signinView.findViewById(R.id.password);
        loginFormView = signinView.findViewById(R.id.login_form);
        loginProgressView = signinView.findViewById(R.id.login_progress);

        View signInButton = signinView.findViewById(R.id.form_sign_in_button);
        buttonEffect(signInButton);
        signInButton.setOnClickListener(v -> {
            attemptLogin();
        });

        // социальные кнопки входа
        setupSocialButtons();
    }

    private void setupSignup() {
        emailSignUp = signupView.findViewById(R.id.email);
        passwordSignUp = signupView.findViewById(R.id.password);
        registerFormView = signupView.findViewById(R.id.register_form);
        registerProgressView = signupView.findViewById(R.id.register_progress);

        View signUpButton = signupView.findViewById(R.id.form_sign_up_button);
        buttonEffect(signUpButton);
        signUpButton.setOnClickListener(v -> {
            attemptRegister();
        });
    }

    private void setupButtons() {
        // Both flip buttons are looked up in the sign-in layout, and a missing one is only logged;
        // the sign-up layout's signin_button gets its listener in flipToSignup once that form is
        // shown.
        View registerButton = signinView.findViewById(R.id.register_button);
        View signinButton = signinView.findViewById(R.id.signin_button);

        if (registerButton != null) {
            registerButton.setOnClickListener(v -> flipToSignup());
        } else {
            MyUtils.logError(TAG, "SignActivity register_button not found!", null);
        }

        if (signinButton != null) {
            signinButton.setOnClickListener(v -> flipToSignin());
        } else {
            MyUtils.logError(TAG, "SignActivity signin_button not found!", null);
        }
    }

    private void attemptLogin() {
        // Old field errors are cleared first; validation reports through toasts rather than field
        // errors.
        emailSignIn.setError(null);
        passwordSignIn.setError(null);

        String email = emailSignIn.getText().toString();
        String password = passwordSignIn.getText().toString();

        if (!isValidCredentials(email, password)) return;

        // The form is hidden and the spinner shown before sending, and the response handler puts
        // them back.
        showProgress(loginFormView, loginProgressView, true);
        signAjaxRequest(email, password, "signin");
    }

    private void attemptRegister() {
        emailSignUp.setError(null);
        passwordSignUp.setError(null);

        String email = emailSignUp.getText().toString();
        String password = passwordSignUp.getText().toString();

        if (!isValidCredentials(email, password)) return;

        showProgress(registerFormView, registerProgressView, true);
        signAjaxRequest(email, password, "signup");
    }

    /**
     * Checks run in order and stop at the first failure with a single toast. The email must be
     * non-empty and match Android's address pattern, then the password must be 3 to 64 characters;
     * for example, a 2-character password fails the second check and a 65-character one fails the
     * third.
     */
    private boolean isValidCredentials(String email, String password) {
        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            myFunctions.showToast(getApplicationContext(), getString(R.string.error_invalid_email));
            return false;
        }
        if (TextUtils.isEmpty(password) || password.length() < 3) {
            myFunctions.showToast(getApplicationContext(), getString(R.string.error_invalid_password));
            return false;
        }
        if (password.length() > 64) {
            myFunctions.showToast(getApplicationContext(), getString(R.string.error_long_password));
            return false;
        }
        return true;
    }

    /**
     * Анимирует показ/скрытие формы и спиннера загрузки.
     */
    private void showProgress(final View formView, final View progressView, final boolean show) {
        // The fade length is the platform's short animation time resource.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility switches at once and the alpha then animates, so the fade is only seen on the
        // view that becomes visible.
        formView.setVisibility(show ? View.GONE : View.VISIBLE);
        formView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 0f : 1f);

        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(show ? 1f : 0f);
    }

    /**
     * action picks both the server operation and which form's spinner the handler toggles. Only
     * "signin" and "signup" match a form.
     */
    private void signAjaxRequest(String email, String password, final String action) {
        String url = getString(R.string.url_sign);

        AsyncHttpClient client = new AsyncHttpClient();
        client.setTimeout(httpTimeout);

        // Credentials go as POST form parameters, with the email sent under the key login.
        RequestParams params = new RequestParams();
        params.put("login", email);
        params.put("password", password);
        params.put("action", action);

        // onStart shows progress, onSuccess or onFailure hides it, and onFinish hides it again, so
        // the form comes back on every outcome.
        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if ("signup".equals(action)) showProgress(registerFormView, registerProgressView, true);
                if ("signin".equals(action)) showProgress(loginFormView, loginProgressView, true);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                if ("signup".equals(action)) showProgress(registerFormView, registerProgressView, false);
                if ("signin".equals(action)) showProgress(loginFormView, loginProgressView, false);

                try {
                    // The body is decoded as UTF-8 JSON. A null body, bad JSON or a missing key
                    // lands in the catch, which toasts the exception message.
                    String jsonStr = new String(responseBody, "UTF-8");
                    JSONObject jsonObject = new JSONObject(jsonStr);

                    // тело ответа содержит authKey, поэтому пишем в лог только статус
                    MyUtils.logDebug(TAG, "status: " + jsonObject.optString("status"));

                    // On "success" the email and the returned authKey are saved before
                    // HistorytabsActivity opens. On "error" the server's message is shown, and any
                    // other status gives a generic toast.
                    if ("success".equals(jsonObject.getString("status"))) {
                        myFunctions.saveStringPreference(getApplicationContext(), "login", email);
                        myFunctions.saveStringPreference(getApplicationContext(), "authKey", jsonObject.getString("authKey"));

                        MyUtils.openActivityIfNotCurrent(SignActivity.this, HistorytabsActivity.class,
                                getClass().getSimpleName(), false, false, false, true);

                    } else if ("error".equals(jsonObject.getString("status"))) {
                        myFunctions.showToast(getApplicationContext(), jsonObject.getString("message"));
                    } else {
                        myFunctions.showToast(getApplicationContext(), "error");
                    }

                } catch (Exception e) {
                    myFunctions.showToast(getApplicationContext(), "Signup parse error: " + e.getMessage());
                }
            }

            @Override
            public void onFinish() {
                if ("signup".equals(action)) showProgress(registerFormView, registerProgressView, false);
                if ("signin".equals(action)) showProgress(loginFormView, loginProgressView, false);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseString,
                                  Throwable throwable) {
                if ("signup".equals(action)) showProgress(registerFormView, registerProgressView, false);
                if ("signin".equals(action)) showProgress(loginFormView, loginProgressView, false);
                // The toast shows the Throwable's string form, including its class name.
                myFunctions.showToast(getApplicationContext(), "Connect Error: " + throwable);
            }
        });
    }

    private void setupSocialButtons() {
        // ids and providers are parallel arrays: the button at index i opens social auth with
        // providers[i], so imageButtonVK sends "vk". Both arrays must keep the same length and
        // order.
        int[] ids = {
                R.id.imageButtonG,
                R.id.imageButtonVK,
                R.id.imageButtonOK,
                R.id.imageButtonFB,
                R.id.imageButtonTW
        };
        String[] providers = {"google", "vk", "odnoklassniki", "facebook", "twitter"};

        for (int i = 0; i < ids.length; i++) {
            ImageButton button = signinView.findViewById(ids[i]);
            String provider = providers[i];
            // Each lambda captures its own provider value from this iteration.
            button.setOnClickListener(v -> openSocialAuthActivity(provider));
        }
    }

    private void openSocialAuthActivity(String provider) {
        Intent intent = new Intent(this, SocialAuthActivity.class);
        // With FLAG_ACTIVITY_NO_HISTORY, the social auth screen does not stay on the back stack
        // once the user leaves it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("provider", provider);
        startActivity(intent);
    }

    // Переворот к форме регистрации
    private void flipToSignup() {
        // The rotation pivots on the container's centre; for example, a container 1080 wide gives
        // a centerX of 540.
        final float centerX = container.getWidth() / 2f;
        final float centerY = container.getHeight() / 2f;
        // The first half turns the sign-in view from 0 to 90 degrees, and fill-after holds it
        // edge-on until the swap.
        final Rotate3dAnimation rotation = new Rotate3dAnimation(0, 90, centerX, centerY, true);
        rotation.setDuration(200);
        rotation.setFillAfter(true);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override
            public void onAnimationEnd(Animation a) {
                // At the edge-on moment the forms are swapped, and the second half turns the new
                // view from -90 to 0, so the turn looks continuous.
                container.removeAllViews();
                container.addView(signupView);

                // The back-to-sign-in button lives in the sign-up layout and is bound again on
                // every flip.
                View signinButton = signupView.findViewById(R.id.signin_button);
                if (signinButton != null) {
                    signinButton.setOnClickListener(v -> flipToSignin());
                } else {
                    MyUtils.logError(TAG, "SignActivity signin_button not found!", null);
                }

                Rotate3dAnimation r = new Rotate3dAnimation(-90, 0, centerX, centerY, false);
                r.setDuration(200);
                r.setFillAfter(true);
                signupView.startAnimation(r);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        signinView.startAnimation(rotation);
        // The flag changes as soon as the flip starts, not when it ends, so a back press during
        // the animation already goes to flipToSignin.
        isShowingSignin = false;
    }

    private void flipToSignin() {
        final float centerX = container.getWidth() / 2f;
        final float centerY = container.getHeight() / 2f;
        // Mirrors flipToSignup but turns the other way: the sign-up view goes to -90, then sign-in
        // comes in from 90.
        final Rotate3dAnimation rotation = new Rotate3dAnimation(0, -90, centerX, centerY, true);
        rotation.setDuration(200);
        rotation.setFillAfter(true);
        rotation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation a) {}
            @Override
            public void onAnimationEnd(Animation a) {
                container.removeAllViews();
                container.addView(signinView);

                View registerButton = signinView.findViewById(R.id.register_button);
                if (registerButton != null) {
                    registerButton.setOnClickListener(v -> flipToSignup());
                } else {
                    MyUtils.logError(TAG, "SignActivity register_button not found!", null);
                }

                Rotate3dAnimation r = new Rotate3dAnimation(90, 0, centerX, centerY, false);
                r.setDuration(200);
                r.setFillAfter(true);
                signinView.startAnimation(r);
            }
            @Override public void onAnimationRepeat(Animation a) {}
        });
        signupView.startAnimation(rotation);
        isShowingSignin = true;
    }

    /**
     * Устанавливает для view эффект нажатия: цветовой фильтр фона при нажатии.
     *
     * @param button - кнопка
     */
    public static void buttonEffect(View button) {
        // The filter is applied on press and cleared on release or cancel. Returning false leaves
        // the event to the view, so the click listener still fires.
        button.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On press, a fixed ARGB tint in SRC_ATOP mode colours only the pixels the
                    // background drawable draws. The view must have a background drawable.
                    v.getBackground().setColorFilter(0xE0f47521, PorterDuff.Mode.SRC_ATOP);
                    v.invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.getBackground().clearColorFilter();
                    v.invalidate();
                    break;
            }
            return false;
        });
    }


    @Override
    protected void onResume() {
        MyUtils.logDebug(TAG, "sign onResume");
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // Back on the sign-up form flips to sign-in instead of leaving; only back on the sign-in
        // form goes to the default handling.
        if (!isShowingSignin) {
            // Если сейчас форма регистрации, возвращаемся к авторизации
            flipToSignin();
        } else {
            // Иначе выходим из активити
            super.onBackPressed();
        }
    }

}
