/*
 * Supplies survey value rows for a list or spinner. Each row inflates survey_field_value_row,
 * shows the item's value text styled by the shared style field, and hides its divider. The
 * dropdown variant reuses that row, then shows the divider and forces black text. style is read
 * whenever an item is non-null, so it has to be assigned before the first row with data is bound.
 */
package com.belsatro.sdk.activity.content.survey;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.survey.BelsatroInputValueData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

public final class SurveyFieldValueAdapter extends ArrayAdapter {

    public TextView textView;
    public StyleUtilEngine style;

    public SurveyFieldValueAdapter(Context context) {
        super(context, R.layout.survey_field_value_row);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a null convertView inflates a new row, and that row is not attached to the parent.
        // Otherwise the recycled row is reused as it is.
        if(convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.survey_field_value_row, parent, false);
        }

        View divider = convertView.findViewById(R.id.survey_field_value_row_divider);
        // Hidden here because getDropDownView builds on this method and turns the divider back on,
        // so plain rows never show it.
        divider.setVisibility(View.GONE);

        textView = convertView.findViewById(R.id.survey_field_value_row_text);
        // Items are cast to BelsatroInputValueData. A null item leaves the row's previous text and
        // color untouched.
        BelsatroInputValueData data = (BelsatroInputValueData) getItem(position);
        if(data != null) {
            textView.setText(data.getValue());

            BelsatroUtil.text(textView)
                    .setTextColor(style.getTextColor())
                    .setFont(style.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal)));
        }

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        convertView = getView(position, convertView, parent);
        View divider = convertView.findViewById(R.id.survey_field_value_row_divider);
        divider.setVisibility(View.VISIBLE);
        textView = convertView.findViewById(R.id.survey_field_value_row_text);
        // 0xFF000000 is opaque black and overrides the style color that getView just applied.
        textView.setTextColor(0xFF000000);

        return convertView;
    }

}
