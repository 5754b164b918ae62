// Stand-in for the factory of the SATCR library br.com.csdevices.satcare, not served by any
// registry: the SAT it creates for a channel is the SAT device stand-in, which answers the calls
// itself instead of over the channel's bytes.
package br.com.csdevices.satcare;

import dispositivo.sat.DispositivoSat;

public class SatCareFactory implements ISatFiscalFactory {

	private static final SatCareFactory INSTANCIA = new SatCareFactory();

	public static ISatFiscalFactory instance() {
		return INSTANCIA;
	}

	@Override
	public ISatFiscal create(ICommunicationDevice device) {
		if (device == null)
			throw new IllegalArgumentException("Dispositivo de comunicacao nulo");
		return new SatCare();
	}

	private static class SatCare extends DispositivoSat implements ISatFiscal {
	}
}
