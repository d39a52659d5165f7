/*
 * The builder only records a title id, a content view, and each button's text id and listener.
 * create then builds the dialog from the custom_dialog layout. It fills in only the parts that
 * were set and wires each button to its listener with the matching button constant. The builder
 * can be reused, but its content view can only be placed in one dialog at a time.
 */
package com.gallazo.band.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.gallazo.band.R;

/**
 * Dialog with a title bar, a content view of the caller's and up to two buttons.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context mContext;
        /**
         * 0 means unset; Android resource ids are never 0.
         */
        private int mTitleId = 0;
        private View mContentView = null;
        private int mPositiveTextId = 0;
        private int mNegativeTextId = 0;
        private DialogInterface.OnClickListener mPositiveListener = null;
        private DialogInterface.OnClickListener mNegativeListener = null;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setTitle(int titleId) {
            mTitleId = titleId;
            return this;
        }

        public Builder setContentView(View view) {
            mContentView = view;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            mPositiveTextId = textId;
            mPositiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            mNegativeTextId = textId;
            mNegativeListener = listener;
            return this;
        }

        /**
         * A button shows only when its text was set; a tap calls its listener with
         * BUTTON_POSITIVE or BUTTON_NEGATIVE, and the listener decides whether to dismiss.
         */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(mContext);
            // Must come before setContentView; requesting a window feature after the content has
            // been set throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_dialog);
            if (mTitleId != 0) {
                ((TextView) dialog.findViewById(R.id.tv_title)).setText(mTitleId);
            }
            if (mContentView != null) {
                ((FrameLayout) dialog.findViewById(R.id.layout_content)).addView(mContentView);
            }
            setButton(dialog, R.id.btn_positive, mPositiveTextId, mPositiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, R.id.btn_negative, mNegativeTextId, mNegativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void setButton(final CustomDialog dialog, int id, int textId,
                                      final DialogInterface.OnClickListener listener, final int which) {
            // With no text set, the button keeps the layout's own state and gets no click
            // handling.
            if (textId == 0) {
                return;
            }
            Button button = (Button) dialog.findViewById(id);
            button.setText(textId);
            // Made visible here, so a button only shows once text has been given for it.
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A button set with a null listener does nothing when tapped, and the dialog
                    // stays open.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
