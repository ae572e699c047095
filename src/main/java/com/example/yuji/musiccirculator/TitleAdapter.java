/*
 * Binds each Circumedia to a row with its title, its artist and an enabled check box, and reuses
 * inflated rows through a ViewHolder stored in each row's tag.
 */
package com.example.yuji.musiccirculator;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

/**
 * Shows Circumedia titles and artists with their enabled state.
 */
class TitleAdapter extends ArrayAdapter<Circumedia> {
    LayoutInflater mInflater;

    public TitleAdapter(Context context, List<Circumedia> objects) {
        // The resource id is 0 because getView inflates its own row layout.
        super(context, 0, objects);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Only a newly inflated row looks up its views; a recycled row takes the holder from its
        // tag.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.music_enable_row, parent, false);
            holder = new ViewHolder();
            holder.enableTitleTextView = convertView.findViewById(R.id.enableTitleTextView);
            holder.enableArtistTextView = convertView.findViewById(R.id.enableArtistTextView);
            holder.enableCheckBox = convertView.findViewById(R.id.enableCheckBox);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        Circumedia cm = getItem(position);
        holder.enableTitleTextView.setText(cm.title);
        // A null artist is shown as an empty string, so a recycled row does not keep the previous
        // artist's text. A null enabled value is shown as checked.
        holder.enableArtistTextView.setText(cm.artist == null ? "" : cm.artist);
        holder.enableCheckBox.setChecked(cm.enabled == null ? true : cm.enabled);
        return convertView;
    }

    private class ViewHolder {
        TextView enableTitleTextView;
        TextView enableArtistTextView;
        CheckBox enableCheckBox;
    }
}
