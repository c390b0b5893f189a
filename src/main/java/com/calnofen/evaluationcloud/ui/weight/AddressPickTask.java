/*
 * Loads the area tree on a background thread and then shows a three-wheel dialog for province,
 * city and county. doInBackground records the requested names and turns the JSON file into nested
 * Province/City/County lists, keeping the file's order. onPostExecute runs on the main thread and
 * either reports failure or builds the wheels. The value listeners then keep the lower wheels in
 * step with the wheel above: a new province resets city and county, and a new city resets county.
 * The hide flags and the callback must be set before execute, because the dialog reads them when
 * it is built.
 */
package com.calnofen.evaluationcloud.ui.weight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cn.addapp.pickers.entity.City;
import cn.addapp.pickers.entity.County;
import cn.addapp.pickers.entity.Province;

/**
 * Area picker: execute(province, city[, county]) loads assets/city.json ({province: {city: [county, ...]}},
 * China's administrative divisions as the npm package china-division 2.7.0 ships them) in the background, then
 * shows a dialog with one wheel per level, preselected on the given names (the first entry where
 * a name is not found). "确定" reports the chosen area through Callback.onAddressPicked;
 * onAddressInitFailed is called when the data can't be loaded. A hidden level keeps its
 * preselected entry and is still reported.
 */
@SuppressWarnings("deprecation")
public class AddressPickTask extends AsyncTask<String, Void, ArrayList<Province>> {
    private static final String TAG = "AddressPickTask";
    private static final String AREA_FILE = "city.json";

    /**
     * The activity supplies the assets and hosts the dialog; the dialog is not shown once the
     * activity is finishing.
     */
    private final Activity activity;
    private boolean hideProvince = false;
    private boolean hideCounty = false;
    private Callback callback;
    /**
     * These fields start as "" and are filled from the execute arguments. A name that is never
     * given matches nothing, so that wheel starts at its first entry.
     */
    private String selectedProvince = "";
    private String selectedCity = "";
    private String selectedCounty = "";

    public AddressPickTask(Activity activity) {
        this.activity = activity;
    }

    public void setHideProvince(boolean hideProvince) {
        this.hideProvince = hideProvince;
    }

    public void setHideCounty(boolean hideCounty) {
        this.hideCounty = hideCounty;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ArrayList<Province> doInBackground(String... names) {
        // A null argument array, too few arguments or null elements leave the "" defaults in
        // place.
        if (names != null) {
            if (names.length > 0 && names[0] != null) {
                selectedProvince = names[0];
            }
            if (names.length > 1 && names[1] != null) {
                selectedCity = names[1];
            }
            if (names.length > 2 && names[2] != null) {
                selectedCounty = names[2];
            }
        }
        InputStream in = null;
        try {
            in = activity.getAssets().open(AREA_FILE);
            Reader reader = new InputStreamReader(in, "UTF-8");
            Map<String, Map<String, List<String>>> areas = new Gson().fromJson(reader,
                    new TypeToken<LinkedHashMap<String, LinkedHashMap<String, List<String>>>>() {
                    }.getType());
            ArrayList<Province> provinces = new ArrayList<>();
            for (Map.Entry<String, Map<String, List<String>>> p : areas.entrySet()) {
                List<City> cities = new ArrayList<>();
                for (Map.Entry<String, List<String>> c : p.getValue().entrySet()) {
                    List<County> counties = new ArrayList<>();
                    for (String county : c.getValue()) {
                        counties.add(new County(county));
                    }
                    cities.add(new City(c.getKey(), counties));
                }
                provinces.add(new Province(p.getKey(), cities));
            }
            return provinces;
        } catch (Exception e) {
            Log.e(TAG, "cannot load " + AREA_FILE, e);
            return null;
        } finally {
            // Closing the asset stream also ends the reader wrapped around it, and a failure while
            // closing is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Province> provinces) {
        // An empty list is treated as a failure too, because showPicker needs at least one
        // province. Failure is reported even when the activity is finishing.
        if (provinces == null || provinces.isEmpty()) {
            if (callback != null) {
                callback.onAddressInitFailed();
            }
            return;
        }
        if (activity.isFinishing()) {
            return;
        }
        showPicker(provinces);
    }

    private void showPicker(final List<Province> provinces) {
        final NumberPicker provincePicker = newWheel();
        final NumberPicker cityPicker = newWheel();
        final NumberPicker countyPicker = newWheel();
        provincePicker.setVisibility(hideProvince ? View.GONE : View.VISIBLE);
        countyPicker.setVisibility(hideCounty ? View.GONE : View.VISIBLE);

        // Example: if the given province is the third entry and the given city is not found, the
        // wheels start at province 2, city 0, and the first county of that city.
        int p = indexOfProvince(provinces, selectedProvince);
        fill(provincePicker, provinceNames(provinces), p);
        List<City> cities = provinces.get(p).getCities();
        int c = indexOfCity(cities, selectedCity);
        fill(cityPicker, cityNames(cities), c);
        // A province with no cities gives an empty county list; fill then shows a single blank
        // entry.
        List<County> counties = cities.isEmpty() ? new ArrayList<County>() : cities.get(c).getCounties();
        fill(countyPicker, countyNames(counties), indexOfCounty(counties, selectedCounty));

        // Changing the province puts city and county back on their first entries, so the city and
        // county indexes always point into the current province's lists.
        provincePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                List<City> cities = provinces.get(newVal).getCities();
                fill(cityPicker, cityNames(cities), 0);
                fill(countyPicker, countyNames(cities.isEmpty()
                        ? new ArrayList<County>() : cities.get(0).getCounties()), 0);
            }
        });
        cityPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // The province is read from the wheel at the moment of the change. The size check
                // skips the blank placeholder shown for a province with no cities.
                List<City> cities = provinces.get(provincePicker.getValue()).getCities();
                if (newVal < cities.size()) {
                    fill(countyPicker, countyNames(cities.get(newVal).getCounties()), 0);
                }
            }
        });

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(provincePicker, wheelParams());
        layout.addView(cityPicker, wheelParams());
        layout.addView(countyPicker, wheelParams());

        new AlertDialog.Builder(activity)
                .setTitle("选择地区")
                .setView(layout)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The wheel values are 0..n-1, matching the list indexes set by fill, so
                        // they index the lists directly.
                        Province province = provinces.get(provincePicker.getValue());
                        List<City> cities = province.getCities();
                        City city = cityPicker.getValue() < cities.size()
                                ? cities.get(cityPicker.getValue()) : new City("", null);
                        List<County> counties = city.getCounties();
                        County county = countyPicker.getValue() < counties.size()
                                ? counties.get(countyPicker.getValue()) : new County("");
                        if (callback != null) {
                            callback.onAddressPicked(province, city, county);
                        }
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    /**
     * Blocking descendant focus keeps the wheel's inner text field from taking input, so a value
     * can only be scrolled to.
     */
    private NumberPicker newWheel() {
        NumberPicker picker = new NumberPicker(activity);
        picker.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        return picker;
    }

    /**
     * A width of 0 with weight 1 splits the row evenly among the visible wheels; a GONE wheel
     * takes no space.
     */
    private static LinearLayout.LayoutParams wheelParams() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
    }

    /**
     * Replaces the wheel's entries. The old displayed values go first, because NumberPicker
     * checks them against each new bound.
     */
    private static void fill(NumberPicker picker, String[] names, int selection) {
        // An empty list becomes one blank entry, so the max value never drops below the min value
        // of 0.
        if (names.length == 0) {
            names = new String[]{""};
        }
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        // The selection is clamped to the last entry. For example, 5 with three names gives 2.
        picker.setValue(Math.min(selection, names.length - 1));
        picker.setWrapSelectorWheel(false);
    }

    /**
     * The three name helpers keep list order, so wheel index i always names list element i.
     */
    private static String[] provinceNames(List<Province> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getAreaName();
        }
        return names;
    }

    private static String[] cityNames(List<City> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getAreaName();
        }
        return names;
    }

    private static String[] countyNames(List<County> list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.get(i).getAreaName();
        }
        return names;
    }

    /**
     * The three lookups use exact string equality, take the first match, and return 0 when nothing
     * matches.
     */
    private static int indexOfProvince(List<Province> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).getAreaName())) {
                return i;
            }
        }
        return 0;
    }

    private static int indexOfCity(List<City> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).getAreaName())) {
                return i;
            }
        }
        return 0;
    }

    private static int indexOfCounty(List<County> list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (name.equals(list.get(i).getAreaName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Both methods are called on the main thread, from onPostExecute and from the dialog's button.
     * With no callback set, failure and selection are both dropped silently.
     */
    public interface Callback {
        void onAddressInitFailed();

        void onAddressPicked(Province province, City city, County county);
    }
}
