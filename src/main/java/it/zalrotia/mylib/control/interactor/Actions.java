/*
 * Action codes sent to the server as request values, such as the ac parameter that InteractorDoc
 * adds to loan, reservation and loan-point requests.
 */
package it.zalrotia.mylib.control.interactor;

public interface Actions {
    String CHECK_USER = "check";
    String SITU = "situ";
    String DATIUTENTE = "datiUtente";
    String RICH_PRES_EB = "PB_DA_PREB";
    String RICH_PRES_PP = "richPresPP";
    String RICH_PRES = "richPres";
    String RICH_PRES_INT = "richPresInt";
    String SUGG = "sugg";
    String RICH_PREN = "richPren";
    String RICH_PREN_PP = "richPrenPP";
    String CANC_PREN = "cancPren";

    String RICH_PROROGA = "richPror";
    String CHIEDI = "chiedi";
    String CANC_PRES = "cancPres";
    String BIBLIOTECHE_ABILITATE = "bibAbi";
    String BIBLIOTECHE_ABILITATE_SUGG = "bibAbiSugg";

    String DISPO = "dispo";

    String COMUNIC = "getPDAMessage";
    String COMUNICREMOVE = "setPDAMsgR";

    String CANC_SUGG = "cancSugg";
    String LISTA_SUGG = "listSugg";

}
