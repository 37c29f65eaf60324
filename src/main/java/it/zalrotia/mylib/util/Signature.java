/*
 * Builds and checks signatures tied to a date: the lowercase hex MD5 of ctrlinfo, '+', the salt,
 * '+', and the date as yyyyMMdd. validate accepts a status that matches the signature for today,
 * tomorrow or yesterday, so two clocks one day apart still agree.
 */
package it.zalrotia.mylib.util;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.util.MD5;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

public abstract class Signature {

	public static final String SIGN_SOL = "SIGN_SOL_PLACEHOLDER";
	/**
	 * SimpleDateFormat is not thread-safe; it is only used inside the synchronized sign.
	 */
	private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Created on the first sign call and then reused.
	 */
	private static MD5 md5 = null;
	
	/**
	 * 	costruisce la stringa di firma per i controlli di autenticazione
	 * 
	 * @param sol salt con cui sercare la firma
	 */
	public static String sign(String sol, String ctrlinfo){
		return sign(sol, ctrlinfo, new Date());
	}
	
	/**
	 * verifica la stringa di controllo, accettando anche le firme
	 * del giorno precedente e di quello successivo
	 */
	public static boolean validate(String status, String sol, String ctrlInfo) {
		boolean valid = true;
		
		Date actualDate = new Date();
		String signActualDate = Signature.sign(sol, ctrlInfo, actualDate);
		
		// Tries today first, then tomorrow, then yesterday, and stops at the first match.
		if(!signActualDate.equals(status)){
			GregorianCalendar gc = new GregorianCalendar();
			gc.setTime(actualDate);
			gc.add(GregorianCalendar.DAY_OF_YEAR, 1);
			Date tomorrow = gc.getTime();
			String signTomorrow = Signature.sign(sol, ctrlInfo, tomorrow);
			if(!signTomorrow.equals(status)){
				gc.setTime(actualDate);
				gc.add(GregorianCalendar.DAY_OF_YEAR, -1);
				Date yesterday = gc.getTime();
				String signYesterday = Signature.sign(sol, ctrlInfo, yesterday);
				if(!signYesterday.equals(status)){
					valid = false;
				}
			}
		}
		
		return valid;
	}

	private static synchronized String sign(String sol, String ctrlinfo, Date data){
		String md5String = "";
		
		if (md5 == null){
			try {
				md5 = MD5.getInstance();
			} catch (Exception e) {
				SLog.e(e);
			}
		}
		
		// For example, ctrlinfo abc and salt xyz give abc+xyz+ followed by the eight-digit date.
		String unSigned = ctrlinfo + "+" + sol + "+" + Signature.SIMPLE_DATE_FORMAT.format(data );
		// getBytes uses the platform default charset, so both sides must agree on it for non-ASCII
		// input.
		md5String = MD5.hexStringFromBytes( md5.calculateHash( unSigned.getBytes() ) ).toLowerCase();
		return md5String;
	}
}
