// Stand-in for the SAT class of the Urano SAT library com.zpm.sat.comunica, not served by any
// registry: over either channel its calls reach the SAT device stand-in it extends.
package com.zpm.sat.comunica;

import dispositivo.sat.DispositivoSat;

public class SAT extends DispositivoSat {

	public SAT(CanalUSB canal) {
	}

	public SAT(CanalConcentrador canal) {
	}
}
