/*
 * Tests the Scheduler module: its task API over P_TASKS, running due tasks on scheduleTasks,
 * reloading tasks on designer change notices, interrupting a running task, and running stored
 * tasks through a user-space connector. Task objects record each run by appending to their task's
 * DESCRIPTION, which the tests read back. Tests that run tasks first wait in loaded() until the
 * module has filled its private connectors field, read by reflection. Cleanup deletes every task
 * and object named schedtest.
 */
package palio.modules;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.TestObjects;
import palio.TestServer;
import palio.connectors.Connector;
import palio.services.designer.DesignerServices;
import palio.services.designer.PalioMetaData;
import torn.omea.framework.server.ServerContext;

public class SchedulerTest {
	private Instance instance;

	@After
	public void leave() throws Exception {
		// Cleanup takes an instance from TestServer.start, so it still works when a test failed
		// before assigning its field.
		instance = TestServer.start();
		// The like pattern also catches tasks renamed during a test, such as schedtest.renamed.
		instance.getPalioConnector().write("delete from P_TASKS where NAME like ?", new Object[] { "schedtest.%" });
		TestObjects.remove(instance, "schedtest.mark");
		TestObjects.remove(instance, "schedtest.sleep");
		TestObjects.remove(instance, "schedtest.idle");
		Instance.setCurrent(null);
	}

	/** waits until the module has loaded P_TASKS, 20 s after its start */
	static Scheduler loaded(Instance instance) throws Exception {
		Scheduler scheduler = (Scheduler)instance.getModule("scheduler");
		Field connectors = Scheduler.class.getDeclaredField("connectors");
		connectors.setAccessible(true);
		// Polls every 100 ms for at most 300 rounds, about 30 s, and then fails if the field is
		// still null.
		for (int i = 0; i < 300 && connectors.get(scheduler) == null; ++i) {
			Thread.sleep(100);
		}
		assertNotNull(connectors.get(scheduler));
		return scheduler;
	}

	private String description(String name) throws Exception {
		return (String)instance.getPalioConnector().readLine("select DESCRIPTION from P_TASKS where NAME = ?", new Object[] { name }, null)[0];
	}

	/** an object that adds the name of the palio connector it sees to its tasks' description */
	private void putMarkObject(long id, String code) throws Exception {
		// Appends the name of the connector the executing instance calls "palio", plus ";". A run
		// on the test server appends "palio;", and one in the user-space instance appends
		// "space1;".
		TestObjects.put(instance, id, code,
				"instance.getPalioConnector().write(\"update P_TASKS set DESCRIPTION = DESCRIPTION || ? where OBJECT_ID = " + id + "\", new Object[] { instance.getConnector(\"palio\").getName() + \";\" });");
	}

	@Test
	public void managesTasks() throws Exception {
		instance = TestServer.enter();
		Scheduler scheduler = (Scheduler)instance.getModule("scheduler");
		long before = System.currentTimeMillis();
		Long inactive = scheduler.addTask(7L, new Date(0), 60000L, "schedtest.a", "first");
		Long active = scheduler.addTask(8L, new Date(before + 3600000), 120000L, "schedtest.b", "second", Boolean.TRUE);
		// The field overload takes the month 1-based: 3 becomes Calendar month index 2 (March) in
		// the expected date below.
		Long byFields = scheduler.addTask(9L, 2100L, 3L, 4L, 5L, 6L, 7L, 1000L, "schedtest.c", "third");

		assertFalse(scheduler.isTaskActive(inactive));
		assertTrue(scheduler.isTaskActive(active));
		Object[] row = scheduler.getTask("schedtest.a");
		// The row shows that a start date in the past (epoch) is stored as a time no earlier than
		// the call. Row fields used here: 1 name, 2 description, 3 start date, 4 period, 6 active
		// flag "Y"/"N", 8 priority.
		assertTrue(((Date)row[3]).getTime() >= before);
		assertEquals("N", row[6]);
		assertEquals(new java.util.GregorianCalendar(2100, 2, 4, 5, 6, 7).getTime().getTime(), ((Date)scheduler.getTask(byFields)[3]).getTime());
		assertEquals(active, scheduler.getTaskIdByName("schedtest.b"));
		assertNull(scheduler.getTaskIdByName("schedtest.none"));
		int found = 0;
		// Other tasks may exist in P_TASKS, so only names starting with schedtest. are counted.
		for (Object o : (LinkedList)scheduler.getTasks()) {
			found += ((String)((Object[])o)[1]).startsWith("schedtest.") ? 1 : 0;
		}
		assertEquals(3, found);

		scheduler.setTaskName(inactive, "schedtest.renamed");
		scheduler.setTaskDescription(inactive, "changed");
		scheduler.setTaskActive(inactive, Boolean.TRUE);
		scheduler.setTaskObject(inactive, 70L);
		scheduler.setTaskPriority(inactive, 3L);
		scheduler.setTaskStartDate(inactive, new Date(before + 7200000));
		scheduler.setTaskPeriod(inactive, 5000L);
		row = scheduler.getTask("schedtest.renamed");
		assertEquals("changed", row[2]);
		assertEquals(before + 7200000, ((Date)row[3]).getTime());
		assertEquals(5000L, row[4]);
		assertEquals("Y", row[6]);
		assertEquals(3L, row[8]);
		assertEquals(Long.valueOf(70), scheduler.getTaskObject(inactive));
		assertEquals(Long.valueOf(3), scheduler.getTaskPriority(inactive));

		scheduler.removeTask(inactive);
		assertNull(scheduler.getTaskIdByName("schedtest.renamed"));
		// Once a task is removed, its setters and getters throw IllegalArgumentException.
		try {
			scheduler.setTaskName(inactive, "x");
			fail();
		} catch (IllegalArgumentException ex) {
			assertEquals("taskID - no such task", ex.getMessage());
		}
		try {
			scheduler.isTaskActive(inactive);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void runsADueTaskOncePerBoundary() throws Exception {
		instance = TestServer.enter();
		Scheduler scheduler = loaded(instance);
		putMarkObject(-501, "schedtest.mark");
		putMarkObject(-503, "schedtest.idle");
		Long task = scheduler.addTask(-501L, new Date(), 60000L, "schedtest.run", "", Boolean.TRUE);
		Long idle = scheduler.addTask(-503L, new Date(), 60000L, "schedtest.idle", "", Boolean.FALSE);
		// a due task with no period does not run, nor does it stop the tasks after it
		Long noPeriod = scheduler.addTask(-503L, new Date(), 0L, "schedtest.noperiod", "", Boolean.TRUE);
		// Worked example: the start is 150 s ago with a 60 s period. The boundaries at +60 s and
		// +120 s have passed, so the task runs once and its next start becomes start + 180000, 30
		// s from now.
		long start = System.currentTimeMillis() - 150000;
		scheduler.setTaskStartDate(task, new Date(start));
		scheduler.setTaskStartDate(idle, new Date(start));
		scheduler.scheduleTasks();
		// Tasks run on other threads, so the test waits before reading what they wrote.
		Thread.sleep(3000);
		assertEquals("palio;", description("schedtest.run"));
		assertEquals("", description("schedtest.idle"));
		assertEquals(start + 180000, ((Date)scheduler.getTask("schedtest.run")[3]).getTime());
		// The next start is now in the future, so a second pass must not run the task again and
		// the description stays "palio;".
		scheduler.scheduleTasks();
		Thread.sleep(1000);
		assertEquals("palio;", description("schedtest.run"));
		scheduler.removeTask(noPeriod);
	}

	@Test
	public void readsTheTasksThatTheDesignerChanges() throws Exception {
		instance = TestServer.enter();
		Scheduler scheduler = loaded(instance);
		Long task = scheduler.addTask(-501L, new Date(), 60000L, "schedtest.changed", "", Boolean.TRUE);
		// These writes bypass the scheduler, so its loaded tasks stay unchanged until the designer
		// notice below reports -602 as created and the task as changed.
		instance.getPalioConnector().write("update P_TASKS set PERIOD = 120000 where ID = ?", new Object[] { task });
		instance.getPalioConnector().write("insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE) values (-602, 'schedtest.created', '', now(), 60000, -501, 'N')", null);
		ServerContext designer = DesignerServices.getPalioDesignerServer(instance);
		designer.createExternalTransactionNotice(Collections.singleton(PalioMetaData.tasks().getObjectId(-602L)),
				Collections.singleton(PalioMetaData.tasks().getObjectId(task)), null).confirmNoticeDelivered();
		// The asserts right after the confirmed notice expect the scheduler to have reloaded both
		// tasks by then.
		assertEquals(Long.valueOf(120000), scheduler._getTask(task).getPeriod());
		assertFalse(scheduler._getTask(-602L).isActive());

		instance.getPalioConnector().write("delete from P_TASKS where ID = -602", null);
		// A notice listing -602 as deleted removes it from the scheduler's tasks.
		designer.createExternalTransactionNotice(null, null, Collections.singleton(PalioMetaData.tasks().getObjectId(-602L))).confirmNoticeDelivered();
		assertNull(scheduler._getTask(-602L));
		scheduler.removeTask(task);
	}

	@Test
	public void aTaskStillRunningIsNotStartedAgainAndCanBeInterrupted() throws Exception {
		instance = TestServer.enter();
		Scheduler scheduler = loaded(instance);
		TestObjects.put(instance, -502, "schedtest.sleep",
				"try { Thread.sleep(20000); } catch (InterruptedException e) { instance.getPalioConnector().write(\"update P_TASKS set DESCRIPTION = DESCRIPTION || 'interrupted;' where OBJECT_ID = -502\", null); }");
		Long task = scheduler.addTask(-502L, new Date(), 60000L, "schedtest.sleep", "", Boolean.TRUE);
		// States are Thread.State names: NEW before a run and again after it ends, TIMED_WAITING
		// while the object sleeps.
		assertEquals("NEW", scheduler.getTaskRunningState(task));
		scheduler.setTaskStartDate(task, new Date(System.currentTimeMillis() - 1000));
		scheduler.scheduleTasks();
		for (int i = 0; i < 100 && !"TIMED_WAITING".equals(scheduler.getTaskRunningState(task)); ++i) {
			Thread.sleep(100);
		}
		assertEquals("TIMED_WAITING", scheduler.getTaskRunningState(task));
		// The task is due again while its run still sleeps, so this pass must not start a second
		// run. The interrupt then wakes the running one, whose catch appends "interrupted;"
		// exactly once.
		scheduler.setTaskStartDate(task, new Date(System.currentTimeMillis() - 1000));
		scheduler.scheduleTasks();
		scheduler.interruptTask(task);
		for (int i = 0; i < 100 && !"NEW".equals(scheduler.getTaskRunningState(task)); ++i) {
			Thread.sleep(100);
		}
		assertEquals("NEW", scheduler.getTaskRunningState(task));
		assertEquals("interrupted;", description("schedtest.sleep"));
	}

	@Test
	public void storedTasksRunOnTheSchedulerConnectorsWithUserSpaces() throws Exception {
		instance = TestServer.enter();
		loaded(instance);
		putMarkObject(-501, "schedtest.mark");
		instance.getPalioConnector().write("insert into P_TASKS (ID, NAME, DESCRIPTION, START_DATE, PERIOD, OBJECT_ID, ACTIVE) values (?, ?, '', ?, ?, ?, 'Y')",
				new Object[] { -601L, "schedtest.stored", new Date(System.currentTimeMillis() - 1000), 60000L, -501L });

		// A second instance with only the Sql and Scheduler modules and userSpaces on. Its tasks
		// run through connectors flagged scheduler=true, such as space1 added below on the same
		// database.
		Properties settings = TestServer.settings("palio.modules.Sql,palio.modules.Scheduler");
		settings.setProperty("module.scheduler.userSpaces", "true");
		Instance spaces = new Instance("spaces", settings);
		spaces.start();
		try {
			Properties props = new Properties();
			props.setProperty("user", "palio");
			props.setProperty("password", "palio");
			props.setProperty("scheduler", "true");
			Connector space = Connector.getConnector(null, "space1", "jdbc:postgresql://localhost:5432/palio", props);
			space.setInstance(spaces);
			space.init();
			spaces.addConnector("space1", space, false);
			Scheduler scheduler = loaded(spaces);
			assertNotNull(scheduler._getTask(-601L));
			scheduler.scheduleTasks();
			Thread.sleep(3000);
			assertEquals("space1;", description("schedtest.stored"));
		} finally {
			spaces.stop();
		}
	}
}
