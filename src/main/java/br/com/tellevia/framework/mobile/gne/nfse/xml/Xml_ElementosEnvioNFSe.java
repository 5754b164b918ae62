package br.com.tellevia.framework.mobile.gne.nfse.xml;

/**
 * The element tree of the NFS-e sent to the service, kept in Objetos slot 2. Placeholder of the
 * member Objetos calls, filled by the NFS-e part.
 */
public class Xml_ElementosEnvioNFSe {
}
