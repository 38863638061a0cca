/*
 * Lists, on a plain ListView, the label of each activity the app's own package declares whose
 * class name ends in ".Radio" followed by digits, sorted by label. Tapping a row starts that
 * activity by class name. The row positions and the class names are built in one pass over the
 * sorted stations, so a position maps straight to its class.
 */
package net.mivorio.dev260045.app790948;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen: lists the stations (the app's activities named RadioNNNNNN) by their labels
 * and opens the one tapped. It is the parent that the stations' up button returns to.
 */
public class HomeActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Class names in list order: entry i belongs to row i of the adapter's labels, which
     * onItemClick relies on.
     */
    private final List<String> stationClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PackageManager packageManager = getPackageManager();
        List<ActivityInfo> stations = new ArrayList<>();
        try {
            for (ActivityInfo activity : packageManager.getPackageInfo(getPackageName(),
                    PackageManager.GET_ACTIVITIES).activities) {
                // Matches on the full class name, so a name such as "pkg.Radio123456" qualifies
                // but "pkg.Radio" or "pkg.RadioList" does not.
                if (activity.name.matches(".*\\.Radio\\d+")) {
                    stations.add(activity);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // The package queried is this app's own, so the lookup is not expected to fail; if it
            // does, the screen cannot be built and the error is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        // Sorts by the label shown, not by class name, so rows appear alphabetically and ties keep
        // no defined order beyond the sort's stability.
        Collections.sort(stations, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo a, ActivityInfo b) {
                return a.loadLabel(packageManager).toString().compareTo(b.loadLabel(packageManager).toString());
            }
        });
        List<String> labels = new ArrayList<>();
        for (ActivityInfo station : stations) {
            labels.add(station.loadLabel(packageManager).toString());
            stationClasses.add(station.name);
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(this);
        setContentView(list);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes stationClasses, filled in the same order as the adapter's labels.
        startActivity(new Intent().setClassName(this, stationClasses.get(position)));
    }
}
