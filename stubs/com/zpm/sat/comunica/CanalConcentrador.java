// Stand-in for the concentrator channel (CanalConcentrador) of the Urano SAT library
// com.zpm.sat.comunica, not served by any registry: the concentrator shares the one SAT device
// stand-in, so there is nothing to set up.
package com.zpm.sat.comunica;

public class CanalConcentrador {

	public CanalConcentrador() {
	}
}
