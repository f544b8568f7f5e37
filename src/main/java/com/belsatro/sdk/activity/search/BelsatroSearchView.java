/*
 * Hosts a search box with a clear button, an optional search icon and a hint list below it. Each
 * text change sets the clear button's visibility and passes the whole current text to
 * searchListener through BelsatroWorkService.runOnUiThread. A tap on a hint row writes that row's
 * term into the edit text. That edit fires the same text-change path, so picking a hint also
 * reaches searchListener. A tap on the edit text itself only tells clickListener, with true.
 */
package com.belsatro.sdk.activity.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.convention.BelsatroSearchHelp;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;

import java.util.List;

/**
 * Listeners are stored raw and may be null; each use checks for null first.
 */
public class BelsatroSearchView extends FrameLayout implements TextWatcher {

    public final SearchHintAdapter hintAdapter = new SearchHintAdapter();
    public final ImageButton searchImageButton;
    public final EditText editText;
    public final ImageButton clearButton;
    public final RecyclerView hintRecycler;

    public BelsatroResultListener searchListener;
    public BelsatroResultListener clickListener;

    public BelsatroSearchView(Context context, AttributeSet attr) {
        this(context, attr, -1);
    }

    public BelsatroSearchView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        LayoutInflater.from(context).inflate(R.layout.belsatro_search_view, this, true);
        searchImageButton = findViewById(R.id.search_view_search_image);
        editText = findViewById(R.id.search_view_edit_text);
        editText.addTextChangedListener(this);
        editText.setOnClickListener(this::onSearchClick);
        clearButton = findViewById(R.id.search_view_clear_button);
        clearButton.setOnClickListener(this::onClearClick);
        hintRecycler = findViewById(R.id.search_view_hint_recycler);
        // Hint rows are created with this listener, so a tapped term goes through setQueryText and
        // then afterTextChanged to searchListener.
        hintAdapter.itemClickListener = (BelsatroResultListener<String>) this::setQueryText;
        hintRecycler.setAdapter(hintAdapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the full text from editText rather than the changed span, so the listener always
        // receives the complete query.
        String text = editText.getText().toString();
        // INVISIBLE rather than GONE keeps the button's space in the layout when the text is
        // empty.
        clearButton.setVisibility(CTextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
        BelsatroWorkService.runOnUiThread(() -> {
            if(searchListener != null) searchListener.onResult(text);
        });
    }

    public void onClearClick(View view) {
        // Setting null text empties the field, which runs afterTextChanged and sends an empty
        // query to searchListener.
        editText.setText(null);
    }

    public void onSearchClick(View view) {
        if(clickListener != null) clickListener.onResult(true);
    }

    @Override
    public void clearFocus() {
        // Only the edit text gives up focus; the FrameLayout's own clearFocus is not called.
        editText.clearFocus();
    }

    public void setQueryText(String text) {
        editText.setText(text);
    }

    public void setShowSearchButton(boolean showSearchButton) {
        searchImageButton.setVisibility(showSearchButton ? VISIBLE : GONE);
    }

    public void setOnSearchListener(BelsatroResultListener<String> onSearchListener) {
        this.searchListener = onSearchListener;
    }

    /**
     * This overload takes a BelsatroResultListener, not a View.OnClickListener, so it does not
     * replace FrameLayout's click handling.
     */
    public void setOnClickListener(BelsatroResultListener<Boolean> onClickListener) {
        this.clickListener = onClickListener;
    }

    public void setSearchTerm(String term) {
        editText.setText(term);
    }

    public void setSelection(int position) {
        editText.setSelection(position);
    }

    public void setSearchHints(List<BelsatroSearchHelp> hints) {
        QLog.d("C-SearchView", "setSearchHints: " + hints);
        // A null list leaves the current hints and the list's visibility unchanged, while an empty
        // list clears the hints and hides the list.
        if(hints == null) return;
        hintAdapter.clear();
        for(BelsatroSearchHelp hint : hints) {
            String term = hint.getTerm();
            // Each hint is stored under its term, together with the BelsatroSearchHelp object that
            // the row binds.
            hintAdapter.add(term, hint);
        }
        hintAdapter.notifyDataSetChanged();
        // The list is shown only when getRealItemCount reports at least one item after the refill.
        hintRecycler.setVisibility(hintAdapter.getRealItemCount() > 0 ? View.VISIBLE : View.GONE);
    }

    public void setLines(int lines) {
        editText.setLines(lines);
    }

}
