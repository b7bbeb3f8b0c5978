/*
 * Holds a task, its start time and a name for logging; safeRun runs the task without letting
 * exceptions escape.
 */
package eu.prideno.common.scheduler;

import eu.prideno.common.data.DateTime;
import eu.prideno.common.logging.Log;

public class SchedulerEntry {
	public SchedulerEntry(DateTime dateTime, Runnable runnable, String name) {
		super();
		this.dateTime = dateTime;
		this.runnable = runnable;
		this.name = name;
	}
	DateTime dateTime;
	Runnable runnable;
	String name;
	
	public DateTime getDateTime(){
		return dateTime;
	}
	
	void safeRun(){
		Log.debug("Running entry \""+name+"\"");
		try{
			runnable.run();
		}catch (Exception ex){
			Log.error(ex);
		}
	}

	@Override
	public String toString() {
		return "\""+name+"\" starting on "+dateTime.toString();
	}
}
