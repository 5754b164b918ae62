package br.com.tellevia.framework.mobile.gne.nfse.xml;

/**
 * The element tree of the NFS-e query XML, kept in Objetos slot 6. Placeholder of the member
 * Objetos calls, filled by the NFS-e part.
 */
class ElementosXmlConsulta {
}
