/*
 * Keeps one lazily created instance per tag class in static fields and hands each out by a numeric
 * code from 0 to 7. Every caller using the same code therefore shares the same object and the
 * values stored in it.
 */
package br.com.tellevia.framework.mobile.gne.sat.xml;

public class Objetos {

    private static CONFIGURACAO o_conf;
    private static IDENTIFICACAO_CFE o_iden;
    private static EMIT o_emit;
    private static PROD o_prod;
    private static ISSQN o_issqn;
    private static Xml_ElementosAux o_aux;
    private static Op_XmlAuxiliar op_aux;
    private static Op_XmlRetorno op_ret;

    /**
     * Holds the object returned by the most recent getInstance call and is shared across all
     * calls.
     */
    static Object obj;

    /**
     * A code outside 0 to 7 leaves obj unchanged, so it returns whatever the previous call
     * returned, or null before any call. Callers cast the result to the class for their code.
     */
    public static Object getInstance(final int iClasse) {

        switch(iClasse) {
            case 0:
                if (o_conf == null) {
                    o_conf = new CONFIGURACAO();
                }
                obj = o_conf;
                break;
            case 1:
                if (o_iden == null) {
                    o_iden = new IDENTIFICACAO_CFE();
                }
                obj = o_iden;
                break;
            case 2:
                if (o_emit == null) {
                    o_emit = new EMIT();
                }
                obj = o_emit;
                break;
            case 3:
                if (o_prod == null) {
                    o_prod = new PROD();
                }
                obj = o_prod;
                break;
            case 4:
                if (o_issqn == null) {
                    o_issqn = new ISSQN();
                }
                obj = o_issqn;
                break;
            case 5:
                if (o_aux == null) {
                    o_aux = new Xml_ElementosAux();
                }
                obj = o_aux;
                break;
            case 6:
                if (op_aux == null) {
                    op_aux = new Op_XmlAuxiliar();
                }
                obj = op_aux;
                break;
            case 7:
                if (op_ret == null) {
                    op_ret = new Op_XmlRetorno();
                }
                obj = op_ret;
                break;
            default:
                break;
        }

        return obj;
    }//getInstance(int)

    public static void renovarGsDanfe() {
        // Replaces the code 5 instance with a fresh one, dropping its stored values, and also
        // makes the new instance the value of obj.
        obj = o_aux = new Xml_ElementosAux();
    }//renovarGsDanfe()

}//Objetos
