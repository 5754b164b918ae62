// Stand-in for the direct USB channel (CanalUSB) of the Urano SAT library com.zpm.sat.comunica, not
// served by any registry: it checks that a USB host is there to reach the SAT device stand-in.
package com.zpm.sat.comunica;

import android.content.Context;

import java.io.IOException;

public class CanalUSB {

	public CanalUSB(Context context) throws IOException {
		if (context.getSystemService(Context.USB_SERVICE) == null)
			throw new IOException("USB host indisponivel");
	}
}
