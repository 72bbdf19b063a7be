/*
 * Shows help pages in the overlay with previous, next and close buttons wired to the base class's
 * page navigation and close notification. On each page change it hides both arrows and, when there
 * is more than one page, shows the top arrow if the page's region starts above the middle of the
 * screen and the bottom arrow otherwise. It then passes the change on to the base listener.
 */
package com.garvatix.ifx.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.garvatix.ifx.R;
import com.garvatix.ifx.view.InfoOverlayData;

public class HelpOverlayDialog extends OverlayDialog {

    final ImageView topArrow;
    final ImageView bottomArrow;

    public HelpOverlayDialog(Context context) {
        super(context);

        topArrow = (ImageView) findViewById(R.id.topArrow);
        bottomArrow = (ImageView) findViewById(R.id.bottomArrow);

        ((ImageButton) findViewById(R.id.showPrevBtn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showPrevious();
            }
        });
        ((ImageButton) findViewById(R.id.showNextBtn)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showNext();
            }
        });
        ((ImageButton) findViewById(R.id.closeDialogButton)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                dismiss();
                notifyDialogClosed();
            }
        });
    }

    @Override
    protected void notifyPageChanged() {
        // The superclass constructor calls init(), and so this method, before these fields are
        // assigned, so they are null on that first call.
        if (topArrow != null && bottomArrow != null) {
            InfoOverlayData od = getInfo(mCurrentPageIndex);
            topArrow.setVisibility(View.INVISIBLE);
            bottomArrow.setVisibility(View.INVISIBLE);
            if (od != null && infos.size() > 1) {
                int pos = getContext().getResources().getDisplayMetrics().heightPixels / 2;
                // For example, with heightPixels 1920 the middle is 960: a region top of 400 shows
                // the top arrow, and a top of 1200 shows the bottom one.
                if (pos > od.region.top) {
                    topArrow.setVisibility(View.VISIBLE);
                } else {
                    bottomArrow.setVisibility(View.VISIBLE);
                }
            }
        }
        super.notifyPageChanged();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.section_info_overlay_dialog;
    }

}
