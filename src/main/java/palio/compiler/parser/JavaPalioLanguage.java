/*
 * Turns a span of source text holding Java code, with embedded constructs of the surrounding
 * language, into an executable result. parseCore copies the text into a method body, replacing
 * each embedded construct the superclass recognizes with a call on a numbered field, and collects
 * those constructs in order. It then writes a uniquely named stub class to the temp directory,
 * compiles it with javac, checks the bytecode with PalioSecurity, and loads it through a class
 * loader rooted at that directory. It builds the stub with the current instance and the collected
 * list and wraps its invoke method in a MethodCaller. A failure at any step after scanning returns
 * a ParseResult holding an HTML pre block of compiler output, security violations or a stack trace
 * instead of a callable.
 */
package palio.compiler.parser;

import com.sun.tools.javac.Main;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.LinkedList;
import java.util.List;

import palio.Instance;
import palio.PalioException;
import palio.PalioSecurity;
import palio.compiler.MethodCaller;
import palio.compiler.PalioCompilerUtils;
import palio.compiler.ParseResult;
import palio.config.PalioConfig;

public class JavaPalioLanguage extends PalioLanguage {
    /**
     * Sequence for stub class names, shared by every parser object; it is only read and
     * incremented under the class lock in parseCore, so concurrent parses never reuse a name.
     */
    private static int counter = 0;
    
    @Override
    public ParseResult parseExecutable(final String exp, final int start, final char escapeChar) throws PalioException {
        return createGenericExecutable(parseCore(exp, start, exp.length(), escapeChar));
    }
    
    @Override
    public ParseResult parseGetter(String exp, int start) throws PalioException {
        // Returns null; with assertions enabled the call fails with an AssertionError instead.
        assert false;
        return null;
    }
    
    /**
     * Created on first use and kept for the life of this parser; its parent is this class's
     * loader, so stubs can resolve the palio classes they import.
     */
    private ClassLoader loader = null;
    
    private ClassLoader getExtendedClassLoader() throws MalformedURLException {
        if (loader == null) {
            // The temp directory is the only URL, and it is where javac leaves the stub's class
            // file, because the compile call passes no output directory.
            loader = new URLClassLoader(new URL[] { new File(System.getProperty("java.io.tmpdir")).toURL() }, getClass().getClassLoader());
        }
        return loader;
    }
    
    /**
     * Returns null when escapeChar is non-zero and the input runs out before it, or when a
     * double-quoted string has no closing quote; from keeps the first position for the
     * MethodCaller.
     */
    private ParseResult parseCore(final String exp, int start, final int length, final char escapeChar) throws PalioException {
        final int from = start;
        
        StringBuffer javaCode = new StringBuffer(2048);
        LinkedList callables = new LinkedList();
        
        // Bracket depth; the escape character ends the scan only at depth zero or below. With
        // escape ')' and text "f(a))", the first ')' is seen at depth 1 and only lowers the depth,
        // and the second one ends the scan.
        int openedBrackets = 0;
        
        while (true) {
            if (start >= length) {
                // end of input without the expected terminating character
                if (escapeChar != '\0') {
                    return null;
                }
                break;
            }
            final char currentChar = exp.charAt(start);
            // Tested before the switch, so a closing bracket at depth zero that equals escapeChar
            // ends the scan instead of driving the depth negative.
            if (openedBrackets <= 0 && escapeChar == currentChar) {
                break;
            }
            switch (currentChar) {
                case '{':
                case '(':
                case '[':
                    ++openedBrackets;
                    break;
                case ')':
                case ']':
                case '}':
                    --openedBrackets;
                    break;
                // String and character literals are copied whole, so brackets or the escape
                // character inside quotes are neither counted nor treated as the end. A character
                // literal spans at most eight characters (a unicode escape in quotes); any other
                // apostrophe (as in a comment) is plain text.
                case '\'':
                    final int close = PalioCompilerUtils.endOfString(exp, start);
                    if (close != -1 && close - start <= 7) {
                        javaCode.append(exp.substring(start, close + 1));
                        start = close + 1;
                        continue;
                    }
                    // An apostrophe that does not start a short literal falls through and is
                    // copied as a single character.
                    break;
                case '"':
                    final int end = PalioCompilerUtils.endOfString(exp, start);
                    if (end == -1) {
                        return null;
                    }
                    javaCode.append(exp.substring(start, end + 1));
                    start = end + 1;
                    continue;
                default:
                    // Asks the superclass whether an embedded construct starts here. If it does,
                    // scanning jumps past it. A real result (not PREPROCESSOR) is numbered from 1
                    // in order of appearance, so the first one becomes _callable_1, matching the
                    // fields written below. Anything else is copied as a plain character.
                    final ParseResult common = super.parseExecutable(exp, start, '\0');
                    if (common != null) {
                        start = common.end;
                        if (common.result != null  && common.result != PREPROCESSOR) {
                            String executableCode = "PalioCompiler.execute((LinkedList)_callable_" + (callables.size() + 1) + ");";
                            callables.addLast(common.result);
                            javaCode.append(executableCode);
                        }
                        continue;
                    }
                    break;
            }
            javaCode.append(currentChar);
            ++start;
        }
        
        assert openedBrackets == 0;
        
        // Steps one past where scanning stopped, so the end skips the terminating character.
        ++start;
        
        String javaName;
        // The lock is on the class because counter is static; a lock on this object would not
        // exclude other parser objects.
        synchronized (JavaPalioLanguage.class) {
            javaName = "JavaStub" + (++counter);
        }
        FileWriter javaWriter = null;
        File sourceFile = null;
        
        final String tmpDir =  System.getProperty("java.io.tmpdir");
        final String[] compilerParams;
        
        try {
            sourceFile = new File(tmpDir,  javaName + ".java");
            javaWriter = new FileWriter(sourceFile);
            // Compiles against the server classpath so the generated imports of palio packages
            // resolve.
            compilerParams = new String[] { "-classpath", PalioConfig.getClasspath(), sourceFile.getAbsolutePath() };
            
            // The header's imports let the embedded code use short names from java.util, java.io
            // and the palio packages.
            javaWriter.write(
                    "/*\n" +
                    " * This java source file was generated automatically by evvoTix Server.\n" +
                    " * This is temporary file, that is to be automatically deleted.\n" +
                    " */\n" +
                    "\n" +
                    "import java.util.*;\n" +
                    "import java.io.*;\n" +
                    "import java.math.BigDecimal;\n" +
                    "import java.sql.Blob;\n" +
                    "import java.sql.Clob;\n" +
                    "\n" +
                    "import palio.*;\n" +
                    "import palio.compiler.*;\n" +
                    "import palio.connectors.*;\n" +
                    "import palio.modules.*;\n" +
                    "\n" +
                    "public class " + javaName + " {\n" + 
                    '\n' +
                    "\tprivate final Instance instance;\n" +
                    '\n');
            
            // Declares one field per collected callable, numbered 1 to n.
            int callableCount = callables.size();
            for (int i = 1; i <= callableCount; ++i) {
                javaWriter.write("\tprivate final Object _callable_");
                javaWriter.write(Integer.toString(i));
                javaWriter.write(";\n");
            }
            
            if (!callables.isEmpty()) {
                javaWriter.write('\n');
            }

            javaWriter.write("\tpublic " + javaName + "(Instance instance, LinkedList callables) {\n" +
                             "\t\tthis.instance = instance;\n");

            // The generated constructor expects null when there are no callables, which is what
            // the reflective call below passes. Otherwise it assigns the list elements to the
            // fields in order and asserts that none are left over.
            if (callables.isEmpty()) {
                javaWriter.write("\t\tassert callables == null;\n");
            } else {
                javaWriter.write("\n\t\tIterator callableIterator = callables.iterator();\n");
                
                int callableSize = callables.size();
                for (int i = 1; i <= callableSize; ++i) {
                    javaWriter.write("\t\t_callable_");
                    javaWriter.write(Integer.toString(i));
                    javaWriter.write(" = callableIterator.next();\n");
                }
                
                javaWriter.write("\t\tassert !callableIterator.hasNext();\n");
            }
            
            // The scanned code becomes the whole body of invoke, written on one line.
            javaWriter.write("\t}\n\n" +
                             "\tpublic void invoke() throws PalioException { ");
            javaWriter.write(javaCode.toString());
            javaWriter.write(" }\n\n}");                        
            javaWriter.close();
        } catch(IOException ex) {
            // On a write failure the partial source is closed and removed before the stack trace
            // is returned.
            try {
                if (javaWriter != null) {
                    javaWriter.close();
                }
                if (sourceFile != null) {
                    sourceFile.delete();
                }
            } catch(IOException ignore) {
                // ignore
            }
            
            return generateParseResult(ex, start);
        }
        
        StringWriter compilationOutput = new StringWriter();
        int compileReturnCode = 0;
    
        PrintWriter compilationWriter = new PrintWriter(compilationOutput);
        try {
            // A non-zero return code means compilation failed; diagnostics go into
            // compilationOutput.
            compileReturnCode = Main.compile(compilerParams, compilationWriter);
        } finally {
            compilationWriter.close();
        }
    
        try {
            // The source is removed whether or not compilation succeeded. The class file stays for
            // the security check and loading, and goes when the check refuses it.
            sourceFile.delete();
        } catch (Exception ignore) {
            // ignore
        }
        
        if (compileReturnCode != 0) {
            StringBuffer buffer = compilationOutput.getBuffer();
            buffer.insert(0, "<pre>\n");
            buffer.append("\n</pre>");
            return new ParseResult(buffer.toString(), start);
        }
        
        try {
            // Checks the compiled bytecode against the current instance's type; a non-empty error
            // list rejects the stub and appends one line per violation after the compiler output.
            List<String> errors = PalioSecurity.canExecuteJavaByteCode(new File(tmpDir, javaName + ".class"), Instance.getCurrent().getInstance().getInstanceType());
            if (errors != null && !errors.isEmpty()) {
                StringBuffer buffer = compilationOutput.getBuffer();
                buffer.insert(0, "<pre>\n");
                for (String error : errors) {
                    buffer.append("Violation of security restriction: ").append(error).append('\n');
                }
                buffer.append("\n</pre>");
                new File(tmpDir, javaName + ".class").delete();
                return new ParseResult(buffer.toString(), start);
            }
        } catch (IOException ex) {
            new File(tmpDir, javaName + ".class").delete();
            return generateParseResult(ex, start);
        }
        
        // stub nadaje sie do uzycia
        try {
            @SuppressWarnings({"unchecked"})
            Class stubClass = Class.forName(javaName, true, getExtendedClassLoader());
        
            try {
                File classFile = new File(tmpDir, javaName + ".class");
                // The class is already loaded at this point, so its file is removed.
                classFile.delete();
            } catch (Exception ignore) {
                // ignore
            }
            
            // Uses the constructor signature the generator wrote: the current instance, plus the
            // callables list or null when it is empty.
            Object instance = stubClass
                .getConstructor(Instance.class, LinkedList.class)
                .newInstance(Instance.getCurrent().getInstance(), callables.isEmpty() ? null : callables);

            Method invocation = stubClass.getDeclaredMethod("invoke");
            
            // invoke takes no arguments; from records where the code began in exp.
            return new ParseResult(
                            new MethodCaller(instance, invocation, new Object[0], from),
                            start);
        } catch(Exception ex) {
            return generateParseResult(ex, start);
        }
    }
    
    /**
     * Wraps the exception's stack trace in an HTML pre block and returns it as the parse result
     * ending at end.
     */
    private static ParseResult generateParseResult(Exception ex, int end) {
            StringWriter writer = new StringWriter(2048);
            PrintWriter printWriter = new PrintWriter(writer);
            printWriter.println("<pre>");
            ex.printStackTrace(printWriter);
            printWriter.println("</pre>");
            printWriter.close();
            return new ParseResult(writer.getBuffer().toString(), end);
    }
}
