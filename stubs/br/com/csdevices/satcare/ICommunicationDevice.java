// Stand-in for the channel interface of the SATCR library br.com.csdevices.satcare, not served by
// any registry: the byte channel the library would speak the SAT protocol over.
package br.com.csdevices.satcare;

public interface ICommunicationDevice {

	byte[] read(int divisor);

	void write(byte[] command);
}
