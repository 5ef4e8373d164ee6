/*
 * ListView adapter that shows each FbScoreObj as a score_item row with its name and score.
 */
package com.seltalix.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.skyme.util.ResUtils;

import java.util.List;

class ScoreAdaper extends ArrayAdapter<FbScoreObj> {
    ScoreAdaper(Activity activity, List<FbScoreObj> list) {
        // score_name is the text view that ArrayAdapter fills with the item's toString(); getView
        // then overwrites that text with the name.
        super(activity, ResUtils.getResId(activity, "score_item", "layout"),
                ResUtils.getResId(activity, "score_name", "id"), list);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        FbScoreObj fbScoreObj = getItem(position);
        ((TextView) v.findViewById(ResUtils.getResId(getContext(), "score_name", "id"))).setText(fbScoreObj.name);
        ((TextView) v.findViewById(ResUtils.getResId(getContext(), "score_value", "id")))
                .setText(String.valueOf(fbScoreObj.score));
        return v;
    }
}
