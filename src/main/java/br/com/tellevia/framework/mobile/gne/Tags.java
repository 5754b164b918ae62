package br.com.tellevia.framework.mobile.gne;

import br.com.tellevia.framework.mobile.exception.TelleviaException;

/**
 * One section of a configuration file (NFC-e, SAT or NFS-e): reads and changes its tags by name.
 * Utils.pesquisarValor / RegAlterarValor reach a section through its manager's escolherObj.
 */
public abstract class Tags {

	/** The value of the tag; an unknown tag throws. */
	public abstract char[] pesquisarTag(String tag) throws TelleviaException;

	/** Sets the tag after validating the value; an unknown tag or an invalid value throws. */
	public abstract void inserirTag(String tag, String valor) throws TelleviaException;
}
