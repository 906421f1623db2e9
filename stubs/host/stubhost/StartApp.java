/*
 * Host stand-in: the start command. Launches the manifest's launcher activity under Robolectric with the
 * replacement server running, lets it run as a user would (splash, guide on a first run, home screen and its
 * menu), starts it a second time (a later run) and saves a screenshot of each screen under target/screens.
 * Run: mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ralsadex.lehuo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.startServer();
		launch("first-run");
		launch("later-run");
	}

	private void launch(String run) throws Exception {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity welcome = start(launcher);
		Host.run(500);
		Host.screenshot(welcome, run + "-1-welcome");
		Host.advance(3000);
		Host.run(500);
		Intent next = shadowOf(welcome).getNextStartedActivity();
		if (next == null && welcome.findViewById(R.id.guide).getVisibility() == View.VISIBLE) {
			ViewPager pager = (ViewPager) welcome.findViewById(R.id.vp_guide);
			for (int page = 0; page < 4; page++) {
				pager.setCurrentItem(page, false);
				Host.run(300);
				Host.screenshot(welcome, run + "-2-guide-" + (page + 1));
			}
			View enter = pager.getChildAt(3).findViewById(R.id.btn_into_app);
			for (int i = 0; i < pager.getChildCount(); i++) {
				View button = pager.getChildAt(i).findViewById(R.id.btn_into_app);
				if (button.getVisibility() == View.VISIBLE) {
					enter = button;
				}
			}
			enter.performClick();
			Host.run(300);
			next = shadowOf(welcome).getNextStartedActivity();
		}
		System.out.println(run + ": welcome started " + next);
		if (next == null) {
			return;
		}
		Activity main = start(next);
		Host.run(3000);
		Host.screenshot(main, run + "-3-home");
		main.findViewById(R.id.menu).performClick();
		Host.run(1000);
		Host.screenshot(main, run + "-4-home-menu");
		main.findViewById(R.id.menu).performClick();
		Host.run(500);
	}

	@SuppressWarnings("unchecked")
	private Activity start(Intent intent) throws Exception {
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
