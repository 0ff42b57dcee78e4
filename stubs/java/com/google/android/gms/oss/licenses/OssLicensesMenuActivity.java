/*
 * Stand-in for OssLicensesMenuActivity of com.google.android.gms:play-services-oss-licenses, which
 * Maven Central does not serve. A plain list of the third-party libraries: their names come from
 * the raw resource third_party_license_metadata in the form the oss-licenses Gradle plugin writes
 * ("offset:length name" per line, pointing into the raw resource third_party_licenses); tapping a
 * name shows its licence text. Without those resources the list is empty.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends Activity {

    private static final String TAG = "OssLicensesMenuActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final List<String> names = new ArrayList<>();
        final List<String> entries = new ArrayList<>();
        String metadata = readRaw("third_party_license_metadata");
        for (String line : metadata.split("\n")) {
            int space = line.indexOf(' ');
            if (space > 0) {
                entries.add(line.substring(0, space));
                names.add(line.substring(space + 1).trim());
            }
        }

        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String[] offsetLength = entries.get(position).split(":");
            String licenses = readRaw("third_party_licenses");
            int start = Integer.parseInt(offsetLength[0]);
            int end = Math.min(licenses.length(), start + Integer.parseInt(offsetLength[1]));
            new AlertDialog.Builder(this)
                    .setTitle(names.get(position))
                    .setMessage(start < end ? licenses.substring(start, end) : "")
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        });
        setContentView(listView);
    }

    /**
     * The text of the raw resource with the given name, "" when the app has none.
     */
    private String readRaw(String name) {
        int id = getResources().getIdentifier(name, "raw", getPackageName());
        if (id == 0) {
            return "";
        }
        try (InputStream in = getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + name, e);
            return "";
        }
    }
}
