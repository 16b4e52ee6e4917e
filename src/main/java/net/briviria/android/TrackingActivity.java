/*
 * Shows the tracking history of one parcel code: it renders the last cached server answer at once,
 * then asks the tracking service for a fresh one and redraws the list, header and footer from it.
 * onCreate reads the intent extras and the cache, trackingAjax fetches JSON and hands it to
 * trackingBuilder, and trackingBuilder fills eventsList, the clipboard text and the info blocks
 * before setting a new adapter. The menu and the footer dialog send changes through historyAjax,
 * which reads the code from the field trackCode and the name from newDescription at the moment it
 * is called. All the persistent state sits in the preferences file "net.briviria.android.pref":
 * the per-code cache key, login, authKey, securityKeyEncrypted, the display settings and the flag
 * modifiedHistoryTrigger.
 */
package net.briviria.android;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started with the string extras trackCode, trackName and fromTab; a missing extra becomes an
 * empty string, and fromTab decides whether menu item 3 archives, deletes or is absent.
 */
public class TrackingActivity extends AppCompatActivity {

    /**
     * Both keys are fetched once, when the class is loaded; apiKey is put into every tracking URL,
     * and secretKey is the key passed to EasyAES.decryptString together with securityKeyEncrypted.
     */
    public static final String apiKey = myFunctions.getApikey();
    public static final String secretKey = myFunctions.getSecretKey();
    /**
     * Sent as the application parameter of each tracking request.
     */
    public static final String apiAppName = "net.briviria.android.1.109";
    /**
     * Reloaded from preferences at the start of every trackingAjax call, so it holds whatever the
     * last call read, including null when the preference is missing.
     */
    public static String securityKeyEncrypted = "";

    /**
     * Applied to both AsyncHttpClient instances, the tracking GET and the history POST.
     */
    static final int httpTimeout = 60 * 1000;  // 60 * 1000 = one minute

    /**
     * Age limit in minutes for server data: a "cache" answer whose trackUpdateDiffMinutes is 60 or
     * more triggers one "update" request, for example 75 does and 30 does not.
     */
    static final int defaultTrackUpdateDiffMinutes = 60;
    private static final String TAG = "TrackingActivity";
    private static final int ZBAR_CAMERA_PERMISSION = 1;
    /**
     * Request code passed to requestPermissions when scanner() asks for the camera.
     */
    private static final int REQUEST_CAMERA_RESULT = 1;
    /**
     * Holds a display name such as "English" or "Original", not a language code; "Original" makes
     * trackingBuilder use the untranslated event fields and trackingAjax send lng=null.
     */
    public static String setting_events_language = "Original";

    private ListView lv;
    /**
     * Static and read by historyAjax only for the "description" action, so it must be set just
     * before that call.
     */
    public static String newDescription = null;
    /**
     * Both flags are reloaded from preferences at the start of every trackingBuilder call.
     */
    public static  boolean setting_back_sorting = false;
    public static  boolean setting_group_by_services = false;

    /**
     * Backing list of the SimpleAdapter; one map per event with the keys listed in the adapter's
     * from array, cleared and refilled on every successful build.
     */
    ArrayList<HashMap<String, String>> eventsList;
    ArrayList<HashMap<String, String>> historyList;

    List<HistorytabsActivity.Data> dataActive = new ArrayList<HistorytabsActivity.Data>();
    List<HistorytabsActivity.Data> dataArchive = new ArrayList<HistorytabsActivity.Data>();

    /**
     * Code shown by this screen; the footer add-dialog swaps it for another code around each
     * historyAjax call and puts it back right after.
     */
    public String trackCode;

    public String fromActivity;
    public String fromTab;
    /**
     * Dialog input kept in fields so that the delayed description task can still read it 1.5 s
     * after the click handler has returned.
     */
    public String addInputedTrackCode;
    public String addInputedTrackName;
    public String trackName = "";
    /**
     * Plain-text summary built by trackingBuilder and copied by menu item 2; it stays empty until
     * a build succeeds.
     */
    String detailsForClipboard = "";
    /**
     * Range text written by trackingBuilder only when it evaluates delivery statistics, so it
     * keeps its previous value when it does not.
     */
    String projectedPeriod = "";
    String trackCodeModified = "";
    String mergedTrackCodes = "";

    private View list_header;
    private View list_footer;

    // информационные блоки в ноге списка событий
    private View ib1;
    private View ib2;
    private View ib3;
    private View ib4;
    private View ib5;
    private View ib6;
    private View ib7;
    private View ib8;

    private String trackFirstOperationDateTime;

    /**
     * Its spinner is shown in onStart and hidden in onFinish of each tracking request.
     */
    private SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking);
        // Every value below comes from this intent; a screen opened without extras shows an empty
        // code.
        Intent intent = getIntent();

        // Проверяем, передан ли в Activity номер трек-кода
        trackCode = (intent.getStringExtra("trackCode") != null) ? intent.getStringExtra("trackCode") : "";
        // Проверяем, передано ли в Activity имя трека (описание)
        trackName = (intent.getStringExtra("trackName") != null) ? intent.getStringExtra("trackName") : "";

        // Only "active" and "archive" are acted on, in onCreateOptionsMenu and in menu item 3.
        fromTab = (intent.getStringExtra("fromTab") != null) ? intent.getStringExtra("fromTab") : "";

        historyList = new ArrayList<HashMap<String, String>>();

        // The list that trackingBuilder fills and that gets the header and footer views.
        lv = this.findViewById(R.id.list_tracking);

        eventsList = new ArrayList<HashMap<String, String>>();

        swipeLayout = findViewById(R.id.swiperefresh);
        // The spinner cycles through these three colours.
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.orange), getResources().getColor(R.color.green),
                getResources().getColor(R.color.skyblue));

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Обработаем вариант, когда описание для трека не передали с предыдущей активити
        Log.i("trackName: ", trackName);

        // An empty name or the no_description placeholder text shows the code as title; any other
        // name becomes the title with the code as subtitle.
        if (trackName != null && trackName.equals("") || trackName.equals(getResources().getText(R.string.no_description))) {
            getSupportActionBar().setTitle(trackCode);
        } else {
            toolbar.setTitle(trackName);
            toolbar.setSubtitle(trackCode);
            setSupportActionBar(toolbar);
        }

        // Обработка клика на строке Toolbar
        toolbar.findViewById(R.id.toolbar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the toolbar copies only the code, not the name.
                Toast.makeText(getApplicationContext(), trackCode + " " + getResources().getText(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
                setClipboardText(trackCode);
            }
        });

        // Обработка клика по стрелке Назад на Toolbar
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // читаем настройки и кеш трека
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        String login = settings.getString("login", null);
        String authKey = settings.getString("authKey", null);

        // Per-code key, for example code "RA123456789CN" reads "cache[RA123456789CN]";
        // trackingAjax writes the same key after each successful request.
        String cacheJsonStr = settings.getString("cache[" + trackCode + "]", null); // обращение к конкретному ключу!!!

        // Rendering the cached answer first fills the list before the network replies; a failure
        // here is only logged and leaves the list empty.
        if (cacheJsonStr != null) {
            try {
                trackingBuilder(cacheJsonStr);
            } catch (Exception e) {  // Если возникло исключение, просто не заполняем список из кеша
                Log.i("historyBuilder: ", e.getMessage());
            }
        }

        // автоматически получим данные от сервера, для получения самого свежего состояния
        trackingAjax(apiKey, apiAppName, trackCode, "cache", false);

        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is turned off here at once; onStart of the new request turns it on
                // again for the time the request runs.
                swipeLayout.setRefreshing(false);
                trackingAjax(apiKey, apiAppName, trackCode, "cache", false);
            }
        });

    }

    private void showToast(String str) {
        Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
    }

    /**
     * The parameter trackCode hides the field of the same name. type is "cache" or "update", and
     * autoupdate is sent as the text "true" or "false".
     */
    public void trackingAjax(String apiKey, String apiAppName, String trackCode, String type, boolean autoupdate ) {
        // Each call re-reads the language and the encrypted key from preferences, so a settings
        // change takes effect on the next request.
        Log.i(TAG, "trackingAjax, type: " + type);

        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        setting_events_language = settings.getString("setting_events_language", getDefaultValueByLocale());
        securityKeyEncrypted = settings.getString("securityKeyEncrypted", null);

        // установим значение в переменную в GET-параметр на сервере по паттерну
        String languageEvents;
        // Maps the display name to the lng parameter, for example "Deutsch" gives "de"; "Original"
        // sends the text "null", and a name not in the list falls back to "ru".
        if (setting_events_language.equals("Русский")){
            languageEvents = "ru";
        } else if (setting_events_language.equals("English")){
            languageEvents = "en";
        } else if (setting_events_language.equals("Українська")){
            languageEvents = "uk";
        } else if (setting_events_language.equals("Português")){
            languageEvents = "pt";
        } else if (setting_events_language.equals("Italiano")){
            languageEvents = "it";
        } else if (setting_events_language.equals("Español")){
            languageEvents = "es";
        } else if (setting_events_language.equals("Français")){
            languageEvents = "fr";
        } else if (setting_events_language.equals("Deutsch")){
            languageEvents = "de";
        } else if (setting_events_language.equals("Polski")){
            languageEvents = "pl";
        } else if (setting_events_language.equals("Nederlands")){
            languageEvents = "nl";
        } else if (setting_events_language.equals("Original")) {
            // В http-запросе этому языку соответствует "null"
            languageEvents = "null";
        } else {
            // Если не разобрали названия языка в приложении, то шлем русский.
            languageEvents = "ru";
        }

        // Составляем строку для запроса
        String restUrl = getResources().getText(R.string.url_tracking) + "?apiKey=" + apiKey + "&securityKey=" + EasyAES.decryptString(securityKeyEncrypted, secretKey) + "&application=" + apiAppName + "&code=" + trackCode + "&type=" + type + "&lng=" + languageEvents + "&auto=" + autoupdate;

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();

        // Устанавливаем свое значение таймаута
        client.setTimeout(httpTimeout);

        // AsyncHttpResponseHandler delivers its callbacks on the thread that started the request,
        // here the UI thread, so the handlers touch views directly.
        client.get(restUrl, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // onStart and onFinish bracket every request, so the spinner is visible exactly
                // while it runs.
                swipeLayout.setRefreshing(true);
            }

            public void onRetry() {
                showToast("Request was retried");
            }

            @Override
            public void onFinish() {
                swipeLayout.setRefreshing(false);
            }

            // Если JSON не получен, но произошел тайм-аут
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request is only logged; the list keeps whatever the cache had put
                // there.
                Log.e("trackingAjax error", String.valueOf(error));
                swipeLayout.setRefreshing(false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The response is decoded, decrypted if flagged, cached, rendered, and then
                // checked for age.
                String jsonStr = "";
                String status = "";
                try {
                    // Decoded as UTF-8; the UnsupportedEncodingException catch at the end covers
                    // this conversion.
                    jsonStr = new String(responseBody, "UTF-8");
                    Log.i("jsonStr: ", jsonStr);
                    try {
                        JSONObject jsonObj = new JSONObject(jsonStr);

                        // Обрабатываем данные
                        status = jsonObj.getString("status");
                        // Only an "ok" answer is cached; "error" answers and unknown statuses are
                        // shown to the user and leave the cache as it was.
                        if (status.equals("ok")) {
                            // Проверяем, зашифрован ли ответ, и расшифровываем его
                            try {
                                Boolean fullDataEncrypted = false;
                                // When "encrypted" is true, "data" holds ciphertext: the decrypted
                                // security key is used to decrypt it, and both jsonStr and jsonObj
                                // are replaced by the plain result. A missing "encrypted" key
                                // makes getBoolean throw, the catch below logs it, and the answer
                                // is used as received.
                                if (jsonObj.getBoolean("encrypted")) {
                                    String jsonStrEncrypted = jsonObj.getString("data");
                                    String decryptedSecretKey = EasyAES.decryptString(securityKeyEncrypted, secretKey);
                                    jsonStr = EasyAES.decryptString(jsonStrEncrypted, decryptedSecretKey);
                                    Log.i("jsonStr decrypted: ", jsonStr);
                                    jsonObj = new JSONObject(jsonStr);
                                }
                            } catch (Exception e) {
                                Log.i("jsonStr Exception", e.getMessage());
                            }

                            // Запишем в кеш в динамический ключ
                            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);  // MODE_APPEND
                            SharedPreferences.Editor editor = settings.edit();
                            // The plain, decrypted text is stored, which is what lets onCreate
                            // pass the cache straight to trackingBuilder.
                            editor.putString("cache[" + trackCode + "]", jsonStr);
                            editor.commit();

                            // The list is redrawn before the age check, so old data are shown
                            // while the "update" request runs.
                            trackingBuilder(jsonStr);

                            JSONObject data = jsonObj.getJSONObject("data");
                            int trackUpdateDiffMinutes = data.getInt("trackUpdateDiffMinutes");
                            // An "update" answer that is still old only stops the spinner and
                            // requests nothing more, so one "cache" call leads to at most one
                            // extra request.
                            if (trackUpdateDiffMinutes >= defaultTrackUpdateDiffMinutes) {
                                if (type.equals("cache")) {
                                    trackingAjax(apiKey, apiAppName, trackCode, "update", false);
                                } else if (type.equals("update")) {
                                    swipeLayout.setRefreshing(false);
                                }
                                // после повторного запроса, записываем в кеш, а в историю выставляем флаг
                                SharedPreferences settings_update = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);  // MODE_APPEND
                                SharedPreferences.Editor editor_update = settings_update.edit();
                                editor_update.putString("cache[" + trackCode + "]", jsonStr);
                                editor_update.putString("modifiedHistoryTrigger", "1");
                                editor_update.commit();
                            }

                        } else if (status.equals("error")) {
                            String statusMessage = jsonObj.getString("message");
                            Log.i("statusMessage: ", statusMessage);

                            // Если сервер требует обновить приложение, то показываем диалоговое окно
                            if (statusMessage.toLowerCase().contains("please update your app") || statusMessage.toLowerCase().contains("invalid api key") || statusMessage.toLowerCase().contains("non-existent api key")) {
                                need_update_app_alert_dialog();
                            } else {
                                Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            Toast.makeText(getApplicationContext(), "Unknown connect error", Toast.LENGTH_SHORT).show();
                        }
                    } catch (final JSONException e) {
                        // A body that is not valid JSON is only logged; the list is left as it
                        // was.
                        Log.i("JSONException", "json parsing error: " + e.getMessage());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });

    }


    // Разбираем JSON-строку и выставляем данные
    public void trackingBuilder(String jsonStr) {

        // читаем настройки отображения событий
        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
        // Display settings are read on every build, so sorting, grouping and language changes
        // apply the next time data are drawn.
        setting_back_sorting = settings.getBoolean("setting_back_sorting", false);
        setting_group_by_services = settings.getBoolean("setting_group_by_services", false);
        setting_events_language = settings.getString("setting_events_language", getDefaultValueByLocale());

        // Если строка с данными получена, то обрабатываем ее
        if (jsonStr != null) {
            try {
                JSONObject jsonObj = new JSONObject(jsonStr);

                // Получем поле статуса. Если ошибка, то показываем в диалоговом окне
                String status = jsonObj.getString("status");
                Log.i("status: ", status);

                if (status.equals("ok")) {

                    // All the fields below are required: getString and getInt throw JSONException
                    // on a missing key, which ends the whole build in the catch at the end and
                    // leaves the old list shown.
                    JSONObject data = jsonObj.getJSONObject("data");
                    int trackUpdateDiffMinutes = data.getInt("trackUpdateDiffMinutes");

                    String trackCreationDateTime = data.getString("trackCreationDateTime");
                    String trackUpdateDateTime = data.getString("trackUpdateDateTime");
                    String trackFirstOperationDateTime = data.getString("trackFirstOperationDateTime");
                    String trackDeliveredDateTime = data.getString("trackDeliveredDateTime");

                    String fromCountryCode = data.getString("fromCountryCode");
                    String fromCountry = data.getString("fromCountry");

                    String destinationCountryCode = data.getString("destinationCountryCode");
                    String destinationCountry = data.getString("destinationCountry");
                    String destinationPostalCode = data.getString("destinationPostalCode");
                    String destinationCity = data.getString("destinationCity");
                    String destinationAddress = data.getString("destinationAddress");
                    String recipientName = data.getString("destinationName");

                    String collectOnDeliveryPrice = data.getString("collectOnDeliveryPrice");
                    String declaredValue = data.getString("declaredValue");
                    // Each is compared with 1 further down to pick the awaiting or delivered
                    // header banner.
                    int deliveredStatus = data.getInt("deliveredStatus");
                    int awaitingStatus = data.getInt("awaitingStatus");

                    String trackCodeModified = data.getString("trackCodeModified");
                    String mergedTrackCodes = data.getString("mergedTrackCodes");
                    int weight = data.getInt("itemWeight");

                    String deliveredStat_type = null;
                    Integer deliveredStat_averageDeliveryDays;
                    Integer deliveredStat_maxDeliveryDays;

                    // Если это посылка или отправленное письмо, то пробуем получить статистику срока доставки
                    if (!jsonObj.isNull("deliveredStat")) {
                        JSONObject deliveredStat = jsonObj.getJSONObject("deliveredStat");
                        if (deliveredStat != null && !deliveredStat.isNull("type")) {
                            deliveredStat_type = deliveredStat.getString("type");

                            // Both maps are keyed by the Russian type names the server sends, with
                            // English and Ukrainian texts as values.
                            Map<String, String> deliveredStat_types_en = new HashMap<String, String>();
                            Map<String, String> deliveredStat_types_uk = new HashMap<String, String>();
                            deliveredStat_types_en.put("Регистрируемое почтовое отправление", "Registered mail");
                            deliveredStat_types_en.put("Hерегистрируемое отправление", "Not registered mail");
                            deliveredStat_types_en.put("Письмо с объявленной ценностью", "Letter with declared value");
                            deliveredStat_types_en.put("Международная посылка", "International parcel");
                            deliveredStat_types_en.put("Экспресс-отправление EMS", "Express Shipping EMS");
                            deliveredStat_types_en.put("Нерегистрируемое и неотслеживаемое", "Unregistered and untrackable");

                            deliveredStat_types_en.put("E-Packet", "E-Packet");

                            deliveredStat_types_uk.put("Регистрируемое почтовое отправление", "Реєстроване поштове відправлення");
                            deliveredStat_types_uk.put("Hерегистрируемое отправление", "Hерегістріруемое відправлення");
                            deliveredStat_types_uk.put("Письмо с объявленной ценностью", "Лист з оголошеною цінністю");
                            deliveredStat_types_uk.put("Международная посылка", "Міжнародна посилка");
                            deliveredStat_types_uk.put("Экспресс-отправление EMS", "Експрес-відправлення EMS");
                            deliveredStat_types_uk.put("Нерегистрируемое и неотслеживаемое", "Незареєстровані і неотслежіваемих");

                            deliveredStat_types_uk.put("E-Packet", "E-Packet");

                            // getDisplayName returns the locale name in the device's default
                            // language, for example "English (United States)", which is why each
                            // check tests for both capitalised and lowercase names.
                            String currentLang = getResources().getConfiguration().locale.getDisplayName();
                            Log.i("locale", "locale: " + currentLang);

                            // Choose EN
                            if (currentLang.contains("English") || currentLang.contains("english")) {
                                // The _en map is used for English and for every language other
                                // than Ukrainian and Russian. A type missing from the map becomes
                                // null and hides info block 4.
                                deliveredStat_type = deliveredStat_types_en.get(deliveredStat_type);
                            } else if (currentLang.contains("Українська") || currentLang.contains("українська")) {      // Choose UK
                                // As with English, a type not in the map becomes null and hides
                                // info block 4.
                                deliveredStat_type = deliveredStat_types_uk.get(deliveredStat_type);
                            } else if (currentLang.contains("Русский") || currentLang.contains("русский")) {      // Choose RU
                                // название оставляем как есть
                            } else {
                                deliveredStat_type = deliveredStat_types_en.get(deliveredStat_type);
                            }

                            // Average and maximum days are added to the first operation time; with
                            // 20 and 30 the text is the date 20 days later, " - ", then the date
                            // 30 days later, each in dd.MM.yyyy.
                            deliveredStat_averageDeliveryDays = deliveredStat.getInt("averageDeliveryDays");
                            deliveredStat_maxDeliveryDays = deliveredStat.getInt("maxDeliveryDays");
                            projectedPeriod = projectedDate(trackFirstOperationDateTime, deliveredStat_averageDeliveryDays, "dd.MM.yyyy HH:mm:ss") + " - " + projectedDate(trackFirstOperationDateTime, deliveredStat_maxDeliveryDays, "dd.MM.yyyy HH:mm:ss");
                        }
                    } else {
                        // Если статистики доставки нет, используем сроки по умолчанию
                        deliveredStat_averageDeliveryDays = 25;
                        deliveredStat_maxDeliveryDays = 35;
                        projectedPeriod = projectedDate(trackFirstOperationDateTime, deliveredStat_averageDeliveryDays, "dd.MM.yyyy HH:mm:ss") + " - " + projectedDate(trackFirstOperationDateTime, deliveredStat_maxDeliveryDays, "dd.MM.yyyy HH:mm:ss");
                    }

                    // Kept as strings, because they are only joined into texts.
                    String daysInTransit = data.getString("daysInTransit");
                    String daysTracking = data.getString("daysTracking");

                    // The clipboard text is rebuilt from scratch on every build.
                    detailsForClipboard = getResources().getText(R.string.information_about_tracking_number) + ": " + trackCode + "\n";
                    detailsForClipboard += "-------------------------\n\n";

                    JSONArray events = data.getJSONArray("events");
                    JSONArray groupedEvents = data.getJSONArray("groupedEvents");

                    // Grouped mode replaces events by concatenating all groups in order, for
                    // example groups [[a,b],[c]] become [a,b,c]; the flat "events" array is then
                    // ignored.
                    if (setting_group_by_services) {
                        events = new JSONArray();

                        for (int i = 0; i < groupedEvents.length(); i++) {
                            JSONArray eventGroup = groupedEvents.getJSONArray(i);

                            for (int j = 0; j < eventGroup.length(); j++) {
                                events.put(eventGroup.get(j));
                            }
                        }
                    }

                    // Reversal runs after the grouping step, so in grouped mode it reverses the
                    // concatenated list, for example [a,b,c] becomes [c,b,a].
                    if (setting_back_sorting) {
                        // обратная сортировка
                        JSONArray eventsBackSorting = new JSONArray();

                        for (int i = events.length()-1; i >= 0; i--){
                            eventsBackSorting.put(events.get(i));
                        }
                        events = eventsBackSorting;
                    }

                    String operationPlacePostalCode;
                    String operationPlaceName;
                    String operationType;
                    String operationAttribute;

                    // Add events to ListView
                    eventsList.clear();
                    String eventsSummary = "";
                    for (int i = 0; i < events.length(); i++) {
                        JSONObject event = events.getJSONObject(i);

                        String operationDateTime = event.getString("operationDateTime");
                        String eventDateTime = event.getString("eventDateTime");

                        // Any setting other than "Original" reads the translated fields, even a
                        // language name the request mapping did not recognise.
                        if (!setting_events_language.equals("Original")) {
                            operationAttribute = event.getString("operationAttributeTranslated");
                            operationType = event.getString("operationTypeTranslated");
                            operationPlaceName = event.getString("operationPlaceNameTranslated");
                        } else {
                            operationAttribute = event.getString("operationAttributeOriginal");
                            operationType = event.getString("operationTypeOriginal");
                            operationPlaceName = event.getString("operationPlaceNameOriginal");
                        }

                        // служебное сообщение сервера заменяем на локализованный текст
                        if (operationAttribute.equals("Трек-код внесен в базу tracker.example для автоматического мониторинга.")) {
                            operationAttribute = (String) getResources().getText(R.string.no_result_found);
                        }

                        // Each event adds its date line, then only its non-empty attribute, type
                        // and place lines, then a blank line.
                        detailsForClipboard += operationDateTime+"\n";

                        if (!operationAttribute.equals("")) {
                            detailsForClipboard += operationAttribute+"\n";
                        }

                        if (!operationType.equals("")) {
                            detailsForClipboard += operationType+"\n";
                        }

                        if (!operationPlaceName.equals("")) {
                            detailsForClipboard += operationPlaceName+"\n";
                        }

                        detailsForClipboard += "\n";


                        operationPlacePostalCode = event.getString("operationPlacePostalCode");
                        // Иногда сервис от сервера приходит "null"
                        String serviceName = !event.getString("serviceName").equals("null") ? event.getString("serviceName") : "-";
                        // Only the display text is shortened; the events themselves are unchanged.
                        serviceName = serviceName.replace("AliExpress Standard Shipping", "AliExpress");
                        String source = event.getString("source");
                        // A weight of 0 or less gives an empty cell; 350 gives "350" followed by
                        // the short_gram text.
                        String itemWeight = event.getInt("itemWeight") > 0 ? event.getString("itemWeight") + getResources().getText(R.string.short_gram) : "";

                        eventsSummary = eventsSummary + " " + operationDateTime + ": " + operationAttribute + "\n\n";

                        // Creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        // Adding each child node to HashMap key => value
                        map.put("operationDateTime", operationDateTime);
                        map.put("eventDateTime", eventDateTime);
                        map.put("operationAttribute", operationAttribute);
                        map.put("operationType", operationType);
                        map.put("operationPlaceName", operationPlaceName);
                        map.put("operationPlacePostalCode", operationPlacePostalCode);
                        // Trimmed, so an empty postal code leaves just the place name without a
                        // leading space.
                        map.put("operationPlace", (operationPlacePostalCode + " " + operationPlaceName).trim());
                        map.put("serviceName", serviceName);
                        map.put("itemWeight", itemWeight);
                        map.put("source", source);

                        // Adding HashList to ArrayList
                        eventsList.add(map);
                    }

                    // The summary footer adds transit and tracking days, the recipient only when
                    // known, and a permanent tracking link built from trackCode.
                    detailsForClipboard += "-------------------------\n";
                    detailsForClipboard += getResources().getText(R.string.in_transit)+": "+daysInTransit+" "+getResources().getText(R.string.days)+"\n";
                    detailsForClipboard += getResources().getText(R.string.is_tracking)+": "+daysTracking+" "+getResources().getText(R.string.days)+"\n";
                    if (!recipientName.equals("")) detailsForClipboard += getResources().getText(R.string.recipient)+": "+recipientName+"\n";
                    detailsForClipboard += getResources().getText(R.string.permanent_link_for_tracking)+": https://briviria.net/?code=" +trackCode+"\n\n";


                    // при каждом получении данных, перерисуем шапку списка событий
                    View list_header = getLayoutInflater().inflate(R.layout.list_header, null);
                    View list_footer = getLayoutInflater().inflate(R.layout.list_footer, null);

                    // A view tagged "header" or "footer" inside the list is removed before the new
                    // one is added, so repeated builds replace the header and footer instead of
                    // stacking them.
                    View headerWithTag = lv.findViewWithTag("header");
                    if (headerWithTag != null) {
                        lv.removeHeaderView(headerWithTag);
                    }

                    View footerWithTag = lv.findViewWithTag("footer");
                    if (footerWithTag != null) {
                        lv.removeFooterView(footerWithTag);
                    }

                    // The new header or footer is added only when no header or footer view is left
                    // on the list.
                    if (lv.getHeaderViewsCount() == 0) {
                        lv.addHeaderView(list_header);
                    }

                    if (lv.getFooterViewsCount() == 0) {
                        lv.addFooterView(list_footer);
                    }

                    TextView header_in_transit_days_count = list_header.findViewById(R.id.list_header_in_transit_days_count);
                    TextView header_tracking_days_count = list_header.findViewById(R.id.list_header_tracking_days_count);

                    header_in_transit_days_count.setText(daysInTransit + " " + getResources().getText(R.string.days));
                    header_tracking_days_count.setText(daysTracking + " " + getResources().getText(R.string.days));

                    // готовим информационные блоки на форме
                    ib1 = list_footer.findViewById(R.id.list_footer_info_block_1);
                    ib2 = list_footer.findViewById(R.id.list_footer_info_block_2);
                    ib3 = list_footer.findViewById(R.id.list_footer_info_block_3);
                    ib4 = list_footer.findViewById(R.id.list_footer_info_block_4);
                    ib5 = list_footer.findViewById(R.id.list_footer_info_block_5);
                    ib6 = list_footer.findViewById(R.id.list_footer_info_block_6);
                    ib7 = list_footer.findViewById(R.id.list_footer_info_block_7);
                    ib8 = list_footer.findViewById(R.id.list_footer_info_block_8);

                    // очищаем информационные блоки
                    ib1.setVisibility(View.GONE);
                    ib2.setVisibility(View.GONE);
                    ib3.setVisibility(View.GONE);
                    ib4.setVisibility(View.GONE);
                    ib5.setVisibility(View.GONE);
                    ib6.setVisibility(View.GONE);
                    ib7.setVisibility(View.GONE);
                    ib8.setVisibility(View.GONE);

                    TextView ib_1_1 = list_footer.findViewById(R.id.ib_1_1);
                    TextView ib_1_2 = list_footer.findViewById(R.id.ib_1_2);
                    ib_1_1.setText(trackCreationDateTime);
                    ib_1_2.setText(trackUpdateDateTime);
                    ib1.setVisibility(View.VISIBLE);

                    // Составляем маршрут следования и текст по нему показываем, если его нет, то скрываем блок
                    List<String> routeList = new ArrayList();
                    if (!fromCountry.equals("") || !fromCountryCode.equals("")) {
                        routeList.add(!fromCountry.equals("") ? fromCountry : fromCountryCode);
                    }
                    if (!destinationCountry.equals("") || !destinationCountryCode.equals("")) {
                        routeList.add(!destinationCountry.equals("") ? destinationCountry : destinationCountryCode);
                    }
                    if (!destinationCity.equals("")) {
                        routeList.add(destinationCity);
                    }
                    if (!destinationPostalCode.equals("")) {
                        routeList.add(destinationPostalCode);
                    }
                    if (!destinationAddress.equals("")) {
                        routeList.add(destinationAddress);
                    }

                    String route = TextUtils.join(" > ", routeList);

                    // With no route part at all the joined text is empty and block 2 stays hidden.
                    if (!route.equals("")) {
                        TextView ib_2_1 = list_footer.findViewById(R.id.ib_2_1);
                        ib_2_1.setText(route);
                        ib2.setVisibility(View.VISIBLE);
                    }

                    if (!recipientName.equals("")) {
                        TextView ib_3_1 = list_footer.findViewById(R.id.ib_3_1);
                        ib_3_1.setText(recipientName);
                        ib3.setVisibility(View.VISIBLE);
                    }

                    // если тип отправления не определен, то поле не отобразится
                    if (deliveredStat_type != null) {
                        TextView ib_4_1 = list_footer.findViewById(R.id.ib_4_1);
                        ib_4_1.setText(deliveredStat_type);
                        ib4.setVisibility(View.VISIBLE);
                    }

                    if (weight > 0) {
                        TextView ib_5_1 = list_footer.findViewById(R.id.ib_5_1);
                        ib_5_1.setText(getResources().getString(R.string.weight) + ": " + weight + " " + getResources().getString(R.string.long_gram));
                        ib5.setVisibility(View.VISIBLE);
                    }

                    // The range text is shown whenever it is non-empty, including a value kept
                    // from an earlier build.
                    if (!projectedPeriod.equals("")) {
                        TextView ib_6_1 = list_footer.findViewById(R.id.ib_6_1);
                        ib_6_1.setText(projectedPeriod);
                        ib6.setVisibility(View.VISIBLE);
                    }

                    // это наш раздел с Добавленным ранее трек-кодом
                    if (trackCodeModified.equals("")) {

                        ib7.setVisibility(View.GONE);

                    } else {

                        TextView ib_7_1 = list_footer.findViewById(R.id.ib_7_1);
                        ib_7_1.setText(trackCodeModified);
                        ib7.setVisibility(View.VISIBLE);

                        ib_7_1.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // historyAjax sends the code in trackCode; the screen's own
                                    // code is put back after each call.
                                    final String currentCode = trackCode;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(TrackingActivity.this);
                                    LayoutInflater inflater = getLayoutInflater();

                                    final View dialogView = inflater.inflate(R.layout.dialog_add_track_code, null);
                                    final View titleView = inflater.inflate(R.layout.dialog_add_track_code_title, null);

                                    EditText editTextAdd = dialogView.findViewById(R.id.addTrackCode);
                                    // The modified code is prefilled and the cursor set after its
                                    // last character.
                                    editTextAdd.setText(trackCodeModified);
                                    int e_pos = editTextAdd.getText().length();
                                    editTextAdd.setSelection(e_pos, e_pos);

                                    builder.setView(dialogView);
                                    builder.setCustomTitle(titleView);

                                    ImageView imageViewBarcodeScan = titleView.findViewById(R.id.imageViewBarcodeScan);
                                    // Tapping the scan icon spins it once around the X axis in 400
                                    // ms, vibrates for 20 ms at the start, and calls scanner()
                                    // when the spin ends.
                                    imageViewBarcodeScan.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(final View view) {
                                            try {
                                                // UI feedback on user interaction
                                                view.animate().rotationX(360).setDuration(400)
                                                        .setInterpolator(new LinearInterpolator())
                                                        .setListener(new AnimatorListenerAdapter() {
                                                            @Override
                                                            public void onAnimationStart(Animator animation) {
                                                                // vibrate
                                                                Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                                                //noinspection ConstantConditions
                                                                vibrator.vibrate(20);
                                                            }

                                                            @Override
                                                            public void onAnimationEnd(Animator animation) {
                                                                // Resetting the rotation to 0 lets the next tap spin
                                                                // the icon again from the start.
                                                                view.setRotationX(0);
                                                                scanner();
                                                            }
                                                        });
                                            } catch (Exception e) {
                                                showToast("Vibrate error " + e.getMessage());
                                            }
                                        }
                                    });

                                    builder.setPositiveButton(getResources().getText(R.string.action_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    EditText addTrackCode = dialogView.findViewById(R.id.addTrackCode);
                                                    // Удаляем все пробельные символы
                                                    addInputedTrackCode = addTrackCode.getText().toString().replaceAll("\\s+", "");

                                                    EditText addTrackName = dialogView.findViewById(R.id.addTrackName);
                                                    addInputedTrackName = addTrackName.getText().toString();

                                                    Log.i("add_track_code_dialog", addInputedTrackCode);
                                                    Log.i("add_track_code_dialog", addInputedTrackName);
                                                    // An empty code sends nothing and only marks the
                                                    // field with an error.
                                                    if (!TextUtils.isEmpty(addInputedTrackCode)) {
                                                        // получаем данные авторизации
                                                        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                                        String login = settings.getString("login", null);
                                                        String authKey = settings.getString("authKey", null);

                                                        // historyAjax reads trackCode when called, so the
                                                        // new code is put in the field just for this call
                                                        // and the screen's own code restored right after.
                                                        trackCode = addInputedTrackCode;
                                                        // historyAjax reads the fields trackCode and
                                                        // newDescription when it is called. That is why the
                                                        // delayed task below sets both again before sending.
                                                        historyAjax(login, authKey, "send");
                                                        trackCode = currentCode;

                                                        // Если в диалоговом окне указано описание для трек-кода, тогда  с задержкой 1,5с
                                                        // отправляем, иначе пропускаем этот пункт
                                                        if (!TextUtils.isEmpty(addInputedTrackName)) {

                                                            // The description is sent 1.5 s after the "send"
                                                            // request; the task sets trackCode and
                                                            // newDescription again because the fields may have
                                                            // changed in between.
                                                            final Handler handler = new Handler();
                                                            handler.postDelayed(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Log.i("SEND DESCRIPTIONS", addInputedTrackCode);
                                                                    trackCode = addInputedTrackCode;
                                                                    newDescription = addInputedTrackName;
                                                                    historyAjax(login, authKey, "description");
                                                                    trackCode = currentCode;
                                                                }
                                                            }, 1500);
                                                        }

                                                        SharedPreferences settings_update = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);  // MODE_APPEND
                                                        SharedPreferences.Editor editor_update = settings_update.edit();
                                                        // The flag is set when the click is handled, without
                                                        // waiting for the server's answer.
                                                        editor_update.putString("modifiedHistoryTrigger", "1");
                                                        editor_update.commit();

                                                        showToast(addInputedTrackCode + " " + ((String) getResources().getText(R.string.added)).toLowerCase());
                                                    } else {
                                                        // The dialog is automatically dismissed when a dialog button is clicked.
                                                        addTrackCode.setError(getString(R.string.error_field_required));
                                                    }
                                                }
                                            })
                                            .setNegativeButton(getResources().getText(R.string.action_cancel),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                        }
                                                    }).show();
                                } catch (Exception e) {
                                    Log.i("add dialog Exception: ", e.getMessage());
                                }
                            }
                        });
                    }

                    // Если трек-код объединен с другими, показываем их список
                    Integer posTrackCode = mergedTrackCodes.indexOf(",");
                    if (posTrackCode > 0) {
                        TextView ib_8_1 = list_footer.findViewById(R.id.ib_8_1);
                        ib_8_1.setText(mergedTrackCodes.replace(",", ", "));
                        ib8.setVisibility(View.VISIBLE);
                    } else {
                        TextView ib_8_1 = list_footer.findViewById(R.id.ib_8_1);
                        ib_8_1.setText("");
                        ib8.setVisibility(View.GONE);
                    }


                    // The awaiting banner takes precedence: the delivered banner is considered
                    // only when awaitingStatus is not 1.
                    if (awaitingStatus == 1) {
                        View tracking_header_is_awaiting = list_header.findViewById(R.id.tracking_header_is_awaiting);

                        // The banner slides up 100 px into place over 700 ms, and setFillAfter
                        // keeps it at its final position.
                        TranslateAnimation animate = new TranslateAnimation(0, 0, 100, 0);  //fromXDelta, toXDelta, fromYDelta, toYDelta
                        animate.setFillAfter(true);
                        animate.setDuration(700);

                        tracking_header_is_awaiting.setVisibility(View.VISIBLE);
                        tracking_header_is_awaiting.setEnabled(true);
                        tracking_header_is_awaiting.startAnimation(animate);

                    } else {

                        // блок показываем если уже есть информация о доставке
                        View tracking_header_is_delivered = list_header.findViewById(R.id.tracking_header_is_delivered);

                        if (deliveredStatus == 1) {
                            TranslateAnimation animate_tracking_header_is_delivered = new TranslateAnimation(0, 0, 100, 0);  //fromXDelta, toXDelta, fromYDelta, toYDelta
                            animate_tracking_header_is_delivered.setFillAfter(true);
                            animate_tracking_header_is_delivered.setDuration(700);

                            tracking_header_is_delivered.setVisibility(View.VISIBLE);
                            tracking_header_is_delivered.setEnabled(true);
                            tracking_header_is_delivered.startAnimation(animate_tracking_header_is_delivered);
                        }

                    }

                    // Keys used in Hashmap
                    String[] from = {"operationDateTime", "eventDateTime", "operationAttribute", "operationPlace", "serviceName", "itemWeight", "operationDateTime"};

                    // Ids of views in listview_layout
                    int[] to = {R.id.listOperationDateTime, R.id.listEventDateTime, R.id.listOperationAttribute, R.id.listOperationPlace, R.id.listServiceName, R.id.listItemWeight, R.id.listDaysInTransit};

                    // Instantiating an adapter to store each items
                    // R.layout.list_item_events defines the layout of each item
                    SimpleAdapter adapter = new SimpleAdapter(this, eventsList, R.layout.list_item_events, from, to) {
                        @Override
                        public View getView(int position, View convertView, ViewGroup parent) {
                            // Runs for every visible row and rewrites the day cell, its colours
                            // and the status dots from the texts just bound by SimpleAdapter.
                            View view = super.getView(position, convertView, parent);
                            TextView daysInTransit = view.findViewById(R.id.listDaysInTransit);
                            LinearLayout listMarker = view.findViewById(R.id.listMarker);

                            // цвет маркера зависит от числа дней в пути на дату события
                            long days = myFunctions.betweenDate(trackFirstOperationDateTime, daysInTransit.getText().toString(), true) + 1;

                            // The checks run in order and later ones override earlier ones: below
                            // 16 gives colour 1, 16 to 30 colour 2, 31 to 54 colour 3, 55 or more
                            // colour 4; for example 40 days gets colour 3.
                            if (days < 16) {
                                daysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit1));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit1));
                            }
                            if (days >= 16) {
                                daysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit2));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit2));
                            }
                            if (days >= 31) {
                                daysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit3));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit3));
                            }
                            if (days >= 55) {
                                daysInTransit.setBackgroundColor(getResources().getColor(R.color.daysInTransit4));
                                listMarker.setBackgroundColor(getResources().getColor(R.color.daysInTransit4));
                            }
                            // Overwrites the bound date with the count and the day text, so the
                            // cell no longer holds a date after this line.
                            daysInTransit.setText(String.valueOf(days) + " " + getResources().getText(R.string.day));

                            Calendar c = Calendar.getInstance();

                            // The current time uses the same pattern as the event strings, so
                            // myFunctions can compare them.
                            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                            String currentDateTimeString = df.format(c.getTime());

                            TextView listEventDateTime = view.findViewById(R.id.listEventDateTime);
                            TextView listOperationDateTime = view.findViewById(R.id.listOperationDateTime);

                            // 1. долгое отсутствие событий (> 3 часов)
                            long diffEventHours = myFunctions.betweenHours(listEventDateTime.getText().toString(), currentDateTimeString, true);
                            // 2. в прошлом (> 0 дней после текущей даты)
                            long diffOperationDays = myFunctions.betweenDate(currentDateTimeString, listOperationDateTime.getText().toString(), false);

                            ImageView td_green_point = view.findViewById(R.id.td_green_point);
                            ImageView td_blue_point = view.findViewById(R.id.td_blue_point);

                            Log.i("diff diffEventHours", listEventDateTime.getText().toString() + " " + String.valueOf(diffEventHours));
                            Log.i("diff diffOperationDays", listOperationDateTime.getText().toString() + " " + String.valueOf(diffOperationDays));

                            // 1. Если дата операции сейчас () - обычный зеленый маркер
                            // 2. Если дата операции в будущем, если событием не наступило менее 3 часов, то голубой маркер
                            // иначе - серый маркер
                            if (diffOperationDays <= 0) {
                                td_green_point.setVisibility(ImageView.VISIBLE);
                                td_blue_point.setVisibility(ImageView.GONE);

                            } else {

                                td_green_point.setVisibility(ImageView.GONE);

                                // условие2
                                if (diffEventHours < 3) {
                                    td_blue_point.setVisibility(ImageView.VISIBLE);
                                } else {
                                    td_blue_point.setVisibility(ImageView.GONE);
                                }
                            }
                            return view;
                        }
                    };

                    // Updating listview
                    // чистим и заново выставляем данные
                    lv.setAdapter(null);
                    lv.setAdapter(adapter);

                } else if (status.equals("error")) {
                    String statusMessage = jsonObj.getString("message");

                    Log.i("statusMessage: ", statusMessage);
                    // Если сервер требует обновить приложение, то показываем диалоговое окно
                    if (statusMessage.toLowerCase().contains("please update your app") || statusMessage.toLowerCase().contains("invalid api key") || statusMessage.toLowerCase().contains("non-existent api key")) {
                        need_update_app_alert_dialog();
                    } else {
                        Toast.makeText(getApplicationContext(), statusMessage, Toast.LENGTH_SHORT).show();
                    }

                } else {

                    Toast.makeText(getApplicationContext(), "Unknown connect error", Toast.LENGTH_SHORT).show();

                }

            } catch (JSONException e) {
                // A missing or mistyped field ends up here, after part of the views and texts
                // above may already have been changed.
                Log.i("JSONExcept trkngBuilder", "Json parsing error: " + e.getMessage());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });

            }
        }
    }


    /**
     * Parses firstOperationDateTime with dateFormat, adds period days and returns only the first
     * 10 characters of the formatted result, which with "dd.MM.yyyy HH:mm:ss" is the date part
     * "dd.MM.yyyy".
     */
    public String projectedDate(String firstOperationDateTime, Integer period, String dateFormat) {

        String date_show = "";
        try {
            SimpleDateFormat dtf = new SimpleDateFormat(dateFormat);

            // Set period to first operation date time
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(dtf.parse(firstOperationDateTime));
            // Adding to DAY_OF_MONTH rolls over into later months and years, so 20 days from the
            // 25th lands in the next month.
            calendar.add(Calendar.DAY_OF_MONTH, period);

            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);
            date_show = dateFormatter.format(calendar.getTime());
            // substring throws when the formatted text is shorter than 10 characters, and that
            // case also ends in the catch.
            date_show = date_show.substring(0, 10);

        } catch (Exception e) {
            System.out.println("exception " + e);
            // A parse failure, a null period or any other exception gives an empty string instead
            // of a date.
            date_show = "";
        }

        return date_show;


    }


    /**
     * Picks the events language from the device country code; the returned names are the ones
     * trackingAjax maps to lng codes, and an unlisted country such as "DE" gets "Original".
     */
    public String getDefaultValueByLocale() {

        String defaultTitleEvents = "Original";

        try {
            // получим двухбуквенный код Country на основании локали устройства пользователя
            Locale loc = getResources().getConfiguration().locale;
            String isoCountry = loc.getCountry().toUpperCase();
            Log.i("lng locale", "locale Country ISO : " + isoCountry);

            // установим значение по умолчнию в адаптер по паттерну
            if (isoCountry.equals("RU") || isoCountry.equals("BY") || isoCountry.equals("MD") || isoCountry.equals("KZ") || isoCountry.equals("KG")) {
                defaultTitleEvents = "Русский";
            } else if (isoCountry.equals("UA")) {
                defaultTitleEvents = "Українська";
            } else if (isoCountry.equals("IT")) {
                defaultTitleEvents = "Italiano";
            } else if (isoCountry.equals("EN") || isoCountry.equals("US") || isoCountry.equals("AU") || isoCountry.equals("GB") || isoCountry.equals("CA") || isoCountry.equals("NZ") || isoCountry.equals("SG") || isoCountry.equals("IN") || isoCountry.equals("IE") || isoCountry.equals("ZA")) {
                defaultTitleEvents = "English";
            }

        } catch (Exception e) {
            System.out.println("exception " + e);
        }

        return defaultTitleEvents;
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Items use ids 1 to 5, which onOptionsItemSelected switches on; item 3 exists only when
        // fromTab is "active" or "archive".
        menu.add(0, 1, 1, menuIconWithText(getResources().getDrawable(R.drawable.content_copy), getResources().getString(R.string.action_copy_track_code)));
        menu.add(0, 2, 2, menuIconWithText(getResources().getDrawable(R.drawable.content_copy), getResources().getString(R.string.action_copy_details)));
        if (fromTab.equals("active")) {
            menu.add(0, 3, 3, menuIconWithText(getResources().getDrawable(R.drawable.archive), getResources().getString(R.string.action_move_to_archive)));
        } else if (fromTab.equals("archive")) {
            menu.add(0, 3, 3, menuIconWithText(getResources().getDrawable(R.drawable.delete), getResources().getString(R.string.action_delete)));
        }

        menu.add(0, 4, 4, menuIconWithText(getResources().getDrawable(R.drawable.pen_edit), getResources().getString(R.string.action_edit_description)));

        menu.add(0, 5, 5, menuIconWithText(getResources().getDrawable(R.drawable.generate_bar_code), getResources().getString(R.string.generate_bar_code)));

        return true;
    }

    /**
     * Builds a menu title with an icon: the first of the four leading spaces is replaced by the
     * ImageSpan, and the remaining three separate the icon from the text.
     */
    private CharSequence menuIconWithText(Drawable r, String title) {
        // ImageSpan draws the drawable within its bounds, so the bounds are set to the intrinsic
        // size before the span is created.
        r.setBounds(0, 0, r.getIntrinsicWidth(), r.getIntrinsicHeight());
        SpannableString sb = new SpannableString("    " + title);
        ImageSpan imageSpan = new ImageSpan(r, ImageSpan.ALIGN_BOTTOM);
        sb.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return sb;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        TextView tv = findViewById(R.id.textView);

        // обработка выбора пункта меню
        switch (item.getItemId()) {

            // Copies the code and remembers it under lastClipboardTrackCode in preferences.
            case 1:
                Toast.makeText(getApplicationContext(), trackCode + " " + getResources().getText(R.string.copied_to_clipboard), Toast.LENGTH_LONG).show();
                setClipboardText(trackCode);
                // Запишем в кеш в динамический ключ
                SharedPreferences settings_clipboard = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);  // MODE_APPEND
                SharedPreferences.Editor editor_clipboard = settings_clipboard.edit();
                editor_clipboard.putString("lastClipboardTrackCode", trackCode);
                editor_clipboard.commit();

                return true;
            // Copies the summary from the last successful build, an empty string if none has
            // succeeded yet.
            case 2:
                Toast.makeText(getApplicationContext(), getResources().getText(R.string.details_copied_to_clipboard), Toast.LENGTH_LONG).show();
                setClipboardText(detailsForClipboard);
                return true;
            // Sends "remove" for this code, sets modifiedHistoryTrigger, shows a toast worded for
            // the tab and closes the screen without waiting for the server.
            case 3:
                SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                // The remove request uses the field trackCode, and the screen finishes right after
                // sending it.
                historyAjax(settings.getString("login", null), settings.getString("authKey", null), "remove");
                // устанавливаем флаг, что при возврате нужно получить данные заново
                SharedPreferences settings_update = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);  // MODE_APPEND
                SharedPreferences.Editor editor_update = settings_update.edit();
                editor_update.putString("modifiedHistoryTrigger", "1");
                editor_update.commit();

                // Item 3 only exists for these two tab values, so one of the two toasts is always
                // shown here.
                if (fromTab.equals("active")) {
                    showToast(trackCode + " " + getResources().getText(R.string.removed_to_archive));
                } else if (fromTab.equals("archive")) {
                    showToast(trackCode + " " + getResources().getText(R.string.removed));
                }

                finish();
                return true;
            // Edits the description of this code; the server gets the new text through
            // newDescription.
            case 4:
                String original_text = trackName;

                try {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    LayoutInflater inflater = getLayoutInflater();
                    final View dialogView = inflater.inflate(R.layout.dialog_edit_track_name, null);
                    final View titleView = inflater.inflate(R.layout.dialog_edit_track_name_title, null);

                    EditText editTextAdd = dialogView.findViewById(R.id.addTrackName);

                    // The field is prefilled only with a real name, not with an empty one or the
                    // no_description placeholder.
                    if (!TextUtils.isEmpty(original_text) && !original_text.equals(getResources().getText(R.string.no_description))) {
                        editTextAdd.setText(trackName);
                        int e_pos = editTextAdd.getText().length();
                        editTextAdd.setSelection(e_pos, e_pos);
                    }

                    builder.setView(dialogView);
                    builder.setCustomTitle(titleView);

                    builder.setPositiveButton(getResources().getText(R.string.action_ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EditText editText = dialogView.findViewById(R.id.addTrackName);
                                    addInputedTrackName = editText.getText().toString();

                                    // получаем данные авторизации
                                    SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                                    String login = settings.getString("login", null);
                                    String authKey = settings.getString("authKey", null);

                                    // An empty name or the placeholder text is not sent; otherwise
                                    // the toolbar title changes at once, before the server
                                    // answers.
                                    if (!TextUtils.isEmpty(addInputedTrackName) && !addInputedTrackName.equals(getResources().getText(R.string.no_description))) {

                                        getSupportActionBar().setTitle(addInputedTrackName);

                                        newDescription = addInputedTrackName;
                                        historyAjax(login, authKey, "description");
                                    }
                                }
                            })
                            .setNegativeButton(getResources().getText(R.string.action_cancel),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // User cancelled the dialog
                                        }
                                    }).show();
                } catch (Exception e) {
                    Log.i("add dialog Exception: ", e.getMessage());
                }
                return true;
            // Opens the barcode screen for this code with FLAG_ACTIVITY_NO_HISTORY, so it is not
            // kept in the back stack once left.
            case 5:
                // показываем activity со штрих-кодом с переданным трек-кодом

                Intent iBarCode = new Intent(this, BarCodeActivity.class);
                iBarCode.putExtra("generateCode", trackCode);
                iBarCode.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(iBarCode);

                return true;
        }

        // Ids other than 1 to 5, including the Up arrow, go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    // Буфер обмена
    public String setClipboardText(String str) {
        try {
            ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            myClipboard.setText(str);
            myClipboard.getText();
        } catch (Exception e) {
            Log.i("getClipboardText: ", e.getMessage());
        }
        return null;
    }

    /**
     * Track codes come from the field trackCode and descriptions from newDescription, both read at
     * call time. Every action other than "get" is followed by a "get" once it succeeds.
     */
    public void historyAjax(String login, String authKey, String action) {
        // POSTs the action with login and authKey; "send" and "remove" add trackCode,
        // "description" adds element_id and update_value, and "get" adds nothing more.
        String url = (String) getResources().getText(R.string.url_history);

        // Make RESTful webservice call using AsyncHttpClient object
        AsyncHttpClient client = new AsyncHttpClient();

        // Устанавливаем свое значение таймаута
        client.setTimeout(httpTimeout);

        // Задаем параметры
        RequestParams params = new RequestParams();

        params.put("checkLogin", login);
        params.put("checkAuthKey", authKey);
        params.put("action", action);

        if (action.equals("send")) {
            params.put("trackCode", trackCode);
        } else if (action.equals("remove")) {
            params.put("trackCode", trackCode);
        } else if (action.equals("description")) {
            params.put("element_id", trackCode);
            params.put("update_value", newDescription);
        }

        // Failures are only logged; no toast or retry follows.
        client.post(url, params, new AsyncHttpResponseHandler() {
            public void onRetry() {
                showToast("Request was retried");
            }

            // Если JSON не получен, но произошел тайм-аут
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.e("historyAjax error", String.valueOf(error));
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String jsonStr = "";
                try {
                    jsonStr = new String(responseBody, "UTF-8");
                    Log.i("jsonStr: ", jsonStr);

                    // A "get" answer is stored as received under historyJsonString, without
                    // checking its status.
                    if (action.equals("get")) {
                        Log.i("historyAjax : ", "onPostExecute");
                        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);  // MODE_APPEND
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("historyJsonString", jsonStr);
                        editor.commit();
                    } else {
                        SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
                        String login = settings.getString("login", null);
                        String authKey = settings.getString("authKey", null);
                        historyAjax(login, authKey, "get");
                    }

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

        });
    }

    /**
     * True only when both login and authKey are stored; a failure reading preferences shows a
     * toast and returns false.
     */
    public Boolean isAuthorised() {
        Boolean authorised = false;
        try {
            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            String login = settings.getString("login", null);
            String authKey = settings.getString("authKey", null);

            if (login != null && authKey != null) {
                authorised = true;
            }
        } catch (Exception e) {
            showToast("Error " + e.getMessage());
        }
        return authorised;
    }

    /**
     * Offers to open the store page of this app, named by its package.
     */
    public void need_update_app_alert_dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_need_update_app, null);
        final View titleView = inflater.inflate(R.layout.dialog_need_update_app_title, null);

        builder.setView(dialogView);
        builder.setCustomTitle(titleView);

        // Add action buttons
        builder.setPositiveButton(getResources().getText(R.string.alert_button_go), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // нажатие кнопки  OK в диалоговом окне - переход в GooglePlay
                final String appPackageName = getPackageName();
                try {
                    // The market: scheme is tried first; when no app handles it,
                    // ActivityNotFoundException leads to the https store page instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });
        builder.setNegativeButton(getResources().getText(R.string.action_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });

        // Create the AlertDialog
        AlertDialog alert = builder.show();

        // Get the alert dialog buttons reference
        Button buttonPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns the button only after the dialog is shown, which is why the colour is
        // set after builder.show().
        buttonPositive.setTextColor(getResources().getColor(R.color.colorPrimary));
    }


    /**
     * Starts ScannerActivity unless the running class is itself named ScannerActivity; from this
     * class the check passes and the scanner opens without a back-stack entry.
     */
    public void openScannerActivity() {
        // Получим название текущего класса, чтобы исключить запуск идентичного класса
        Class thisActivity = getClass();
        String screenName = thisActivity.getSimpleName();
        if (!screenName.equals("ScannerActivity")) {
            Intent i = new Intent(this, ScannerActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // The scanner is told it was opened from "historytabsActivity", not from this screen.
            i.putExtra("fromActivity", "historytabsActivity");
            startActivity(i);
        }
    }

    /**
     * Opens the scanner when the device has a camera and, on Android 6.0 or later, the permission
     * is granted; otherwise it asks for the permission or shows a toast.
     */
    private void scanner() {
        try {
            // Проверяем, имеет ли устройство камеру
            PackageManager pm = this.getPackageManager();
            if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {

                // Проверка наличия доступа к камере
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        // Запускаем форму сканера
                        openScannerActivity();
                    } else {
                        // if camera permission was denied and now users wants to allow it ...
                        if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                            Toast.makeText(this, getResources().getString(R.string.camera_not_granted), Toast.LENGTH_SHORT).show();
                        }
                        final String[] PERMISSIONS = {Manifest.permission.CAMERA};
                        // This branch only asks for the permission and does not open the scanner,
                        // so the user has to tap the scan icon again after granting it.
                        requestPermissions(PERMISSIONS, REQUEST_CAMERA_RESULT);
                    }

                } else {
                    // Запускаем форму сканера
                    openScannerActivity();
                }
            } else {
                // Покажем, что внутри самого приложения это работать не будет, устройство не поддерживает работу с камерой
                Toast.makeText(this, getResources().getString(R.string.camera_not_found), Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Applies the setting_dark_theme preference as this activity's local night mode, light when
     * the preference is missing.
     */
    public void initTheme() {
        try {
            SharedPreferences settings = getSharedPreferences("net.briviria.android.pref", MODE_PRIVATE);
            boolean dark_theme = settings.getBoolean("setting_dark_theme", false);
            if (!dark_theme) {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else {
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            }
        } catch (Exception e){
            Log.e("initTheme", e.getMessage());
        }
    }

    @Override
    public void onResume() {
        // Nothing is refreshed on resume; data are requested in onCreate and by swipe-to-refresh.
        super.onResume();
    }

    // Обработка нажатия на Up Button (стрелка Назад)
    @Override
    public void onBackPressed() {
        // close this activity and return to preview activity (if there is any)
        finish();
        // finish() runs before the default back handling, so the screen closes even when the
        // default handling would not.
        super.onBackPressed();
    }

}
