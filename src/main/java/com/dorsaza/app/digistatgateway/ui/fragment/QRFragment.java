/*
 * Shows the gateway QR screen by inflating fragment_qr, loading the QR bitmap from QrBitmapUtils
 * into the image view and adding the back button. The texts depend on hasQrImage. With an image,
 * the screen shows the hint and the gateway code formatted into qr_content. Without one, it shows
 * a missing-QR hint and hides the content line. The fragment reports content_qr as its main
 * container.
 */
package com.dorsaza.app.digistatgateway.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorsaza.app.digistatgateway.R;
import com.brirotro.sdk.util5.QrBitmapUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A simple [Fragment] subclass.
 */
public final class QRFragment extends DigistatGatewayBaseFragment {

    private final String TAG = QRFragment.class.getSimpleName();

    @Override
    public int getMainContainer() {
        return R.id.content_qr;
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qr, container, false);

        ImageView imgQr = (ImageView) rootView.findViewById(R.id.imgQR);
        // Loaded with the application context, and loaded whether or not hasQrImage later reports
        // an image.
        imgQr.setImageBitmap(QrBitmapUtils.Companion.loadQrBitmap(getGatewayActivity().getApplicationContext()));

        initBackFab(rootView);

        TextView txtQRContent = (TextView) rootView.findViewById(R.id.txtQRContent);
        TextView txtQR = (TextView) rootView.findViewById(R.id.txtQR);

        if (QrBitmapUtils.Companion.hasQrImage(getGatewayActivity().getApplicationContext())) {

            txtQR.setText(getString(R.string.hint_qr));

            txtQRContent.setVisibility(View.VISIBLE);
            // The gateway code from the settings is the only argument given to the qr_content
            // format string.
            txtQRContent.setText(String.format(getString(R.string.qr_content), getGatewayActivity().getSettings().getGatewayCode()));
        } else {

            txtQR.setText(getString(R.string.hint_missing_qr));

            // INVISIBLE rather than GONE keeps the line's space in the layout.
            txtQRContent.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }
}
