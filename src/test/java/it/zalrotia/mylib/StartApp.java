package it.zalrotia.mylib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import it.zalrotia.mylib.pmi.AHome;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher activity under Robolectric, the host, talking to the library-server
 * stand-in. Prints what the home shows and writes target/home.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Harness {

	@Test
	public void start() throws Exception {
		AHome home = start(AHome.class);
		// let the news box and the showcases load from the server
		long end = System.currentTimeMillis() + 3000;
		waitFor(() -> System.currentTimeMillis() > end);
		View root = home.getWindow().getDecorView();
		System.out.println("=== Home ===\n" + text(root));
		// A root that is not yet laid out has zero width or height, and createBitmap then throws
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Resolved against the working directory; if target is missing, FileOutputStream throws
		// FileNotFoundException.
		File png = new File("target/home.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
