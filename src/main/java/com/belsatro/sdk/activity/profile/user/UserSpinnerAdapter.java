/*
 * Base spinner adapter: subclasses supply the choices and their text, and this class binds them
 * into the platform spinner layouts. Rows are reused through a UserViewHolder kept as the view's
 * tag. The closed view and the drop-down use separate layouts and colors, and only the closed view
 * gets the gravity. Changing the colors, the gravity or deselection calls notifyDataSetChanged so
 * the spinner redraws.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Spinner adapter of user data choices. With deselection enabled the first item is null, which
 * stands for "nothing chosen" and shows no text.
 */
abstract class UserSpinnerAdapter<T> extends BaseAdapter {

    private final Context context;
    private final List<T> items = new ArrayList<>();
    private int selectedTextGravity = Gravity.CENTER;
    private int selectedTextColor = Color.BLACK;
    private int dropDownTextColor = Color.BLACK;
    private boolean deselectionEnabled = false;

    UserSpinnerAdapter(Context context) {
        this.context = context;
        // makeItems runs inside the constructor, before the subclass's own fields are initialized,
        // so an implementation must not rely on subclass instance state.
        items.addAll(makeItems());
    }

    /**
     * The choices, without the null "nothing chosen" item.
     */
    abstract List<T> makeItems();

    abstract String getText(T item);

    public void setSelectedTextGravity(int gravity) {
        this.selectedTextGravity = gravity;
        notifyDataSetChanged();
    }

    public void setTextColors(int selectedTextColor, int dropDownTextColor) {
        this.selectedTextColor = selectedTextColor;
        this.dropDownTextColor = dropDownTextColor;
        notifyDataSetChanged();
    }

    public void setDeselectionEnabled(boolean deselectionEnabled) {
        // Returns early when nothing changes, so a repeated call never inserts a second null or
        // removes a real choice.
        if (this.deselectionEnabled == deselectionEnabled) return;
        this.deselectionEnabled = deselectionEnabled;
        if (deselectionEnabled) {
            items.add(0, null);
        } else {
            // Removing index 0 is only valid because the null was inserted there. Positions shift
            // by one in either direction, so a selection position saved before the change must be
            // remapped.
            items.remove(0);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        // Out-of-range positions return null instead of throwing, e.g. the -1 from getPosition;
        // that null then binds as empty text.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Position of the item, or -1 when it is not a choice (null without deselection).
     */
    public int getPosition(T item) {
        return items.indexOf(item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = bind(position, convertView, parent, android.R.layout.simple_spinner_item, selectedTextColor);
        ((UserViewHolder) view.getTag()).getText().setGravity(selectedTextGravity);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item, dropDownTextColor);
    }

    private View bind(int position, View convertView, ViewGroup parent, int layout, int textColor) {
        View view = convertView;
        // A convertView is reused only when it carries a UserViewHolder tag; otherwise a new row
        // is inflated and tagged.
        if (view == null || !(view.getTag() instanceof UserViewHolder)) {
            view = LayoutInflater.from(context).inflate(layout, parent, false);
            view.setTag(new UserViewHolder(view));
        }
        UserViewHolder holder = (UserViewHolder) view.getTag();
        holder.getText().setText(getText(getItem(position)));
        // The color is set on every bind, because a recycled row still shows the color from its
        // previous use.
        holder.getText().setTextColor(textColor);
        return view;
    }
}
