/*
 * Lists the movement type codes as TYPE constants, each with a fixed position and code and a
 * description ds that is filled at run time through setDS. Every static lookup scans values() in
 * declaration order and returns a null or -1 sentinel when nothing matches.
 */
package it.zalrotia.mylib.bean;

public class MovementType {
	
	public final static String TAG = "INFO_UTE";

  public enum TYPE {
      MSG_BIB(0, "MSG_BIB"),
      RPB (1, "RPB"),
      PB (2, "PB"),
      RPE (3, "RPE"),
      PE (4, "PE"),
      PN (5, "PN"),
      RPI (6, "RPI"),
      PI (7, "PI"),
      PRE (8, "PRE"),
      PIA (9, "PIA"),
      RIP (10, "RIP"),
      ILL (11, "ILL"),
      RPS (12, "RPS"),
      RDL (13, "RDL"),
      RDS (14, "RDS"),
      RPL (15, "RPL"),
      PREB (16, "PREB");

      /**
       * ds starts null on every constant. Because enum constants are shared across the process,
       * setDS changes it for every caller.
       */
      public String ds;
      public int pos;
      public String cd;

      TYPE(int pos, String cd){
          this.pos = pos;
          this.cd = cd;
      }

      /**
       * Linear search by code. A null or unknown cd returns null, because equals never matches it.
       */
      public static TYPE get(String cd){
      	for (TYPE type : TYPE.values()) {
            if (type.cd.equals(cd)) {
                return type;
            }
        }
        return null;
      }

      /**
       * Returns -1 when no constant has this code, e.g. getPos("XYZ") gives -1, while getPos("PE")
       * gives 4.
       */
      public static int getPos(String cd) {
          for (TYPE element : TYPE.values()) {
              if (element.cd.equals(cd)) {
                  return element.pos;
              }
          }

          return -1;
      }
      
      /**
       * The inverse of getPos; a position outside 0–16 returns null.
       */
      public static String getCD(int pos) {
          for (TYPE element : TYPE.values()) {
              if (element.pos == pos) {
                  return element.cd;
              }
          }

          return null;
      }
      
      /**
       * Assigns ds to every constant whose code matches. Because the codes here are distinct, at
       * most one is changed, and an unknown code changes nothing.
       */
      public static void setDS(String cd, String value) {
          for (TYPE element : TYPE.values()) {
              if (element.cd.equals(cd)) {
                  element.ds = value;
              }
          }
      }
      
      public static String getDS(String cd) {
          for (TYPE element : TYPE.values()) {
              if (element.cd.equals(cd)) {
                  return element.ds;
              }
          }

          return null;
      }
      
  }
}
