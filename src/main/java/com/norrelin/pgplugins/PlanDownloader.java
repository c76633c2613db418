/*
 * Downloads the files listed in a JSON plan on background threads and reports progress to a
 * JavaScript callback. JavaScript actions reach execute, which calls the public method named by
 * the action. download queues a request, and scheduleNext starts one plan at a time through
 * downloadReally. Each plan gets a PlanProducer thread that deals its files round-robin to six
 * PlanConsumer threads, each with its own queue, and then reads their results back from the plan's
 * own result queue. The producer turns those results into started, progress, error, completed or
 * stopped events. Progress events are throttled per event type through shared timer maps, and
 * cleanUp resets the state so the next queued request can start.
 */
package com.norrelin.pgplugins;

import com.phonegap.plugins.LegacyPlugin;
import com.norrelin.utils.AppStoragePath;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanDownloader extends LegacyPlugin {

	/**
	 * Worker threads shared by every plan. Each has its own input queue, so a plan's files are
	 * spread over them by index.
	 */
	LinkedList<PlanConsumer>  consumers = new LinkedList<PlanConsumer>();
	/**
	 * Running plans keyed by shasum. A key that is present blocks a second start of the same plan.
	 */
	HashMap<String,PlanProducer> producers = new  HashMap<String,PlanProducer>();
	/**
	 * CallbackId per plan shasum; a present key also blocks a duplicate start.
	 */
	HashMap<String,String> callbacks = new  HashMap<String,String>();	
	/**
	 * Set when a plan starts and cleared by cleanUp. While it is set, scheduleNext leaves requests
	 * queued.
	 */
	private boolean downloading = false;
	
	public PlanDownloader() {
		// The producer keeps a reference to this same list, so workers must exist before any plan
		// is dealt out.
		rebuildConsumers();
	}
	
	/**
	 * Interrupts each worker and replaces all of them with six fresh ones, each with a new empty
	 * queue, so entries still waiting in the old queues are dropped. A worker in the middle of a
	 * download stops at its next chunk and posts an interrupted result.
	 */
	protected void rebuildConsumers() {
		//shutdown old consumer threads ...
		for (Thread consumer : consumers) {
			consumer.interrupt();
		}
		consumers.clear();
		
		// ... and recreate them
		int nWorkers = 6;
		for (int i = 0; i < nWorkers; ++i) {
			// A LinkedBlockingQueue built without a capacity is unbounded, so the producer's put
			// does not block on it.
			PlanConsumer pc = new PlanConsumer (new LinkedBlockingQueue(), i);
			consumers.add(pc);
			pc.start();
		}		
	}
	protected void cleanUp(JSONObject plan) {
		String planKey  = plan.optString("shasum");
		cleanUp(planKey);
	}
	
	protected void cleanTimers(JSONObject plan) {
		String planKey  = plan.optString("shasum");
		cleanTimers(planKey);
	}
	
	/**
	 * Runs the held-back throttled tasks so a delayed progress event goes out ahead of completion,
	 * then forgets them. Tasks are kept per event type, not per plan.
	 */
	protected synchronized void cleanTimers(String planKey) {
		for (Event type : timerTasks.keySet()) {
			executeTimerTask(type);
		}
		timerTasks.clear();
		}
		
	
	/**
	 * Resets throttle state for every event type and drops this plan's producer and callback
	 * entries. It then clears downloading so scheduleNext may start the next request. Cancelling
	 * the timers here means a progress event still held back is never sent.
	 */
	protected synchronized void cleanUp(String planKey) {	
		cacheTimes.clear();
		for (Timer t : cacheTimers.values()) {
			t.cancel();
		}
		cacheTimers.clear();
		if(producers.containsKey(planKey)) {
			producers.remove(planKey);
		}
		if(callbacks.containsKey(planKey)) {
			callbacks.remove(planKey);
		}
		downloading = false;
	}		

	/**
	 * Dispatches by reflection. The action must name a public method of this class that takes
	 * (JSONObject, String) and returns a PluginResult, such as download or stopAll. Example:
	 * action "download" with args [{"plan":{...}}] calls download(options, callbackId). Any
	 * lookup, invocation or JSON failure falls through to an ERROR result with an empty message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray args,
			String callbackId) {

	  try {

		  JSONObject options = new JSONObject();
	        if (args != null && args.length() > 0) {
	        	options = args.getJSONObject(0);
	        }
		  Method method = null;
		try {
		    method = getClass().getMethod(action, JSONObject.class, String.class);
		} catch (SecurityException e) {
			System.out.println("PlanDownloader EXCEPTION: security exception");
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			System.out.println("PlanDownloader EXCEPTION: no such method "+action);
			e.printStackTrace();
		}
		if (method != null) {
		  try {
			// An exception thrown inside the action, its JSONException included, arrives here
			// wrapped in InvocationTargetException.
			return (PluginResult) method.invoke(this, options, callbackId);
		} catch (IllegalArgumentException e) {
			System.out.println("PlanDownloader EXCEPTION:  " +e);
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			System.out.println("PlanDownloader EXCEPTION: " +e);
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			System.out.println("PlanDownloader EXCEPTION:  " +e);
			e.printStackTrace();
		}
		}
	  
	  } catch (JSONException e) {
		 System.out.println("SeacARPlugin EXCEPTION: JSON error in " + action);
		 e.printStackTrace();
	  }
	        return new PluginResult(PluginResult.Status.ERROR, "");
	}
	
	/**
	 * Pending requests in arrival order, each a JSON object holding "options" and "callbackId".
	 */
	LinkedList<JSONObject> downloads = new LinkedList<JSONObject>();
	
	/**
	 * Starts the next queued request only while no plan is running. A request without options or
	 * callbackId, or one that starts no plan, is removed and the one after it is tried.
	 */
	private synchronized void scheduleNext(){
		while (!downloading && downloads.size() > 0) {
			JSONObject aDownload = downloads.removeFirst();
			JSONObject options = aDownload.optJSONObject("options");
			String callbackId = aDownload.optString("callbackId");
			if (options != null && callbackId != null && callbackId.length() != 0) {
				try {
					// The PluginResult returned here is discarded. Events reach the request's
					// callbackId only through notifyEvent.
					downloadReally(options, callbackId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Queues the request and returns at once with keep-callback set, so the same callbackId later
	 * receives the events. The reply's type -1 is not one of the event codes 0 to 4 that
	 * notifyEvent sends.
	 */
	public synchronized PluginResult download (JSONObject options, String callbackId) throws JSONException {
		JSONObject aDownload = new JSONObject();
		aDownload.put("options", options);
		aDownload.put("callbackId", callbackId);
		downloads.add(aDownload);
		scheduleNext();
	    JSONObject out = new JSONObject();
	    out.put("type", -1);
		PluginResult pluginResult = new  PluginResult(PluginResult.Status.OK, out);
		pluginResult.setKeepCallback(true);
		return pluginResult;		
	}
	/**
	 * An existing "shasum" is used as the plan key as it is. Otherwise, if "meta" is present, the
	 * key is the SHA-1 hex of meta's JSON text and is written back into the plan. initialProgress
	 * defaults to 0 and is the fraction treated as done before this start.
	 */
	public synchronized PluginResult downloadReally (JSONObject options, String callbackId) throws JSONException {
		
		JSONObject plan  = options.optJSONObject("plan");

		double initialProgress  = options.optDouble("initialProgress", 0.0);
		if(plan != null) {
			String shaHex = plan.optString("shasum");
			if (plan.has("meta") && !plan.has("shasum")) {
				
				shaHex = new String(Hex.encodeHex(DigestUtils.sha(plan.optJSONObject("meta").toString())));
				plan.put("shasum", shaHex);
			}				
			// A plan whose key is already running gets no second producer; the reply is still OK.
			if(shaHex != null && !callbacks.containsKey(shaHex) && !producers.containsKey(shaHex) ) {
				downloading = true;
				callbacks.put(shaHex, callbackId);
				PlanProducer pp = new PlanProducer (plan, this.consumers, callbackId, initialProgress);
				producers.put(shaHex, pp);
				pp.start();
			}
		}
        JSONObject out = new JSONObject();
        out.put("type", -1);
		PluginResult pluginResult = new  PluginResult(PluginResult.Status.OK, out);
		pluginResult.setKeepCallback(true);
		return pluginResult;
	}
	
	
	/**
	 * Drops queued requests and replaces the workers, losing their pending entries. It then
	 * interrupts each producer. A producer waiting on its result queue then sends a stopped event
	 * and calls cleanUp from its own thread. The producers map is cleared here at once.
	 */
	public synchronized PluginResult stopAll (JSONObject options, String callbackId) throws JSONException {
		//remove pending downloads
		downloads.clear();
		//shutdown old consumer threads ...
		rebuildConsumers();
		//... and notify producers
		for (Thread producer: producers.values ()) {
			producer.interrupt();
		}
		producers.clear();
	    	   
		return new PluginResult(PluginResult.Status.OK, "");
	}
	
    /**
     * Throttle state keyed only by event type, so all plans share it: the time of the last send,
     * the pending timer and the pending task.
     */
    HashMap<Event, Integer> cacheTimes = new HashMap<Event,Integer>();
    HashMap<Event, Timer> cacheTimers = new HashMap<Event, Timer> ();
    HashMap<Event, Runnable> timerTasks = new HashMap<Event, Runnable> ();


    /**
     * Maps the event to a numeric type (error 0, started 1, progress 2, stopped 3, completed 4)
     * and puts the optional data under "data". It sends the result on the UI thread with
     * keep-callback, so one JavaScript callback receives many events. EV_DELETED falls to default
     * and goes out without a "type". A null callbackId sends nothing.
     */
    private void notifyEvent (final Event type, final String _callbackId, JSONObject data) {

    	
    	if(_callbackId != null) {
    		
    		JSONObject out = new JSONObject();
    	    try {
    	    	if (data != null) {
    	    		out.put("data", data);
				}
    		
				switch (type) {
				case EV_ERROR:
		    		out.put("type", 0);
					break;
				case EV_STARTED:
		    		out.put("type", 1);
					break;
				case EV_PROGRESS:
		    		out.put("type", 2);
					break;
				case EV_STOPPED:
		    		out.put("type", 3);
					break;
				case EV_COMPLETED:
		    		out.put("type", 4);
					break;
				default:
					break;
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
    		final PluginResult pluginResult = new  PluginResult(PluginResult.Status.OK, out);
    		pluginResult.setKeepCallback(true);
    		cordova.getActivity().runOnUiThread(new Runnable() {
  				@Override
					public void run() {
  					sendJavascript(pluginResult.toSuccessCallbackString(_callbackId));
					}
				});

    	}
    	
    }

    // sends the event at most once per delay; a newer event within the delay replaces the pending one
    private synchronized void notifyEventCached (final Event type, final String _callbackId, final JSONObject data, long delay) {

        // Only differences between these values are compared, and those stay correct despite the
        // narrowing for gaps under about 24 days.
        int now = (int)System.currentTimeMillis();

        // A new event first cancels any pending timer and drops its task, so only the latest data
        // can be sent late.
        if (cacheTimers.containsKey(type)) {
        	Timer t = cacheTimers.get(type);
        	t.cancel();
        	cacheTimers.remove(type);
        }
        if (timerTasks.containsKey(type)) {
        	timerTasks.remove(type);
        }

        if (cacheTimes.containsKey(type)) {
        	int then = cacheTimes.get(type);
        	// Example with delay 300 and a last send at 1000 ms: an event at 1200 is held for a
        	// timer at 1500. One at 1250 replaces it with a timer at 1550. One at 1350 is 350 ms
        	// past the last send and goes out at once.
        	if (now - then >= delay) {
        		cacheTimes.remove(type);
        		cacheTimes.put(type, now);
        		notifyEvent (type, _callbackId, data);
        	}
        	else {
        		Timer t = new Timer();
        		cacheTimers.put(type, t);
        		// The task is stored apart from the timer so executeTimerTask can run it either
        		// from the timer or early through cleanTimers.
        		timerTasks.put(type, new Runnable() {

					@Override
					public void run() {
						int noww = (int)System.currentTimeMillis();
						// The delayed send records its own time, so the next event is measured
						// from it.
						cacheTimers.remove(type);
						cacheTimes.remove(type);
						cacheTimes.put(type, noww);
						notifyEvent (type, _callbackId, data);
					}
        			
        		});
            	t.schedule(new  TimerTask()  {
            		@Override public void run() {executeTimerTask(type);}
            	}, delay);
        	}
        }
        else {
        	cacheTimes.put(type, now);
    		notifyEvent (type, _callbackId, data);
        	
        }

        
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved before the check.
     * A null or empty storage path falls back to the working directory. The separator suffix keeps
     * a sibling such as /data/app2 from matching the base /data/app.
     */
    private static boolean isInsideStorage(File file) throws IOException {
    	String storage = AppStoragePath.appStoragePath;
    	String base = new File(storage == null || storage.length() == 0 ? "." : storage).getCanonicalPath();
    	String path = file.getCanonicalPath();
    	String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    	return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Removes the task before running it, so a timer firing and a flush cannot both send the same
     * event. It returns whether a task ran. Both the Timer thread and cleanTimers call it.
     */
    protected synchronized boolean executeTimerTask(Event type) {
  	  if (timerTasks.containsKey(type)) {
  		  Runnable task =  timerTasks.remove(type);
  		  if (task != null) {
  			  task.run();
  			  return true;
  		  }
  	  }
  	  return false;
  }

    /**
     * Event kinds sent to JavaScript; notifyEvent maps each of them to a code except EV_DELETED.
     */
    private enum Event
    {
    	EV_ERROR, 
        EV_STARTED,
        EV_PROGRESS,
        EV_STOPPED,
        EV_DELETED,
        EV_COMPLETED
    }
    
    /**
     * A worker result's "type" is used as an index into values(): 0 FinishedOne, 1
     * DownloadException, 2 InterruptedException, 3 FinishedPart. downloadOne and notifyPartial
     * must put matching numbers.
     */
    private enum InternalEvent
    {
    	FinishedOne, 
    	DownloadException, 
    	InterruptedException,
    	FinishedPart
    }
    
    /**
     * One file of a plan, together with the producer's result queue the worker must answer on.
     */
    private class PlanEntry {
    	public JSONObject entry;
    	public BlockingQueue queue;
    }
    
	/**
	 * Runs one plan: deals its files to the workers, then turns their results into events until
	 * every file is done, an error occurs or the thread is interrupted.
	 */
	private class PlanProducer extends Thread {
		private final JSONObject _plan;
		private final List<PlanConsumer> _consumers;
		private final BlockingQueue _queue;
		private final String _callbackId;
		private double _initialProgress;
		
		/**
		 * consumers is the plugin's live list, not a copy.
		 */
		public PlanProducer(JSONObject plan, List<PlanConsumer> consumers, String callbackId , double initialProgress) {
			_plan = plan;
			_consumers = consumers;
			_queue = new LinkedBlockingQueue();
			_callbackId = callbackId;
			_initialProgress = initialProgress;

    	}
		/**
		 * Appends each item of one list; a null array adds nothing.
		 */
		private void fetchFromJSONArray (Vector<JSONObject> allFiles, JSONArray jsa) {
			if(jsa != null) {
				for(int i=0;i<jsa.length();i++) {
					try {
						allFiles.add(jsa.optJSONObject(i));
					}catch(Exception e) {
						
					}
				}
			}
		}
		@Override
		public void run() {
			Vector <JSONObject> allFiles = new Vector<JSONObject>();
			fetchFromJSONArray (allFiles, _plan.optJSONArray("images"));
			fetchFromJSONArray (allFiles, _plan.optJSONArray("texts"));
			fetchFromJSONArray (allFiles, _plan.optJSONArray("videos"));
			// Shuffling spreads the files of each kind across the workers in random order.
			Collections.shuffle(allFiles);			
			
			int nfiles = allFiles.size();
			int totfiles = nfiles;
			int nc = _consumers.size();
			if (nc == 0) {
				return;
			}
			int count = 0;
			//initial progress
			float progr = 0.0f;
			float partprogress = 0.0f;
			//send file to be downloaded with queue
			for (JSONObject entry : allFiles) {
				// Files marked complete by an earlier run count toward a base progress instead of
				// being fetched. Example: with 10 files and 4 complete, partprogress is 0.4 and
				// nfiles is 6.
				if (entry.optBoolean("complete", false)) {
					partprogress += 1.0f / totfiles;
					--nfiles;
					continue;
				}
				// Round-robin: the n-th pending file goes to worker n mod nc.
				PlanConsumer pc = _consumers.get(count%nc);
				try { 
					PlanEntry pe = new PlanEntry();
					pe.entry = entry;
					pe.queue = _queue;
					pc.getQueue().put(pe);
					count++;
				} catch (InterruptedException e) {
					e.printStackTrace();
					notifyEvent(Event.EV_STOPPED, _callbackId, null);
					cleanUp(_plan);
					return ;
				}
			}            		
			
			// From here on, progress fractions are taken over the files still to fetch.
			totfiles = nfiles;			
			// The base is the larger of the caller's initialProgress and the completed share.
			// smoothProgress maps the remaining fetches onto what is left of it.
			_initialProgress = Math.max(_initialProgress, partprogress);
			JSONObject started = new JSONObject();
          	try {
				started.put("progress", this.smoothProgress(progr));
			
				started.put("message", "resuming download...");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			
			notifyEvent(Event.EV_STARTED, _callbackId, started);
			// A plan with no file left to fetch completes at once.
			if (nfiles == 0) {
				notifyEvent(Event.EV_COMPLETED, _callbackId, new JSONObject(Collections.singletonMap("size", 0)));
				cleanUp(_plan);
				scheduleNext();
				return;
			}
			//periodically send progress
			boolean finished = false;
			int totalSize = 0;
			while (!finished) {
				//if elements to be received
				JSONObject event;
				try {
					// Blocks until a worker posts a result; an interrupt makes take throw, which
					// is handled below.
					event = (JSONObject) _queue.take();
					if(isInterrupted())
					{
						break;
					}
					InternalEvent etype = InternalEvent.values()[event.optInt("type",-1)];
					JSONObject entry = event.optJSONObject("entry");
					JSONObject exc;
					
					switch (etype) {
					case FinishedOne:
						totalSize += event.optInt("size",0);
						// Each fetched file adds 1/totfiles and is marked complete in the plan.
						// The plan goes out as updatedPlan, so a later start with it skips that
						// file.
						progr += 1.0f / totfiles ;
						if (entry != null) {
							try {
								entry.put("complete", true);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						notifyProgress(progr, entry);	
						--nfiles;
						break;

					case FinishedPart:
						// Partial progress is scaled by the file count. Example: with 4 files and
						// 2 done, the current file at 0.5 reports 0.5 + 0.125 = 0.625.
						double partProgr = event.optDouble("progress");
						//scale partial progress for number of total files to be downloaded
						partProgr /= totfiles;
						notifyProgress((float)partProgr + progr, entry);
						break;
					case DownloadException:
						//notify exception and stop
						exc = new JSONObject();
						try {
							exc.put("entry", entry);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						notifyEvent(Event.EV_ERROR, _callbackId, exc);
						// The loop ends after the error event. If this was the last outstanding
						// file, the completion check below still runs; else the plan ends here.
						finished = true;
						--nfiles;
						if (nfiles > 0) {
							cleanUp(_plan);
							scheduleNext();
						}
						break;						
                    // Interrupted results (type 2) land here and are ignored.
                    default:
						break;
					}
					if (nfiles == 0) {
						JSONObject compl = new JSONObject();
						try {
							compl.put("size", totalSize);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
						
						// Pending progress is flushed first, so it reaches JavaScript ahead of the
						// completion event.
						cleanTimers(_plan);
						notifyEvent(Event.EV_COMPLETED, _callbackId, compl);
						cleanUp(_plan);
						// Runs on this producer thread. cleanUp has already cleared downloading,
						// so the next queued request can start.
						scheduleNext();
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					notifyEvent(Event.EV_STOPPED, _callbackId, null);
					cleanUp(_plan);
					return ;
				}

			}
			
			// Reached when the loop broke because the thread was interrupted after take returned.
			if (isInterrupted()) {
				notifyEvent(Event.EV_STOPPED, _callbackId, null);
				cleanUp(_plan);
			}
			
			
		}
		
		
		/**
		 * Throttled to one send per 300 ms, with the entry's "dst" as the message and the updated
		 * plan attached.
		 */
		protected void notifyProgress (float progr, JSONObject entry) {
			
			JSONObject progress = new JSONObject();
        	try {
				progress.put("progress", this.smoothProgress(progr));
			
				progress.put("message", entry.optString("dst",""));
				progress.put("updatedPlan", _plan);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			notifyEventCached (Event.EV_PROGRESS, _callbackId, progress, 300);
		}
			
    	/**
    	 * Rounds to three decimals. Example: a base of 0.4 with progr 0.5 gives 0.4 + 0.5 * 0.6 =
    	 * 0.7.
    	 */
    	private double smoothProgress (float progr) {
    		double raw = _initialProgress + progr * (1. - _initialProgress);
            return Math.round(raw*1000)/1000.0;
    	}


    	
	}
	
	/**
	 * Worker thread that takes entries from its own queue one at a time until interrupted, serving
	 * entries of any plan.
	 */
	private class PlanConsumer extends Thread {
		final private BlockingQueue _queue;
		final private  int _id;
		
		PlanConsumer (BlockingQueue q, int id) {
			_queue = q;
			_id = id;
		}
		
		@Override
		public void run() {
			try {
				// interrupted() clears the flag, and take throws if the thread is interrupted
				// while waiting; either way the loop ends.
				while (!interrupted()) {
					downloadOne((PlanEntry) _queue.take());
				}
			} catch (InterruptedException e) {
			}
		}

		public BlockingQueue getQueue() {
			return _queue;
		}
		
		/**
		 * The destination is the storage path plus "dst", and one that resolves outside storage is
		 * refused. The file is streamed over GET in 1 KB chunks, with a partial-progress result
		 * per chunk. One final result follows: 0 done with its size, 1 failure, 2 interrupted.
		 */
		private void downloadOne(PlanEntry pentry) {
			JSONObject entry = pentry.entry;
			JSONObject result = null;

			//create directory if needed 
			String destFileName = AppStoragePath.appStoragePath + entry.optString("dst");
			String dirName = destFileName.substring(0, destFileName.lastIndexOf("/"));
			//Download with GET
			try {
				File file  = new File(destFileName);
				if (!isInsideStorage(file)) {
					throw new IOException("destination outside storage directory: " + destFileName);
				}
				File dir = new File(dirName);
				if (!dir.exists()) 
				{
					dir.mkdirs();
				}	
	            URL url = new URL(entry.optString("src"));
	            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
	            ucon.setRequestMethod("GET");
	            ucon.connect();
	            
	            InputStream is = ucon.getInputStream();
	            
	            byte[] buffer = new byte[1024];
                int readed;
                int totalReaded = 0;
                // HttpURLConnection gives -1 when the length is unknown: then a file's partial
                // progress stays 0. The file size reported is the bytes read.
                int fileSize = ucon.getContentLength();
                
                FileOutputStream fos = new FileOutputStream(file);
                float progress = 0.f;
                // Stops at end of stream or when the worker is interrupted, for example by
                // rebuildConsumers.
                while ((readed = is.read(buffer)) > 0 && !isInterrupted())
                {
                       fos.write(buffer, 0, readed);
                       totalReaded += readed;
                       //notify progress
                       progress = fileSize > 0 ? (float) totalReaded / fileSize : 0.f;
                       notifyPartial (progress, pentry);
                }
                fos.close();
                is.close();
                
                if (!isInterrupted()) {
                	result = new JSONObject();
	 				result.put("type", 0);
					result.put("entry", entry);
					result.put("size",totalReaded);
                }
		        } catch (Exception e) {
					// Any failure, the storage check included, gives type 1 unless the worker was
					// interrupted.
					if (!isInterrupted()) {
						try {
							result = new JSONObject();
							result.put("type", 1);
							result.put("entry", entry);

						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
		        }
			// An interrupt overrides the outcome: the result becomes type 2 even after a success
			// or a failure.
			if (isInterrupted()) {
						try {
							result = new JSONObject();
							result.put("type", 2);
							result.put("entry", entry);
						} catch (JSONException e) {
							e.printStackTrace();
						}
			}
			//Publish result in the queue - only if still working
			if (pentry.queue != null && result != null) {
				try {
					pentry.queue.put(result);
				} catch (InterruptedException e) {
					// put clears the flag it throws on: set it again so the consumer still ends
					interrupt();
				}
			}
		}
		/**
		 * Posts type 3 (FinishedPart) with this file's own fraction; the producer scales it.
		 */
		protected void notifyPartial (float progress, PlanEntry pentry) {
			JSONObject entry = pentry.entry;
			JSONObject result = null;
			try {
				result = new JSONObject();
 				result.put("type", 3);
				result.put("entry", entry);
				result.put("progress", progress);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			//Publish result in the queue - only if still working
			if (pentry.queue != null && result != null) {
				try {
					pentry.queue.put(result);
				} catch (InterruptedException e) {
					// put clears the flag it throws on: set it again so the download still stops
					interrupt();
				}
			}
		}
		
	}

}
