package cn.samnyandoro.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the SweetAlertDialog library, which no registry serves: a plain Dialog with a title, a
 * text, a progress bar for PROGRESS_TYPE and two buttons, with the framework's ids (title, message,
 * button1 to confirm, button2 to cancel), and only the members this app calls.
 */
public class SweetAlertDialog extends Dialog {
    public static final int ERROR_TYPE = 1;
    public static final int WARNING_TYPE = 3;
    public static final int PROGRESS_TYPE = 5;

    public interface OnSweetClickListener {
        void onClick(SweetAlertDialog sweetAlertDialog);
    }

    public class ProgressHelper {
        public void setBarColor(int color) {
            progressBar.setIndeterminateTintList(ColorStateList.valueOf(color));
        }
    }

    private final ProgressBar progressBar;
    private final TextView title, content;
    private final Button confirm, cancel;
    private OnSweetClickListener confirmListener, cancelListener;

    public SweetAlertDialog(Context context, int alertType) {
        super(context);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        progressBar = new ProgressBar(context);
        // Only the progress type changes what is shown here. The library also draws a distinct
        // icon for its error and warning types.
        progressBar.setVisibility(alertType == PROGRESS_TYPE ? View.VISIBLE : View.GONE);
        title = new TextView(context);
        title.setId(android.R.id.title);
        content = new TextView(context);
        content.setId(android.R.id.message);
        content.setVisibility(View.GONE);
        LinearLayout buttons = new LinearLayout(context);
        cancel = new Button(context);
        cancel.setId(android.R.id.button2);
        cancel.setVisibility(View.GONE);
        confirm = new Button(context);
        confirm.setId(android.R.id.button1);
        confirm.setText("OK");
        confirm.setVisibility(alertType == PROGRESS_TYPE ? View.GONE : View.VISIBLE);
        buttons.addView(cancel);
        buttons.addView(confirm);
        root.addView(progressBar);
        root.addView(title);
        root.addView(content);
        root.addView(buttons);
        setContentView(root);
        confirm.setOnClickListener(v -> click(confirmListener));
        cancel.setOnClickListener(v -> click(cancelListener));
    }

    private void click(OnSweetClickListener listener) {
        if (listener != null) listener.onClick(this);
        else dismiss();
    }

    public ProgressHelper getProgressHelper() {
        return new ProgressHelper();
    }

    public SweetAlertDialog setTitleText(String text) {
        title.setText(text);
        return this;
    }

    public SweetAlertDialog setContentText(String text) {
        content.setText(text);
        content.setVisibility(View.VISIBLE);
        return this;
    }

    public SweetAlertDialog setConfirmText(String text) {
        confirm.setText(text);
        return this;
    }

    public SweetAlertDialog setCancelText(String text) {
        cancel.setText(text);
        return this;
    }

    public SweetAlertDialog showCancelButton(boolean show) {
        cancel.setVisibility(show ? View.VISIBLE : View.GONE);
        return this;
    }

    public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
        confirmListener = listener;
        return this;
    }

    public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
        cancelListener = listener;
        return this;
    }

    /**
     * Dismisses at once, where the library first plays an exit animation. Confirm and cancel
     * without a listener also close here with no animation.
     */
    public void dismissWithAnimation() {
        dismiss();
    }
}
