/*
 * Fills both fields from the constructor and checks them when OK is pressed. Only a pair that
 * passes reaches the listener. The listener field is read at click time, so setListener may be
 * called after construction.
 */
package com.prideza.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Asks for a network printer's IPv4 address and port; it closes only on a valid pair or on cancel.
 */
public class WifiAddressDialog extends Dialog {

    public interface WifiAddressListener {
        void onAddressConfirmed(String ip, int port);
    }

    private WifiAddressListener listener;

    public WifiAddressDialog(Context context, String ip, int port) {
        super(context);
        setTitle(R.string.add_device);
        setContentView(R.layout.psdk_dialog_add_device);
        EditText ipText = findViewById(R.id.et_ip);
        EditText portText = findViewById(R.id.et_port);
        ipText.setText(ip);
        portText.setText(String.valueOf(port));
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ip = ipText.getText().toString().trim();
                int port;
                try {
                    port = Integer.parseInt(portText.getText().toString().trim());
                } catch (NumberFormatException e) {
                    // An empty or non-numeric port becomes 0, which the range check below rejects;
                    // for example, "80a" gives 0 and a toast.
                    port = 0;
                }
                if (!Patterns.IP_ADDRESS.matcher(ip).matches() || port < 1 || port > 65535) {
                    Toast.makeText(getContext(), R.string.prompt_invalid_ip_port, Toast.LENGTH_SHORT).show();
                    // Returns without dismissing, so the user can correct the text.
                    return;
                }
                if (listener != null) {
                    listener.onAddressConfirmed(ip, port);
                }
                // Dismissed after the listener runs, and also when no listener is set.
                dismiss();
            }
        });
    }

    /**
     * Returns this so the call can be chained onto the constructor.
     */
    public WifiAddressDialog setListener(WifiAddressListener listener) {
        this.listener = listener;
        return this;
    }
}
