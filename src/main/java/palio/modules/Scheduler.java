/*
 * Runs stored tasks on a schedule: each row of the P_TASKS table is mirrored as a PalioTask in an
 * in-memory map keyed by task ID, and the public setters write changes to both the table and that
 * map. The constructor starts a daemon thread that retries loading the table and the connector map
 * until it succeeds, then listens for designer transactions; scheduleTasks is registered on a
 * static GroupThread shared by every Scheduler. On each scheduleTasks call, every due task gets
 * its next start written back to the table and one PalioTaskRunner thread for each connector that
 * has no run of that task in flight. A runner records itself in its task's runners map for the
 * length of the run, which keeps runs of one task on one connector from overlapping.
 */
package palio.modules;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import evvotix.modules.PalioParam;

import palio.Current;
import palio.GroupThread;
import palio.Instance;
import palio.Logger;
import palio.ModuleManager;
import palio.PalioException;
import palio.PalioServer;
import palio.compiler.MethodCaller;
import palio.connectors.Connector;
import palio.connectors.SQLConnectable;
import palio.modules.core.Module;
import palio.resources.PResources;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;

import pl.com.torn.evvotix.lang.modules.annotations.PalioParamMeaning;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.server.ServerContext;
import torn.omea.framework.transaction.TransactionNotice;
import torn.omea.framework.transaction.TransactionNoticeDeliverConfirmation;

/**
 * Extends Module, which supplies the instance field and getConfigParam used throughout. Each
 * Scheduler serves one Instance and keeps its own task map, connector map and set of recorded
 * transaction ids.
 */
public class Scheduler extends Module {
	/**
	 * @exclude
	 */
   private static final String VERSION = "2.1.2"; 
   /**
    * Key under which the instance's own Palio connector is put into the connector map when
    * userSpaces is off; runners for this key skip the setAllMap call in run.
    */
   public static final String DEFAULT_CONNECTOR="_P";
   
	/**
	 * @exclude
	 */
  private final ConcurrentHashMap<Long,PalioTask> palioTasks = new ConcurrentHashMap<Long,PalioTask> (21);
   /**
    * @exclude
    */
   private static final GroupThread schedulerMaster;
   
   /**
    * @exclude
    */
   private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat(
            "yy.MM.dd HH:mm:ss");

   /**
    * Set from the userSpaces config parameter, where only the exact string true turns it on. While
    * on, loadTasks does not add DEFAULT_CONNECTOR, so tasks run only on the connectors the
    * instance supplies.
    */
   private boolean userSpaces=false;
   
	/**
	 * @exclude
	 */
  public Scheduler(Instance instance, Properties parameters) {
      super(instance, parameters);
      
      String useUserSpaces = getConfigParam("userSpaces");
      if(useUserSpaces!=null && useUserSpaces.equals("true")){
         userSpaces=true;
      }
      
      StringBuilder buf = new StringBuilder (256);
      
      buf.append ("Scheduler starting with evvoTix server version ").append(PalioServer.getSpecificationVersion());
      if (userSpaces) {
         buf.append (" with userSpaces ...");
      }
      palio.Logger.getLogger(instance, "scheduler")
            .info("");
      palio.Logger.getLogger(instance, "scheduler")
      .info("");
      palio.Logger.getLogger(instance, "scheduler")
            .info(buf.toString());
      
      // Loading runs on a daemon thread that waits 20 seconds before each attempt and retries on
      // any Throwable, so a database that is not yet reachable delays loading instead of failing
      // the module. Until loadTasks succeeds, connectors stays null and scheduleTasks starts
      // nothing.
      Thread task= new Thread("evvoTix - " + instance.getName() + " - Loading Scheduler"){
         public void run(){
            {
               boolean notLoaded = true;
               while(notLoaded) {
                  try {
                     // An interrupt only cuts the current wait short; the loop still tries to
                     // load.
                     sleep(20000);
                  } catch(InterruptedException e) {
                  }
                  try {
                     loadTasks();
                     notLoaded = false;
                  } catch(Throwable ex) {
                     palio.Logger.getLogger(instance, "scheduler")
                           .error("Loading tasks", ex);
                  }
               }
               // The listener is added only after the first successful load, so designer changes
               // are applied to a filled map.
               DesignerServices.getPalioDesignerServer(instance).addContextListener(new SchedulerContextListener());
               palio.Logger.getLogger(instance, "scheduler")
                     .info("Scheduler initiated");
            }
         }
      };
      
      task.setDaemon(true);
      task.start();    
      // scheduleTasks is registered by its name as a string, so renaming it must be mirrored here.
      // The master may call it before loading has finished; the connectors check in scheduleTasks
      // keeps it idle until then.
      schedulerMaster.registerMethod(this, "scheduleTasks", instance);
  }
	

   
	
   private void loadTasks()throws PalioException{
      Connector pConn=instance.getPalioOrgConnector();
      // The column order of the select fixes the indexes: 0 ID, 1 OBJECT_ID, 2 START_DATE, 3
      // PERIOD, 4 PRIORITY, 5 NAME, 6 GROUP_ID, 7 ACTIVE. Rows go into the map as they arrive, so
      // a failure partway leaves earlier rows loaded and the retry puts them again under the same
      // keys.
      final int loadedTasks = pConn.getAsPalioConnector().fastRead(new SQLConnectable.QueryReader() {
         public void read(Object values[]) {
            // Only the value N marks a task inactive; Y, null or any other value counts as active.
            boolean isActive = !"N".equals(values[7]);
            PalioTask pt = new PalioTask((Long) values[0], (Long) values[1],
                  (Date) values[2], (Long) values[3],
                  (Long) values[4], (String) values[5], (Long) values[6],
                  isActive);
            palioTasks.put((Long) values[0], pt);

         }
      }, "select ID, OBJECT_ID, START_DATE, PERIOD, PRIORITY, NAME, GROUP_ID, ACTIVE from P_TASKS");
      palio.Logger.getLogger(instance, "scheduler")
      .info("Loaded "+loadedTasks+" tasks");
      // connectors is assigned only after the rows are read, so scheduleTasks starts no run before
      // the task map is filled.
      connectors= instance.getSchedulerConnectors();
      if(!userSpaces){
         connectors.put(DEFAULT_CONNECTOR,pConn);        
      }
   }

	/**
	 * @exclude
	 */
   public String getVersion() {
       return VERSION;
   }

   
   public Long addTask(Long objectID, Long year, Long month, Long day, Long hour, Long minute,Long second, Long period, String name, String description)throws PalioException {
     // The month argument is 1-based and getDate turns it into Calendar's 0-based month. This
     // overload ends in the five-argument addTask, so the task is stored inactive, with no group
     // and no priority.
     Date date=getDate(year.intValue(),month.intValue(),day.intValue(),hour.intValue(),minute.intValue(),second.intValue());
     return addTask(objectID, date, period, name, description);
   }
   
   public Long addTask(Long objectID, Date startDate, Long period, String name, String description, Long groupID, Boolean isActive)throws PalioException {   
      return addTask(objectID, startDate, period, null, name, description, groupID, isActive);
   }
   
   /**
    * A past start date is moved to now. The row is written before the task enters the map, so a
    * failed insert leaves the map untouched. Example: an active task added at 1000 with period
    * 60000 is seen at 31000 by scheduleTasks, which computes delayCount 0 and next 61000 and
    * starts it at once.
    */
   public Long addTask(Long objectID, Date startDate, Long period, Long priority, String name, String description, Long groupID, Boolean isActive)throws PalioException {      
      Long taskID=null;
      Date current = new Date();
      if (startDate.getTime() < current.getTime()) {
        startDate = current;
      }
      taskID = instance.getPalioConnector().getSequence("P_TASKS_S");
      instance.getPalioConnector().write("insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY) values(?, ?, ?, ?, ?, ?, ?, ?, ?)",
            new Object[] { taskID, name, description, startDate, period, objectID, isActive.booleanValue() ? "Y" : "N", groupID,  priority });
      PalioTask pt = new PalioTask(taskID, objectID, startDate, period, priority, name, groupID, isActive.booleanValue());
      palioTasks.put(taskID, pt);
            
      return taskID;
   }
   
   public Long addTask(Long objectID, Date startDate, Long period, String name, String description, Boolean isActive)throws PalioException {
      return addTask(objectID, startDate, period, null, name, description, null, isActive);
   }
	
   public Long addTask(Long objectID, Date startDate, Long period, String name, String description)throws PalioException {
      // Tasks created through this overload start inactive and run only after setTaskActive
      // switches them on.
      return addTask(objectID, startDate, period, null, name, description, null, Boolean.FALSE);
	}
	
	public LinkedList getTasks()throws PalioException {
      // Reads the table directly rather than the in-memory map.
      return instance.getPalioConnector().read("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS");
   }
	
   @Deprecated
	public Object[] getTask(Long taskID)throws PalioException {
        // The third array gives a type name for each selected column, in the select's order; the
        // listener reads the returned row by these positions.
        return instance.getPalioConnector().readLine("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS where ID = ?",
              new Object[] { taskID },
              new Object[] { "Long", null,null, "Date", "Long", "Long",null, "Long", "Long" });
	}
	
   public Object[] getTask(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE)String taskName)throws PalioException {
        // Same columns and type list as the ID lookup, matched on NAME instead.
        return instance.getPalioConnector().readLine("select ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE, GROUP_ID, PRIORITY from P_TASKS where NAME = ?",
              new Object[] { taskName },
              new Object[] { "Long", null,null, "Date", "Long", "Long",null, "Long", "Long" });
   
   }
   
   public Long getTaskIdByName(@PalioParam(meaning=PalioParamMeaning.OBJECT_CODE)String taskName)throws PalioException {
         Object[] result = instance.getPalioConnector().readLine("select ID from P_TASKS where name = ?",
               new Object[] { taskName },
               new Object[] { "Long" });
         // An unknown name gives null rather than an exception, unlike the ID-based accessors
         // below.
         if (result!=null){
            return (Long) result[0];
         }   
         return null;
	}
	
   public void setTaskName(Long taskID, String name)throws PalioException {
        // The task must be known in memory, but only the NAME column is written; the PalioTask
        // keeps its old name until _updateTask copies a newer row into it.
        PalioTask task = palioTasks.get(taskID);
        if (task!=null){
          instance.getPalioConnector().write("update p_tasks set name = ? where id = ?",
                new Object[] { name, taskID });
        }else{
           throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
        }
	}
   
   public void setTaskDescription(Long taskID, String description)throws PalioException {
      // No in-memory check here: the description is not held in PalioTask, and an unknown ID
      // updates no row.
      instance.getPalioConnector().write("update p_tasks set description = ? where id = ?",
            new Object[] { description, taskID });
   }
	
   public void setTaskActive(Long taskID, Boolean status)throws PalioException {
      PalioTask pt = palioTasks.get(taskID);
      if (pt != null) {
        // The table is written only when the status changes, so repeating the current value costs
        // no database write.
        if (status.booleanValue() != pt.isActive().booleanValue()) {
          pt.setActive(status.booleanValue());
          instance.getPalioConnector().write("update P_TASKS set ACTIVE = ? where ID = ?",
               new Object[] { status.booleanValue() ? "Y" : "N", taskID });
        }
     }else{
     	throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
     }
   }

	public void setTaskObject(Long taskID, Long objectID)throws PalioException {
     PalioTask pt = palioTasks.get(taskID);
     if (pt != null) {
        // Memory is changed before the table; if the write then fails, the map keeps the new
        // object ID while the row keeps the old one. The other setters below follow the same
        // order.
        pt.setObjectId(objectID);
        instance.getPalioConnector().write("update P_TASKS set OBJECT_ID = ? where ID = ?",
              new Object[] { objectID, taskID });
     }else{
     	throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
     }
	}
	
  public void setTaskPriority(Long taskID, Long priority) throws PalioException {
    PalioTask pt = palioTasks.get(taskID);
    if (pt != null) {
      // Besides storing the value, setPriority re-prioritizes every runner of this task that is in
      // flight.
      pt.setPriority(priority);
      instance.getPalioConnector().write("update P_TASKS set PRIORITY = ? where ID = ?",
            new Object[] { priority, taskID });
    } else {
      throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }
  }
  
  public Long getTaskPriority(Long taskID) throws PalioException {
    PalioTask pt = palioTasks.get(taskID);
    if (pt != null) {
      // May be null when the task has no priority; its runners then leave their thread priority
      // unchanged.
      return pt.getPriority();
    } else {
      throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }
  }
	
	public void removeTask(Long taskID)throws PalioException {
    // Removing from the map first stops scheduleTasks from starting the task again even if the
    // delete fails; runners already in flight are not stopped.
    PalioTask pt = palioTasks.remove(taskID);
    if (pt != null) {
      instance.getPalioConnector().write("delete from P_TASKS where ID = ?",
              new Object[] { taskID });
    } else {
      throw new IllegalArgumentException("taskID - " + PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }
  }

   public Long getTaskObject(Long taskID) {
      PalioTask pt = palioTasks.get(taskID);
      if (pt != null) {
         return pt.getObjectId();
      }else{
      	throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
      }
   }

   public Boolean isTaskActive(Long taskID) {
      PalioTask pt = palioTasks.get(taskID);
      if (pt != null) {
        return pt.isActive();
      }else{
      	throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
      }
    
   }

	public void setTaskStartDate(Long taskID, Date startDate)throws PalioException {
      PalioTask pt = palioTasks.get(taskID);
      if (pt != null) {
         // The new date takes effect on the next scheduleTasks call: a future date holds the task
         // back until it passes, and a past date is advanced to the next period boundary.
         pt.setStartDate(startDate);
         instance.getPalioConnector().write("update P_TASKS set START_DATE = ? where ID = ?",
              new Object[] { startDate, taskID });
      }else{
      	throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
      }
    }

	public void setTaskPeriod(Long taskID, Long period)throws PalioException {
     PalioTask pt = palioTasks.get(taskID);
     if (pt != null) {
        // A null or non-positive period makes canRun false, so the task is not scheduled again
        // until a positive period is set.
        pt.setPeriod(period);
        instance.getPalioConnector().write("update P_TASKS set PERIOD = ? where ID = ?",
              new Object[] { period, taskID });

     }else{
     	throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
     }
  }
	
   public void interruptTask(Long taskID) {
      PalioTask pt = palioTasks.get(taskID);
      // Interrupts every in-flight runner of the task; the run ends early only if the executed
      // code reacts to the interrupt.
      pt.interrupt();
   }
	
   @Deprecated
   public void stopTask(Long taskID) {
      PalioTask pt = palioTasks.get(taskID);
      // Calls the deprecated Thread.stop on each runner of the task.
      pt.stop();
   }

   public String getTaskRunningState(Long taskID) {
      PalioTask pt = palioTasks.get(taskID);
      // Reports one runner's state, or NEW when nothing is running.
      return pt.getRunningState().toString();
   }
	
   /**
	 * @exclude
	 */
   private static Date getDate(int year, int month, int day, int hour, int minute, int second) {
      // Example: month 3 becomes Calendar month 2, March. The date is built in the JVM's default
      // time zone.
      return new GregorianCalendar(year, month - 1, day, hour,
           minute, second).getTime();
   }
	
   /**
	 * @exclude
	 */
   public PalioTask _getTask(Long taskID) {
      // Hands out the live PalioTask; changes made through it do not reach the table.
      return palioTasks.get(taskID);
   }
	
   /**
	 * @exclude
	 */
   public void scheduleTasks() {
      // ConcurrentHashMap iterators are weakly consistent, so tasks added or removed by other
      // threads during the loop do not break it.
      Iterator<PalioTask> iter = palioTasks.values().iterator();
      while(iter.hasNext()) {
         PalioTask pt = iter.next();
         if (pt != null) {
            // A task runs only while it is active, has a period and its start date has passed. It
            // also needs at least one connector, and that map is assigned in loadTasks.
            if (pt.canRun() && connectors != null && connectors.size()>=1) {
                  // next start is the first period boundary after now, skipping missed runs
                  long start = pt.startDate.getTime();
                  // Example: start 0, period 60000 and now 150000 give delayCount 2 and next
                  // 180000, so the two missed runs are skipped and only one run starts now.
                  long delayCount = (System.currentTimeMillis() - start) / pt.period;
                  long next = start + (delayCount + 1) * pt.period;

                  // nextDate is kept on the task so the table update and the final move of
                  // startDate use the same value.
                  pt.nextDate = new Date(next);

                  // A failed table update is only logged; the runs below still start and startDate
                  // still advances in memory.
                  try {
                     instance.getPalioConnector().write("update P_TASKS set START_DATE=? where ID=?",
                           new Object[] { pt.nextDate, pt.taskID });
                     
                     // A change notice is sent only for periods of one minute or more. The
                     // transaction id is recorded so SchedulerContextListener skips this
                     // scheduler's own notice, whose change the task already holds.
                     if(pt.period >= 60000){
                        ServerContext context = DesignerServices.getPalioDesignerServer(instance);
                        TransactionNoticeDeliverConfirmation confirmation = context.createExternalTransactionNotice(null, Collections.singleton(PalioMetaData.tasks().getObjectId(pt.taskID)), null);
                           Object transactionId = confirmation.getNotice().getTransactionId();
                           transactions.put(transactionId, transactionId);
                           confirmation.confirmNoticeDelivered();
                     }
                  } catch(Throwable e) {
                     palio.Logger.getLogger(instance, "scheduler")
                           .error(PResources.get("Module.Scheduler.Error.UnableToUpdateStartDate")
                                 +pt.taskID, e);
                    
                  }
                  // One runner per connector key. canRun(connector) refuses, and logs a warning,
                  // while the previous run on that connector is in flight, so that connector skips
                  // this period instead of queuing it.
                  for(String connector:connectors.keySet()){
                     if( pt.canRun(connector)){
                        // loadTasks puts the DEFAULT_CONNECTOR constant itself into the map, which
                        // this identity test picks out; its runner is built without a connector
                        // name.
                        if(connector==DEFAULT_CONNECTOR)
                           new PalioTaskRunner(pt).start();
                        else
                           new PalioTaskRunner(pt,connector).start();
                     }
                  }
                  // Example: with next at 180000, canRun stays false until the clock passes
                  // 180000, so the task is not picked up again before that boundary.
                  pt.startDate = pt.nextDate;
            }
         } else {
            iter.remove();
            palio.Logger.getLogger(instance, "scheduler")
                  .fatal("Found null PalioTask");
         }
       
      }
   }
   /**
    * @exclude
    */
   private Map<String,Connector> connectors;
  
	/**
	 * @exclude
	 */
   public class PalioTask {
     private Long taskID;
     private Long objectID;
     private String name;
     /**
      * Arguments passed to execute; null for every task built in this class, as each creation path
      * uses the eight-argument constructor.
      */
     private Object[] params;
     private boolean isActive;
     private Long groupID;
     /**
      * Next due time; scheduleTasks moves it forward by whole periods after each round.
      */
     private Date startDate;
     /**
      * Set by scheduleTasks just before startDate is moved to it.
      */
     private Date nextDate;
     private Long priority;
     /**
      * Milliseconds, since scheduleTasks divides currentTimeMillis differences by it and compares
      * it with 60000.
      */
     private Long period;
     /**
      * In-flight runner threads keyed by connector name. An entry exists from the runner's
      * construction until its run finishes, and its presence blocks a second run on that
      * connector.
      */
     private ConcurrentHashMap<String,PalioTaskRunner> runners = new ConcurrentHashMap<String,PalioTaskRunner>();
    
     public PalioTask(Long taskID, Long objectID, Object[] params, Date startDate,
              Long period, Long priority, String name, Long groupID, boolean isActive) {
         this.taskID = taskID;
         this.objectID = objectID;
         this.name = name;
         this.params = params;
         this.startDate = startDate;
         this.priority = priority;
         this.period = period;
         this.groupID = groupID;
         this.isActive = isActive;
     }
    
     public PalioTask(Long taskID, Long objectID, Date startDate,
          Long period, Long priority, String name, Long groupID, boolean isActive) {
        this(taskID, objectID, null, startDate, period, priority, name, groupID, isActive);
     }
    
     public Long getTaskId() {
         return taskID;
     }
    
     public Long getObjectId() {
       return objectID;
     }
    
     public void setObjectId(Long objectID) {
       this.objectID = objectID;
     }
       
     public String getName() {
         return name;
     }
       
     public void setName(String name) {
         this.name = name;
     }
       
     public Object[] getParams() {
         return params;
     }
    
     public Boolean isActive() {
       return isActive;
     }
    
     public void setActive(Boolean active) {
       isActive = active;
     }
    
     public Long getPeriod() {
       return period;
     }
    
     public void setPeriod(Long period) {
       this.period = period;
     }
    
     public Long getPriority() {
       return priority;
     }
    
     public void setPriority(Long priority) {
       this.priority = priority;
       // A null priority is applied as 5, the normal Thread priority. A NullPointerException from
       // a runner is ignored, but a value outside Thread's 1 to 10 range still throws
       // IllegalArgumentException from here.
       for(PalioTaskRunner runner:runners.values()){
         try{
          runner.setPriority(priority!=null?priority.intValue():5);
         }catch(NullPointerException e){}
       }
     }
    
     public void setStartDate(Date startDate) {
       this.startDate = startDate;
     }
     public Date getStartDate() {
         return startDate;
       }
     
     public void setGroupId(Long groupID) {
       this.groupID = groupID;
     }

     public Long getGroupId() {
       return groupID;
     }
     
     public boolean canRun() {
         // Active, with a period to find its next start by, and now strictly after startDate.
         return (this.isActive && period != null && period > 0 && (System.currentTimeMillis() > startDate.getTime()));
     }
     
     public Boolean canRun(String connector){
        // No runner under the connector means nothing in flight there. Otherwise the warning names
        // the task and the runner's thread state and goes to the scheduler or
        // scheduler-<connector> log.
        PalioTaskRunner runner = runners.get(connector);
        if(runner==null){
           return true;          
        }else{
           String logName;
           if(connector==DEFAULT_CONNECTOR){
              logName="scheduler";
           }else{
              logName="scheduler-"+connector;
           }
           palio.Logger.getLogger(instance, logName)
                 .warn(new StringBuffer(100).append(PResources.get("Module.Scheduler.Warning.TaskExecuting"))
                       .append(taskID).append(" | ").append(runner.getState()).toString());
           return false;
        }
     }
   
     public PalioTaskRunner getRunner() {
        // With several connectors this is whichever runner the map iterates first; null when none
        // is in flight.
        Iterator<PalioTaskRunner> iterator=runners.values().iterator();
        if(iterator.hasNext()){
           return iterator.next();
        }else{
           return null;
        }
     }
   
     public void interrupt() {
          for(PalioTaskRunner runner:runners.values()){
            if(runner!=null){
               runner.interrupt();
            }
          }
     }
     
     @Deprecated
     public void stop() {
       for(Thread runner:runners.values()){
         if(runner!=null){
           runner.stop();
         }
       }
     }

     public Thread.State getRunningState() {
        // NEW is returned when no runner is in the map; a runner constructed but not yet started
        // also reports NEW.
        Iterator<PalioTaskRunner> iterator=runners.values().iterator();
        if(iterator.hasNext()){
           return iterator.next().getState();
        }
        return Thread.State.NEW;
     }

     public StackTraceElement[] getRunningStackTrace() {
        // null when no runner is in flight.
        Iterator<PalioTaskRunner> iterator=runners.values().iterator();
        if(iterator.hasNext()){
           return iterator.next().getStackTrace();
        }
        return null;   
     }
 }

	/**
	 * @exclude
	 */
   public class PalioTaskRunner extends Thread {
     private final PalioTask pt;
     /**
      * Key of this runner in the task's runners map, removed again when run ends.
      */
     private final String connector;
     private final String logName;
     public PalioTaskRunner(PalioTask task) {
       super("evvoTix - " + instance.getName() + " - Scheduler task ID="+task.taskID);
       setDaemon(true);
       this.pt = task;
       this.connector = DEFAULT_CONNECTOR;
       this.logName="scheduler";
       // Registers before start, so scheduleTasks sees the run as in flight from the moment the
       // runner exists.
       pt.runners.put(DEFAULT_CONNECTOR, this);
     }
     
     public PalioTaskRunner(PalioTask task, String connector) {
       super("evvoTix - " + instance.getName() + " - Scheduler-" + connector+" task ID="+task.taskID);
       setDaemon(true);
       this.pt = task;
       this.connector = connector;
       this.logName="scheduler-"+connector;
       pt.runners.put(connector, this);
     }

	   /**
	    * @exclude
	    */
     public void run() {
        // Each run gets its own Current bound to this thread; only runners for a non-default
        // connector call setAllMap with the connector name.
        Current current = new palio.Current(instance, "scheduler");
        Instance.setCurrent(current);
        if(connector!=DEFAULT_CONNECTOR){
           current.setAllMap(connector);
        }
       try {
         palio.Logger.getLogger(instance, logName)
               .info(PResources.get("Module.Scheduler.Message.TaskStarted")+pt.taskID);
         MethodCaller.enableTryHandling();
         // A priority outside Thread's 1 to 10 range makes setPriority throw; the catch below logs
         // it and the object is not executed.
         if(pt.priority!=null){
            setPriority(pt.priority.intValue());
         }
         long started=System.currentTimeMillis();
         
         // execute receives the task's params, which stay null for tasks built in this class.
         instance.getObject(pt.objectID).execute(pt.params);
         
         palio.Logger.getLogger(instance, logName)
               .info(PResources.get("Module.Scheduler.Message.TaskExecuted", pt.taskID, System.currentTimeMillis()-started));

       } catch(Throwable ex) {
         // Any Throwable from the task is logged here, so the runner thread ends normally.
         palio.Logger.getLogger(instance, logName)
               .error(PResources.get("Module.Scheduler.Error.TaskExecutionError")+pt.taskID, ex);
       }finally{
          // Drops this runner's entry even after an error, so a later period boundary can start
          // the task again on this connector.
          pt.runners.remove(connector);
       }
     }

   }
   
 
   
   static{
      // Class loading registers the module under scheduler and creates the one GroupThread shared
      // by every Scheduler instance, before any constructor registers scheduleTasks on it.
      ModuleManager.registerModule("scheduler", Scheduler.class, 3);
      schedulerMaster = new GroupThread("Scheduler Master", 30000, 1000);
   }

   /**
    * _addTask, _removeTask and _updateTask apply changes announced by transaction notices to the
    * map only. If the ID is already present, the old PalioTask is replaced, and runners still in
    * flight on it no longer block runs of the new one.
    */
   private void _addTask(Long taskID, Long objectID, Date startDate, Long period, Long priority, String name, Long groupID, boolean isActive){
      PalioTask pt = new PalioTask(taskID, objectID, startDate, period, priority, name, groupID, isActive);
      palioTasks.put(taskID, pt);
   }
  
  private void _removeTask(Long taskID){
    // Throws when the ID is not in the map; the deletion loop of the listener has no catch, so the
    // exception leaves transactionCommited.
    if(palioTasks.remove(taskID)==null){
      throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }
  }

  private void _updateTask(Long taskID, Long objectID, Date startDate, Long period, Long priority, String name, Long groupID, boolean isActive){
    PalioTask pt = palioTasks.get(taskID);
    if(pt==null){
      throw new IllegalArgumentException("taskID - "+PResources.get("Module.Scheduler.Error.NoSuchTask"));
    }else{
      pt.setObjectId(objectID);
      pt.setStartDate(startDate);
      pt.setPeriod(period);
      // setPriority also re-prioritizes runners of this task that are in flight.
      pt.setPriority(priority);
      pt.setName(name);
      pt.setGroupId(groupID);
      pt.setActive(isActive);
    }
   
  }
  
  /**
   * Receives designer transaction notices and mirrors changes to objects of the tasks pool into
   * the task map.
   */
  private class SchedulerContextListener implements ContextListener {

        public void transactionCommited(TransactionNotice t) {
          // The notices of this scheduler's own changes, recorded in transactions, are ignored;
          // those of the designer or another server are read into the task map. Removing the id
          // means each recorded notice is skipped once.
          if(transactions.remove(t.getTransactionId())!=null){
            return;
          }
          {
              // Changed tasks are re-read from the table by ID and copied over the in-memory task;
              // a PalioException is logged and the remaining objects are still processed. Objects
              // of other pools are skipped.
              for (Object element : t.getChangedObjects()) {
              OmeaObjectId id = (OmeaObjectId) element;
              String poolId = id.getPool().getId();
              if ("tasks".equals(poolId)) {
                Object taskID = ((SimplePool.Id) id).getKey();
                try {
                  Object[] row = Scheduler.this.getTask((Long) taskID);
                  // Indexes follow the select in getTask(Long): 5 OBJECT_ID, 3 START_DATE, 4
                  // PERIOD, 8 PRIORITY, 1 NAME, 7 GROUP_ID, 6 ACTIVE, where only N means inactive.
                  _updateTask((Long) taskID, (Long) row[5], (Date) row[3], (Long) row[4],(Long) row[8], (String) row[1], (Long) row[7], !"N".equals(row[6]));
                } catch(PalioException e) {
                  palio.Logger.getLogger(instance, "scheduler").fatal("SchedulerContextListener - update Task ID: "+taskID, e);
                }
              }
            }
            for (Object element : t.getCreatedObjects()) {
              OmeaObjectId id = (OmeaObjectId) element;
              String poolId = id.getPool().getId();
              if ("tasks".equals(poolId)) {
                Object taskID = ((SimplePool.Id) id).getKey();
                try {
                  Object[] row = Scheduler.this.getTask((Long) taskID);
                  // Created tasks are read the same way and added with an empty runners map.
                  _addTask((Long) taskID,(Long) row[5], (Date) row[3], (Long) row[4],(Long) row[8], (String) row[1], (Long) row[7], !"N".equals(row[6]));
                } catch(PalioException e) {
                  palio.Logger.getLogger(instance, "scheduler").fatal("SchedulerContextListener - add Task ID: "+taskID, e);
                }
              }
            }
            for (Object element : t.getDeletedObjects()) {
              OmeaObjectId id = (OmeaObjectId) element;
              String poolId = id.getPool().getId();
              if ("tasks".equals(poolId)) {
                Object taskID = ((SimplePool.Id) id).getKey();
                // Deletions need no table read; only the map entry is removed.
                _removeTask((Long) taskID);
              }
            }
         }
        }
        
        public void contextOpened() {

        }

        public void contextClosed() {
        }
      }
   
   /**
    * @exclude
    */
   private final Map<Object,Object> transactions = new ConcurrentHashMap<Object, Object>();
   
}
