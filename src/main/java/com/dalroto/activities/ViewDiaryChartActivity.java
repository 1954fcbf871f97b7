/*
 * Shows a diary's values as an androidplot XY chart in one of three modes chosen from intent
 * extras: regular diary entries (one type or all types combined), MSIS scores fetched from a web
 * service, or the times of day of photo diary entries. onCreate picks the mode, and each setup
 * method loads the data, sets entryFromDate, fromDate and toDate, and builds the plot. redrawPlot
 * then clears the plot and rebuilds the series for the current mode, date window and chart type
 * whenever the range or style changes. alreadyShownDatesInChart is shared by the before-draw
 * listener and the bottom-axis formatter, so each day's label is printed once per draw. The menu
 * lets the user filter by date range, switch between line and bar charts, or render the screen to
 * a PNG in the cache directory to share by email or print.
 */
package com.dalroto.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.androidplot.Plot;
import com.androidplot.PlotListener;
import com.androidplot.ui.Anchor;
import com.androidplot.ui.HorizontalPositioning;
import com.androidplot.ui.SeriesRenderer;
import com.androidplot.ui.Size;
import com.androidplot.ui.SizeMode;
import com.androidplot.ui.VerticalPositioning;
import com.androidplot.util.PixelUtils;
import com.androidplot.xy.BarFormatter;
import com.androidplot.xy.BarRenderer;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.PanZoom;
import com.androidplot.xy.PointLabelFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.StepMode;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.dalroto.LockScreenTask;
import com.dalroto.R;
import com.dalroto.dialogs.RangeSeekBarDialog;
import com.dalroto.interfaces.OnDateRangeSeekListener;
import com.dalroto.model.Brand;
import com.dalroto.model.Diary;
import com.dalroto.model.DiaryEntry;
import com.dalroto.model.DiaryType;
import com.dalroto.model.MSISData;
import com.dalroto.model.PhotoDiary;
import com.dalroto.model.PhotoDiaryEntry;
import com.dalroto.utils.ColorUtils;
import com.dalroto.utils.DateUtils;
import com.dalroto.utils.GenericWebRequestUtil;
import com.dalroto.utils.ToolbarUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewDiaryChartActivity extends AppCompatActivity {
	/**
	 * Intent extra keys read by onCreate and the setup methods.
	 */
	public static String EXTRA_DIARY_ID = "EXTRA_DIARY_ID";
	public static String EXTRA_CONTENT_ID = "EXTRA_CONTENT_ID";
	public static String EXTRA_DIARY_TYPE_ID = "EXTRA_DIARY_TYPE_ID";
	public static String EXTRA_IS_PHOTO_DIARY = "EXTRA_IS_PHOTO_DIARY";
	public static String EXTRA_IS_MSDIARY = "EXTRA_IS_MSDIARY";
	public static String EXTRA_CHART_TYPE = "EXTRA_CHART_TYPE";
	public static String EXTRA_CHART_LOCKED = "EXTRA_CHART_LOCKED";

	/**
	 * Request code sent with the storage permission request and matched again in
	 * onRequestPermissionsResult.
	 */
	private static final int EMAIL_ADDRESS_PERMISSION = 98;

	/**
	 * Style used by drawSeries; only regular, unlocked diaries can switch between the two from the
	 * menu.
	 */
	public enum DiaryChartType {
		LineChart, BarChart
	}

	/**
	 * Formats dates for the bottom-axis labels and also builds the day keys that group photo
	 * entries, so two entries share a bar group exactly when this pattern gives them the same
	 * string.
	 */
	SimpleDateFormat basicDateFormatting = new SimpleDateFormat("M/d/yy");

	Diary diary;
	Brand brand;
	DiaryType diaryType;
	List<DiaryEntry> sortedDiaryEntries;
	List<PhotoDiaryEntry> sortedPhotoDiaryEntries;
	List<MSISData> msisData;
	XYPlot plot;
	boolean isMSDiary;
	/**
	 * When true, the menu hides both chart type items, so the style passed in the intent cannot be
	 * changed.
	 */
	boolean isChartLocked = false;
	boolean isPhotoDairy = false;
	/**
	 * entryFromDate is the earliest date the range picker offers; fromDate and toDate are the
	 * current filter window applied when series are built.
	 */
	Date entryFromDate, fromDate, toDate;
	/**
	 * Days already labelled on the bottom axis during the current draw, each truncated to
	 * midnight; it must be emptied before every draw or labels would disappear on redraws.
	 */
	ArrayList<Date> alreadyShownDatesInChart;
	/**
	 * X values, in milliseconds at local midnight, of the most recently built series.
	 */
	ArrayList<Number> series1Dates;
	long contentId;
	String chartTitle;
	DiaryChartType diaryChartType = DiaryChartType.LineChart;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.view_diary_chart_activity);

		ToolbarUtil.setupToolbar(this);

		Intent intent = getIntent();
		isMSDiary = getIntent().getBooleanExtra(ViewDiaryChartActivity.EXTRA_IS_MSDIARY, false);
		isPhotoDairy = getIntent().getBooleanExtra(ViewDiaryChartActivity.EXTRA_IS_PHOTO_DIARY, false);
		contentId = getIntent().getLongExtra(ViewDiaryChartActivity.EXTRA_CONTENT_ID, -1);

		// Chart type and lock are applied only when both extras are present; otherwise the chart
		// is a line chart and stays unlocked.
		if (getIntent().getExtras().containsKey(EXTRA_CHART_TYPE) && getIntent().getExtras()
				.containsKey(EXTRA_CHART_LOCKED)) {
			// The value is cast directly, so the extra must hold a DiaryChartType.
			diaryChartType = (DiaryChartType) getIntent().getExtras().get(EXTRA_CHART_TYPE);
			isChartLocked = getIntent().getExtras().getBoolean(EXTRA_CHART_LOCKED);
		}

		// The MS mode wins when both the MS and photo flags are set.
		if (isMSDiary) {
			setupforMSDiary();
		} else if (isPhotoDairy) {
			setupChartPhotoDiary();
		} else {
			setupForDiary(intent);
		}
	}

	/**
	 * Loads the diary by id and finishes the activity if it is absent. A nonzero type id limits
	 * the chart to that type and uses its title, while zero gives a combined chart of every type
	 * in diary.types.
	 */
	private void setupForDiary(Intent intent) {
		diary = Diary.findById(Diary.class, intent.getLongExtra(EXTRA_DIARY_ID, 0));
		if (diary == null) {
			finish();
			return;
		}

		long longExtra = intent.getLongExtra(EXTRA_DIARY_TYPE_ID, 0);
		if (longExtra != 0) {
			diaryType = DiaryType.findById(DiaryType.class, longExtra);
			if (diaryType == null) {
				finish();
				return;
			}

			chartTitle = diaryType.chartTitle;
		} else {
			chartTitle = getString(R.string.combined_chart);
		}

		setupChartDiary();
	}

	/**
	 * Reads credentials from a SharedPreferences file named after the brand and builds the chart
	 * only inside onSuccess, so plot stays null until the response arrives and redrawPlot does
	 * nothing before then.
	 */
	private void setupforMSDiary() {
		this.brand = Brand.findByBrandId(getIntent().getLongExtra(UserStatusActivity.EXTRA_BRAND_ID, 0));
		chartTitle = "MSIS Data";
		SharedPreferences sp = getSharedPreferences(this.brand.name, 0);
		GenericWebRequestUtil.getMSISChartData(this,
				sp.getString("MSDIARY_USERNAME", ""),
				sp.getString("MSDIARY_PASSWORD", ""),
				new GenericWebRequestUtil.WebServiceListener() {

					@Override
					public void onSuccess(JSONObject response) {
						getSupportActionBar().setTitle("MSIS Data");
						try {

							// Each element is parsed by MSISData.parseJson; a JSONException on any
							// element drops the whole chart and shows a toast instead.
							JSONArray msis_dataArray = response.getJSONArray("msis_data");

							msisData = new ArrayList<MSISData>();
							for (int i = 0; i < msis_dataArray.length(); i++) {
								JSONObject msis_data = msis_dataArray.getJSONObject(i);
								msisData.add(MSISData.parseJson(msis_data));
							}

							alreadyShownDatesInChart = new ArrayList<Date>();

							toDate = new Date();
							// The first element's creation time becomes the earliest selectable
							// date; with no data, now is used.
							entryFromDate = msisData.size() > 0 ? new Date(msisData.get(0).getCreated()) : new Date();
							fromDate = entryFromDate;
							initPlot();
						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ViewDiaryChartActivity.this, "Unable to load chart data", Toast.LENGTH_SHORT).show();
						}

					}

					@Override
					public void onFailure(String error) {

					}
				});

	}

	/**
	 * Finds the plot view and registers a before-draw listener that empties
	 * alreadyShownDatesInChart, so the bottom formatter installed in postPlotInit starts fresh on
	 * each draw. It must run before redrawPlot, which returns early while plot is null.
	 */
	protected void initPlot() {
		plot = (XYPlot) findViewById(R.id.mySimpleXYPlot);
		plot.addListener(new PlotListener() {
			@Override
			public void onBeforeDraw(Plot source, Canvas canvas) {
				if (alreadyShownDatesInChart != null) {
					alreadyShownDatesInChart.clear();
				}
			}

			@Override
			public void onAfterDraw(Plot source, Canvas canvas) {
			}
		});

		plot.setTitle(chartTitle);
		redrawPlot();
	}

	/**
	 * Copies the entries into an array-backed list and sorts them by DiaryEntry's natural
	 * ordering; the list supports sorting but not adding or removing.
	 */
	protected void setupChartDiary() {
		sortedDiaryEntries = Arrays.asList(diary.entries.toArray(new DiaryEntry[0]));
		Collections.sort(sortedDiaryEntries);

		getSupportActionBar().setTitle(chartTitle);

		alreadyShownDatesInChart = new ArrayList<Date>();

		toDate = new Date();
		// The earliest date and the start of the window both begin at the first sorted entry, or
		// at now for an empty diary.
		entryFromDate = sortedDiaryEntries.size() > 0 ? sortedDiaryEntries.get(0).created : new Date();
		fromDate = entryFromDate;

		// The loop can only lower entryFromDate, to the earliest creation time among entries of
		// the selected type (any type for a combined chart), skipping entries without a type or
		// date; fromDate keeps the first sorted entry's date.
		for (DiaryEntry diaryEntry : diary.entries) {
			if (diaryEntry.diaryType != null
					&& diaryEntry.created != null
					&& entryFromDate != null
					&& diaryEntry.created.before(entryFromDate)
					&& (
					this.diaryType == null
							|| diaryEntry.diaryType.id == this.diaryType.id
			)) {
				entryFromDate = diaryEntry.created;
			}
		}

		initPlot();
	}

	/**
	 * Finishes with a toast when the photo diary has no entries. initPlot is not called here, so
	 * no before-draw listener is added; the photo chart installs its own bottom formatter that
	 * does not use the shared date list.
	 */
	private void setupChartPhotoDiary() {
		PhotoDiary photoDiary = PhotoDiary.findByContentId(contentId, ViewDiaryChartActivity.this);

		if (photoDiary == null || photoDiary.entries == null || photoDiary.entries.isEmpty()) {
			finish();
			Toast.makeText(ViewDiaryChartActivity.this, "No entries for this photo diary", Toast.LENGTH_SHORT).show();
			return;
		}

		getSupportActionBar().setTitle(chartTitle);
		sortedPhotoDiaryEntries = Arrays.asList(photoDiary.entries.toArray(new PhotoDiaryEntry[0]));
		Collections.sort(sortedPhotoDiaryEntries);

		alreadyShownDatesInChart = new ArrayList<Date>();

		toDate = new Date();
		// Both the window start and the earliest selectable date become the first sorted entry's
		// datestamp; the emptiness check above guarantees that entry exists.
		fromDate = sortedPhotoDiaryEntries.get(0).datestamp;
		entryFromDate = sortedPhotoDiaryEntries.size() > 0 ? sortedPhotoDiaryEntries.get(0).datestamp : new Date();
		fromDate = entryFromDate;

		// initialize our XYPlot reference:
		plot = (XYPlot) findViewById(R.id.mySimpleXYPlot);
		plot.setTitle(chartTitle);

		initPhotoDiaryChartData();
	}

	/**
	 * Groups the entries inside the window by day string and turns each one into milliseconds
	 * since midnight. Series k then holds the k-th entry of every day, giving one bar group per
	 * day with bars side by side. Example: day A at 08:30 and 20:00 and day B at 09:15 give labels
	 * [A, B], series 0 = [30600000, 33300000] and series 1 = [72000000, null].
	 */
	private void initPhotoDiaryChartData() {
		Map<String, ArrayList<Long>> dataForDataSeries = new HashMap<>();
		ArrayList<String> xAxisLabels = new ArrayList<>();

		long maxValue = 0;
		int maxDataSeriesCount = 0;
		for (PhotoDiaryEntry entry : sortedPhotoDiaryEntries) {
			if (entry.datestamp.before(fromDate) || entry.datestamp.after(toDate)) {
				continue;
			}

			// Days enter xAxisLabels in the order they are first met in the sorted list, and that
			// order fixes each bar group's x index.
			String entryDateString = basicDateFormatting.format(entry.datestamp);
			ArrayList<Long> dataSeries = dataForDataSeries.get(entryDateString);
			if (dataSeries == null) {
				dataSeries = new ArrayList<>();
				xAxisLabels.add(entryDateString);
			}

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(entry.datestamp.getTime());
			// Only the hour and minute count; seconds are dropped. Example: 14:05 gives 14 ×
			// 3600000 + 5 × 60000 = 50700000.
			long timeInTermsOfDay = TimeUnit.HOURS.toMillis(cal.get(Calendar.HOUR_OF_DAY)) + TimeUnit.MINUTES.toMillis(
					cal.get(Calendar.MINUTE));

			if (maxValue < timeInTermsOfDay) {
				maxValue = timeInTermsOfDay;
			}

			dataSeries.add(timeInTermsOfDay);
			dataForDataSeries.put(entryDateString, dataSeries);

			// The largest number of entries on any one day sets how many bar series are built.
			if (dataSeries.size() > maxDataSeriesCount) {
				maxDataSeriesCount = dataSeries.size();
			}
		}

		// one bar series per entry position within a day
		ArrayList<List<Number>> series = new ArrayList<List<Number>>();
		// One bar series per entry position within a day, up to the busiest day's count.
		for (int i = 0; i < maxDataSeriesCount; i++) {
			series.add(new ArrayList<Number>());
		}

		// for each series, add the y value of every x axis label
		for (int j = 0; j < series.size(); j++) {
			for (String label : xAxisLabels) {
				ArrayList<Long> dataSeries = dataForDataSeries.get(label);
				if (dataSeries.size() > j) {
					series.get(j).add(dataSeries.get(j));
				} else {
					// Null keeps every series the same length, so index i always refers to the
					// same day; a null draws no bar.
					series.get(j).add(null);
				}
			}
		}

		// Drawing
		for (int k = 0; k < series.size(); k++) {
			// The first eight series get fixed colors and later ones get random colors.
			int colorToUse = colorFor(k);
			DiaryBarFormatter barFormatter = new DiaryBarFormatter(colorToUse, colorToUse);

			barFormatter.setMarginLeft(PixelUtils.dpToPix(3));
			barFormatter.setMarginRight(PixelUtils.dpToPix(3));
			barFormatter.setLegendIconEnabled(false);

			// Y_VALS_ONLY makes the x values the positions 0 to n-1, which match the xAxisLabels
			// indexes used by the bottom formatter.
			SimpleXYSeries yearAverageSeries = new SimpleXYSeries(SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, null,
					convertIntegers(series.get(k)));
			plot.addSeries(yearAverageSeries, barFormatter);
		}

		// The DiaryBarRenderer comes from DiaryBarFormatter.getRendererInstance; the null check
		// guards the case where no series was added because no entry fell in the window.
		DiaryBarRenderer renderer = plot.getRenderer(DiaryBarRenderer.class);
		if (renderer != null) {
			renderer.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_WIDTH, PixelUtils.dpToPix(120));
			renderer.setBarOrientation(BarRenderer.BarOrientation.SIDE_BY_SIDE);
		}

		plot.setUserDomainOrigin(0);
		plot.setUserRangeOrigin(0);

		plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
		// The range spans one full day in milliseconds, so bar heights read as times of day.
		plot.setRangeUpperBoundary(TimeUnit.DAYS.toMillis(1), BoundaryMode.FIXED);
		plot.setRangeStepValue(9);

		// The visible domain starts at indexes -1 to 3, about four bar groups; horizontal panning
		// reaches the rest.
		plot.setDomainBoundaries(-1, 3, BoundaryMode.FIXED);
		plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 1);
		plot.redraw();

		// bottom labels show the date of each bar group
		plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(
				new NumberFormat() {
					@Override
					public StringBuffer format(double value, StringBuffer buffer, FieldPosition field) {
						// Only whole-number positions inside xAxisLabels get a day label;
						// fractional tick values and out-of-range indexes print blank.
						int index = (int) value;
						if (index == value) {
							if (index < 0 || index >= xAxisLabels.size()) {
								return new StringBuffer("");
							}

							String month = xAxisLabels.get(index);
							return new StringBuffer(month);
						}

						return new StringBuffer("");
					}

					@Override
					public StringBuffer format(long value, StringBuffer buffer, FieldPosition field) {
						return null;
					}

					@Override
					public Number parse(String string, ParsePosition position) {
						return null;
					}
				});

		float timeAsMillis = TimeUnit.DAYS.toMillis(1);
		plot.setRangeBoundaries(0, timeAsMillis, BoundaryMode.FIXED);

		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.US);
		// Left labels print the milliseconds-since-midnight values as clock times; GMT keeps the
		// device offset from shifting them, so 30600000 shows as 08:30 AM.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.LEFT).setFormat(simpleDateFormat);
		plot.getGraph().setLinesPerRangeLabel(1);

		// Outer limits keep panning between index -1 and the label count, and between 0 and a full
		// day.
		plot.getOuterLimits().set(-1, xAxisLabels.size(), 0, timeAsMillis);

		// Only horizontal panning is allowed; zoom is off.
		PanZoom.attach(plot, PanZoom.Pan.HORIZONTAL, PanZoom.Zoom.NONE);
	}

	/**
	 * Copies the list into an array in one pass of its iterator, truncating each non-null value
	 * with intValue and keeping nulls. Times of day fit in an int, since 23:59 is 86340000.
	 */
	public Number[] convertIntegers(List<Number> integers) {
		Number[] intArray = new Number[integers.size()];
		Iterator<Number> iterator = integers.iterator();

		for (int i = 0; i < intArray.length; i++) {
			Number n = iterator.next();

			if (n != null) {
				intArray[i] = n.intValue();
			} else {
				intArray[i] = null;
			}
		}
		return intArray;
	}

	/**
	 *
	 * @param date Date to change the time to 0000
	 * @return the same day at 00:00:00.000
	 */
	private Date getChartTime(Date date) {
		// Uses the device's default time zone, so all entries from the same local day map to one x
		// value.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);

		return calendar.getTime();
	}

	/**
	 * Returns true if the date's day was already labelled during this draw; otherwise it records
	 * the day and returns false. Truncating to midnight makes different times on the same day
	 * compare equal.
	 */
	private boolean hasDateAlreadyBeenShownInChartAndAddIfNot(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		date = calendar.getTime();

		if (alreadyShownDatesInChart.contains(date)) {
			return true;
		} else {
			alreadyShownDatesInChart.add(date);
			return false;
		}
	}


	/**
	 * Keeps the records created inside the window, ends included, and plots PIS and PYIS as two
	 * lines over the same day-truncated x values.
	 */
	private void drawMSDiarySeries() {
		if (alreadyShownDatesInChart != null) {
			alreadyShownDatesInChart.clear();
		}

		ArrayList<Integer> pisValue = new ArrayList<Integer>();
		ArrayList<Integer> pyisValue = new ArrayList<Integer>();
		series1Dates = new ArrayList<Number>();
		for (MSISData msisData : this.msisData) {
			if ((new Date(msisData.getCreated()).after(fromDate) || new Date(msisData.getCreated()).equals(fromDate)) &&
					(new Date(msisData.getCreated()).before(toDate) || new Date(msisData.getCreated()).equals(toDate))) {
				pisValue.add(msisData.getPis());
				pyisValue.add(msisData.getPyis());
				series1Dates.add(getChartTime(new Date(msisData.getCreated())).getTime());
			}
		}


		SimpleXYSeries pisSeries = new SimpleXYSeries(series1Dates, pisValue, "PIS");
		SimpleXYSeries pyisSeries = new SimpleXYSeries(series1Dates, pyisValue, "PYIS");


		LineAndPointFormatter pisFormatter = new LineAndPointFormatter();
		pisFormatter.setPointLabelFormatter(new PointLabelFormatter());
		pisFormatter.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
		pisFormatter.setFillPaint(null);

		LineAndPointFormatter pyisFormatter = new LineAndPointFormatter();
		pyisFormatter.setPointLabelFormatter(new PointLabelFormatter());
		pyisFormatter.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf2);
		pyisFormatter.setFillPaint(null);

		plot.addSeries(pisSeries, pisFormatter);
		plot.addSeries(pyisSeries, pyisFormatter);

		// One domain step per day gives at most one tick per day.
		plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 86400000); //increment by day (1000*60*60*24 ms)
		plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
		// The range is fixed at 0 to 100 for both scores.
		plot.setRangeUpperBoundary(100, BoundaryMode.FIXED);

		postPlotInit();
	}

	/**
	 * Builds one series for the given type by filtering the sorted entries by type id and window;
	 * the index chooses a fallback color. For a combined chart it runs once per type, adding each
	 * series to the same plot.
	 */
	private void drawSeries(DiaryType diaryType, int iterator) {
		alreadyShownDatesInChart.clear();

		ArrayList<Number> diaryValue = new ArrayList<>();
		series1Dates = new ArrayList<>();
		// An empty diary gets a single zero point at now so the series is not empty.
		if (sortedDiaryEntries.size() == 0) {
			diaryValue.add(0);
			series1Dates.add(new Date().getTime());
		}

		for (DiaryEntry diaryEntry : sortedDiaryEntries) {

			// filter by date range
			if (diaryEntry.diaryType != null && diaryEntry.diaryType.id == diaryType.id &&
					(diaryEntry.created.after(fromDate) || diaryEntry.created.equals(fromDate)) &&
					(diaryEntry.created.before(toDate) || diaryEntry.created.equals(toDate))) {


				Double diaryEntryValue = 0.0;
				// Slider values are scaled by 10 and rounded to two decimals, so 0.456 becomes
				// 4.56; picker values are used as stored; any other type name plots 0.
				if (diaryType.name.equals("slider")) {
					diaryEntryValue = roundTwoDecimals(diaryEntry.value * 10);
				} else if (diaryType.name.equals("picker")) {
					diaryEntryValue = diaryEntry.value;
				}

				diaryValue.add(diaryEntryValue);
				series1Dates.add(getChartTime(diaryEntry.created).getTime());
			}
		}

		SimpleXYSeries series = new SimpleXYSeries(series1Dates, diaryValue, diaryType.chartTitle);
		// The color is assigned only while lineColor is 0 and is stored on the DiaryType object,
		// so later redraws reuse it, including a random one.
		if (diaryType.lineColor == 0) {
			diaryType.lineColor = colorFor(iterator);
		}

		if (this.diaryChartType == DiaryChartType.LineChart) {
			LineAndPointFormatter baseFormatter;
			// A single-type chart uses the XML-configured style, while a combined chart colors
			// each line with its type's lineColor so the series can be told apart.
			if (this.diaryType != null) {
				baseFormatter = new LineAndPointFormatter();
				baseFormatter.setPointLabelFormatter(new PointLabelFormatter());
				baseFormatter.configure(getApplicationContext(), R.xml.line_point_formatter_with_plf1);
				baseFormatter.setFillPaint(null);
			} else {
				baseFormatter = new LineAndPointFormatter(diaryType.lineColor, diaryType.lineColor, Color.TRANSPARENT,
						new PointLabelFormatter());
				baseFormatter.setFillPaint(null);
			}

			plot.addSeries(series, baseFormatter);
		} else {
			int seriesColor = Color.argb(200, 100, 150, 100);
			int borderColor = Color.LTGRAY;
			DiaryBarFormatter barFormatter;
			if (this.diaryType != null) {
				barFormatter = new DiaryBarFormatter(seriesColor, borderColor);
			} else {
				barFormatter = new DiaryBarFormatter(diaryType.lineColor, borderColor);
			}
			plot.addSeries(series, barFormatter);
			DiaryBarRenderer renderer = plot.getRenderer(DiaryBarRenderer.class);
			// Bar groups are laid out with a fixed gap of 60 between them.
			renderer.setBarGroupWidth(BarRenderer.BarGroupWidthMode.FIXED_GAP, 60);
		}

		plot.setDomainStep(StepMode.INCREMENT_BY_VAL, 86400000); //increment by day (1000*60*60*24 ms)

		if (diaryType.name.equals("slider")) {
			// Every call overwrites the range, so in a combined chart the last drawn type decides
			// it: 0 to 10 auto for sliders, or fixed 0 to maxPickerValue for pickers.
			plot.setRangeBoundaries(0, 10, BoundaryMode.AUTO);
		} else if (diaryType.name.equals("picker")) {
			plot.setRangeBoundaries(0, diaryType.maxPickerValue, BoundaryMode.FIXED);
		}

		postPlotInit();
	}

	/**
	 * Indexes 0 to 7 map to fixed colors; any other index gets a random color, so repeated calls
	 * with the same high index can differ.
	 */
	private int colorFor(int iterator) {
		int color = -1;
		switch (iterator) {
			case 0: color = Color.GREEN; break;
			case 1: color = Color.WHITE; break;
			case 2: color = Color.YELLOW; break;
			case 3: color = Color.BLUE; break;
			case 4: color = Color.RED; break;
			case 5: color = Color.CYAN; break;
			case 6: color = Color.MAGENTA; break;
			case 7: color = Color.BLACK; break;
			default: color = ColorUtils.random(); break;
		}
		return color;
	}


	/**
	 * US symbols force '.' as the decimal separator so Double.valueOf can parse the text back
	 * whatever the device locale; 3.14159 becomes "3.14" and then 3.14.
	 */
	private double roundTwoDecimals(double val) {
		DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
		return Double.valueOf(twoDForm.format(val));
	}

	/**
	 * Any touch restarts the lock screen timer.
	 */
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		LockScreenTask.reset_start_Dynamic_Timer();
	}

	/**
	 * Also empties the shared label list. Both chart type items are hidden for MS and photo charts
	 * (no diary) or when locked; otherwise only the item for the other style is shown, and
	 * invalidateOptionsMenu after a switch runs this again.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.view_diary_chart_activity, menu);

		MenuItem lineChartItem = menu.findItem(R.id.menu_view_line_chart);
		MenuItem barChartItem = menu.findItem(R.id.menu_view_bar_chart);

		if (alreadyShownDatesInChart != null) {
			alreadyShownDatesInChart.clear();
		}

		if (this.diary == null || isChartLocked) {
			lineChartItem.setVisible(false);
			barChartItem.setVisible(false);
		} else {
			if (this.diaryChartType == DiaryChartType.LineChart) {
				lineChartItem.setVisible(false);
				barChartItem.setVisible(true);
			} else {
				lineChartItem.setVisible(true);
				barChartItem.setVisible(false);
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case R.id.menu_date_range:
				showFilterDateControl();
				break;
			case R.id.menu_send_email:
				// Without storage permission it only makes the request and the dialog comes from
				// onRequestPermissionsResult; with permission it shows the warning dialog and
				// shares only on accept.
				if (ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this,
							new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, EMAIL_ADDRESS_PERMISSION );

				} else {
					new AlertDialog.Builder(this).setMessage(
							getString(R.string.email_not_secure)).setCancelable(false)
							.setPositiveButton(R.string.accept,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											share();

										}
									}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
				}
				break;
			case R.id.menu_print:
				_print();
				break;
			case R.id.menu_view_line_chart:
				// Redraws with the new style, then rebuilds the menu so the toggle offers the
				// other style.
				diaryChartType = DiaryChartType.LineChart;
				redrawPlot();
				invalidateOptionsMenu();
				break;
			case R.id.menu_view_bar_chart:
				diaryChartType = DiaryChartType.BarChart;
				redrawPlot();
				invalidateOptionsMenu();
				break;
			default:
				break;
		}
		return false;
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, String[] permissions,
	                                       int[] grantResults) {
		// Shows the same confirmation dialog once permission is granted; a denial does nothing.
		if (requestCode == EMAIL_ADDRESS_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				new AlertDialog.Builder(this).setMessage(
						getString(R.string.email_not_secure)).setCancelable(false)
						.setPositiveButton(R.string.accept,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										share();

									}
								}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create().show();
			}
		}
	}

	/**
	 * Redraws, then sizes the legend (220 px by 90% of the screen width), anchors it at the bottom
	 * right, and installs a bottom formatter that prints each day's date only once per draw, since
	 * several ticks can fall on the same day.
	 */
	private void postPlotInit() {
		plot.redraw();

		Size size = new Size(220, SizeMode.ABSOLUTE, getScreenWidth(), SizeMode.ABSOLUTE);
		plot.getLegend().setSize(size);
		plot.getLegend().position(
				20,
				HorizontalPositioning.ABSOLUTE_FROM_RIGHT,
				-30,
				VerticalPositioning.ABSOLUTE_FROM_BOTTOM, Anchor.RIGHT_BOTTOM);
		plot.getGraph().getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {

			@Override
			public Object parseObject(String string, @NonNull ParsePosition position) {
				return null;
			}

			@Override
			public StringBuffer format(Object object, @NonNull StringBuffer buffer, @NonNull FieldPosition field) {
				// Values are millisecond timestamps; for a day already labelled, the buffer comes
				// back unchanged, so that tick stays blank.
				long timestamp = ((Number) object).longValue();
				Date date = new Date(timestamp);
				if (!hasDateAlreadyBeenShownInChartAndAddIfNot(date)) {
					return basicDateFormatting.format(date, buffer, field);
				}
				return buffer;
			}

		});
	}

	/**
	 * Does nothing until plot is set. It clears every series, then rebuilds by mode, checking
	 * photo before MS.
	 */
	private void redrawPlot() {
		if (plot == null) {
			return;
		}

		plot.clear();

		if (isPhotoDairy) {
			initPhotoDiaryChartData();
		}  else if (isMSDiary) {
			drawMSDiarySeries();
		} else {
			if (this.diaryType != null) {
				drawSeries(this.diaryType, 0);
			} else {
				// For a combined chart, each type is drawn with its list index, which picks its
				// fallback color.
				for (int i = 0; i < diary.types.size(); i++) {
					DiaryType diaryType = diary.types.get(i);
					drawSeries(diaryType, i);
				}
			}
		}
	}

	/**
	 * Ties bar series to DiaryBarRenderer, so plot.getRenderer(DiaryBarRenderer.class) returns the
	 * renderer these series use.
	 */
	class DiaryBarFormatter extends BarFormatter {
		public DiaryBarFormatter(int fillColor, int borderColor) {
			super(fillColor, borderColor);
		}

		@Override
		public Class<? extends SeriesRenderer> getRendererClass() {
			return DiaryBarRenderer.class;
		}

		@Override
		public SeriesRenderer getRendererInstance(XYPlot plot) {
			return new DiaryBarRenderer(plot);
		}
	}

	/**
	 * Returns the formatter registered for the series whatever the index, so each series keeps one
	 * color across all its bars.
	 */
	class DiaryBarRenderer extends BarRenderer<DiaryBarFormatter> {

		public DiaryBarRenderer(XYPlot plot) {
			super(plot);
		}

		@Override
		public DiaryBarFormatter getFormatter(int i, XYSeries series) {
			return (DiaryBarFormatter) getFormatter(series);
		}

	}

	/**
	 * The picker spans entryFromDate to now.
	 */
	protected void showFilterDateControl() {

		RangeSeekBarDialog dialog = new RangeSeekBarDialog(
				this, entryFromDate, new Date(),
				new OnDateRangeSeekListener() {

					@Override
					public void didChangeDateRange(Date fromDate,
												   Date toDate) {
						// The chosen start moves to midnight and the end to just before the next
						// day, so both end days are fully included before the redraw.
						ViewDiaryChartActivity.this.fromDate = DateUtils.dateAtMidnight(fromDate);
						ViewDiaryChartActivity.this.toDate = DateUtils.dateRightBeforeNextDay(toDate);

						redrawPlot();
					}
				});

		dialog.setTitle("Choose a Date Range");

		dialog.show();

	}

	/**
	 * share diary Chart
	 */
	protected void share() {

		// Renders the whole content view, saves it as a PNG and shares it through a FileProvider
		// URI; regular diaries put the brand name in the text, other modes the chart title.
		File imagePath = _saveImage(getBitmapFromView(findViewById(android.R.id.content)));
		if (imagePath == null) {
			return;
		}
		Intent emailIntent = new Intent(Intent.ACTION_SEND);

		emailIntent.setType("image/png");
		emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(
				getApplicationContext(),
				getString(R.string.file_provider),
				imagePath));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.sharing_chart_subject));
		if (this.diary != null) {
			emailIntent.putExtra(Intent.EXTRA_TEXT, String.format("%s chart", diary.brand.name));
		} else {
			emailIntent.putExtra(Intent.EXTRA_TEXT, chartTitle);
		}
		startActivity(emailIntent);

	}

	/**
	 * Draws the background (or white when there is none) and then the view onto a bitmap of the
	 * same size; the view must already be laid out, because Bitmap.createBitmap rejects a zero
	 * width or height.
	 */
	public Bitmap getBitmapFromView(View view) {
		//Define a bitmap with the same size as the view
		Bitmap return_bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		//Bind a canvas to it
		Canvas canvas = new Canvas(return_bitmap);
		//Get the view's background
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null) {
			//has background drawable, then draw it on the canvas
			bgDrawable.draw(canvas);
		} else {
			//does not have background drawable, then draw white background on the canvas
			canvas.drawColor(Color.WHITE);
		}
		// draw the view on the canvas
		view.draw(canvas);
		//return the bitmap
		return return_bitmap;
	}

	/**
	 * Saves the same screen PNG and opens it in PrintDialogActivity; nothing happens if saving
	 * failed.
	 */
	private void _print() {
		File imagePath = _saveImage(getBitmapFromView(findViewById(android.R.id.content)));
		if (imagePath != null) {
			Intent i = new Intent(this, PrintDialogActivity.class);
			i.setDataAndType(FileProvider.getUriForFile(
					getApplicationContext(),
					getString(R.string.file_provider),
					imagePath), "image/png");
			i.putExtra("title", "print image");

			startActivity(i);
		}
	}

	/**
	 * Writes to a single cache file, so each share or print overwrites the last one. A null bitmap
	 * returns null after leaving an empty file; I/O errors are logged and also return null.
	 */
	protected File _saveImage(Bitmap finalBitmap) {

		File myDir = getCacheDir();

		String fname = "image_attachment.png";
		File file = new File(myDir, fname);

		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 90 has no effect.
			if (finalBitmap != null)
				finalBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
			else {
				out.flush();
				out.close();
				return null;
			}
			out.flush();
			out.close();
			return file;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns 90% of the display width in pixels, so 1080 gives 972.
	 */
	private float getScreenWidth() {

		Display mdisp = getWindowManager().getDefaultDisplay();
		Point mdispSize = new Point();
		mdisp.getSize(mdispSize);
		int maxX = mdispSize.x;

		return (float) (maxX * 0.90);
	}
}
