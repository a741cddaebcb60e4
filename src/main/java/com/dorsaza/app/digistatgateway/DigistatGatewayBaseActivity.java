package com.dorsaza.app.digistatgateway;

import android.os.Build;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.jetbrains.annotations.NotNull;

/**
 * Base of the app's activities: the host of the screens and the two call screens.
 */
public class DigistatGatewayBaseActivity extends AppCompatActivity {

    /**
     * Shows a short message to the user.
     */
    public void showMessage(@NotNull String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once the layout is set. Like the screens do for their own views, the content is padded
     * by the system bars and the display cutout from API level VANILLA_ICE_CREAM upward.
     */
    public void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
    }
}
