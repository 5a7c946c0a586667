/*
 * Alert dialog builder with extra helpers: a progress dialog that is shown at once, button setters
 * with no click listener, and a build-and-show shortcut for title, message and buttons. Its
 * overridden create() closes the dialog when the lifecycle of the builder's base context is
 * destroyed, provided that context is a LifecycleOwner. Both helpers build through that create(),
 * so they get the same behaviour.
 */
package br.com.lordetia.esmeralda.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import br.com.lordetia.esmeralda.R;
import br.com.lordetia.esmeralda.temp_rory.os.Utils;

public class CustomDialogBuilder extends AlertDialog.Builder {

    /**
     * Back and touches outside cannot close this dialog, so the caller must dismiss the returned
     * dialog.
     */
    public static AlertDialog progressDialog(Context context, String message) {
        AlertDialog dialog = new CustomDialogBuilder(context, R.style.WrapContentDialog)
                .setProgressView(message)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public CustomDialogBuilder(Fragment fragment){
        // requireActivity throws if the fragment is not attached to an activity.
        this(fragment.requireActivity());
    }

    public CustomDialogBuilder(Context context){
        super(context);
    }

    public CustomDialogBuilder(Context context, int rid){
        super(context, rid);
    }

    /**
     * Lays out a centred horizontal row: an indeterminate spinner, then the message, with 20 dp of
     * padding around them and 20 dp between the spinner and the text.
     */
    public CustomDialogBuilder setProgressView(String message) {
        final int paddingWidth = Utils.dp2pixels(getContext(), 20);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setPadding(paddingWidth, paddingWidth, paddingWidth, paddingWidth);
        linearLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.gravity = Gravity.CENTER;
        linearLayout.setLayoutParams(linearLayoutParams);

        ProgressBar progressBar = new ProgressBar(getContext());
        progressBar.setIndeterminate(true);
        progressBar.setPadding(0, 0, paddingWidth, 0);
        // One layout params object is shared by the row and both of its children.
        progressBar.setLayoutParams(linearLayoutParams);

        linearLayout.addView(progressBar);

        TextView tvText = new TextView(getContext());
        tvText.setText(message);
        tvText.setLayoutParams(linearLayoutParams);
        // These 15 are raw pixels, not converted from dp.
        tvText.setPadding(0, 0, 15, 0);
        linearLayout.addView(tvText);

        // setView returns this same builder, so the cast holds.
        return (CustomDialogBuilder) setView(linearLayout);
    }

    public CustomDialogBuilder setPositiveButton(CharSequence text) {
        // With a null listener, clicking the button only closes the dialog.
        return (CustomDialogBuilder) setPositiveButton(text, null);
    }

    public CustomDialogBuilder setNegativeButton(CharSequence text){
        return (CustomDialogBuilder) setNegativeButton(text, null);
    }

    /**
     * Title, message and the positive button are always set; the negative button is added only
     * when its text is not null. The dialog can be cancelled, and it is shown before it is
     * returned.
     */
    public AlertDialog create(
            CharSequence title,
            CharSequence message,
            CharSequence positiveText,
            DialogInterface.OnClickListener positiveOnClickListener,
            CharSequence negativeText,
            DialogInterface.OnClickListener negativeOnClickListener){
        AlertDialog.Builder builder =
            this
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, positiveOnClickListener)
                .setCancelable(true);
        if(negativeText != null)
            builder.setNegativeButton(negativeText, negativeOnClickListener);
        // builder is this object, so this call goes through the overridden create() below.
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    @Override
    public AlertDialog create(){
        AlertDialog dialog = super.create();

        // The builder's getContext returns a themed wrapper around the context it was given; the
        // wrapped context is the one checked for a lifecycle.
        Context context = ((ContextWrapper)getContext()).getBaseContext();
        if(context instanceof LifecycleOwner){
            ((LifecycleOwner)context).getLifecycle().addObserver(
                new DefaultLifecycleObserver() {
                    @Override
                    public void onDestroy(@NonNull LifecycleOwner owner) {
                        // Closes a dialog that is still open when its screen is destroyed.
                        dialog.dismiss();
                    }
                }
            );
        }

        return dialog;
    }

}
