package com.ralsadex.lehuo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsadex.lehuo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStreamReader;
import java.net.URL;

import stubhost.Host;

/** The subtitle picker has no route in the app; it is started as its callers would. */
@RunWith(RobolectricTestRunner.class)
public class TextSelectorTest {

	@Test
	public void listsPagesOfTextsAndReturnsTheChosenOrTypedOne() throws Exception {
		Host.startServer();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityTextSelector.class).putExtra("text", "")
				.putExtra("template_type", 17L);
		ActivityTextSelector selector = Robolectric.buildActivity(ActivityTextSelector.class, intent).setup().get();
		final ListView list = (ListView) selector.findViewById(R.id.subtitle_list);
		assertTrue(Host.runUntil(() -> rows(list) == 10, 10000));

		// ten to a page; at the end of the list, pushing up loads the next (type 17 has the 10 common texts and 2 of its own)
		list.setSelection(list.getAdapter().getCount() - 1);
		Host.run(200);
		long down = SystemClock.uptimeMillis();
		float x = list.getWidth() / 2f, y = list.getHeight() - 10;
		for (int i = 0; i <= 3; i++) {
			MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(),
					i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y - i * 40, 0);
			list.dispatchTouchEvent(e);
			e.recycle();
		}
		assertTrue(Host.runUntil(() -> rows(list) == 12, 10000));

		// a tap takes the text into the box and is counted by the server
		list.setSelection(0);
		Host.run(200);
		TextView first = (TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.text);
		String chosen = first.getText().toString();
		first.performClick();
		EditText box = (EditText) selector.findViewById(R.id.txt);
		assertEquals(chosen, box.getText().toString());
		assertTrue(Host.runUntil(() -> clicks(chosen) == 1, 5000));
		selector.findViewById(R.id.ok).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
		assertEquals(chosen, shadowOf(selector).getResultIntent().getStringExtra("text"));

		// typed text is returned as typed
		ActivityTextSelector typed = Robolectric.buildActivity(ActivityTextSelector.class, intent).setup().get();
		((EditText) typed.findViewById(R.id.txt)).setText("我的字幕");
		typed.findViewById(R.id.ok).performClick();
		assertEquals("我的字幕", shadowOf(typed).getResultIntent().getStringExtra("text"));
	}

	private static int rows(ListView list) {
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The click count the server holds for this text. */
	private static int clicks(String text) {
		try (InputStreamReader in = new InputStreamReader(
				new URL("http://api-host.example/api/templatetextlist?templateTypeId=17&pageNo=1&pageSize=100").openStream(), "UTF-8")) {
			JsonObject reply = JsonParser.parseReader(in).getAsJsonObject();
			for (com.google.gson.JsonElement item : reply.getAsJsonObject("data").getAsJsonArray("list")) {
				if (text.equals(item.getAsJsonObject().get("text").getAsString())) {
					return item.getAsJsonObject().get("clickCount").getAsInt();
				}
			}
			return -1;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
