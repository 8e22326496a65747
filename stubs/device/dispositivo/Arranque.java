/*
 * Stand-in for the Android device: runs the app under Robolectric as Android would, with the
 * server stand-in up. It launches LoadingActivity, follows each activity the app starts, and
 * saves each screen it reaches as a PNG under target/screens/, printing its name.
 * Run: mvn test -Dtest=Arranque
 */
package dispositivo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.quametia.maxxis.app.ui.LoadingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import servidor.Servidor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		Servidor servidor = new Servidor(Servidor.CATALOGO);
		servidor.start();
		Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		Intent next;
		do {
			guardar(activity);
			next = siguiente(activity, 15000);
			if (next != null) {
				Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class);
				activity = Robolectric.buildActivity(cls, next).setup().get();
			}
		} while (next != null);
		servidor.stop();
	}

	/**
	 * Runs the main looper until the activity starts another one, or the time is up.
	 */
	public static Intent siguiente(Activity activity, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			// Unlike a device, the main looper runs only during these idleFor calls; work the app
			// posts waits for the next one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/**
	 * Draws the activity's window into target/screens/NAME.png, NAME its class's simple name
	 * with the suffix given.
	 */
	public static void guardar(Activity activity, String... suffix) throws Exception {
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		File file = new File(dir, activity.getClass().getSimpleName() + String.join("", suffix) + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Pantalla: " + file);
	}
}
