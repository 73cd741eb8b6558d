/*
 * Loads bitmaps one at a time on a single background thread and posts each result through a
 * DragHandler message, where it is cached in its ImageLoader and set on its ImageView. Index 0 of
 * the queue is the request being loaded; each time the thread finishes, dispatchNext drops that
 * head and feeds the thread the new one. Loader and view are held weakly, so a request whose view
 * or loader has gone has its bitmap recycled instead.
 */
package app.activity.image;

import android.graphics.Bitmap;
import android.os.Message;
import android.os.Process;
import android.widget.ImageView;

import lib.util.DragHandler;
import lib.image.bitmap.BitmapUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LoadQueue implements DragHandler.HandlerCallback {
	
	private class Request {
		WeakReference<ImageLoader> loader;
		String path;
		WeakReference<ImageView> view;
		Bitmap bitmap;
	}
	
	private static LoadQueue instance = null;
	
	public static LoadQueue getInstance() {
		if(instance == null) {
			instance = new LoadQueue();
		}
		return instance;
	}
	
	protected LoadQueue() {
		loaderThread.start();
	}
	
	private class LoaderThread extends Thread {
		
		/**
		 * 1 while a request is loading, 0 while the thread waits; submit only notifies when idle,
		 * because a busy thread checks reqs again before it waits.
		 */
		private int busy;
		private Request reqs;
		
		public synchronized int getBusy() {
			return busy;
		}
		
		public synchronized void submit(Request req) {
			reqs = req;
			if(busy == 0) {
				notifyAll();
			}
		}
		
		@Override
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			
			while(true) {
				Request req = null;
				
				synchronized(this) {
					busy = 0;
					
					while(reqs == null) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					busy = 1;
					req = reqs;
					reqs = null;
				}
				
				if(req != null) {
					ImageLoader loader = req.loader.get();
					if(loader != null) {
						req.bitmap = loader.loadBitmap(req.path);
					} else {
						req.bitmap = null;
					}
					dispatchNext();
				}
			}
		}
		
	}
	
	private DragHandler handler = new DragHandler(this);
	private LoaderThread loaderThread = new LoaderThread();
	private ArrayList<Request> queue = new ArrayList<Request>();
	
	@Override
	public void handleMessage(DragHandler handler, Message msg) {
		if(handler == this.handler) {
			switch (msg.what) {
			case 0:
				Request req = (Request) msg.obj;
				if(req != null) {
					ImageLoader loader = req.loader.get();
					ImageView view = req.view.get();
					if(loader != null && view != null) {
						loader.addToCache(req.path, req.bitmap);
						view.setImageBitmap(req.bitmap);
					} else {
						// The view or loader was collected, so the bitmap is freed instead of
						// cached.
						req.bitmap = BitmapUtils.recycleBitmap(req.bitmap);
					}
				}
				break;
			}
		}
	}
	
	public synchronized void load(ImageLoader loader, String path, ImageView view) {
		Request req = new Request();
		req.loader = new WeakReference<ImageLoader>(loader);
		req.path = path;
		req.view = new WeakReference<ImageView>(view);
		
		// When idle or nothing is queued, the new request becomes the head and starts at once. When busy, index 0 is
		// the request in flight, so the new one goes to index 1 and runs next (LIFO after the
		// current one).
		if(loaderThread.getBusy() == 0 || queue.isEmpty()) {
			queue.add(0, req);
			loaderThread.submit(queue.get(0));
		} else {
			// Example: with [A loading, B], loading C gives [A, C, B].
			queue.add(1, req);
		}
	}
	
	public synchronized void cancel(ImageView view) {
		// Walks down to index 1 only, so the request being loaded at index 0 is never cleared or
		// removed.
		for(int i=queue.size()-1; i>0; i--) {
			Request req = queue.get(i);
			if(req.view != null) {
				ImageView iv = req.view.get();
				if(iv == view) {
					iv.setImageResource(0);
					req.view.clear();
					if(i > 0) {
						queue.remove(i);
					}
				}
			}
		}
	}
	
	private synchronized void dispatchNext() {
		Request req = queue.get(0);
		queue.remove(0);
		
		// Message 0 carries the finished request to handleMessage, which does the caching and view
		// update instead of the loader thread.
		Message msg = handler.obtainMessage(0, req);
		handler.sendMessage(msg);
		
		if(queue.size() > 0) {
			loaderThread.submit(queue.get(0));
		}
	}
	
}
