/*
 * Main activity that, after base creation, registers the single shared OceanBonjour instance with
 * its base class.
 */
package com.calravik.fsgp;

import android.os.Bundle;
import android.widget.Button;

import com.quanetra.plugin.oceansdk.BaseMainActivity;

public class MainActivity extends BaseMainActivity {
	private Button mButton;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setupBonjour(OceanBonjour.Instance());


    }
}
