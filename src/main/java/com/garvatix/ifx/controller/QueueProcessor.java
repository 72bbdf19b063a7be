/*
 * Runs `BaseRequest` objects on a fixed pool of worker threads that pull from one shared queue.
 * The queue's monitor guards both the queue and `paused`, and `notify` wakes waiting workers. A
 * worker takes the head request, or the highest-priority queued one unless the head has priority
 * 3. It runs the request outside the lock and reports executed requests to `Controller`. Nothing
 * runs until `startWorkers` is called. Pausing blocks workers until it is lifted or a timer lifts
 * it after `TIMEOUT`, and `release` stops the workers and empties the queue.
 */
package com.garvatix.ifx.controller;

import com.garvatix.Log;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

class QueueProcessor {
	private final int threadCount;
	private final Vector queue = new Vector<BaseRequest>(10);
	
	private final String tag;
	
	private final Vector workers;
	
	private final Timer timer = new Timer("QueueProcessor");
	
	private QueueTask task = null;
	private boolean paused = false;
	
	/**
	 * Milliseconds after which a paused processor resumes by itself.
	 */
	private static final int TIMEOUT = 60 * 1000;
	
	QueueProcessor(int count, String tag){
		this.threadCount = count;
		this.tag = tag;
		workers = new Vector<>(threadCount);
	}
	
	public boolean isStarted(){
		synchronized (workers) {
			return workers.size() > 0;
		}
	}
	
	void setPaused(boolean pausedIn){
		// Any pending auto-resume task is cancelled first, so pausing again restarts the 60 s
		// window. Unpausing uses `notify`, which wakes only one waiting worker.
		synchronized (queue) {
			TimerTask timerTask = task;
			task = null;
			if(timerTask != null){
				timerTask.cancel();
				timer.purge();
			}
		
			this.paused = pausedIn;
			if(!this.paused){
				Log.controller(tag, "QueueProcessor gone from paused to normal state");
				queue.notify();
			}
			else {
				Log.controller(tag, "QueueProcessor gone to paused state");
				timer.schedule(task = new QueueTask(), TIMEOUT);
			}
		}
	}
	
	void processRequest(BaseRequest r){
		String rName = r.getClass().getSimpleName();
		// Size is read outside the lock and is used only in the log line.
		String qSize = String.valueOf(queue.size() + 1);
		Log.controller(tag, "Adding request to queue: " + rName + ". Requests in queue: " + qSize);
		synchronized (queue) {
			queue.add(r);
			queue.notify();
		}
	}
	
	/**
	 * Resets the request's flags and moves it to the front so it is taken next. A higher-priority
	 * request elsewhere in the queue can still win when this one's priority is not 3.
	 */
	void restartRequest(BaseRequest r){
		if(r == null) return;
		
		String rName = r.getClass().getSimpleName();
		
		synchronized (queue) {	
			r.setCancelled(false);
			r.executed = false;
			r.increaseExecutedCount();
			queue.remove(r);
			String qSize = String.valueOf(queue.size() + 1);
			Log.controller(tag, "Restarting request from queue: " + rName + " with attemp count " + r.getExecutedCount() + ". Requests in queue: " + qSize);
			queue.insertElementAt(r, 0);
			queue.notify();
		}
	}
	
	/**
	 * Cancels running requests that are clearable and drops queued clearable ones; non-clearable
	 * requests stay queued.
	 */
	void clearQueue(){
		synchronized (workers) {
			for(int i = 0; i < workers.size(); i++){
				((Worker)workers.elementAt(i)).cancelCurrentRequest();
			}
		}
		
		synchronized (queue){
			for(Iterator<BaseRequest> iterator = queue.iterator(); iterator.hasNext();){
				BaseRequest r = iterator.next();
				if(r.isClearable()){
					iterator.remove();
				}
			}
			Log.controller(tag, "Cleared queue");
			queue.notifyAll();
		}
	}
	
	void startWorkers(){
		synchronized (workers) {
			// Does nothing once workers exist; priority 4 is just below `Thread.NORM_PRIORITY`.
			if(workers.size() > 0) return;
			for(int i = 0; i < threadCount; i++){
				Worker w = new Worker();
				Thread t = new Thread(w, tag + "-" + i);
				t.setPriority(4);
				workers.add(w);
				t.start();
			}
		}
	}
	
	public void release(){
		synchronized (workers) {
			for(int i = 0; i < workers.size(); i++){
				// Marking the running request clearable first lets `cancelCurrentRequest` take
				// effect on it.
				BaseRequest r = ((Worker)workers.elementAt(i)).currentRequest;
				if(r != null){
					r.setClearable(true);
				}
				((Worker)workers.elementAt(i)).cancelCurrentRequest();
				((Worker)workers.elementAt(i)).setStopWorking(true);
			}
			// Emptying the list lets a later `startWorkers` create a fresh pool.
			workers.clear();
		}
		
		synchronized (queue){
			paused = false;
			queue.removeAllElements();
			Log.d(tag, "Queue released");
			// Wakes every waiting worker so each sees `stopWorking` and exits.
			queue.notifyAll();
		}
	}	
	
	private class QueueTask extends TimerTask {
        @Override
        public void run () {
        	Log.controller(tag, "QueueProcessor timeout gone - try to make requests");
        	QueueProcessor.this.setPaused(false);
        }
    }
	
	private class Worker implements Runnable {
		private BaseRequest currentRequest;
		private boolean stopWorking = false;
		
		void setStopWorking(boolean stopWorking) {
			this.stopWorking = stopWorking;
			cancelCurrentRequest();
		}

		void cancelCurrentRequest(){
			if(currentRequest != null && currentRequest.isClearable()){
				currentRequest.setCancelled(true);
			}
		}
		@Override
		public void run() {
			while((!Thread.interrupted()) && !(stopWorking)){
				process();
			}			
		}
		
		private void process(){
			final String threadName = Thread.currentThread().getName();
			String rName;
			synchronized (queue) {
				// The loop rechecks after each wake because `notifyAll` or a spurious wakeup may
				// find the queue empty or still paused. An interrupt here is caught, which clears
				// the thread's interrupt flag, so the worker keeps going.
				while (queue.isEmpty() || paused) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(stopWorking){
						Log.controller(tag, "Return because we need to stop working");
						return;
					}
				}
				currentRequest = (BaseRequest) queue.get(0);
				// Requests of the top priority run without searching the rest of the queue
				if(currentRequest.getPriority() != 3){
					findRequest();
				}
				
				// Removes the request actually chosen, which may not be the head.
				queue.remove(queue.indexOf(currentRequest));
				
				rName = currentRequest.getClass().getSimpleName();
				String qSize = String.valueOf(queue.size());
				Log.controller(tag, threadName + ": Processing request: " + rName + ". Requests left in queue: " + qSize);
			}
			
			// Runs outside the lock so other workers can take requests meanwhile.
			currentRequest.run();
			if(currentRequest.executed){
				Log.controller(tag, threadName + ": Processed request: " + rName);
				Controller.getInstance().requestProcessed(currentRequest);
			}
		}
	
		/**
		 * Scans from index 1 and switches only on strictly higher priority, so ties keep the
		 * earliest request. For priorities [1, 2, 2] the request at index 1 is chosen.
		 */
		private void findRequest(){
			for(int i = 1; i < queue.size(); i++){
				BaseRequest r = (BaseRequest) queue.get(i);
				if(r.getPriority() > currentRequest.getPriority()){
					currentRequest = r;
				}
			}
		}
	}
}
