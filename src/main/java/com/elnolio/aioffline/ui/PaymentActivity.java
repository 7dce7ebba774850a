/*
 * Screen that shows a PremiumSettingsFragment inside the settings_container view of its layout.
 */
package com.elnolio.aioffline.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.elnolio.aioffline.R;
import com.elnolio.aioffline.ui.fragments.PremiumSettingsFragment;

public final class PaymentActivity extends AppCompatActivity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // The fragment is added only on the first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.settings_container, new PremiumSettingsFragment()).commit();
        }
    }
}
