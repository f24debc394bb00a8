/*
 * Checks how the Java fragment parser finds the end of a fragment and the end of a string literal,
 * then runs what it parsed.
 */
package palio.compiler;

import static org.junit.Assert.*;

import java.util.LinkedList;

import org.junit.After;
import org.junit.Test;

import palio.Instance;
import palio.TestServer;
import palio.compiler.parser.JavaPalioLanguage;
import palio.modules.Palio;

public class JavaPalioLanguageTest {

	@After
	public void leave() {
		Instance.setCurrent(null);
	}

	@Test
	public void theEscapeCharacterEndsTheFragmentOnlyOutsideBracketsAndStrings() throws Exception {
		TestServer.enter();
		String text = "if (true) { Palio.setParam(\"x\", \"}\"); } } after";
		ParseResult parsed = new JavaPalioLanguage().parseExecutable(text, 0, '}');
		// end lies just past the first closing brace outside any brackets or strings; the brace
		// inside the string and the one closing the if block are skipped.
		assertEquals(text.indexOf("} after") + 1, parsed.end);
		PalioCompiler.execute((LinkedList)parsed.result);
		assertEquals("}", Palio.getParam("x"));

		// Apostrophes in comments, and quotes or braces in char literals, must not open or close a
		// string.
		text = "// it's\nchar q = '\"', b = '}'; if (true) { Palio.setParam(\"x\", \"\" + q + b); } } after";
		parsed = new JavaPalioLanguage().parseExecutable(text, 0, '}');
		assertEquals(text.indexOf("} after") + 1, parsed.end);
		PalioCompiler.execute((LinkedList)parsed.result);
		assertEquals("\"}", Palio.getParam("x"));
	}

	@Test
	public void anUnterminatedStringOrFragmentGivesNothing() throws Exception {
		assertNull(new JavaPalioLanguage().parseExecutable("String s = \"open;", 0, '\0'));
		assertNull(new JavaPalioLanguage().parseExecutable("int a = 1;", 0, '}'));
	}

	@Test
	public void endOfStringSkipsEscapedQuotes() {
		// In x"a\"b" the opening quote is at index 1 and the quote at 4 is escaped, so the end is
		// 6. In "a\" the only later quote is escaped, giving -1.
		assertEquals(6, PalioCompilerUtils.endOfString("x\"a\\\"b\"", 1));
		assertEquals(-1, PalioCompilerUtils.endOfString("\"a\\\"", 0));
	}
}
