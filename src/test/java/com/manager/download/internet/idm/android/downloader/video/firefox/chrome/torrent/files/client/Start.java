package com.manager.download.internet.idm.android.downloader.video.firefox.chrome.torrent.files.client;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app as a phone's launcher would, with Robolectric as the host. It opens Main
 * from the launcher intent, runs the service Main starts, prints what the list shows and saves a
 * screenshot to target/start.png. Run it with: mvn -B test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

	@Test
	public void start() throws Exception {
		Main main = startMain().get();
		settle(1000);

		View screen = main.getWindow().getDecorView();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		System.out.println("Main: " + main.getActionBar().getNavigationItemCount() + " categories in the action bar");
		for (int page = 0; page < 2; page++) {
			System.out.println("Page " + pager.getAdapter().getPageTitle(page) + ":");
			int n = 0;
			for (int i = 0; i < pager.getChildCount(); i++) {
				ListView list = pager.getChildAt(i).findViewById(R.id.list);
				if (list == null || n++ != page)
					continue;
				for (int row = 0; row < list.getAdapter().getCount(); row++) {
					View item = list.getAdapter().getView(row, null, list);
					System.out.println("  " + ((TextView) item.findViewById(R.id.textView1)).getText() + " | "
							+ ((TextView) item.findViewById(R.id.textView3)).getText() + " | "
							+ ((TextView) item.findViewById(R.id.textView2)).getText());
				}
				if (list.getAdapter().getCount() == 0)
					System.out.println("  (empty)");
			}
		}

		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start.png");
	}
}
