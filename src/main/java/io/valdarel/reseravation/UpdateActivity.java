/*
 * Hosts the updater in a plain screen with a title and a Close button. A check starts only on
 * first creation, not when the activity is recreated from saved state. Resume is forwarded so the
 * install prompt returns after the permission screen, and destroy cancels any work in flight.
 */
package io.valdarel.reseravation;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UpdateActivity extends Activity {
    private AppUpdater updater;
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER);
        TextView text = new TextView(this); text.setText("ValdaRel 앱 업데이트"); text.setTextSize(18); Button exit = new Button(this); exit.setText("닫기"); exit.setOnClickListener(v -> finish());
        root.addView(text); root.addView(exit); setContentView(root);
        updater = new AppUpdater(this); if (saved == null) updater.check();
    }
    @Override protected void onResume() { super.onResume(); updater.onResume(); }
    @Override protected void onDestroy() { updater.close(); super.onDestroy(); }
}
