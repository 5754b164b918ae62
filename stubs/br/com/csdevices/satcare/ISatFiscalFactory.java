// Stand-in for the factory interface of the SATCR library br.com.csdevices.satcare, not served by
// any registry.
package br.com.csdevices.satcare;

public interface ISatFiscalFactory {

	ISatFiscal create(ICommunicationDevice device) throws Exception;
}
