/*
 * Holds a context and an executor made at construction; a fixed pool of one thread runs submitted
 * tasks one at a time, in submission order.
 */
package com.miverio.apps.share.api;

import android.content.Context;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	private Context context = null;
	private ExecutorService executor;	
	private Vector<Object> pendingTasks = new  Vector<Object>(); 
	
	public TaskExecutor(Context context) {
		this.context = context;
		executor = Executors.newFixedThreadPool(1);
	}
	
}
