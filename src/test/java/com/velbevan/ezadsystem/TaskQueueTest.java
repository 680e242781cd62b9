/*
 * Drives AdTaskQueue directly, with no server, by pushing tasks under keys and popping them, and
 * records which tasks reached the screen. The queue is a shared singleton, so each test clears its
 * queues first. show() builds a task listener that records its name when exposed and can pop its
 * own key.
 */
package com.velbevan.ezadsystem;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AdTaskQueue: one task per key on screen, in order. */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

	final AdTaskQueue queue = AdTaskQueue.instance();
	final List<String> shown = new ArrayList<>();

	/**
	 * When popsItself is set the listener pops its item's task_key from both callbacks, so that
	 * one task pops its key twice.
	 */
	AdTaskQueue.OnAdTaskListener show(String name, boolean popsItself) {
		return new AdTaskQueue.OnAdTaskListener() {
			public void onWillExposeAdItem(AdItem item) {
				if (popsItself) queue.popTask(item.task_key);
			}

			public void onExposeAdItem(AdItem item) {
				shown.add(name);
				if (popsItself) queue.popTask(item.task_key);
			}
		};
	}

	@Test
	public void oneTaskPerKeyIsOnScreenAndPopShowsTheNext() {
		queue.queues.clear();
		List<String> closed = new ArrayList<>();
		queue.pushTask("ez_dialog", "ez_dialog", null, show("dialog1", false), new OnResultListener() {
			public void onResultSuccess(String url) {
			}

			public void onWindowClose(String url) {
				closed.add("dialog1");
			}

			public void onResultFail(String reason, int code) {
			}
		});
		queue.pushTask("ez_dialog", "ez_dialog", null, show("dialog2", false), null);
		queue.pushTask("ez_bubble", "ez_bubble", null, show("bubble", false), null);
		// dialog2 waits behind dialog1 under the same key; bubble has its own key and shows at
		// once.
		assertEquals("[dialog1, bubble]", shown.toString());

		// The pop ends dialog1, calls its onWindowClose and shows dialog2.
		queue.popTask("ez_dialog");
		assertEquals("[dialog1, bubble, dialog2]", shown.toString());
		assertEquals("[dialog1]", closed.toString());
		// Pops on a key with no task left change nothing; dialog3 then shows at once.
		queue.popTask("ez_dialog");
		queue.popTask("ez_dialog");
		queue.pushTask("ez_dialog", "ez_dialog", null, show("dialog3", false), null);
		assertEquals("[dialog1, bubble, dialog2, dialog3]", shown.toString());
	}

	@Test
	public void aTaskThatPopsItselfWhileShownDoesNotEndTheNext() {
		queue.queues.clear();
		queue.pushTask("bye", "ez_dialog", null, show("dialog", false), null);
		queue.pushTask("bye", "ez_store", null, show("store", true), null);
		queue.pushTask("bye", "ez_dialog", null, show("next", false), null);
		// The pop shows store, whose listener pops its key from both callbacks; next still shows
		// and last stays queued, so those pops ended only store.
		queue.popTask("bye");
		queue.pushTask("bye", "ez_dialog", null, show("last", false), null);
		assertEquals("[dialog, store, next]", shown.toString());
	}
}
