/*
 * Runs stored objects written into P_OBJECTS under negative ids and looked up by id or by code.
 * Covers their params, their results, compile errors, security refusals and thrown errors. leave
 * deletes the four test codes and clears the thread's context, so nothing carries over between
 * tests.
 */
package palio;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import palio.modules.Palio;
import palio.pelements.PObject;

public class ObjectsTest {
	private Instance instance;

	@After
	public void leave() throws Exception {
		for (String code : new String[] { "objtest.first", "objtest.second", "objtest.broken", "objtest.exit" }) {
			TestObjects.remove(instance, code);
		}
		Instance.setCurrent(null);
	}

	@Test
	public void runsObjectsByIdAndByCode() throws Exception {
		instance = TestServer.enter();
		// Params arrive as the Object[] passed to execute, so 2 and 3 set sum to 5; a run that
		// writes no text returns null.
		TestObjects.put(instance, -301, "objtest.first",
				"Object[] p = Instance.getCurrent().getObjectExecutionContext().getParams();\n"
				+ "Palio.setParam(\"sum\", (Integer)p[0] + (Integer)p[1]);");
		// The literal holds a closing brace, an opening brace and an escaped quote, to show these
		// do not end the fragment. The result joins that text with the instance name main and the
		// object's code.
		TestObjects.put(instance, -302, "objtest.second",
				"String s = \"}{\\\"\"; Palio.setParam(\"text\", s + instance.getName() + Instance.getCurrent().getObjectExecutionContext().getCode());");

		assertNull(instance.getObject(-301L).execute(new Object[] { 2, 3 }));
		assertEquals(5, Palio.getParam("sum"));
		instance.getObject("objtest.second").execute(null);
		assertEquals("}{\"mainobjtest.second", Palio.getParam("text"));
		// Unknown codes and ids give null rather than an exception.
		assertNull(instance.getObject("objtest.none"));
		assertNull(instance.getObject(-399L));
	}

	@Test
	public void compileErrorsAndSecurityViolationsAreTheResultText() throws Exception {
		instance = TestServer.enter();
		TestObjects.put(instance, -303, "objtest.broken", "int x = \"text\";");
		// A compile error is not thrown: the result is the compiler's text wrapped in pre tags.
		String result = (String)instance.getObject("objtest.broken").execute(null);
		assertTrue(result.startsWith("<pre>\n"));
		assertTrue(result.contains("incompatible types"));
		assertTrue(result.endsWith("\n</pre>"));

		TestObjects.put(instance, -304, "objtest.exit", "if (instance == null) System.exit(3);");
		result = (String)instance.getObject("objtest.exit").execute(null);
		assertTrue(result, result.contains("Violation of security restriction: use of java.lang.System.exit is forbidden for instances of type default"));

		// Runs another object after the failures above, to check that they leave later runs
		// working.
		TestObjects.put(instance, -301, "objtest.first", "Palio.setParam(\"after\", \"yes\");");
		instance.getObject(-301L).execute(null);
		assertEquals("yes", Palio.getParam("after"));
	}

	@Test
	public void anErrorOfTheCodeIsTheResultUnlessTryHandlingIsOn() throws Exception {
		instance = TestServer.enter();
		TestObjects.put(instance, -301, "objtest.first", "if (instance != null) throw new IllegalStateException(\"boom\");");
		PObject object = instance.getObject(-301L);
		String result = (String)object.execute(null);
		assertTrue(result.contains("java.lang.IllegalStateException: boom<br/>"));
		// The runner thread has no current context, so execute makes one for the run. It renames
		// itself only when the IllegalStateException comes through, and the name is read after
		// join.
		Thread runner = new Thread() {
			public void run() {
				palio.compiler.MethodCaller.enableTryHandling();
				try {
					object.execute(null);
				} catch (IllegalStateException expected) {
					setName("thrown");
				} catch (PalioException ex) {
				}
			}
		};
		runner.start();
		runner.join();
		assertEquals("thrown", runner.getName());
	}
}
