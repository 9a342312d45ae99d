/*
 * Keeps a single persistent queue of WS calls. The queue is written to wsQueue.ser under
 * ConstantsUtil.DIR_DATA after every addition and removal, and reloaded by init. An AsyncTask
 * drains it one call at a time. Each pass takes the first element of type 2, or else the head, and
 * runs it on the background thread. An element is dropped when the call returns code 0 or it has
 * no action, and the task pauses two seconds between passes. The transient running flag stops a
 * second drain from starting while one is active.
 */
package com.telroren.logipol.android.util;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class WSQueue implements Serializable
{
	private static final long serialVersionUID = 2205215729145255971L;
	private static final String TOKEN_FILENAME = "wsQueue.ser";
	
	private List<QueueElement> lElements = new ArrayList<QueueElement>();
	/**
	 * Creation time, used only in log lines. Neither id nor ts is written by writeObject, and
	 * deserialization does not run field initializers, so a loaded queue has both at zero.
	 */
	private long id = System.currentTimeMillis();
	private long ts = 0;
	
	private transient boolean running = false;
	private transient Context context;
	
	/**
	 * load can replace this instance with the one read from disk, so all static entry points go
	 * through me rather than a kept reference.
	 */
	private static WSQueue me = new WSQueue(); // Singleton
	
	/**
	 * Must run before calls are queued; it loads the saved queue and sets the context that is
	 * later passed to each element's runner.
	 */
	public static void init(Context context)
	{
		me.initInternal(context);
	}

	private void initInternal(Context context)
	{
		Log.i("LOGIPOL_CONSTANTS", "WSQueue init");
		this.context = context;
        // After load, me may be a new object, so the drain is started on me rather than on this.
        load();
        me.runInternal();
	}
	
	public static void ajouteCall(WS call)
	{
		me.ajouteCallInternal(call);
	}

	private synchronized void ajouteCallInternal(WS call)
	{
		QueueElement element = new QueueElement(call);
		lElements.add(element);
		// The element is saved before any attempt, so a call added just before the app stops is
		// still on disk at the next init.
		save();
		runInternal();
	}
	
	public static void run()
	{
		me.runInternal();
	}

	private void runInternal()
	{
        // While a drain is active, the running loop re-reads the list size on every pass and picks
        // up the new element.
        if (running) return;

		new QueueThread().execute();
	}

	public void load()
	{
		Log.i("LOGIPOL_CONSTANTS", "--- Loading WSQueue ---");
		try
		{
			File f = new File(ConstantsUtil.DIR_DATA + "/" + TOKEN_FILENAME);
			if (f.exists())
			{
				// The context field is transient and comes back null from the file, so it is
				// carried over from the current instance.
				Context c = me.context; // Le context n'est pas serialise, on le reporte sur la nouvelle instance
				FileInputStream fileIn = new FileInputStream(f);
				try
				{
					ObjectInputStream in = new ObjectInputStream(fileIn);
					me = (WSQueue) in.readObject();
					in.close();
				} finally
				{
					fileIn.close();
				}
				me.context = c;
			} else {
				// With no file present, an empty file is written so the next load finds one.
				save();
			}
		} catch (Exception e)
		{
			// A corrupt or incompatible file is only logged; the current in-memory queue stays in
			// use.
			Log.w("LOGIPOL_CONSTANTS", e);
		}
		Log.i("LOGIPOL_CONSTANTS", me.dump());
	}

	public synchronized void save()
	{
		Log.i("LOGIPOL_CONSTANTS", "--- Saving WSQueue ----" + lElements.size());
		// Without a data directory nothing is written, and the queue exists only in memory.
		if (ConstantsUtil.DIR_DATA == null)
			return;
		try
		{
			FileOutputStream fileOut = new FileOutputStream(ConstantsUtil.DIR_DATA + "/" + TOKEN_FILENAME);
			try
			{
				ObjectOutputStream out = new ObjectOutputStream(fileOut);
				// Writes the singleton, which may be a different object from the one whose lock is
				// held.
				out.writeObject(me);
				out.close();
			} finally
			{
				fileOut.close();
			}
		} catch (Exception i)
		{
			Log.w("LOGIPOL_CONSTANTS", "WSQueue manquant");
		}

	}

	private class QueueThread extends AsyncTask<Void, Integer, Void> {

		@Override
		protected Void doInBackground(Void... voids) {

			int a;
			int index;

			// A second check inside the task, because running can become true between runInternal
			// and the start of this task.
			if (running) return null;

			while (lElements.size() != 0)
			{

				Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- " + lElements.size() + " [" + me.id + "]");

				// Set inside the loop, so an empty queue never marks the queue as running.
				running = true;
				a = -1;
				// Les elements de type 2 sont traites en priorite
				for (index = 0; index < lElements.size(); index++)
				{
					if (lElements.get(index).getType() == 2) {
						a = index;
						break;
					}
				}

				if (a != -1) {
					process(a);
				}

				else {
					process(0);
				}

				if (lElements.size() != 0)
				{
					Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- dump [" + me.id + "]");
					Log.i("LOGIPOL_CONSTANTS_run", "TS = " + ts);
					Log.i("LOGIPOL_CONSTANTS_run", dump());
				}

				try
				{
					Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- Wait [" + me.id + "]");
					// The two-second pause follows every pass, including one whose call failed, so
					// a failing element is retried every two seconds until it succeeds.
					Thread.sleep(2000);
					Log.i("LOGIPOL_CONSTANTS_run", "Run Queue --- end Wait [" + me.id + "]");
				} catch (InterruptedException ie)
				{
				}
			}
			running = false;
			Log.i("LOGIPOL_CONSTANTS_run", "Fin run --- [" + me.id + "]");

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			running = false;
			Log.i("LOGIPOL_CONSTANTS_run", "Fin run onPostExecute --- [" + me.id + "]");
		}

		private void process(int a) {
			QueueElement qElement = lElements.get(a);

			// The call runs synchronously on this background thread. A non-zero code keeps the
			// element at its index for the next pass.
			if (qElement.getRunner(context).appelServeur().getCode() == 0 || qElement.getAction() == null) {
				synchronized (WSQueue.this) {
					lElements.remove(a);
					save();
				}
			}
			// Records the time of the last attempt, successful or not.
			ts = System.currentTimeMillis();
		}
	}
	
	public String dump()
	{
		String result = "";
		// For example, elements "A" and "B" give "\nA\nB", which is trimmed to "A\nB". An empty
		// queue gives "".
		for (int i = 0; i < lElements.size(); i++)
		{
			result += "\n" + lElements.get(i).toString();
		}
		if (result.startsWith("\n")) result = result.substring(1);
		return result;
	}
	
	public void dump(PrintStream p)
	{
		p.println("--- Dump TokenPostCache ---");
		p.println("  Nb éléments : " + lElements.size());
		p.println("  Dernier run : " + ts);
		p.println("---------------------------");
		p.println(dump());
		p.println("---------------------------");
	}


	private void writeObject(ObjectOutputStream out) throws IOException
	{
		// Only the element list is stored: first its size as a boxed Integer, then each element.
		// readObject must read back in exactly this order.
		out.writeObject(lElements.size());
		for (int i = 0; i < lElements.size(); i++)
		{
			out.writeObject(lElements.get(i));
		}

	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		int nbElements = (Integer) in.readObject();
		// A fresh list is created because deserialization does not run the field initializer.
		lElements = new ArrayList<QueueElement>();

		for (int i = 0; i < nbElements; i++)
		{
			QueueElement element = (QueueElement) in.readObject();
			lElements.add(element);
		}
	}


}
