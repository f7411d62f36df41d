/*
 * Shows an app-rating prompt, at most one at a time, through a singleton that is created on first
 * use. The rate button is enabled once the rating bar changes. Pressing it logs the rating, and a
 * five-star rating opens the store page, first with the market scheme and then with a web
 * fallback. Whether the prompt is cancelled or dismissed, the held dialog is cleared so a later
 * call can show it again, and the app is marked as rated.
 */
package com.melnovio.netmaster.app.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RatingBar;

import com.melnovio.netmaster.R;
import com.melnovio.netmaster.analytics.AnalyticsManager;
import com.melnovio.netmaster.util.CommonUtils;

public class RatingDialogManager {
    static RatingDialogManager instance;
    /**
     * Non-null exactly while a prompt is open; showRatingDialog returns early while it is set.
     */
    private AlertDialog dialog = null;
    private Context context;

    private RatingDialogManager() {// empty private constructor
    }

    public static RatingDialogManager getInstance() {
        if (instance == null) {
            instance = new RatingDialogManager();
        }

        return instance;
    }

    /**
     * Returns early for an unofficial package, when a dialog is already showing, or when
     * shouldShowRate() is false and anyway is false. Passing anyway=true skips only the
     * shouldShowRate check.
     */
    public void showRatingDialog(Context context, boolean anyway) {
        if (!CommonUtils.isOfficialPackage()) {
            return;
        }

        if (!anyway && !CommonUtils.shouldShowRate()) {
            return;
        }

        if (dialog != null) {
            return;
        }

        // Kept so the click handler can start the store activity. It is replaced each time a new
        // prompt is shown.
        this.context = context;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View ratingView =
                inflater.inflate(R.layout.wfsdk_rating_dialog, null);

        dialog =
                new AlertDialog.Builder(context, R.style.WFSDK_RateAlertDialogStyle).create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setView(ratingView);

        ((RatingBar) ratingView.findViewById(R.id.rating)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating,
                                        boolean fromUser) {
                // fromUser is ignored, so any change to the rating enables the button.
                ratingView.findViewById(R.id.rateus).setEnabled(true);
            }
        });
        ratingView.findViewById(R.id.rateus).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AnalyticsManager.getInstance().reportRateUs(((RatingBar) ratingView.findViewById(R.id.rating)).getRating());

                // Only a rating of exactly 5 opens the store. For example, 4.5 is logged and then
                // the dialog simply closes.
                if (((RatingBar) ratingView.findViewById(R.id.rating)).getRating() == 5) {
                    Uri uri = Uri.parse("market://details?id=" + RatingDialogManager.this.context.getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // The store screen is kept out of history and opened as a separate document
                    // task.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    try {
                        RatingDialogManager.this.context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        // Used when no app handles the market URI.
                        RatingDialogManager.this.context.startActivity(new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + RatingDialogManager.this.context.getPackageName())));
                    }
                }

                // Cancelling runs the cancel listener and then dismisses the dialog, so both
                // listeners below fire and setRated is called twice.
                dialog.cancel();
            }
        });

        dialog.show();

        // Both listeners are attached after show and do the same thing: clear the guard and record
        // the prompt as handled.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                RatingDialogManager.this.dialog = null;
                CommonUtils.setRated();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                RatingDialogManager.this.dialog = null;
                CommonUtils.setRated();
            }
        });
    }
}
