// Stand-in for the support library's v7 AlertDialog: a builder over android.app.AlertDialog.Builder;
// a and b, the shrunk names, set the positive and the negative button.
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        public Builder setTitle(int titleId) { builder.setTitle(titleId); return this; }
        public Builder setMessage(CharSequence message) { builder.setMessage(message); return this; }
        public Builder setView(View view) { builder.setView(view); return this; }
        public Builder a(DialogInterface.OnClickListener listener) { builder.setPositiveButton(android.R.string.ok, listener); return this; }
        public Builder b(DialogInterface.OnClickListener listener) { builder.setNegativeButton(android.R.string.cancel, listener); return this; }
        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) { builder.setOnCancelListener(listener); return this; }
        public Dialog create() { return builder.create(); }
    }
}
