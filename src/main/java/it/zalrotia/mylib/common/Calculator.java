package it.zalrotia.mylib.common;

/**
 * Direzione in cui guarda la camera, ricavata dalla matrice di rotazione (3x3, per righe) di
 * SensorManager.getRotationMatrix, che porta le coordinate del dispositivo in quelle del mondo
 * (est, nord, alto).
 */
public abstract class Calculator {

	private static float azimuth = 0f;

	/**
	 * La camera guarda lungo l'asse -Z del dispositivo; l'azimuth e' l'angolo della sua proiezione
	 * orizzontale, in gradi da nord verso est (0..360).
	 */
	public static void calcPitchBearing(float[] rotationMatrix) {
		// Column 2 of the matrix is the device Z axis in world coordinates. Negated, it is where
		// the camera points.
		float east = -rotationMatrix[2];
		float north = -rotationMatrix[5];
		// Adding 360 and taking %360 maps atan2's -180..180 into 0..360: -90 becomes 270.
		azimuth = (float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360);
	}

	public static float getAzimuth() {
		return azimuth;
	}
}
