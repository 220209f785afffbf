/*
 * Overlays a full-size loading panel on a given layout and switches it between three states: a
 * spinner with text, a text-only message, or hidden. Each constructor inflates the panel, sizes it
 * to fill the parent using layout params of the parent's type, and adds it as the last child, so
 * in a RelativeLayout it draws above earlier children. Every show method sets the progress bar and
 * text before making the panel visible. Hiding leaves both unchanged for the next show.
 */
package com.taltevik.sale;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class LoadingIndicatorHelper {
    private View indicatorView;
    private TextView titleText;
    private ProgressBar progressBar;
    private Context context;

    public LoadingIndicatorHelper(RelativeLayout layout, LayoutInflater inflater) {
        this.context = layout.getContext();
        // Inflated without a root, so the panel is not attached here and its XML root layout
        // params are dropped. Explicit params are set on the next line to make up for that.
        this.indicatorView = inflater.inflate(R.layout.view_loading_indicator,null);
        this.indicatorView.setLayoutParams(new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        progressBar = this.indicatorView.findViewById(R.id.loadingIndicatorProgressBar);
        titleText = this.indicatorView.findViewById(R.id.loadingIndicatorTitleText);
        layout.addView(this.indicatorView);
    }

    public LoadingIndicatorHelper(LinearLayout layout, LayoutInflater inflater) {
        this.context = layout.getContext();
        this.indicatorView = inflater.inflate(R.layout.view_loading_indicator,null);
        // A LinearLayout parent needs its own LayoutParams type. The RelativeLayout MATCH_PARENT
        // constant is the shared ViewGroup value.
        this.indicatorView.setLayoutParams(new LinearLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        progressBar = this.indicatorView.findViewById(R.id.loadingIndicatorProgressBar);
        titleText = this.indicatorView.findViewById(R.id.loadingIndicatorTitleText);
        layout.addView(this.indicatorView);
    }

    public void hideLoadingIndicator() {
        // GONE removes the panel from layout entirely, so the views underneath get the space back.
        this.indicatorView.setVisibility(View.GONE);
    }

    public void showStaticMessage(String message) {
        this.progressBar.setVisibility(View.GONE);
        this.titleText.setText(message);
        this.indicatorView.setVisibility(View.VISIBLE);
    }

    public void showLoadingIndicator() {
        this.progressBar.setVisibility(View.VISIBLE);
        // The text comes from the layout's context, captured in the constructor.
        this.titleText.setText(context.getString(R.string.loading));
        this.indicatorView.setVisibility(View.VISIBLE);
    }

    public void showLoadingIndicator(String message, boolean showProgress) {
        if(showProgress) {
            this.progressBar.setVisibility(View.VISIBLE);
        }
        else {
            this.progressBar.setVisibility(View.GONE);
        }
        this.titleText.setText(message);
        this.indicatorView.setVisibility(View.VISIBLE);
    }
}
