/*
 * Queues HTTP requests from caller threads and runs them one at a time on a single worker thread,
 * always taking high-priority requests before low ones. Each finished request lands in a success
 * or failure list, and a broadcast carries its id and origin so the caller can pop it by id or by
 * origin. Broadcasts also mark when the worker goes from idle to busy and back. setContext must
 * come before startThread, because the worker broadcasts through the context, and stopThread
 * interrupts, joins, then shuts the HTTP client down.
 */
package com.talbetro.httpman;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpManager implements Runnable {
	public static final String INTENT_REQUESTOK = "com.talbetro.HTTP_REQUEST_OK";
	public static final String INTENT_REQUESTKO = "com.talbetro.HTTP_REQUEST_KO";
	public static final String INTENT_IS_RUNNING = "com.talbetro.HTTP_IS_RUNNING";
	public static final String INTENT_IS_IDLE = "com.talbetro.HTTP_IS_IDLE";

	public static final String EXTRA_REQID = "E_REQID";
	public static final String EXTRA_ORIGIN = "E_ORIGIN";
	
	/**
	 * Pending queues. The worker takes index 0, so each queue is FIFO, and the low queue is read
	 * only when the high one is empty.
	 */
	private List<HttpdRequest> mHiRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mLoRequests = new ArrayList<HttpdRequest>();
	/**
	 * Finished requests stay here until a pop removes them.
	 */
	private List<HttpdRequest> mOKRequests = new ArrayList<HttpdRequest>();
	private List<HttpdRequest> mKORequests = new ArrayList<HttpdRequest>();

	private HttpGet mGetReq = null;
	private HttpPost mPostReq = null;
	private HttpEntity mEntity = null;
	private DefaultHttpClient mClient = new DefaultHttpClient();
	/**
	 * Next id to hand out, shared by both queues: a high then a low append get ids 0 and 1.
	 */
	private int mRequestCurId = 0;
	/**
	 * Id of the request the worker last started, read by currentRequestId.
	 */
	private int mRequestRunId = 0;
	private int mRequestOrgin = 0;
	/**
	 * True from the RUNNING broadcast until the IDLE one, so each burst of work sends one pair.
	 */
	private boolean mReqInProgress = false;

	/**
	 * Created here but only started by startThread.
	 */
	private Thread mThread = new Thread(this);
	private boolean mIsEnabled = true;
	
	Context mContext = null;
		
	public void setContext(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Wakes the worker, so that one enabled again leaves its indefinite wait for the queued requests.
	 */
	public synchronized void setIsEnabled(boolean isenabled) {
		mIsEnabled = isenabled;
		this.notify();
	}
	public boolean isEanabled() {
		return mIsEnabled;
	}
	
	public int currentRequestId() {
		return mRequestRunId;
	}

	/**
	 * Pre-increment makes the first origin 1, so an issued origin never equals the 0 wildcard of
	 * popMyFirstProcessedRequest.
	 */
	public int uniqueRequestOriginator() {
		return ++mRequestOrgin;
	}
	
	public synchronized int appendHiRequest(HttpdRequest req) {
		req.setId(mRequestCurId++);
		mHiRequests.add(req);		
		// Wakes the worker from its timed wait so the request starts at once.
		this.notify();
		return req.getId();
	}
	
	public synchronized int appendLoRequest(HttpdRequest req) {
		req.setId(mRequestCurId++);
		mLoRequests.add(req);				
		this.notify();
		return req.getId();
	}
	
	/**
	 * Origin 0 matches any request. The success list is searched before the failure list, so a
	 * success is returned even if a failure finished earlier. Returns null when nothing matches.
	 */
	public synchronized HttpdRequest popMyFirstProcessedRequest(int origin) {
		HttpdRequest item = null;
		for(int i=0; i<mOKRequests.size(); i++) {
			if((origin==0)||(mOKRequests.get(i).getOrigin())==origin) {
				item=mOKRequests.remove(i);
				break;
			}
		}
		if(item==null) {
			for(int i=0; i<mKORequests.size(); i++) {
				if((origin==0)||(mKORequests.get(i).getOrigin())==origin) {
					item=mKORequests.remove(i);
					break;
				}
			}		
		}
		return item;
	}
	
	/**
	 * Same two-list search, matching on the id from the append call or the broadcast.
	 */
	public synchronized HttpdRequest popProcessedRequest(int reqid) {
		HttpdRequest item = null;
		for(int i=0; i<mOKRequests.size(); i++) {
			if(mOKRequests.get(i).getId()==reqid) {
				item=mOKRequests.remove(i);
				break;
			}
		}
		if(item==null) {
			for(int i=0; i<mKORequests.size(); i++) {
				if(mKORequests.get(i).getId()==reqid) {
					item=mKORequests.remove(i);
					break;
				}
			}		
		}
		return item;
	}	
	
	/**
	 * Returns true only when the response has an entity, which the request then parses. Every
	 * failure path records its message on the request through SetError.
	 */
	private boolean execThreadRequest(HttpdRequest req) {
		boolean res = false;
		Log.d("HttpManager", String.format("HttpManager.execThreadRequest: handling id:%d...", req.getId()));

		HttpResponse htres = null;
		try {
			String uri = req.getUri();
			switch(req.getMethod()) {
			case HttpdRequest.METHOD_GET:
				mGetReq = new HttpGet(uri);
				htres = this.mClient.execute(mGetReq);
				break;
			case HttpdRequest.METHOD_POST:
				mPostReq = new HttpPost(uri);
				// UTF-8, as the GET requests' parameters (left to itself the form entity is ISO-8859-1)
				mPostReq.setEntity(new UrlEncodedFormEntity(req.getPostEntity(), "UTF-8"));
				htres = this.mClient.execute(mPostReq);
				break;
			case HttpdRequest.METHOD_MULTI:
				mPostReq = new HttpPost(uri);
				htres = this.mClient.execute(mPostReq);
				break;
			}
			Log.d("HttpManager", "HttpManager.execThreadRequest: start:"+uri);
			// The HTTP status is not inspected, so any response with a body counts as a success.
			mEntity = htres.getEntity();
			Log.d("HttpManager", "HttpManager.execThreadRequest: stop:");
			if(mEntity!=null) {
				req.setEntity(mEntity);
				res = true;
			} else {
				req.SetError("Null entity recived");				
			}
			
		} catch(ClientProtocolException e) {
			Log.d("HttpManager", "HttpManager.execThreadRequest: "+e.getMessage());
			req.SetError(e.getMessage());
		} catch(IOException e) {
			Log.d("HttpManager", "HttpManager.execThreadRequest: "+e.getMessage());
			req.SetError(e.getMessage());
		} catch(IllegalArgumentException e) {
			Log.d("HttpManager", "HttpManager.execThreadRequest: "+e.getMessage());
			req.SetError(e.getMessage());
		}
		
		Log.d("HttpManager", String.format("HttpManager.execThreadRequest: ...handled id:%d err:%b --> res:%b"
					,req.getId(),req.getError(),res));
		
		return res;
	}	
	
	@Override
	public void run() {
		HttpdRequest req = null;
		
		Log.d("HttpManager", "HttpManager.run thread started");

		boolean isrunning = true;
		
		// The loop ends on the interrupt flag or when a wait is interrupted.
		while(!mThread.isInterrupted() && isrunning) {
			try {
				if(isEanabled()) {
					req = null;
					// The queues are shared with the callers' threads, so they are read under the lock.
					synchronized(this) {
						if(mHiRequests.size()>0) {
							req = mHiRequests.remove(0);
						} else if(mLoRequests.size()>0) {
							req = mLoRequests.remove(0);
						} else if(mReqInProgress){
							mReqInProgress = false;
							mContext.sendBroadcast(new Intent(INTENT_IS_IDLE));
							Log.d("HttpManager", "run: request queue is empty");
						}
					}

					if(req!=null) {
						if(!mReqInProgress) {
							mReqInProgress = true;
							mContext.sendBroadcast(new Intent(INTENT_IS_RUNNING));
						}
						Log.d("HttpManager", "run: a new request is present");
						mRequestRunId = req.getId();
						// Runs outside the lock, so appends and pops are not blocked during
						// network I/O.
						if(execThreadRequest(req)) {
							synchronized(this) {
								// The request is added to the list before the broadcast, so a
								// receiver popping by the broadcast id finds it.
								mOKRequests.add(req);
							}
							mContext.sendBroadcast(new Intent(INTENT_REQUESTOK)
										.putExtra(EXTRA_REQID, req.getId())
										.putExtra(EXTRA_ORIGIN, req.getOrigin()));
						} else {
							synchronized(this) {
								mKORequests.add(req);
							}
							mContext.sendBroadcast(new Intent(INTENT_REQUESTKO)
										.putExtra(EXTRA_REQID, req.getId())
										.putExtra(EXTRA_ORIGIN, req.getOrigin()));
						}
					} else {
						synchronized(this) {
							// Timed wait, so a missed notify delays work by at most 2.5 seconds.
							this.wait(2500);
						}
					}
				} else { 
					synchronized(this) {
						// checked again under the lock, so that a setIsEnabled(true) in between is not missed
						if(!isEanabled())
							this.wait();
					}
				}
			} catch (InterruptedException e) {
				// An interrupt during a wait arrives here with the flag cleared, which is why
				// isrunning stops the loop.
				Log.d("HttpManager", "HttpManager.run: InterruptedException "+e.getMessage());
				isrunning = false;
			}
		}
		
	}

	public void startThread() {
		mThread.start();
	}
	
	public void stopThread() {
		Log.d("HttpManager", "HttpManager.stopThread: interrupt...");
		mThread.interrupt();
		try {
			Log.d("HttpManager", "HttpManager.stopThread: join...");
			// Returns only after the loop exits, which can be after the request in flight
			// completes.
			mThread.join();
		} catch (InterruptedException e) {
			Log.d("HttpManager", "HttpManager.stopThread: "+e.getMessage());
		}
		// Done after the join, so the worker no longer uses the client.
		mClient.getConnectionManager().shutdown();
		Log.d("HttpManager", "HttpManager.stopThread: terminated.");
	}
	
}
