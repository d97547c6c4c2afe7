/*
 * Wires three buttons of activity_main: back finishes this screen, and the other two start
 * CheckYourStatusActivity and NfcActivity, each switch with no animation.
 */
package toyota.motor.thailand.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import toyota.motor.thailand.R;

/** The Get Now hub: the way to the status screen and to reading an NFC stamp. */
public class MainActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				// overridePendingTransition(0, 0) must follow finish or startActivity directly to
				// drop the animation of that switch.
				overridePendingTransition(0, 0);
			}
		});
		findViewById(R.id.check_status_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, CheckYourStatusActivity.class));
				overridePendingTransition(0, 0);
			}
		});
		findViewById(R.id.get_stamp_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, NfcActivity.class));
				overridePendingTransition(0, 0);
			}
		});
	}
}
