/*
 * Lets the user style one home-screen widget instance and saves those choices under that widget's
 * id. onCreate reads the widget id from the launching intent, binds the controls and sets
 * listeners that restyle a live sample view as each control changes. The helpers that colour the
 * sample read the current background radio, list-colour checkbox and task spinner, so they must
 * run only after onCreate has bound those views. Saving writes one space-separated string to
 * shared preferences and broadcasts an update for every NewAppWidget instance. The static helpers
 * let other widget code compute the same text sizes and colours and load or delete a saved
 * configuration.
 */
package com.mg.smplan;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.qb.ad.sdk.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The configuration screen for the {@link NewAppWidget NewAppWidget} AppWidget.
 */
public class NewAppWidgetConfigureActivity extends Activity {

    /**
     * Sample preview views; the title and content fields are assigned in onCreate only after the
     * title checkbox listener that uses them is registered.
     */
    private TextView sampleTitle1, sampleTitle2, sampleContent1, sampleContent2, widgetHeaderText, sampleHeader1, sampleHeader2, widgetSubHeaderText;
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching intent; onCreate finishes at
     * once if no valid id arrives.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    private CheckBox titleCheckBox, listColorCheckBox;
    private RadioGroup backgroundGroup;
    private Spinner taskSpinner;
    private SeekBar textSizeSeekBar, transparencySeekBar;
    private LinearLayout sampleView;

    /**
     * Shared by both save controls: it builds the config string, stores it, triggers a widget
     * redraw and returns RESULT_OK with the widget id.
     */
    private final View.OnClickListener saveClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = NewAppWidgetConfigureActivity.this;

            // When the button is clicked, store the string locally
            String config = transparencySeekBar.getProgress() + " " + textSizeSeekBar.getProgress()/30 + " " + titleCheckBox.isChecked() + " " +
                (backgroundGroup.getCheckedRadioButtonId() == R.id.d_rb) + " " + taskSpinner.getSelectedItemPosition() + " " + listColorCheckBox.isChecked();

            // The fields are transparency progress, text-size step (progress 0, 30 or 60 divided
            // by 30 gives 0, 1 or 2), show titles, dark background, spinner position and list
            // colour, in the order loadWidgetConfigParts callers split them, e.g. "125 1 true true
            // 0 true".
            saveWidgetConfig(context, appWidgetId, config);

            // Runs after the save because apply() updates the in-memory preferences at once, so
            // any provider code reading the config during this update sees the new string.
            sendWidgetUpdate();

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_OK, resultValue);
            finish();
        }
    };

    private void sendWidgetUpdate() {
        // Targets the provider class directly and lists every instance id, so all placed
        // NewAppWidget instances redraw, not only the one being configured.
        Intent intent = new Intent(SmPlanApp.getInstance(), NewAppWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        ComponentName thisWidget = new ComponentName(SmPlanApp.getInstance(), NewAppWidget.class);
        int[] widgetIds = AppWidgetManager.getInstance(SmPlanApp.getInstance()).getAppWidgetIds(thisWidget);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, widgetIds);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Set first so that backing out, or finishing on a missing id, reports a cancel; the
        // widget host then does not keep the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.widget_configure_activity);

        findViewById(R.id.add_widget_btn).setOnClickListener(saveClickListener);
        findViewById(R.id.iv_wid_save).setOnClickListener(saveClickListener);

        // Find the widgetId from the intent.
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If this activity was started with an intent without an app widget ID, finish with an error.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        // The same RadioGroup is kept both as a local for registering its listener and in
        // backgroundGroup for the save and colour helpers.
        RadioGroup layoutRg = backgroundGroup = findViewById(R.id.wd_bg_rg);
        widgetHeaderText = findViewById(R.id.widget_header_tv);
        widgetSubHeaderText = findViewById(R.id.widget_sub_header_tv);
        final ImageView imgAdd = findViewById(R.id.imgWidgetAddTask);
        final ImageView header_sep = findViewById(R.id.smpl_header_sep);
        final ImageView task_sep = findViewById(R.id.smp_item_sep);
        final LinearLayout listColorView = findViewById(R.id.wid_bar_view);
        final int margin = getResources().getDimensionPixelSize(R.dimen.activity_margin_so_tiny);
        RadioButton w_rb = findViewById(R.id.w_rb);
        // mutate() gives this button its own drawable state, so the stroke and colour changes
        // below do not spread to other views sharing the same background resource.
        final GradientDrawable white_back = (GradientDrawable) w_rb.getBackground().mutate();
        white_back.setColor(Color.WHITE);
        white_back.setStroke(margin, Color.GRAY);
        RadioButton d_rb = findViewById(R.id.d_rb);
        final GradientDrawable black_back = (GradientDrawable) d_rb.getBackground().mutate();
        black_back.setColor(Color.BLACK);
        black_back.setStroke(margin, Color.TRANSPARENT);

        // View.setBackground exists only from API 16; older releases need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= 16) {
            w_rb.setBackground(white_back);
            d_rb.setBackground(black_back);
        } else {
            //noinspection deprecation
            w_rb.setBackgroundDrawable(white_back);
            //noinspection deprecation
            d_rb.setBackgroundDrawable(black_back);
        }

        listColorCheckBox = findViewById(R.id.widget_show_list_color_chk);
        final LinearLayout oddView = findViewById(R.id.wid_row_sample);
        final LinearLayout evenView = findViewById(R.id.wid_row_sample2);

        // The label shows the current enabled or disabled state and is rebuilt in the listener
        // below on each toggle.
        listColorCheckBox.setText(String.format("%s %s", getString(R.string.list_color_lbl), getString(listColorCheckBox.isChecked() ? R.string.summary_enabled : R.string.summary_disabled)));
        listColorCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling list colour re-evaluates both the row stripes and the list bar, each
                // using the current background choice to pick dark or light colours.
                applyRowBackgrounds(oddView,evenView, backgroundGroup.getCheckedRadioButtonId() == d_rb.getId());
                applyListBackground(listColorView, backgroundGroup.getCheckedRadioButtonId() == d_rb.getId());
                listColorCheckBox.setText(String.format("%s %s", getString(R.string.list_color_lbl), getString(listColorCheckBox.isChecked() ? R.string.summary_enabled : R.string.summary_disabled)));
            }
        });

        sampleView = findViewById(R.id.sample_view);
        final int accentColor = ContextCompat.getColor(this, R.color.colorAccent);

        layoutRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The light choice highlights the white button with the accent stroke, then
                // recolours the sample text, add icon and separators; the else branch mirrors this
                // for the dark background.
                if (checkedId == R.id.w_rb) {
                    white_back.setStroke(margin, accentColor);
                    black_back.setStroke(margin, Color.parseColor("#80ffffff"));
                    // The sample background is redrawn from the raw seek bar progress, so a switch
                    // of background keeps the chosen transparency.
                    applySampleBackground(transparencySeekBar.getProgress());
                    sampleHeader2.setTextColor(Color.parseColor("#494949"));
                    sampleHeader1.setTextColor(Color.parseColor("#494949"));
                    sampleTitle1.setTextColor(Color.parseColor("#212121"));
                    sampleTitle2.setTextColor(Color.parseColor("#212121"));
                    sampleContent1.setTextColor(Color.parseColor("#cc0000"));
                    sampleContent2.setTextColor(Color.parseColor("#0091ea"));
                    widgetHeaderText.setTextColor(Color.parseColor("#ca000000"));
                    widgetSubHeaderText.setTextColor(Color.parseColor("#ba000000"));
                    DrawableCompat.setTint(imgAdd.getDrawable().mutate(), Color.parseColor("#ca000000"));

                    header_sep.setBackgroundColor(Color.parseColor("#20000000"));
                    task_sep.setBackgroundColor(Color.parseColor("#20000000"));
                    applyRowBackgrounds(oddView,evenView, false);

                } else {
                    white_back.setStroke(margin, Color.parseColor("#80000000"));
                    black_back.setStroke(margin, accentColor);
                    applySampleBackground(transparencySeekBar.getProgress());
                    sampleHeader1.setTextColor(Color.parseColor("#fafafa"));
                    sampleHeader2.setTextColor(Color.parseColor("#fafafa"));
                    sampleTitle1.setTextColor(Color.parseColor("#eeeeee"));
                    sampleTitle2.setTextColor(Color.parseColor("#eeeeee"));
                    sampleContent1.setTextColor(Color.parseColor("#ff4444"));
                    sampleContent2.setTextColor(Color.parseColor("#33b5e5"));
                    widgetSubHeaderText.setTextColor(Color.parseColor("#eeeeee"));
                    widgetHeaderText.setTextColor(Color.parseColor("#dddddd"));
                    DrawableCompat.setTint(imgAdd.getDrawable().mutate(), Color.parseColor("#fafafa"));
                    header_sep.setBackgroundColor(Color.parseColor("#20bebebe"));
                    task_sep.setBackgroundColor(Color.parseColor("#20bebebe"));
                    applyRowBackgrounds(oddView,evenView, true);
                }
                // Runs for both branches because the list bar colour depends on dark versus light.
                applyListBackground(listColorView, backgroundGroup.getCheckedRadioButtonId() == d_rb.getId());
            }
        });
        transparencySeekBar = findViewById(R.id.sk_widget_transparent);
        transparencySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Holds the latest clamped progress between drags; the preview is only repainted when
            // the drag ends.
            int pro;
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Integer division makes the floor 255 / 25 = 10, so a preview alpha of 0 to 9 is
                // raised to 10; the saved value still comes from the raw progress.
                pro = progress >= (255 / 25) ? progress : (255 / 25);
            }

            public void onStartTrackingTouch(SeekBar seekBar) { }

            public void onStopTrackingTouch(SeekBar seekBar) {
                applySampleBackground(pro);
            }
        });
        titleCheckBox = findViewById(R.id.widget_show_title_chk);
        titleCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only changes visibility; the spinner listener later hides titles again for any
                // position other than 0.
                sampleTitle1.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                sampleTitle2.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
        sampleTitle1 = findViewById(R.id.widget_sample_title1);
        sampleTitle2 = findViewById(R.id.widget_sample_title2);
        // Appends a number to the text taken from the layout, e.g. a sample title becomes its
        // layout text followed by " 1" or " 4".
        sampleTitle1.setText(String.format(Locale.getDefault(),"%s %d", sampleTitle1.getText(), 1));
        sampleTitle2.setText(String.format(Locale.getDefault(),"%s %d", sampleTitle2.getText(), 4));
        sampleHeader1 = findViewById(R.id.widget_sample_header1);
        sampleHeader2 = findViewById(R.id.widget_sample_header2);
        sampleContent1 = findViewById(R.id.widget_sample_cont1);
        sampleContent2 = findViewById(R.id.widget_sample_cont2);
        textSizeSeekBar = findViewById(R.id.sk_widget_text_size);
        textSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // currentProgress is captured when a drag starts so the snap logic can move exactly
            // one 30-unit step from it.
            int selection, currentProgress;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && progress != 0 && progress != 30 && progress != 60) {
                    // snap user moves to the steps 0, 30 and 60
                    // This setProgress call re-enters with fromUser false, which records
                    // selection below. Example: a drag from 30 to 37 snaps to 60, giving
                    // selection 2.
                    seekBar.setProgress(currentProgress < progress ? currentProgress + 30 : currentProgress - 30);
                } else {
                    // Reached for non-user changes and for user moves already on 0, 30 or 60, so
                    // selection is always the step index 0, 1 or 2 for those values.
                    selection = progress / 30;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                currentProgress = seekBar.getProgress();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sizes are applied only when the drag ends, using the last recorded step.
                applyTextSizes(selection);
            }
        });
        //update initial highlights
        transparencySeekBar.post(new Runnable() {
            @Override
            public void run() {
                // Posted so the first styling runs after onCreate returns and the views are
                // attached, using whatever initial progress and checked state the layout gives.
                applySampleBackground(transparencySeekBar.getProgress());
                applyListBackground(listColorView, backgroundGroup.getCheckedRadioButtonId() == d_rb.getId());
            }
        });
        textSizeSeekBar.post(new Runnable() {
            @Override
            public void run() {
                // Progress 0, 30 or 60 maps to step 0, 1 or 2 as in the save string.
                applyTextSizes(textSizeSeekBar.getProgress()/30);
            }
        });
        // Checking the first radio button fires the RadioGroup listener, which applies that
        // background's full colour set to the sample.
        backgroundGroup.post(new Runnable() {
            @Override
            public void run() {
                ((RadioButton)backgroundGroup.getChildAt(0)).setChecked(true);
            }
        });
        taskSpinner = findViewById(R.id.widget_spinner_tasks);
        // The spinner and the sub-header share this reduced list, so a spinner position is also a
        // valid index for labels.get below.
        final ArrayList<String> labels = PlannerUtils.getDayLabels(this);
        labels.remove(6);
        taskSpinner.setAdapter(new ArrayAdapter<String>(
            getApplicationContext(),
            android.R.layout.simple_list_item_1,
            android.R.id.text1,labels) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    // The default platform row text colour is replaced so both the closed spinner
                    // and its drop-down use the app's primary text colour.
                    final TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                    v.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryText));
                    return v;
                }
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    final TextView v = (TextView) super.getView(position, convertView, parent);
                    v.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryText));
                    return v;
                }
        });
        // Each selection reshapes the sample to match that filter: title rows, the content text
        // and colour, the title checkbox and the sub-header.
        taskSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Titles appear only for position 0 and only when the title checkbox is also on.
                sampleTitle1.setVisibility(position == 0 && titleCheckBox.isChecked() ? View.VISIBLE : View.GONE);
                sampleTitle2.setVisibility(position == 0 && titleCheckBox.isChecked() ? View.VISIBLE : View.GONE);

                // Made visible first because case 5 hides them, and a later selection must restore
                // them.
                sampleContent1.setVisibility(View.VISIBLE);
                sampleContent2.setVisibility(View.VISIBLE);

                switch (position) {
                    case 1:
                        sampleContent1.setText(R.string.lbl_past_month);
                        sampleContent1.setTextColor(ThemeColors.getOverdueColor(getApplicationContext()));
                        sampleContent2.setText(R.string.lbl_past_wk);
                        sampleContent2.setTextColor(ThemeColors.getOverdueColor(getApplicationContext()));
                        break;
                    case 2:
                        sampleContent1.setText(R.string._2);
                        sampleContent1.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        sampleContent2.setText(R.string._2);
                        sampleContent2.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        break;
                    case 3:
                        sampleContent1.setText(R.string.lbl_tomorrow);
                        sampleContent1.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        sampleContent2.setText(R.string.lbl_tomorrow);
                        sampleContent2.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        break;
                    case 4:
                        sampleContent1.setText(R.string._3);
                        sampleContent1.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        sampleContent2.setText(R.string._3);
                        sampleContent2.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        break;
                    // Position 5 shows rows with no content line at all.
                    case 5:
                        sampleContent1.setVisibility(View.GONE);
                        sampleContent2.setVisibility(View.GONE);
                        break;
                    // Covers position 0 and any position not listed above, showing one overdue and
                    // one done sample.
                    default:
                        sampleContent1.setText(R.string.lbl_past_wk);
                        sampleContent1.setTextColor(ThemeColors.getOverdueColor(getApplicationContext()));
                        sampleContent2.setText(R.string._2);
                        sampleContent2.setTextColor(ThemeColors.getDoneColor(getApplicationContext()));
                        break;
                }
                // The title option is offered only for position 0, the only position where titles
                // can show.
                titleCheckBox.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
                widgetSubHeaderText.setText(labels.get(position));
                // The list bar colour depends on the selected position, so it is refreshed on each
                // selection.
                applyListBackground(listColorView, backgroundGroup.getCheckedRadioButtonId() == d_rb.getId());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * The colour is white only when the white radio is checked; any other state, including none
     * checked, gives black at the given alpha.
     */
    private void applySampleBackground(int alpha) {
        if (backgroundGroup.getCheckedRadioButtonId() == R.id.w_rb) {
            sampleView.setBackgroundColor(ColorUtils.setAlphaComponent(Color.WHITE, alpha));
        } else {
            sampleView.setBackgroundColor(ColorUtils.setAlphaComponent(Color.BLACK, alpha));
        }
    }

    /**
     * With list colour on, the two sample rows get alternating card colours at alpha 125, taken in
     * their dark or light form from PlannerUtils; with it off both rows are transparent.
     */
    private void applyRowBackgrounds(LinearLayout oddView, LinearLayout evenView, boolean isDark) {
        if (listColorCheckBox.isChecked()) {
            oddView.setBackgroundColor(ColorUtils.setAlphaComponent(PlannerUtils.getCardColor(this, isDark, "#bad7f9"), 125));
            evenView.setBackgroundColor(ColorUtils.setAlphaComponent(PlannerUtils.getCardColor(this, isDark, "#ffffff"), 125));
        } else {
            oddView.setBackgroundColor(Color.TRANSPARENT);
            evenView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    private void applyListBackground(LinearLayout listColorView, boolean isDark) {
        // Reads the current spinner position, so the bar shows the colour of the selected filter.
        listColorView.setBackgroundColor(listColorCheckBox.isChecked() ? resolveSampleColor(this, isDark, taskSpinner.getSelectedItemPosition()) : Color.TRANSPARENT);
    }

    /**
     * Position 0 uses the colorAllCat resource; other positions use PlannerUtils.getCategoryColor
     * for that position. Both get alpha 125, and the dark background dims the result.
     */
    public static int resolveSampleColor(Context context, boolean isDark, int selectedItemPosition) {
        final int color = ColorUtils.setAlphaComponent(selectedItemPosition == 0 ? ContextCompat.getColor(context, R.color.colorAllCat) : PlannerUtils.getCategoryColor(context, selectedItemPosition), 125);
        return isDark ? PlannerUtils.getDimmedColor(color) : color;
    }

    /**
     * Titles, headers and content each share one size; the widget header and sub-header are scaled
     * from the title size, e.g. a title of 44 px gives 57.2 px and 35.2 px.
     */
    private void applyTextSizes(int step) {
        int[] sizes = textSizesFor(getApplicationContext(), step);
        sampleTitle1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[0]);
        sampleTitle2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[0]);
        sampleHeader1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[1]);
        sampleHeader2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[1]);
        sampleContent1.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[2]);
        sampleContent2.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[2]);
        widgetHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[0] * 1.3f);
        widgetSubHeaderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizes[0] * 0.8f);
    }

    // Pixel sizes of title, header and content for the text size step 0..2.
    static int[] textSizesFor(Context context, int step) {
        // Index 0 is the title, 1 the header and 2 the content size, all in pixels as cast to int.
        final int[] ret = new int[3];// title, head, content
        final float x = TextSizes.getMediumTextSize(context.getApplicationContext());
        // Step 0 is smallest and step 2 largest; any other step, including out-of-range values,
        // gets the middle sizes. Example for step 1 with x = 40: title (int)(40 * 1.05 * 1.06) =
        // 44, header (int)42.4 = 42, content (int)34.2 = 34.
        if (step == 0) {
            ret[0] = (int) (x * 1.0f * 1.02);
            ret[1] = (int) (x * 0.95f * 1.02);
            ret[2] = (int) (x * 0.90f * 0.90);

        } else if (step == 2) {
            ret[0] = (int) (x * 1.1f * 1.12);
            ret[1] = (int) (x * 1.05f * 1.12);
            ret[2] = (int) (x * 1.f * 0.90);
        }else {
            ret[0] = (int) (x * 1.05f * 1.06);
            ret[1] = (int) (x * 1.0f * 1.06);
            ret[2] = (int) (x * 0.95f * 0.90);
        }
        // Below API 16 every size is passed through toSp before it is returned.
        if (android.os.Build.VERSION.SDK_INT < 16) {
            for (int i = 0; i < ret.length; i++) {
                ret[i] = toSp(ret[i]);
            }
        }
        return ret;
    }

    // Scales a pixel value down by the screen's horizontal density.
    private static int toSp(int value) {
        // Divides by xdpi / DENSITY_DEFAULT (160), e.g. a 320 xdpi screen halves the value and a
        // 120 xdpi screen raises it by a third, with Math.round giving the nearest int.
        return Math.round((value) / (SmPlanApp.getInstance().getApplicationContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * One entry per widget id in a private preferences file; saving again for the same id replaces
     * the old string.
     */
    private void saveWidgetConfig(Context context, int id, String config) {
        SharedPreferences.Editor edit = context.getSharedPreferences("com.mg.smplan.NewAppWidget", 0).edit();
        edit.putString("appwidget_" + id, config);
        edit.apply();
    }

    /**
     * Deletes only this id's key from the file that saveWidgetConfig writes; other widgets keep
     * their settings.
     */
    static void removeWidgetConfig(Context context, int id) {

        SharedPreferences.Editor edit = context.getSharedPreferences("com.mg.smplan.NewAppWidget", 0).edit();
        edit.remove("appwidget_" + id);
        edit.apply();
    }

    static String[] loadWidgetConfigParts(Context context, int appWidgetId) {
        SharedPreferences prefs = context.getSharedPreferences("com.mg.smplan.NewAppWidget", 0);
        // An id with no saved config falls back to this six-field default in the same order as the
        // save string, so callers always get six parts.
        String config = prefs.getString("appwidget_" + appWidgetId, "125 1 true true 0 true");
        return config.split(" ");
    }
}
