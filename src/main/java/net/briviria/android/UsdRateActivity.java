/*
 * Shows USD exchange rates as a line chart. On create and on each swipe-to-refresh,
 * getUSDRateRequest builds a URL and sends it through NetworkFunctions. Its callback parses the
 * JSON, puts the MMVB rate in the toolbar title and builds an MMVB data set and an AliExpress data
 * set from the month array. Two static flags decide which sets are shown: the callback reads them
 * when it builds the chart, and the toggle buttons flip them and call updateChart to rebuild the
 * chart from the sets the callback created. The callback also styles the axes, legend and marker,
 * and stops the refresh spinner.
 */
package net.briviria.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.MPPointF;
import com.google.android.material.navigation.NavigationView;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UsdRateActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener   {

    private static final String TAG = "UsdRateActivity";
    private static final int httpTimeout = 15000;
    /**
     * Static, so the choices survive across refreshes and across instances of this activity in the
     * same process; the AliExpress line starts hidden and the MMVB line starts shown.
     */
    static boolean isAliVisible = false;
    static boolean isMMVBVisible = true;
    /**
     * Read by the static request callback, which reaches it only when the context passed in is a
     * UsdRateActivity.
     */
    private SwipeRefreshLayout swipeLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        MyUtils.logDebug(TAG, "UsdRate onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usdrate);

        MenuUtils.setupNavDrawer(this, getString(R.string.usd_rate), "", this, true, false);

        //show/hide auth menu items
        MenuUtils.toggleAuthMenu(this,myFunctions.isAuthorised(getApplicationContext()));

        // check the internet connection
        myFunctions.checkInternet(this);

        // The first request starts before swipeLayout is assigned below; the callback checks
        // swipeLayout for null, so it also works if it runs before that assignment.
        LineChart lineChart = findViewById(R.id.line_chart);

        //Connect to server and get values
        getUSDRateRequest(this, lineChart);

        swipeLayout = findViewById(R.id.swiperefresh);
        swipeLayout.setColorSchemeColors(
                ContextCompat.getColor(this, R.color.orange),
                ContextCompat.getColor(this, R.color.green),
                ContextCompat.getColor(this, R.color.skyblue)
        );
        swipeLayout.setOnRefreshListener(() -> {
            // The spinner is stopped at once, and the success callback stops it again, so it does
            // not stay on while the request runs.
            swipeLayout.setRefreshing(false);
            getUSDRateRequest(UsdRateActivity.this, lineChart);
        });

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        return MenuUtils.handleNavigation(this, item);
    }

    /**
     * Connect to server and get USD rate value
     */
    public static void getUSDRateRequest(final Context context, final LineChart lineChart) {

        //get uuid
        String uuid = MyUtils.getUUID(context);

        //get api key
        String apiKey = myFunctions.getApikey();

        //get app name
        String name = myFunctions.getAppName();

        //make url
        String url = context.getResources().getText(R.string.url_usd_price)
                + "?apiKey=" + apiKey
                + "&application=" + name
                + "&uuid=" + uuid;

        // Only the base URL is logged, so the query values (API key, app name, uuid) do not reach
        // the log.
        MyUtils.logDebug(TAG, "Connecting to url: " + context.getResources().getText(R.string.url_usd_price));

        // Catches only what is thrown while this call runs; code inside the callback runs when the
        // callback is invoked.
        try {

            RequestParams params = new RequestParams();
            NetworkFunctions.sendServerRequest(context, url, params, 15, (response) -> {
                // A null response changes nothing: the chart, title and buttons keep their
                // previous state.
                if (response != null) {
                    // pass the data into json object
                    String status = response.optString("status", "");


                    // Any other status, including a missing one (which defaults to ""), skips
                    // every update below.
                    if (status.equals("ok") || status.equals("success")) {

                        //parse JSON objects
                        String mmvbText = response.optJSONObject("data").optJSONObject("last").optString("mmvb", "");
                        // optString gives the text "null" when the value is JSON null; the legend
                        // labels below check for that text before adding the dynamics in brackets.
                        String mmvbDynamics = response.optJSONObject("data").optJSONObject("dynamics").optJSONObject("mmvb").optString("dynamicsString", "");

                        String aliText = response.optJSONObject("data").optJSONObject("last").optString("aliexpress", "");
                        String aliDynamics = response.optJSONObject("data").optJSONObject("dynamics").optJSONObject("aliexpress").optString("dynamicsString", "");


                        //display mmvb and aliexpress value
                        final Activity activity = (Activity) context;
                        // The cast requires the context to be an Activity; the toolbar, buttons
                        // and drawables are all looked up through it.
                        CharSequence usdTitle;

                        Toolbar toolBar = activity.findViewById(R.id.toolbar);

                        // With no toolbar in the layout, the title update is skipped and the rest
                        // still runs.
                        if (toolBar != null){
                            usdTitle = context.getResources().getText(R.string.usd_rate) + " " + mmvbText + " ₽";
                            toolBar.setTitle(usdTitle);
                        }

                        //get month values
                        JSONArray month = response.optJSONObject("data").optJSONArray("month");

                        List<Entry> valsAliExpress = new ArrayList<>();
                        List<Entry> valsMMVB = new ArrayList<>();

                        List<String> xAxisLabel = new ArrayList<>();

                        // Walks the array from its last element to its first. With elements [a, b,
                        // c], c gets x 0, b gets x 1 and a gets x 2. Each label is added in the
                        // same step, so xAxisLabel.get(x) is the date for the point at x.
                        for(int i=month.length()-1; i>=0; i--){
                            JSONObject jsonObject = month.optJSONObject(i);
                            //add to the list
                            // A rate that is missing, JSON null or not a number counts as 0.
                            float ali = (float) jsonObject.optDouble("aliexpress", 0);
                            float mmvb = (float) jsonObject.optDouble("mmvb", 0);
                            // Using the list size as x gives 0, 1, 2 and so on, and keeps both
                            // lines on the same x values.
                            valsAliExpress.add(new Entry(valsAliExpress.size(), ali));
                            valsMMVB.add(new Entry(valsMMVB.size(), mmvb));
                            xAxisLabel.add(jsonObject.optString("date", ""));
                        }

                        //fill gradient color
                        Drawable mmvbDraw = ContextCompat.getDrawable(activity, R.drawable.chart_gradient_blue);
                        //Data set mmvb line 1
                        LineDataSet dataSet1;
                        // Example: last mmvb "90" and dynamics "+1" give the label "ММВБ 90 ₽ [ +1
                        // ]"; dynamics of "null" leave off the bracket part.
                        dataSet1 = new LineDataSet(valsMMVB, "ММВБ " + mmvbText + " ₽" + (!mmvbDynamics.equals("null") ? " [ " + mmvbDynamics + " ]" : ""));
                        dataSet1.setFillDrawable(mmvbDraw);//fill
                        dataSet1.setColor(Color.BLUE);
                        dataSet1.setLineWidth(2f);
                        dataSet1.setCircleColor(Color.BLUE);
                        dataSet1.setDrawCircleHole(false);
                        dataSet1.setDrawValues(false);
                        dataSet1.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                        // Takes its visibility from the shared flag, so a line hidden before a
                        // refresh stays hidden after it.
                        dataSet1.setVisible(isMMVBVisible);
                        dataSet1.setDrawCircles(true);
                        //set true to enable view filling
                        dataSet1.setDrawFilled(true);

                        //fill gradient color
                        Drawable aliDraw = ContextCompat.getDrawable(activity, R.drawable.chart_gradient_red);
                        //Data set aliexpress line2
                        LineDataSet dataSet2;
                        dataSet2 = new LineDataSet(valsAliExpress, "AliExpress " + aliText + " ₽" + (!aliDynamics.equals("null") ? " [ " + aliDynamics + " ]" : ""));
                        dataSet2.setFillDrawable(aliDraw);//fill
                        dataSet2.setColor(Color.RED);
                        dataSet2.setLineWidth(2f);
                        dataSet2.setCircleColor(Color.RED);
                        dataSet2.setDrawCircleHole(false);
                        dataSet2.setDrawCircles(true);
                        dataSet2.setDrawValues(false);
                        dataSet2.setMode(LineDataSet.Mode.CUBIC_BEZIER);
                        dataSet2.setVisible(isAliVisible);
                        //set true to enable view filling
                        dataSet2.setDrawFilled(true);

                        //lines, data and view
                        LineData lineData;

                        // The MMVB set is always added and is hidden through setVisible when its
                        // flag is off. The AliExpress set is added only when shown. updateChart
                        // instead leaves out every hidden set.
                        if (isAliVisible) {
                            lineData = new LineData(dataSet1, dataSet2);
                        } else {
                            lineData = new LineData(dataSet1);
                        }

                        lineChart.setData(lineData);
                        lineChart.getData().notifyDataChanged();
                        lineChart.notifyDataSetChanged();
                        // Resets any zoom or pan from the previous data before the visible range
                        // is set.
                        lineChart.fitScreen();

                        // The visible range is the number of dates, so all points fit on screen at
                        // once. For example, 30 dates show x 0 to 29.
                        lineChart.setVisibleXRangeMaximum(xAxisLabel.size());
                        // getEntryCount counts the entries of every set in the data, so it is at
                        // least the highest x plus one; this scrolls to the right end.
                        lineChart.moveViewToX(lineData.getEntryCount());

                        lineChart.invalidate(); // refresh

                        // Each successful response sets new listeners on these buttons, tied to
                        // this response's data sets.
                        Button btnShowAli = activity.findViewById(R.id.btnToggleAli);
                        Button btnShowMMVB = activity.findViewById(R.id.btnToggleMMVB);

                        // Toggle mmvb
                        btnShowMMVB.setOnClickListener(view -> {
                            isMMVBVisible = !isMMVBVisible;
                            updateChart(lineChart, dataSet1, dataSet2);
                        });

                        // Toggle Aliexpress
                        btnShowAli.setOnClickListener(view -> {
                            isAliVisible = !isAliVisible;
                            updateChart(lineChart, dataSet1, dataSet2);
                        });

                        /*
                         *CUSTOM STYLES AFTER INITIALIZE
                         *
                         */
                        final boolean isDark = myFunctions.getBooleanPreference(activity, "setting_dark_theme", false);

                        //X-axis
                        XAxis xAxis = lineChart.getXAxis();
                        xAxis.setGranularity(1f);
                        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                        xAxis.setDrawGridLines(false);

                        //draw date-month value on x-axis
                        xAxis.setValueFormatter(new ValueFormatter() {
                            // Rounds the axis value to an index into the dates. Out-of-range
                            // indexes get an empty label. Three dash-separated parts become
                            // third.second ("x-y-z" gives "z.y"). Three dot-separated parts keep
                            // first.second. Any other text is shown unchanged.
                            @Override
                            public String getFormattedValue(float value) {
                                // "value" represents the position of the label on the axis (x or y)
                                int index = Math.round(value);

                                //check for our array range, return dd.mm
                                if (index >= 0 && index < xAxisLabel.size()) {
                                    String date = xAxisLabel.get(index);

                                    //check date format
                                    if (date.contains("-")) {

                                        String[] dateParts = date.split("-");

                                        if (dateParts.length == 3) {
                                            return dateParts[2] + "." + dateParts[1];//dd.mm
                                        }

                                    } else if (date.contains(".")) {
                                        String[] dateParts = date.split("\\.");//escape the dot for regex split

                                        if (dateParts.length == 3) {
                                            return dateParts[0] + "." + dateParts[1];//dd.mm
                                        }
                                    }

                                    return date;

                                }
                                return "";
                            }
                        });

                        //left Y Axis
                        YAxis yAxis = lineChart.getAxisLeft();
                        yAxis.setGranularityEnabled(true);
                        yAxis.setDrawGridLines(true);

                        //Right Y Axis
                        YAxis rightAxis = lineChart.getAxisRight();
                        // Only the left axis shows values.
                        rightAxis.setEnabled(false);

                        // get the legend
                        Legend legend = lineChart.getLegend();

                        // draw legend entries as lines
                        legend.setEnabled(true);
                        legend.setTextSize(13f);
                        legend.setXOffset(1f);
                        legend.setForm(Legend.LegendForm.LINE);
                        legend.setDrawInside(false);
                        legend.setVerticalAlignment(Legend.LegendVerticalAlignment.TOP);
                        legend.setHorizontalAlignment(Legend.LegendHorizontalAlignment.LEFT);
                        legend.setOrientation(Legend.LegendOrientation.HORIZONTAL);
                        legend.setXEntrySpace(22f);

                        //dark theme
                        if (isDark) {
                            legend.setTextColor(Color.WHITE);
                            xAxis.setTextColor(Color.WHITE);
                            yAxis.setTextColor(Color.WHITE);
                        }

                        //remove description text
                        Description description = lineChart.getDescription();
                        description.setEnabled(false);

                        lineChart.setTouchEnabled(true);
                        lineChart.setDragEnabled(true);
                        lineChart.setScaleEnabled(true);
                        lineChart.setPinchZoom(true);

                        //update
                        lineChart.invalidate();

                        // getUSDRateRequest is public and static and can be called with another
                        // context; the spinner exists only on this activity.
                        if (context instanceof UsdRateActivity) {
                            SwipeRefreshLayout swipeLayout = ((UsdRateActivity) context).swipeLayout;
                            if (swipeLayout != null) {
                                swipeLayout.setRefreshing(false);
                            }
                        }

                        //show marker view
                        MarkerView markerView = new MarkerView(activity, R.layout.chart_marker_view) {
                            private TextView tvLabel;

                            @Override
                            public void refreshContent(Entry e, Highlight highlight) {
                                if (tvLabel == null) {
                                    tvLabel = findViewById(R.id.tvLabel);
                                }
                                String markerText = "Курс: " + e.getY();
                                tvLabel.setText(markerText);

                                super.refreshContent(e, highlight);
                            }

                            @Override
                            public MPPointF getOffset() {
                                return new MPPointF(-(getWidth() / 2f), -getHeight());//center the tooltip
                            }
                        };
                        markerView.setChartView(lineChart); // For bounds control
                        lineChart.setMarker(markerView); // Set the marker to the chart

                    }

                }//end of if
            });

        } catch (Exception e) {
            MyUtils.logError(TAG, "getUSDRateRequest error: " + e.getMessage(),e);
        }

    }//end of getUSDRateRequest

    /**
     * Sets each data set's visibility from its flag and rebuilds the chart data from the visible
     * sets only; with both hidden, the data holds no sets. Clearing the highlights stops the
     * marker from pointing at a set that was just removed.
     */
    private static void updateChart(LineChart chart, LineDataSet dataSet1, LineDataSet dataSet2) {
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSet1.setVisible(isMMVBVisible);
        dataSet2.setVisible(isAliVisible);
        if (isMMVBVisible) {
            dataSets.add(dataSet1);
        }
        if (isAliVisible) {
            dataSets.add(dataSet2);
        }
        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);
        chart.getData().notifyDataChanged();
        chart.notifyDataSetChanged();
        chart.fitScreen();
        chart.invalidate();
        chart.highlightValues(null); // Clear highlights
    }

}//end of UsdRateActivity
