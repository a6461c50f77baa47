/*
 * Keeps a table of color codes keyed by name and answers color lookups for user nicks. initColors
 * fetches the list, and WondrColorWriter replaces all rows with it on a background thread in one
 * transaction. getColorOfNick reads whatever rows are currently stored.
 */
package com.garrovel;

import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

@Table(name="WondrColor")
public class WondrColor extends Model {
    public static final String TAG = "WondrColor";

    @Column(index = true, name = "colorName")
    public String colorName;

    @Column(name = "colorCode")
    public String colorCode;

    public static class WondrColorWriter extends AsyncTask<JSONObject, Void, Void> {

        @Override
        protected Void doInBackground(JSONObject... params) {

            JSONObject response = params[0];

            // The delete and the inserts share one transaction. On any exception it ends without
            // being marked successful, so the delete is rolled back and the previous colors
            // remain.
            ActiveAndroid.beginTransaction();

            try {

                // Clear all stored colors before writing the new list
                new Delete().from(WondrColor.class).execute();

                // color_list is an object whose keys are color names and whose values are their
                // codes. For example, {"sky": code} becomes one row named sky.
                JSONArray colorList = response.getJSONObject("color_list").names();

                for (int i = 0; i < colorList.length(); ++i) {

                    final String colorName = colorList.get(i).toString();
                    final String colorCode = response.getJSONObject("color_list").getString(colorName);
                    WondrColor wondrColor = new WondrColor();
                    wondrColor.colorName = colorName;
                    wondrColor.colorCode = colorCode;
                    wondrColor.save();
                }

                ActiveAndroid.setTransactionSuccessful();
                ActiveAndroid.endTransaction();

            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e);

                ActiveAndroid.endTransaction();

            }
            return null;
        }
    }

    public static void initColors() {
        String colorsUrl = "http://api.backend.example/color_list";

        AsyncHttpClient client = new AsyncHttpClient();

        client.get(colorsUrl, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                WondrColorWriter writer = new WondrColorWriter();
                writer.execute(response);
            }
        });
    }

    public static String getColorOfNick(String fullUsername) {

        // The lookup name is the part before the first " - ", so "sky - 3" gives "sky". A nick
        // without that separator is used whole.
        String username = fullUsername.split(" - ")[0];

        WondrColor wondrColor = new Select().from(WondrColor.class).where("colorName = ?", username).executeSingle();

        if (wondrColor != null) {
            return wondrColor.colorCode;
        }

        // Returned when no stored color matches.
        return "#18B1BB";
    }
}
