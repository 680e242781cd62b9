package com.velbevan.ezadsystem;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Shows queued items one at a time per key: the first task of a key is exposed at once, the
 * others wait until popTask ends the one on screen.
 */
final class AdTaskQueue {

	public interface OnAdTaskListener {
		public void onWillExposeAdItem(AdItem item);
		public void onExposeAdItem(AdItem item);
	}

	private static final class Task {
		final AdItem item;
		final OnAdTaskListener listener;
		final OnResultListener resultListener;
		boolean exposing = false;
		boolean done = false;

		Task(AdItem item, OnAdTaskListener listener, OnResultListener resultListener) {
			this.item = item;
			this.listener = listener;
			this.resultListener = resultListener;
		}
	}

	private final static AdTaskQueue sharedInstance = new AdTaskQueue();

	/**
	 * One first-in, first-out list per key; the head is the task on screen. Emptied lists stay in
	 * the map.
	 */
	final Map<String, LinkedList<Task>> queues = new HashMap<String, LinkedList<Task>>();

	public static AdTaskQueue instance() {
		return sharedInstance;
	}

	/**
	 * An obj that is not an AdItem (an update notice, a store page) travels in an empty AdItem
	 * whose ad_cmd is cmd and task_key is key.
	 */
	public void pushTask(String key, String cmd, Object obj, OnAdTaskListener listener, OnResultListener resultListener) {
		AdItem item;
		if (obj instanceof AdItem) {
			item = (AdItem)obj;
		} else {
			// The wrapper starts from an empty JSON object, with only the fields set below.
			item = new AdItem(new JSONObject());
			item.ad_cmd = cmd;
			item.task_key = key;
			item.obj = obj;
		}

		LinkedList<Task> queue = queues.get(key);
		if (queue == null) {
			queue = new LinkedList<Task>();
			queues.put(key, queue);
		}
		queue.add(new Task(item, listener, resultListener));

		// Only a task that finds its queue empty shows at once; the others wait for popTask.
		if (queue.size() == 1) {
			expose(key, queue.getFirst());
		}
	}

	/**
	 * Ends the task on screen for key and exposes the next. A pop made while the task is still
	 * being exposed takes effect when its exposing returns, so a task that pops itself more than
	 * once never ends the one after it.
	 */
	public void popTask(String key) {
		LinkedList<Task> queue = queues.get(key);
		if (queue == null || queue.isEmpty()) {
			return;
		}

		Task task = queue.getFirst();
		// Popped from inside its own exposing: only marked, and ended by expose once the callbacks
		// return.
		if (task.exposing) {
			task.done = true;
			return;
		}

		// Removed before onWindowClose runs, so a task pushed from that callback either queues or
		// shows against the shortened queue.
		queue.removeFirst();
		try {
			if (task.resultListener != null) {
				// The closing listener gets the click_url of the item that ends.
				task.resultListener.onWindowClose(task.item.click_url);
			}
		} catch (Exception e) {
			Common.log(e);
		}

		if (!queue.isEmpty()) {
			expose(key, queue.getFirst());
		}
	}

	private void expose(String key, Task task) {
		task.exposing = true;
		try {
			task.listener.onWillExposeAdItem(task.item);
			task.listener.onExposeAdItem(task.item);
		} catch (Exception e) {
			Common.log(e);
		}
		// Cleared even when a callback threw, so later pops are not deferred forever.
		task.exposing = false;

		if (task.done) {
			// Example: a task that popped itself twice while exposing ends here once, and the next
			// task is untouched.
			popTask(key);
		}
	}
}
