/*
 * Shows tracking events as rows, each with a description and a timestamp. The timestamp is the
 * track's date and time joined by a space. It is parsed first with a seconds pattern, then with a
 * minutes pattern, and then reformatted as day, full month name, year, hour and minute. If neither
 * pattern parses, the joined string is shown unchanged. All three formatters use the default
 * locale and are reused for every row.
 */
package com.quavelio.ppwn.adpt.ordersell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.quavelio.ppwn.R;
import com.quavelio.ppwn.model.Track;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class OrderSellTracksAdapter extends ArrayAdapter<Track> {

    /**
     * The pattern with seconds is tried first. A time without seconds fails here and is then
     * parsed by the minutes pattern below.
     */
    private SimpleDateFormat formatJNT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat formatJNE = new SimpleDateFormat("yyyy-MM-dd HH:mm");
    private SimpleDateFormat formatDisplay = new SimpleDateFormat("d MMMM yyyy HH:mm");

    private Context context;
    private int resource;
    private ArrayList<Track> tracks;

    public OrderSellTracksAdapter(@NonNull Context context, int resource, @NonNull ArrayList<Track> tracks) {
        super(context, resource);
        this.context = context;
        this.resource = resource;
        this.tracks = tracks;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        Track track = tracks.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        ViewHolder viewHolder = new ViewHolder(convertView);
        convertView.setTag(viewHolder);

        viewHolder.descriptionText.setText(track.description);
        // The result has the form "date time". The parse patterns below expect a date as
        // year-month-day and a time in 24-hour format.
        String date_time = String.format(Locale.getDefault(), "%s %s", track.date, track.time);
        try {
            // The order matters. Parsing a time that has seconds with the minutes pattern would
            // succeed and silently drop the seconds, because trailing text is ignored.
            Date date = formatJNT.parse(date_time);
            viewHolder.dateText.setText(formatDisplay.format(date));
        } catch (ParseException e1) {
            e1.printStackTrace();

            try {
                Date date = formatJNE.parse(date_time);
                viewHolder.dateText.setText(formatDisplay.format(date));
            } catch (ParseException e2) {
                e2.printStackTrace();
                // When both patterns fail, the raw joined text is shown so the row is never left
                // with a stale date.
                viewHolder.dateText.setText(date_time);
            }
        }

        return convertView;
    }

    public static class ViewHolder {
        public final TextView descriptionText;
        public final TextView dateText;

        public ViewHolder(View view) {
            descriptionText = view.findViewById(R.id.description);
            dateText = view.findViewById(R.id.date);
        }
    }

    @Override
    public int getCount() {
        return tracks.size();
    }
}
