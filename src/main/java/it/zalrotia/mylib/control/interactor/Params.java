/*
 * Holds the parameter names the interactors put into the query sent to the server, mostly short
 * keys. ServerTask adds ACTION and LOCALE to every request, and InteractorUser adds ACTION, USER
 * and PWD.
 */
package it.zalrotia.mylib.control.interactor;

public interface Params
{
   public static final String   APP_NAME      = "APP_NAME";

   /**
    * ServerTask fills this with the default locale's language code, for example "it".
    */
   public static final String   LOCALE        = "lc";
   public static final String   ACTION        = "ac";
   public static final String   BIB           = "bb";
   public static final String   BIB_ID        = "ib";
   public static final String   TIPO          = "tp";
   public static final String   TITOLO        = "tt";
   public static final String   AUTORE        = "au";
   public static final String   EDITORE       = "ed";
   public static final String   PREZZO        = "pr";
   public static final String   ANNO          = "an";
   public static final String   SERIE         = "sr";
   public static final String   APPENDICE     = "ap";
   public static final String   CD            = "cd";
   public static final String   NOTE          = "nt";
   public static final String   ID_MOVIMENTO  = "im";
   public static final String   DOC           = "do";
   public static final String   INV           = "in";

   /** Suggerimenti **/
   public static final String   ID_SUGGERIMENTO     = "is";

   /** Utente **/
   public static final String   USER                = "us";
   /**
    * InteractorUser sends this together with USER and with ACTION set to "check".
    */
   public static final String   PWD                 = "pw";

   public static final String OAUTH_TOKEN = "OAUTH_TOKEN";
   /**
    * Its value "USER" differs from USER's value "us", so the two name different keys.
    */
   public static final String OAUTH_USER = "USER";
   
   public static final String SYSB="sysb";
}
