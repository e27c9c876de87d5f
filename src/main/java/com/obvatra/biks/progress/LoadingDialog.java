/*
 * A non-cancelable dialog with a transparent style that shows only a spinning ProgressView. The
 * window is centered horizontally, and the content is a vertical LinearLayout holding the spinner
 * at a size taken from a dimension resource.
 */
package com.obvatra.biks.progress;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.obvatra.biks.common.AppResourceIds;
import com.rey.material.widget.ProgressView;

public class LoadingDialog extends Dialog {
    @Override
    public void show() {
        super.show();
    }

    public LoadingDialog(Context context,int x){

        super(context,AppResourceIds.Styles.TransparentProgressDialog);


        WindowManager.LayoutParams wlmp = getWindow().getAttributes();

        // Only horizontal centering is set here; vertical placement comes from the dialog style.
        wlmp.gravity = Gravity.CENTER_HORIZONTAL;
        getWindow().setAttributes(wlmp);

        setTitle(null);
        // Back presses and outside taps do not dismiss it, so it stays until the caller dismisses
        // it in code.
        setCancelable(false);
        setOnCancelListener(null);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        // getDimension returns pixels as a float; the cast truncates, e.g. 48.75 becomes 48.
        int size = (int)context.getResources().getDimension(AppResourceIds.Dimens.progress_size);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                size, size);
        ProgressView progressView = new ProgressView(context);
        // The animation is started before the dialog is shown, so it is already spinning when it
        // appears.
        progressView.start();

        layout.addView(progressView, params);

        // The same params size both the spinner and the layout, so the content area is a
        // size-by-size square.
        addContentView(layout, params);
    }



}
